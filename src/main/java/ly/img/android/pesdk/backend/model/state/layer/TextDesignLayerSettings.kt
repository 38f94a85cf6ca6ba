package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color

import ly.img.android.pesdk.backend.text_design.layout.TextDesign

/**
 * A text laid out by a [TextDesign], [width] relative to the image's shorter side; [seed] picks
 * among the layouts the design may make, and an inverted design cuts the text out of its shapes.
 */
class TextDesignLayerSettings(val textDesign: TextDesign) : SpriteLayerSettings() {
    var width = 0.0
        private set
    var isInverted = false
        private set
    var text = ""
    var seed = 0L
    var color = Color.WHITE
    var paddingRelativeToImageSmallerSide = 0.0

    /**
     * Sets the centre and angle, then the width. The width is relative to the image's shorter
     * side.
     */
    fun setPosition(x: Double, y: Double, angle: Float, width: Double) {
        setPosition(x, y, angle)
        this.width = width
    }

    /**
     * Set only through setInverted, and false by default.
     */
    fun setInverted(inverted: Boolean) {
        isInverted = inverted
    }
}
