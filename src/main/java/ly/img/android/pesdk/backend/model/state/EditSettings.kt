package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.manager.StateModel

/** The colour adjustments. At 0 each leaves the image as it is, but gamma, which does so at 1. */
class ColorAdjustmentSettings : StateModel() {
    var gamma = 1f
    var whites = 0f
    var blacks = 0f
    var temperature = 0f
    var clarity = 0f
    var shadow = 0f
    var contrast = 0f
    var exposure = 0f
    var highlight = 0f
    var saturation = 0f
    var brightness = 0f
    var sharpness = 0f
}

/** The filter, none by default, and how strongly it applies, from 0 to 1. */
class FilterSettings : StateModel() {
    /**
     * It is set only through setFilter, which takes no null, so once set it is cleared only by
     * reset().
     */
    var filter: FilterAsset? = null
        private set
    /**
     * 1 is the filter at full strength, 0 none.
     */
    var intensity = 1f

    fun setFilter(filter: FilterAsset) {
        this.filter = filter
    }
}

/** The audio track laid over a video, from where in the track it starts, and its level. */
class AudioOverlaySettings : StateModel() {
    var audioOverlay: AudioTrackAsset? = null
        private set
    /**
     * In nanoseconds, so one second into the track is 1_000_000_000.
     */
    var startInNanoseconds = 0L
        private set
    /**
     * Half level until set.
     */
    var audioLevel = 0.5f

    fun setAudioOverlay(audioOverlay: AudioTrackAsset) {
        this.audioOverlay = audioOverlay
    }

    fun setStartInNanoseconds(startInNanoseconds: Long) {
        this.startInNanoseconds = startInNanoseconds
    }
}

/**
 * The area of the image that stays sharp. The position is relative to the image, the angle in
 * degrees, and the radii relative to its shorter side.
 */
class FocusSettings : StateModel() {
    enum class MODE { NO_FOCUS, RADIAL, LINEAR, MIRRORED, GAUSSIAN }

    var focusMode = MODE.NO_FOCUS
    var intensity = 0f
    /**
     * The default 0.5, 0.5 is the centre of the image.
     */
    var focusX = 0.5
        private set
    var focusY = 0.5
        private set
    var focusAngle = 0f
        private set
    /**
     * Both radii start at 0.
     */
    var focusInnerRadius = 0.0
        private set
    var focusOuterRadius = 0.0
        private set

    /**
     * All five are set together, and there is no setter for one alone.
     */
    fun setFocusPosition(x: Double, y: Double, angle: Float, innerRadius: Double, outerRadius: Double) {
        focusX = x
        focusY = y
        focusAngle = angle
        focusInnerRadius = innerRadius
        focusOuterRadius = outerRadius
    }
}

/** The part of a video that is kept; a null end keeps it to its end. */
class TrimSettings : StateModel() {
    var startTimeInNanoseconds = 0L
        private set
    var endTimeInNanoseconds: Long? = null
        private set

    fun setStartTimeInNanoseconds(startTimeInNanoseconds: Long) {
        this.startTimeInNanoseconds = startTimeInNanoseconds
    }

    /**
     * The setter takes no null, so once set the end goes back to null only by reset().
     */
    fun setEndTimeInNanoseconds(endTimeInNanoseconds: Long) {
        this.endTimeInNanoseconds = endTimeInNanoseconds
    }
}

/**
 * Background removal is off by default.
 */
class BackgroundRemovalSettings : StateModel() {
    var removeBackground = false
}
