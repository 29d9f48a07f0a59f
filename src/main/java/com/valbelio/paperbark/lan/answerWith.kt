/*
 * Runs the ask block and returns its result; whileConnected uses it for the answer side of its
 * race.
 */
package com.valbelio.paperbark.lan

internal suspend fun <T> answerWith(ask: suspend () -> T): T = ask()
