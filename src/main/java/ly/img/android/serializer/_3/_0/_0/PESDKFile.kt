package ly.img.android.serializer._3._0._0

import android.graphics.Color
import android.graphics.Paint
import kotlin.math.max
import kotlin.reflect.KClass

import ly.img.android.pesdk.backend.model.config.SemVersion
import ly.img.android.serializer._3.ColorParseException
import ly.img.android.serializer._3.type.JsonMap
import ly.img.android.serializer._3.type.choice
import ly.img.android.serializer._3.type.double
import ly.img.android.serializer._3.type.enum
import ly.img.android.serializer._3.type.list
import ly.img.android.serializer._3.type.obj
import ly.img.android.serializer._3.type.optional
import ly.img.android.serializer._3.type.semVersion
import ly.img.android.serializer._3.type.string

/**
 * A saved editor file, in version 3 of the format. Its operations come in the order of the file;
 * those of an unknown type are passed over.
 */
class PESDKFile(map: JsonMap) {
    /**
     * A version that is not three dot-separated integers makes the whole file unreadable.
     */
    val version: SemVersion = map.semVersion("version")
    /**
     * A missing section stays null. A present section that is not an object throws.
     */
    val meta = map.optional("meta") { PESDKFileMeta(obj(it)) }
    val image = map.optional("image") { PESDKFileImage(obj(it)) }
    val assetLibrary = map.optional("assetLibrary") { PESDKFileAssetLibrary(obj(it)) }
    /**
     * An entry whose type OPERATIONS lacks is read as null, and list drops it, so the rest keep
     * their order.
     */
    private val operations: List<Any> = map.list("operations") { it.choice(OPERATIONS) }

    /** The first operation of [type], or null if the file has none. */
    fun <T : Any> getOperation(type: KClass<T>): T? = operations.filterIsInstance(type.java).firstOrNull()
}

class PESDKFileMeta(map: JsonMap) {
    /**
     * The platform name is matched in any case, and an unknown name throws.
     */
    val platform = map.optional("platform") { enum<Platform>(it) }

    /** The platform that wrote the file. */
    enum class Platform { IOS, ANDROID, WEB }
}

class PESDKFileImage(map: JsonMap) {
    /** The image's encoded bytes in base64; left out unless the input image is read. */
    val data = map.optional("data") { string(it) }
}

class PESDKFileAssetLibrary(map: JsonMap) {
    val assets = map.optional("assets") { PESDKFileAssets(obj(it)) }
}

class PESDKFileAssets(map: JsonMap) {
    /**
     * Every element of these lists must be an object, or reading throws.
     */
    val stickers = map.optional("stickers") { list(it, ::PESDKFileStickerAsset) }
    val resolvables = map.optional("resolvables") { list(it, ::PESDKFileResolvableAsset) }
}

/** A sticker that the file brings; [raster] holds its image. */
class PESDKFileStickerAsset(map: JsonMap) {
    val identifier = map.string("identifier")
    /**
     * A sticker without raster is still read, with raster null.
     */
    val raster = map.optional("raster") { PESDKFileRaster(obj(it)) }
}

class PESDKFileRaster(map: JsonMap) {
    /** The image's encoded bytes in base64. */
    val data = map.string("data")
}

/** An asset that the resolver registered under [resolverId] makes from [dataAsMap]. */
class PESDKFileResolvableAsset(map: JsonMap) {
    val identifier = map.string("identifier")
    val resolverId = map.string("resolverId")
    /**
     * data must be an object, even an empty one.
     */
    val dataAsMap = map.obj("data")
}

/** A point or a size, relative to the image or the crop. */
class PESDKFileVector(map: JsonMap) {
    val x = map.double("x")
    val y = map.double("y")

    /** A new array (x, y) at every read, so that the caller may map it in place. */
    val value: FloatArray
        get() = floatArrayOf(x.toFloat(), y.toFloat())

    /** The larger of x and y. */
    val max: Double
        get() = max(x, y)
}

/** A colour, `{"rgba": [r, g, b, a]}`. */
class PESDKFileColor(map: JsonMap) {
    /**
     * A missing rgba key passes null on, which PESDKFileRGBA refuses with a ColorParseException
     * rather than an IllegalArgumentException.
     */
    val rgba = PESDKFileRGBA(map["rgba"])
}

/**
 * Four numbers from 0 to 1: red, green, blue and alpha. [value] is the packed ARGB colour.
 *
 * @throws ColorParseException if the value is anything else
 */
class PESDKFileRGBA(components: Any?) {
    val value: Int

    init {
        // An element that is not a number maps to null, so the check below refuses it.
        val numbers = (components as? List<*>)?.map { (it as? Number)?.toFloat() }
        // The bounds are inclusive, so [1, 1, 1, 1] is accepted as opaque white.
        if (numbers == null || numbers.size != 4 || numbers.any { it == null || it < 0f || it > 1f }) {
            throw ColorParseException("No colour of four numbers from 0 to 1: $components")
        }
        // Color.argb takes alpha first, while the file lists it last. For example, [1, 0, 0, 0.5]
        // gives red with alpha 0x80, which packs to 0x80FF0000.
        value = Color.argb(numbers[3]!!, numbers[0]!!, numbers[1]!!, numbers[2]!!)
    }
}

/**
 * The enum reader ignores case, so "center" in a file gives CENTER.
 */
enum class PESDKFileTextAlignment(val value: Paint.Align) {
    LEFT(Paint.Align.LEFT),
    CENTER(Paint.Align.CENTER),
    RIGHT(Paint.Align.RIGHT)
}

/**
 * The vector must be an object with numeric x and y, or reading throws and names the inner key.
 */
internal fun JsonMap.vector(key: String) = PESDKFileVector(obj(key))

internal fun JsonMap.color(key: String) = PESDKFileColor(obj(key))
