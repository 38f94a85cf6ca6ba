package ly.img.android.serializer._3

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings

@RunWith(RobolectricTestRunner::class)
class IMGLYFileReaderTest {

    @Test
    fun readsFileIntoSettingsKeepingSource() {
        val handler = stateHandler()
        IMGLYFileReader(handler).readJson(file(
                transform(0.1, 0.2, 0.6, 0.8),
                """{"type": "adjustments", "options": {"gamma": 0.4, "contrast": 0.3}}""",
                """{"type": "filter", "options": {"identifier": "filter", "intensity": 0.7}}""",
                sprites("""{"type": "text", "options": {"text": "Hi", "fontIdentifier": "font", "fontSize": 0.1,
                    "maxWidth": 0.5, "alignment": "center", "color": $WHITE, "backgroundColor": $WHITE,
                    "position": ${vector(0.0, 0.0)}, "rotation": 0}}""", sticker("sticker"))))

        val crop = (handler.get(TransformSettings::class) as TransformSettings).relativeCropRect
        assertEquals(listOf(0.1, 0.2, 0.6, 0.8), listOf(crop.left(), crop.top(), crop.right(), crop.bottom()))
        val adjustments = handler.get(ColorAdjustmentSettings::class) as ColorAdjustmentSettings
        assertEquals(1.4f, adjustments.gamma, 1e-6f)
        assertEquals(0.6f, adjustments.contrast, 1e-6f)
        val filter = handler.get(FilterSettings::class) as FilterSettings
        assertEquals("filter", filter.filter?.id)
        assertEquals(0.7f, filter.intensity)
        val layers = (handler.get(LayerListSettings::class) as LayerListSettings).layers
        assertEquals("Hi", (layers[0] as TextLayerSettings).stickerConfig.text)
        val sticker = layers[1] as ImageStickerLayerSettings
        assertEquals(listOf(0.35, 0.5, 0.12), listOf(sticker.positionX, sticker.positionY, sticker.size).map { Math.round(it * 1e6) / 1e6 })
    }
}
