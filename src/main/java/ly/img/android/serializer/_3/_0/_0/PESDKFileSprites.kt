/*
 * Reads the layers of a sprite operation. That operation's list passes each entry to choice with
 * SPRITES, which picks a reader by the entry's type. An entry whose type is not a key here yields
 * null, and list drops it. Each reader builds its options in its constructor, so a required key
 * that is missing or of the wrong kind throws IllegalArgumentException during the read, and a bad
 * colour throws ColorParseException. A sprite whose entry has no options still comes out, with
 * options null.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.JsonMap
import ly.img.android.serializer._3.type.double
import ly.img.android.serializer._3.type.enum
import ly.img.android.serializer._3.type.flag
import ly.img.android.serializer._3.type.float
import ly.img.android.serializer._3.type.list
import ly.img.android.serializer._3.type.long
import ly.img.android.serializer._3.type.obj
import ly.img.android.serializer._3.type.optional
import ly.img.android.serializer._3.type.string

/** The sprites by the type that names them in a file. */
internal val SPRITES: Map<String, (JsonMap) -> PESDKFileSprite> = mapOf(
        "text" to ::PESDKFileTextSprite,
        "sticker" to ::PESDKFileStickerSprite,
        "textDesign" to ::PESDKFileTextDesignSprite,
        "frame" to ::PESDKFileFrameSprite,
        "overlay" to ::PESDKFileOverlaySprite,
        "brush" to ::PESDKFileBrushSprite
)

/**
 * A layer of the image. Positions are relative to the crop, sizes to its shorter side, rotations
 * in radians and times in nanoseconds.
 */
abstract class PESDKFileSprite

class PESDKFileTextSprite(map: JsonMap) : PESDKFileSprite() {
    /**
     * Options is null only when the key is absent. If present, it must be an object, and every key
     * not read through optional or flag must be in it.
     */
    val options = map.optional("options") { Options(obj(it)) }

    class Options(map: JsonMap) {
        val text = map.string("text")
        val fontIdentifier = map.string("fontIdentifier")
        val fontSize = map.double("fontSize")
        val maxWidth = map.double("maxWidth")
        /**
         * Matched by name in any case, so "center" gives CENTER; any other word throws
         * IllegalArgumentException.
         */
        val alignment = map.enum<PESDKFileTextAlignment>("alignment")
        /**
         * Both colours are required, and each component is checked to lie in 0..1, so {"rgba": [1,
         * 1, 1, 1]} gives opaque white.
         */
        val color = map.color("color")
        val backgroundColor = map.color("backgroundColor")
        val position = map.vector("position")
        val rotation = map.double("rotation")
        val flipHorizontally = map.flag("flipHorizontally")
        val flipVertically = map.flag("flipVertically")
        val startTime = map.optional("startTime") { double(it) }
        val endTime = map.optional("endTime") { double(it) }
    }
}

class PESDKFileStickerSprite(map: JsonMap) : PESDKFileSprite() {
    val options = map.optional("options") { Options(obj(it)) }

    class Options(map: JsonMap) {
        val identifier = map.string("identifier")
        /**
         * Every value under metadata is read with string, so a number or nested object under any
         * key throws IllegalArgumentException naming that key.
         */
        val metadata = map.optional("metadata") { obj(it).let { metadata -> metadata.mapValues { metadata.string(it.key) } } }
        val position = map.vector("position")
        val rotation = map.double("rotation")
        val dimensions = map.vector("dimensions")
        val adjustments = map.optional("adjustments") { Adjustments(obj(it)) }
        val flipHorizontally = map.flag("flipHorizontally")
        val flipVertically = map.flag("flipVertically")
        val startTime = map.optional("startTime") { double(it) }
        val endTime = map.optional("endTime") { double(it) }
        /**
         * Unlike the optional fields, flags never come out null: an absent backgroundRemoval reads
         * as false.
         */
        val backgroundRemoval = map.flag("backgroundRemoval")
        val alpha = map.optional("alpha") { float(it) }
        /**
         * Optional, but when given it is checked like any colour, so a component above 1 fails the
         * whole read.
         */
        val tintColor = map.optional("tintColor") { color(it) }
        val tintMode = map.optional("tintMode") { string(it) }
    }

    class Adjustments(map: JsonMap) {
        val contrast = map.float("contrast")
        val brightness = map.float("brightness")
        val saturation = map.float("saturation")
    }
}

class PESDKFileTextDesignSprite(map: JsonMap) : PESDKFileSprite() {
    val options = map.optional("options") { Options(obj(it)) }

    class Options(map: JsonMap) {
        val identifier = map.string("identifier")
        val position = map.vector("position")
        val rotation = map.double("rotation")
        val width = map.double("width")
        val flipHorizontally = map.flag("flipHorizontally")
        val flipVertically = map.flag("flipVertically")
        val inverted = map.flag("inverted")
        val text = map.string("text")
        /**
         * Read through Number.toLong, so a fractional seed in the file is truncated toward zero.
         */
        val seed = map.long("seed")
        val color = map.color("color")
        val padding = map.optional("padding") { double(it) }
        val startTime = map.optional("startTime") { double(it) }
        val endTime = map.optional("endTime") { double(it) }
    }
}

class PESDKFileFrameSprite(map: JsonMap) : PESDKFileSprite() {
    val options = map.optional("options") { Options(obj(it)) }

    class Options(map: JsonMap) {
        val identifier = map.string("identifier")
        val size = map.optional("size") { float(it) }
        val alpha = map.optional("alpha") { float(it) }
    }
}

class PESDKFileOverlaySprite(map: JsonMap) : PESDKFileSprite() {
    val options = map.optional("options") { Options(obj(it)) }

    class Options(map: JsonMap) {
        val identifier = map.string("identifier")
        val intensity = map.float("intensity")

        /** The id of a blend mode asset, such as `"multiply"`. */
        val blendMode = map.string("blendMode")
    }
}

class PESDKFileBrushSprite(map: JsonMap) : PESDKFileSprite() {
    val options = map.optional("options") { Options(obj(it)) }

    class Options(map: JsonMap) {
        /**
         * Each entry of paths must be an object, and since the Path reader never returns null, no
         * path is dropped.
         */
        val paths = map.list("paths", ::Path)
    }

    class Path(map: JsonMap) {
        /**
         * Points keep the order of the file; an entry without x or y throws.
         */
        val points = map.list("points", ::PESDKFileVector)
        val brush = Brush(map.obj("brush"))
    }

    class Brush(map: JsonMap) {
        val size = map.double("size")
        val hardness = map.float("hardness")
        val color = map.color("color")
    }
}
