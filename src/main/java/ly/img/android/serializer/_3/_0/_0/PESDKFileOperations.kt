package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.JsonMap
import ly.img.android.serializer._3.type.choice
import ly.img.android.serializer._3.type.double
import ly.img.android.serializer._3.type.flag
import ly.img.android.serializer._3.type.float
import ly.img.android.serializer._3.type.int
import ly.img.android.serializer._3.type.list
import ly.img.android.serializer._3.type.long
import ly.img.android.serializer._3.type.obj
import ly.img.android.serializer._3.type.optional
import ly.img.android.serializer._3.type.string

/** The operations by the type that names them in a file. */
internal val OPERATIONS: Map<String, (JsonMap) -> Any> = mapOf(
        "transform" to ::PESDKFileTransformOperation,
        "orientation" to ::PESDKFileOrientationOperation,
        "adjustments" to ::PESDKFileAdjustmentsOperation,
        "filter" to ::PESDKFileFilterOperation,
        "audio" to ::PESDKFileAudioOperation,
        "sprite" to ::PESDKFileSpriteOperation,
        "focus" to ::PESDKFileFocusOperation,
        "trim" to ::PESDKFileTrimOperation,
        "backgroundRemoval" to ::PESDKFileBackgroundRemovalOperation
)

/** The crop, from [Options.start] to [Options.end] relative to the image, and its rotation in radians. */
class PESDKFileTransformOperation(map: JsonMap) {
    // The options object is required, and within it start and end are required too.
    val options = Options(map.obj("options"))

    class Options(map: JsonMap) {
        val start = map.vector("start")
        val end = map.vector("end")
        // Rotation and identifier may be left out, and are then null.
        val rotation = map.optional("rotation") { float(it) }
        val identifier = map.optional("identifier") { string(it) }
    }
}

/** The orientation: a rotation of 0, 90, 180 or 270 degrees, and flips. */
class PESDKFileOrientationOperation(map: JsonMap) {
    val options = Options(map.obj("options"))

    class Options(map: JsonMap) {
        // The rotation is read with toInt, so 90.7 becomes 90.
        val rotation = map.int("rotation")
        // A flag that is left out reads as false.
        val flipHorizontally = map.flag("flipHorizontally")
        val flipVertically = map.flag("flipVertically")
    }
}

/** The colour adjustments; each that the file leaves out is null. */
class PESDKFileAdjustmentsOperation(map: JsonMap) {
    val options = Options(map.obj("options"))

    class Options(map: JsonMap) {
        val gamma = map.optional("gamma") { float(it) }
        val whites = map.optional("whites") { float(it) }
        val blacks = map.optional("blacks") { float(it) }
        val temperature = map.optional("temperature") { float(it) }
        val clarity = map.optional("clarity") { float(it) }
        val shadows = map.optional("shadows") { float(it) }
        val contrast = map.optional("contrast") { float(it) }
        val exposure = map.optional("exposure") { float(it) }
        val highlights = map.optional("highlights") { float(it) }
        val saturation = map.optional("saturation") { float(it) }
        val brightness = map.optional("brightness") { float(it) }
        val sharpness = map.optional("sharpness") { float(it) }
    }
}

class PESDKFileFilterOperation(map: JsonMap) {
    val options = Options(map.obj("options"))

    class Options(map: JsonMap) {
        // A filter entry without an identifier makes the whole file unreadable.
        val identifier = map.string("identifier")
        val intensity = map.float("intensity")
    }
}

class PESDKFileAudioOperation(map: JsonMap) {
    val options = Options(map.obj("options"))

    class Options(map: JsonMap) {
        // The clips list cannot be left out, but it may be empty.
        val clips = map.list("clips", ::PESDKFileAudioClip)
        val volumeBalance = map.float("volumeBalance")
    }
}

/** A clip of audio; [type] is a plain string, such as `"audioOverlay"`. */
class PESDKFileAudioClip(map: JsonMap) {
    val type = map.string("type")
    val options = Options(map.obj("options"))

    class Options(map: JsonMap) {
        val identifier = map.string("identifier")

        /** In nanoseconds. */
        val startTime = map.long("startTime")
    }
}

/** The layers, bottom first; sprites of an unknown type are passed over. */
class PESDKFileSpriteOperation(map: JsonMap) {
    val options = Options(map.obj("options"))

    class Options(map: JsonMap) {
        // Sprite types that SPRITES lacks become null and are dropped, and the remaining layers
        // keep their order.
        val sprites = map.list("sprites") { it.choice(SPRITES) }
    }
}

class PESDKFileFocusOperation(map: JsonMap) {
    /**
     * Unlike an unknown operation or sprite, an unknown focus type is not skipped; it makes the
     * file unreadable.
     */
    val options: PESDKFileFocus = map.obj("options").let {
        // A missing type throws inside choice, from string, before this message is reached.
        it.choice(FOCUSES) ?: throw IllegalArgumentException("The focus type \"${it["type"]}\" is unknown")
    }
}

/** In nanoseconds; null where the file leaves the time out. */
class PESDKFileTrimOperation(map: JsonMap) {
    val options = Options(map.obj("options"))

    class Options(map: JsonMap) {
        // Trim times are read as doubles, while audio clip start times are read as longs.
        val startTime = map.optional("startTime") { double(it) }
        val endTime = map.optional("endTime") { double(it) }
    }
}

/** The background is removed: the operation being there is all it says. */
class PESDKFileBackgroundRemovalOperation(@Suppress("UNUSED_PARAMETER") map: JsonMap)
