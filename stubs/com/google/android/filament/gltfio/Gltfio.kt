// Stand-in for Filament's gltfio (com.google.android:gltfio-android), which is not served here. It
// keeps the members the anatomy 3D view calls: an asset reads the GLB's nodes and gives each node an
// entity under the node's name, a renderable where the node has a mesh; nothing is drawn.
package com.google.android.filament.gltfio

import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.RenderableManager
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

object Gltfio {
    fun init() {}
}

class UbershaderProvider(engine: Engine) {
    fun destroyMaterials() {}
    fun destroy() {}
}

class FilamentAsset internal constructor(private val names: Map<Int, String>) {
    val entities: IntArray = names.keys.toIntArray()

    fun getName(entity: Int): String? = names[entity]
    fun releaseSourceData() {}
}

class AssetLoader(private val engine: Engine, provider: UbershaderProvider, private val entities: EntityManager) {
    /** Null when [buffer] is not a GLB. */
    fun createAsset(buffer: Buffer): FilamentAsset? {
        val bytes = (buffer as ByteBuffer).duplicate().order(ByteOrder.LITTLE_ENDIAN)
        if (bytes.getInt(0) != 0x46546C67) return null // "glTF"
        val json = ByteArray(bytes.getInt(12)).also { bytes.position(20); bytes.get(it) }
        val nodes = JSONObject(String(json, Charsets.UTF_8)).optJSONArray("nodes") ?: return FilamentAsset(emptyMap())
        val names = LinkedHashMap<Int, String>()
        for (i in 0 until nodes.length()) {
            val node = nodes.getJSONObject(i)
            val entity = entities.create()
            names[entity] = node.optString("name")
            if (node.has("mesh")) RenderableManager.Builder(1).build(engine, entity)
        }
        return FilamentAsset(names)
    }

    fun destroyAsset(asset: FilamentAsset) { asset.entities.forEach { engine.destroyEntity(it) } }
    fun destroy() {}
}

class ResourceLoader(engine: Engine) {
    fun loadResources(asset: FilamentAsset): ResourceLoader = this
    fun destroy() {}
}
