package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateModel
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem

/** What the sticker panel offers. */
class UiConfigSticker : StateModel() {
    /**
     * personalStickerList views this list itself, so additions show through it, and duplicates are
     * kept.
     */
    private val personalStickers = ArrayList<ImageStickerItem>()

    /** The stickers of the user's own, in the order added. */
    val personalStickerList: List<ImageStickerItem>
        get() = personalStickers

    fun addToPersonalStickerList(item: ImageStickerItem) {
        personalStickers.add(item)
    }
}
