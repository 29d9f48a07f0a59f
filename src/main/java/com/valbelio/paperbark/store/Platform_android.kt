/*
 * Supplies fresh identifiers as random UUID strings from java.util.UUID.
 */
package com.valbelio.paperbark.store

import java.util.UUID

fun newId(): String = UUID.randomUUID().toString()
