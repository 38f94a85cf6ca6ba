package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.JsonMap
import ly.img.android.serializer._3.type.double
import ly.img.android.serializer._3.type.obj

/** The focus modes by the type that names them in a file. */
internal val FOCUSES: Map<String, (JsonMap) -> PESDKFileFocus> = mapOf(
        "radial" to ::PESDKFileRadialFocus,
        "linear" to ::PESDKFileLinearFocus,
        "mirrored" to ::PESDKFileMirroredFocus,
        "gaussian" to ::PESDKFileGaussianFocus
)

/** A focus mode: the area of the image that stays sharp while the rest is blurred. */
abstract class PESDKFileFocus

/** Sharp within a circle around [Options.start], whose edge passes through [Options.end]. */
class PESDKFileRadialFocus(map: JsonMap) : PESDKFileFocus() {
    /**
     * Every focus mode needs its options object. Only the type decides which class reads it.
     */
    val options = Options(map.obj("options"))

    /**
     * All four values are required, and a missing one throws and names its key.
     */
    class Options(map: JsonMap) {
        val start = map.vector("start")
        val end = map.vector("end")
        val blurRadius = map.double("blurRadius")
        val gradientRadius = map.double("gradientRadius")
    }
}

/** Sharp on the side of a line through [Options.start] that [Options.end] is on. */
class PESDKFileLinearFocus(map: JsonMap) : PESDKFileFocus() {
    val options = Options(map.obj("options"))

    class Options(map: JsonMap) {
        val start = map.vector("start")
        val end = map.vector("end")
        val blurRadius = map.double("blurRadius")
    }
}

/** Sharp in a band of [Options.size] around the middle of [Options.start] and [Options.end]. */
class PESDKFileMirroredFocus(map: JsonMap) : PESDKFileFocus() {
    val options = Options(map.obj("options"))

    /**
     * Both sizes are read as plain numbers, with no conversion here.
     */
    class Options(map: JsonMap) {
        val start = map.vector("start")
        val end = map.vector("end")
        val blurRadius = map.double("blurRadius")
        val size = map.double("size")
        val gradientSize = map.double("gradientSize")
    }
}

/** The whole image blurred. */
class PESDKFileGaussianFocus(map: JsonMap) : PESDKFileFocus() {
    val options = Options(map.obj("options"))

    /**
     * Only the radius is read, so any start or end in the file goes unused.
     */
    class Options(map: JsonMap) {
        val blurRadius = map.double("blurRadius")
    }
}
