package com.valbelio.paperbark.android.anatomy

/**
 * Length of a fade in milliseconds, shared by every fade.
 */
private const val FADE_MS = 200L
