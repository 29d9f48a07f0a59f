/*
 * Receives one message from link on the IO dispatcher, and the result may be null.
 */
package com.valbelio.paperbark.lan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SyncSession.readHello(): ByteArray? = withContext(Dispatchers.IO) { link.receive() }
