package ly.img.android.pesdk.ui.panels.item

import ly.img.android.pesdk.backend.model.config.ImageStickerAsset

/** An entry of the sticker panel, which shows [asset]. */
class ImageStickerItem private constructor(val asset: ImageStickerAsset) {
    /**
     * Items are made only through createFromAsset, because the constructor is private.
     */
    companion object {
        @JvmStatic
        fun createFromAsset(asset: ImageStickerAsset) = ImageStickerItem(asset)
    }
}
