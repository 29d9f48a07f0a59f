// Stand-in for Filament (com.google.android:filament-android), which is not served here. It keeps
// the members the anatomy 3D view calls, with the same names and shapes, and renders nothing:
// objects are plain holders, entities are counters, and a frame is always skipped.
package com.google.android.filament

import java.nio.Buffer
import java.util.concurrent.atomic.AtomicInteger

object Filament {
    fun init() {}
}

object Colors {
    enum class RgbaType { SRGB, LINEAR, PREMULTIPLIED_SRGB, PREMULTIPLIED_LINEAR }
}

class EntityManager private constructor() {
    private val next = AtomicInteger(1)

    fun create(): Int = next.getAndIncrement()

    fun destroy(entity: Int) {}

    companion object {
        private val instance = EntityManager()

        fun get(): EntityManager = instance
    }
}

class Engine private constructor() {
    val renderableManager = RenderableManager()
    val lightManager = LightManager()

    fun createRenderer() = Renderer()
    fun createScene() = Scene()
    fun createView() = View()
    fun createCamera(entity: Int) = Camera()
    fun createSwapChain(surface: Any) = SwapChain()
    fun destroyRenderer(renderer: Renderer) {}
    fun destroyView(view: View) {}
    fun destroyScene(scene: Scene) {}
    fun destroySwapChain(swapChain: SwapChain) {}
    fun destroyCameraComponent(entity: Int) {}
    fun destroyMaterial(material: Material) {}
    fun destroyMaterialInstance(instance: MaterialInstance) {}
    fun destroyVertexBuffer(buffer: VertexBuffer) {}
    fun destroyIndexBuffer(buffer: IndexBuffer) {}
    /**
     * Only drops the renderable entry; Filament's destroyEntity removes every component of the
     * entity.
     */
    fun destroyEntity(entity: Int) { renderableManager.destroy(entity) }
    fun flushAndWait() {}
    fun destroy() {}

    companion object {
        fun create(): Engine = Engine()
    }
}

class Renderer internal constructor() {
    class ClearOptions {
        @JvmField var clearColor = FloatArray(4)
        @JvmField var clear = false
        @JvmField var discard = true
    }

    var clearOptions = ClearOptions()

    /** Nothing is drawn here, so every frame is skipped. */
    fun beginFrame(swapChain: SwapChain, frameTimeNanos: Long): Boolean = false
    fun render(view: View) {}
    fun endFrame() {}
}

class SwapChain internal constructor()

class Viewport(val left: Int, val bottom: Int, val width: Int, val height: Int)

class Scene internal constructor() {
    private val entities = LinkedHashSet<Int>()

    fun addEntity(entity: Int) { entities += entity }
    fun removeEntity(entity: Int) { entities -= entity }
    fun removeEntities(entities: IntArray) { this.entities.removeAll(entities.toSet()) }
}

class View internal constructor() {
    var scene: Scene? = null
    var camera: Camera? = null
    var viewport = Viewport(0, 0, 0, 0)
}

class Camera internal constructor() {
    enum class Fov { VERTICAL, HORIZONTAL }

    fun setProjection(fovInDegrees: Double, aspect: Double, near: Double, far: Double, direction: Fov) {}
    fun setShift(xshift: Double, yshift: Double) {}
    fun lookAt(
        eyeX: Double, eyeY: Double, eyeZ: Double,
        centerX: Double, centerY: Double, centerZ: Double,
        upX: Double, upY: Double, upZ: Double,
    ) {}
}

class LightManager internal constructor() {
    enum class Type { SUN, DIRECTIONAL, POINT, FOCUSED_SPOT, SPOT }

    class Builder(private val type: Type) {
        fun color(r: Float, g: Float, b: Float) = this
        fun intensity(intensity: Float) = this
        fun direction(x: Float, y: Float, z: Float) = this
        fun castShadows(enable: Boolean) = this
        fun build(engine: Engine, entity: Int) {}
    }

    /**
     * Returns the entity itself whether or not a light was built for it; Filament returns an
     * instance index, 0 when the entity has no light.
     */
    fun getInstance(entity: Int): Int = entity
    fun setDirection(instance: Int, x: Float, y: Float, z: Float) {}
}

class Material internal constructor() {
    class Builder {
        fun payload(buffer: Buffer, size: Int) = this
        /**
         * The payload is ignored, so any bytes build a material; Filament parses the material
         * package from it.
         */
        fun build(engine: Engine) = Material()
    }

    fun createInstance() = MaterialInstance()
}

class MaterialInstance {
    fun setParameter(name: String, type: Colors.RgbaType, r: Float, g: Float, b: Float, a: Float) {}
}

class Box(
    val centerX: Float, val centerY: Float, val centerZ: Float,
    val halfExtentX: Float, val halfExtentY: Float, val halfExtentZ: Float,
)

class VertexBuffer internal constructor() {
    enum class VertexAttribute { POSITION, TANGENTS, COLOR, UV0, UV1 }
    enum class AttributeType { FLOAT2, FLOAT3, FLOAT4, UBYTE4, SHORT4 }

    class Builder {
        fun bufferCount(count: Int) = this
        fun vertexCount(count: Int) = this
        fun attribute(attribute: VertexAttribute, bufferIndex: Int, type: AttributeType, byteOffset: Int, byteStride: Int) = this
        fun build(engine: Engine) = VertexBuffer()
    }

    fun setBufferAt(engine: Engine, bufferIndex: Int, buffer: Buffer) {}
}

class IndexBuffer internal constructor() {
    class Builder {
        enum class IndexType { USHORT, UINT }

        fun indexCount(count: Int) = this
        fun bufferType(type: IndexType) = this
        fun build(engine: Engine) = IndexBuffer()
    }

    fun setBuffer(engine: Engine, buffer: Buffer) {}
}

class RenderableManager internal constructor() {
    enum class PrimitiveType { POINTS, LINES, TRIANGLES }

    // Entity -> material instance of its first primitive; the entity is its own instance.
    private val materials = HashMap<Int, MaterialInstance>()

    class Builder(private val count: Int) {
        private var material: MaterialInstance? = null

        fun boundingBox(box: Box) = this
        fun geometry(index: Int, type: PrimitiveType, vertices: VertexBuffer, indices: IndexBuffer) = this
        fun material(index: Int, instance: MaterialInstance) = apply { if (index == 0) material = instance }
        fun build(engine: Engine, entity: Int) {
            engine.renderableManager.materials[entity] = material ?: MaterialInstance()
        }
    }

    /** 0 when the entity has no renderable. */
    fun getInstance(entity: Int): Int = if (entity in materials) entity else 0
    /**
     * primitiveIndex is ignored: every primitive reports the material of primitive 0, where
     * Filament gives each primitive its own.
     */
    fun getMaterialInstanceAt(instance: Int, primitiveIndex: Int): MaterialInstance = materials.getValue(instance)
    internal fun destroy(entity: Int) { materials.remove(entity) }
}
