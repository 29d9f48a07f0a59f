package com.valbelio.paperbark.android.share

import android.graphics.Bitmap

private data class ReviewedPage(val bitmap: Bitmap, val count: Int)
