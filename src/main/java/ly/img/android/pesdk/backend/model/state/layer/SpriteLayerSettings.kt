package ly.img.android.pesdk.backend.model.state.layer

import ly.img.android.pesdk.backend.model.state.AbsLayerSettings

/**
 * A layer placed on the image: its centre relative to the image, its angle in degrees, its flips
 * and the time in a video from which, and until which, it shows.
 */
abstract class SpriteLayerSettings : AbsLayerSettings() {
    /**
     * 0.5, 0.5 is the centre of the image.
     */
    var positionX = 0.5
        private set
    var positionY = 0.5
        private set
    var rotation = 0f
        private set
    var isHorizontalFlipped = false
        private set
    var isVerticalFlipped = false
        private set
    var startTimeInNano: Long? = null
        private set
    var endTimeInNano: Long? = null
        private set

    /**
     * Protected, so each subclass sets the position together with its own size.
     */
    protected fun setPosition(x: Double, y: Double, angle: Float) {
        positionX = x
        positionY = y
        rotation = angle
    }

    /** Toggles the horizontal flip. */
    fun flipHorizontal() {
        // A toggle, not a setter: calling it twice leaves the layer as it was.
        isHorizontalFlipped = !isHorizontalFlipped
    }

    /** Toggles the vertical flip. */
    fun flipVertical() {
        isVerticalFlipped = !isVerticalFlipped
    }

    /**
     * The setters take no null, so once set these become null again only by reset().
     */
    fun setStartTimeInNano(startTimeInNano: Long) {
        this.startTimeInNano = startTimeInNano
    }

    fun setEndTimeInNano(endTimeInNano: Long) {
        this.endTimeInNano = endTimeInNano
    }
}
