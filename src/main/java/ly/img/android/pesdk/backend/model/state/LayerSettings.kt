package ly.img.android.pesdk.backend.model.state

import android.graphics.BlendMode

import ly.img.android.pesdk.backend.brush.models.Painting
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.state.manager.StateModel

/** The layers of the image, bottom first. */
class LayerListSettings : StateModel() {
    private val layerList = ArrayList<AbsLayerSettings>()

    /**
     * A read-only view of the list itself, not a copy, so later addLayer calls show in it.
     */
    val layers: List<AbsLayerSettings>
        get() = layerList

    fun addLayer(layer: AbsLayerSettings) {
        // Appended, so the last layer added is the top one.
        layerList.add(layer)
    }
}

/** The frame around the image, scaled relative to the image's shorter side. */
class FrameSettings : AbsLayerSettings() {
    var frameConfig: FrameAsset? = null
        private set
    var frameScale = 1f
    var frameOpacity = 1f

    fun setFrameConfig(frameConfig: FrameAsset) {
        this.frameConfig = frameConfig
    }
}

/** The image laid over the image, blended in by [blendMode] at [intensity] from 0 to 1. */
class OverlaySettings : AbsLayerSettings() {
    var overlayAsset: OverlayAsset? = null
        private set
    /**
     * SRC_OVER draws the overlay plainly over the image.
     */
    var blendMode = BlendMode.SRC_OVER
        private set
    var intensity = 1f

    fun setOverlayAsset(overlayAsset: OverlayAsset) {
        this.overlayAsset = overlayAsset
    }

    fun setBlendMode(blendMode: BlendMode) {
        this.blendMode = blendMode
    }
}

/** What is painted with brushes. */
class BrushSettings : AbsLayerSettings() {
    /**
     * A val, yet reset() and copy() set it by reflection. reset gives a new empty Painting, and
     * copy gives a deep copy.
     */
    val painting = Painting()
}
