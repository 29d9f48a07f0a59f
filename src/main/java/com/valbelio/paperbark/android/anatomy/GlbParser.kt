/*
 * Loads a binary glTF asset named after the system and turns each node that has a mesh into a
 * GlbPart with its own TriMesh. The raw bytes are copied once into a direct, native-order buffer,
 * which is returned with the parts. A separate little-endian view over the same bytes is used for
 * all parsing. For each node, the positions and indices of all its primitives are joined into
 * single arrays, with the indices rebased to the joined positions. The node's translation and
 * scale are then applied to the positions.
 */
package com.valbelio.paperbark.android.anatomy

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder

// A minimal GLB parser: one mesh per named node, positions plus optional
// indices. Not a general loader.
internal object GlbParser {
    fun load(context: Context, system: AnatomySystem): GlbFile {
        val raw = context.assets.open("anatomy/${system.name}.glb").use { it.readBytes() }
        // The whole file as a direct, native-order buffer.
        val file = ByteBuffer.allocateDirect(raw.size).order(ByteOrder.nativeOrder()).put(raw)
        // put leaves the position at the end of the buffer, so rewinding sets it back to zero for
        // whoever reads the returned buffer.
        file.rewind()

        // A little-endian view over the same bytes, for parsing.
        val bytes = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        require(bytes.getInt(0) == 0x46546C67) { "not a GLB" }  // "glTF"
        // The 12-byte file header comes first, so the JSON chunk's length sits at offset 12. Its
        // text starts at 20, after that chunk's length and type fields.
        val jsonLength = bytes.getInt(12)
        val json = JSONObject(String(raw, 20, jsonLength, Charsets.UTF_8))

        // With a jsonLength of 1000, the binary data starts at 12 + 8 + 1000 + 8, which is 1028.
        val binOffset = 12 + 8 + jsonLength + 8  // header + JSON chunk + BIN chunk header

        val accessors = json.getJSONArray("accessors")
        val bufferViews = json.getJSONArray("bufferViews")
        val meshes = json.getJSONArray("meshes")
        val nodes = json.getJSONArray("nodes")

        val parts = ArrayList<GlbPart>(nodes.length())
        for (i in 0 until nodes.length()) {
            val node = nodes.getJSONObject(i)
            if (!node.has("mesh")) continue
            // The name shown is the non-empty extras display_name if there is one. Otherwise it is
            // the node's name, or "node_i" when the node has no name.
            val displayName = node.optJSONObject("extras")
                ?.optString("display_name")?.takeIf { it.isNotEmpty() }
                ?: node.optString("name", "node_$i")
            val mesh = meshes.getJSONObject(node.getInt("mesh"))
            val primitives = mesh.getJSONArray("primitives")

            val positions = mutableListOf<FloatArray>()
            val indices = mutableListOf<IntArray>()
            var vertexBase = 0
            for (p in 0 until primitives.length()) {
                val primitive = primitives.getJSONObject(p)
                val attributes = primitive.getJSONObject("attributes")
                val pos = loadAccessorFloats(accessors, bufferViews, binOffset, bytes,
                    attributes.getInt("POSITION"))
                val idx = if (primitive.has("indices"))
                    loadAccessorInts(accessors, bufferViews, binOffset, bytes, primitive.getInt("indices"))
                else IntArray(pos.size / 3) { it }
                // Rebasing keeps the indices correct after the joins. If the first primitive has 4
                // vertices, the second primitive's index 0 becomes 4.
                idx.indices.forEach { idx[it] += vertexBase }
                vertexBase += pos.size / 3
                positions += pos; indices += idx
            }
            val allPositions = FloatArray(positions.sumOf { it.size })
            var offset = 0
            for (chunk in positions) { chunk.copyInto(allPositions, offset); offset += chunk.size }
            val allIndices = IntArray(indices.sumOf { it.size }).also { out ->
                var j = 0
                for (chunk in indices) { chunk.copyInto(out, j); j += chunk.size }
            }
            // Bake the node's translation and scale into the positions.
            val t = node.optJSONArray("translation")
            val s = node.optJSONArray("scale")
            if (t != null || s != null) {
                val sx = if (s != null) s.getDouble(0).toFloat() else 1f
                val sy = if (s != null) s.getDouble(1).toFloat() else 1f
                val sz = if (s != null) s.getDouble(2).toFloat() else 1f
                val tx = if (t != null) t.getDouble(0).toFloat() else 0f
                val ty = if (t != null) t.getDouble(1).toFloat() else 0f
                val tz = if (t != null) t.getDouble(2).toFloat() else 0f
                // Each coordinate is scaled first and then translated on its own axis. For
                // example, x = 2 with sx = 0.5 and tx = 1 gives 2. A missing scale counts as 1,
                // and a missing translation counts as 0.
                for (triple in allPositions.indices step 3) {
                    allPositions[triple] = allPositions[triple] * sx + tx
                    allPositions[triple + 1] = allPositions[triple + 1] * sy + ty
                    allPositions[triple + 2] = allPositions[triple + 2] * sz + tz
                }
            }
            // The part keeps the raw node name, or an empty string if there is none, alongside the
            // display name.
            parts += GlbPart(node.optString("name", ""), displayName, system,
                TriMesh(allPositions, allIndices))
        }
        return GlbFile(file, parts)
    }

    private fun loadAccessorFloats(
        accessors: JSONArray, bufferViews: JSONArray, binOffset: Int,
        bytes: ByteBuffer, accessorIndex: Int,
    ): FloatArray {
        val accessor = accessors.getJSONObject(accessorIndex)
        val view = bufferViews.getJSONObject(accessor.getInt("bufferView"))
        // Three floats are read for each counted element, which matches three-component positions.
        val count = accessor.getInt("count") * 3
        val start = binOffset + view.optInt("byteOffset", 0) + accessor.optInt("byteOffset", 0)
        val out = FloatArray(count)
        bytes.position(start)
        // Each float is read at an absolute index, 4 bytes apart from start, in little-endian
        // order.
        for (n in 0 until count) out[n] = bytes.getFloat(n * 4 + start)
        return out
    }

    private fun loadAccessorInts(
        accessors: JSONArray, bufferViews: JSONArray, binOffset: Int,
        bytes: ByteBuffer, accessorIndex: Int,
    ): IntArray {
        val accessor = accessors.getJSONObject(accessorIndex)
        val view = bufferViews.getJSONObject(accessor.getInt("bufferView"))
        val count = accessor.getInt("count")
        // The start offset adds the binary data offset, the buffer view's offset and the
        // accessor's own offset. A missing view or accessor offset counts as 0.
        val start = binOffset + view.optInt("byteOffset", 0) + accessor.optInt("byteOffset", 0)
        val out = IntArray(count)
        // These are the glTF unsigned byte, short and int component types. The 1-byte and 2-byte
        // reads are masked so large values stay positive. Any other type fails with an error.
        when (accessor.getInt("componentType")) {
            5123 -> for (n in 0 until count) out[n] = bytes.getShort(start + n * 2).toInt() and 0xFFFF
            5125 -> for (n in 0 until count) out[n] = bytes.getInt(start + n * 4)
            5121 -> for (n in 0 until count) out[n] = bytes.get(start + n).toInt() and 0xFF
            else -> error("index type")
        }
        return out
    }
}
