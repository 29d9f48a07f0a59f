/*
 * Bundles a bitmap with an integer count as one immutable value.
 */
package com.valbelio.paperbark.android.share

import android.graphics.Bitmap

internal data class ReviewedPage(val bitmap: Bitmap, val count: Int)
