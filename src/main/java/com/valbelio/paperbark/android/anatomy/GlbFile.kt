package com.valbelio.paperbark.android.anatomy

import java.nio.ByteBuffer

// A loaded model: the file's bytes, plus a mesh per named node.
internal class GlbFile(val bytes: ByteBuffer, val parts: List<GlbPart>)
