package ly.img.android.pesdk.backend.model.state.layer

import ly.img.android.pesdk.backend.model.config.ImageStickerAsset

/**
 * A sticker, [size] relative to the image's shorter side; [variant] picks the variant of a multi
 * sticker. A tint either fills the sticker's shape with one colour or colourises it.
 */
class ImageStickerLayerSettings(val stickerConfig: ImageStickerAsset) : SpriteLayerSettings() {
    /**
     * An index into a MultiImageStickerAsset's variants. 0 is the first.
     */
    var variant = 0
        private set
    var size = 0.0
        private set
    var contrast = 0f
    var brightness = 0f
    var saturation = 0f
    var opacity = 1f
    var removeBackground = false
    /**
     * Null while no tint is set. The setters take no null, so only reset() clears a tint.
     */
    var stickerSolidColor: Int? = null
        private set
    var stickerColorizeColor: Int? = null
        private set

    fun setVariant(variant: Int) {
        this.variant = variant
    }

    /**
     * Sets the centre and angle first, then the size.
     */
    fun setPosition(x: Double, y: Double, angle: Float, size: Double) {
        setPosition(x, y, angle)
        this.size = size
    }

    fun setStickerSolidColor(color: Int) {
        stickerSolidColor = color
    }

    fun setStickerColorizeColor(color: Int) {
        stickerColorizeColor = color
    }
}
