// Stand-in for Filament's gltfio (com.google.android:gltfio-android), which is not served here. It
// keeps the members the anatomy 3D view calls and loads nothing: an asset has no entities, so the
// view finds no part to show.
package com.google.android.filament.gltfio

import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import java.nio.Buffer

object Gltfio {
    fun init() {}
}

class UbershaderProvider(engine: Engine) {
    fun destroyMaterials() {}
    fun destroy() {}
}

class FilamentAsset internal constructor() {
    val entities: IntArray = IntArray(0)

    fun getName(entity: Int): String? = null
    fun releaseSourceData() {}
}

class AssetLoader(engine: Engine, provider: UbershaderProvider, entities: EntityManager) {
    fun createAsset(buffer: Buffer): FilamentAsset? = FilamentAsset()
    fun destroyAsset(asset: FilamentAsset) {}
    fun destroy() {}
}

class ResourceLoader(engine: Engine) {
    fun loadResources(asset: FilamentAsset): ResourceLoader = this
    fun destroy() {}
}
