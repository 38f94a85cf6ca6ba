package ly.img.android.pesdk.backend.model.state.layer

import ly.img.android.pesdk.backend.model.config.TextStickerConfig

/** A text, its font size and greatest line width relative to the image's shorter side. */
class TextLayerSettings(val stickerConfig: TextStickerConfig) : SpriteLayerSettings() {
    var fontSize = 0.0
        private set
    var maxWidth = 0.0
        private set

    /**
     * Size and width are set with the position, never alone. A fontSize of 0.05 on a 300 px
     * shorter side is 15 px.
     */
    fun setPosition(x: Double, y: Double, angle: Float, fontSize: Double, maxWidth: Double) {
        setPosition(x, y, angle)
        this.fontSize = fontSize
        this.maxWidth = maxWidth
    }
}
