/*
 * Checks, under Robolectric, how IMGLYFileReader turns a saved file into the settings of a state
 * handler. Each test builds a fresh handler from the fixtures and feeds the reader JSON made from
 * the fixture templates. It then reads the settings back through handler.get. Together the tests
 * cover how operations map to settings and what a new source resets. They also cover the embedded
 * image, input forms and refused input, loading alongside the preview with its history entry, and
 * custom assets gated by the product's features.
 */
package ly.img.android.serializer._3

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.File
import java.io.StringReader
import java.util.zip.DataFormatException
import java.util.zip.DeflaterOutputStream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.AssetResolver
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.views.PreviewRenderer
import ly.img.android.pesdk.ui.model.state.UiConfigSticker

@RunWith(RobolectricTestRunner::class)
class IMGLYFileReaderTest {

    @Test
    fun readsFileIntoSettingsKeepingSource() {
        val handler = stateHandler()
        IMGLYFileReader(handler).readJson(file(
                transform(0.1, 0.2, 0.6, 0.8),
                """{"type": "adjustments", "options": {"gamma": 0.4, "contrast": 0.3}}""",
                FILTER,
                sprites("""{"type": "text", "options": {"text": "Hi", "fontIdentifier": "font", "fontSize": 0.1,
                    "maxWidth": 0.5, "alignment": "center", "color": $WHITE, "backgroundColor": $WHITE,
                    "position": ${vector(0.0, 0.0)}, "rotation": 0}}""", sticker("sticker"))))

        val crop = (handler.get(TransformSettings::class) as TransformSettings).relativeCropRect
        // The transform's start and end are expected back unchanged as the relative crop: left
        // 0.1, top 0.2, right 0.6, bottom 0.8.
        assertEquals(listOf(0.1, 0.2, 0.6, 0.8), listOf(crop.left(), crop.top(), crop.right(), crop.bottom()))
        val adjustments = handler.get(ColorAdjustmentSettings::class) as ColorAdjustmentSettings
        // The file's gamma 0.4 is expected as 1.4 and its contrast 0.3 as 0.6, so the settings do
        // not hold the file's raw values.
        assertEquals(1.4f, adjustments.gamma, 1e-6f)
        assertEquals(0.6f, adjustments.contrast, 1e-6f)
        val filter = handler.get(FilterSettings::class) as FilterSettings
        assertEquals("filter", filter.filter?.id)
        assertEquals(0.7f, filter.intensity)
        val layers = (handler.get(LayerListSettings::class) as LayerListSettings).layers
        // Layers are expected in the order of the sprites in the file, text first.
        assertEquals("Hi", (layers[0] as TextLayerSettings).stickerConfig.text)
        val sticker = layers[1] as ImageStickerLayerSettings
        // Position is relative to the crop, so x is 0.1 + 0.5 × 0.5 = 0.35 and y is 0.2 + 0.5 ×
        // 0.6 = 0.5. On the 200 x 100 image the crop is 100 x 60 pixels, and 0.2 × 60 / 100 = 0.12
        // gives the size. Rounding to six places hides floating-point noise.
        assertEquals(listOf(0.35, 0.5, 0.12), listOf(sticker.positionX, sticker.positionY, sticker.size).map { Math.round(it * 1e6) / 1e6 })
    }

    @Test
    fun newSourceResetsWhatTheFileOmits() {
        val handler = stateHandler()
        val reader = IMGLYFileReader(handler)
        // The first read sets a contrast and a brush layer, both of which the second file leaves
        // out.
        reader.readJson(file("""{"type": "adjustments", "options": {"contrast": 0.3}}""", sprites(BRUSH)))
        val source = sourceImage(50, 50)
        // With a new source, everything the file omits is expected to be cleared, while the filter
        // that it does name is applied.
        reader.readJson(file(FILTER), source, false)

        assertEquals(source, (handler.get(LoadSettings::class) as LoadSettings).source)
        assertEquals(0f, (handler.get(ColorAdjustmentSettings::class) as ColorAdjustmentSettings).contrast)
        assertTrue((handler.get(LayerListSettings::class) as LayerListSettings).layers.isEmpty())
        assertTrue((handler.get(BrushSettings::class) as BrushSettings).painting.paintChunks.isEmpty())
        assertEquals("filter", (handler.get(FilterSettings::class) as FilterSettings).filter?.id)
    }

    @Test
    fun embeddedImageBecomesTheSourceOnlyWhenRead() {
        val image = File(sourceImage(100, 200).path!!).readBytes()
        val json = """{"version": "3.5.0", "image": {"data": "${Base64.encodeToString(image, Base64.NO_WRAP)}"},
            "operations": [${transform(0.0, 0.0, 0.5, 1.0)}, ${sprites(sticker("sticker"))}]}"""
        val handler = stateHandler()
        val loadSettings = handler.get(LoadSettings::class) as LoadSettings
        val source = loadSettings.source

        // With readInputImage false the embedded data is dropped, so the 200 x 100 source from
        // stateHandler stays.
        IMGLYFileReader(handler).readJson(json, readInputImage = false)
        assertEquals(source, loadSettings.source)
        // With it true, the embedded 100 x 200 PNG becomes the source.
        IMGLYFileReader(handler).readJson(json, readInputImage = true)
        val size = (loadSettings.getStateModel(LoadState::class) as LoadState).sourceSize
        assertEquals(listOf(100, 200), listOf(size.width, size.height))
        // the crop is half the image wide, so sizes scale by 0.5 on this image (by 1 on the old one)
        val layers = (handler.get(LayerListSettings::class) as LayerListSettings).layers
        // One layer per read. The first read, on the 200 x 100 image with a 100 x 100 pixel crop,
        // gives 0.2 × 100 / 100 = 0.2. The second, with a 50 x 200 crop, gives 0.2 × 50 / 100 =
        // 0.1.
        assertEquals(listOf(0.2, 0.1), layers.map { (it as ImageStickerLayerSettings).size })
    }

    @Test
    fun inputFormsReadTheSameAndBadInputIsRefused() {
        val json = file(FILTER)
        // The same JSON, zlib-deflated into a temporary file and read beside a plain Reader of it;
        // both must give the filter's 0.7.
        val deflated = File.createTempFile("file", ".json").apply {
            deleteOnExit()
            DeflaterOutputStream(outputStream()).use { it.write(json.toByteArray()) }
        }
        for (read in listOf<(IMGLYFileReader) -> Unit>({ it.readJson(deflated) }, { it.readJson(StringReader(json)) })) {
            val handler = stateHandler()
            read(IMGLYFileReader(handler))
            assertEquals(0.7f, (handler.get(FilterSettings::class) as FilterSettings).intensity)
        }

        val reader = IMGLYFileReader(stateHandler())
        // The first ten bytes of the deflated stream end before the data does, which must throw
        // DataFormatException.
        assertThrows(DataFormatException::class.java) { reader.readJson(deflated.readBytes().copyOf(10)) }
        // Refused in turn: text that is no JSON object, a file without version, and a filter
        // without identifier.
        for (bad in listOf("no JSON", """{"operations": []}""", file("""{"type": "filter", "options": {"intensity": 1}}"""))) {
            assertThrows(IllegalArgumentException::class.java) { reader.readJson(bad) }
        }
        assertThrows(ColorParseException::class.java) {
            // A red component of 2 lies outside the 0..1 range of a colour.
            reader.readJson(file(sprites(sticker("sticker", ""","tintColor": {"rgba": [2, 0, 0, 1]}"""))))
        }
        val source = sourceImage(10, 10)
        // Two reads with a source that must be refused: one by a reader over a bare SettingsList,
        // and one by the handler's reader outside any preview worker.
        assertThrows(IllegalArgumentException::class.java) { IMGLYFileReader(SettingsList(emptySet())).readJson(json, source, true) }
        assertThrows(IllegalArgumentException::class.java) { reader.readJson(json, source) }
    }

    @Test
    fun loadsInStepWithThePreviewAndRecordsTheFirstHistoryEntry() {
        val handler = stateHandler()
        val reader = IMGLYFileReader(handler)
        PreviewRenderer(handler).start()
        // a file that fails to parse leaves the preview shown
        assertThrows(IllegalArgumentException::class.java) { PreviewRenderer.runOnWorker { reader.readJson("{}", sourceImage(200, 100)) } }
        assertFalse((handler.get(EditorShowState::class) as EditorShowState).isDisplayUpdateBlocked)
        // Two reads with sources of different sizes. Only one sticker layer and one history entry
        // are expected afterwards.
        for (source in listOf(sourceImage(200, 100), sourceImage(60, 30))) {
            PreviewRenderer.runOnWorker { reader.readJson(file(transform(0.1, 0.2, 0.6, 0.8), sprites(sticker("sticker"))), source) }
        }

        val transform = handler.get(TransformSettings::class) as TransformSettings
        val layerList = handler.get(LayerListSettings::class) as LayerListSettings
        assertEquals(0.6, transform.relativeCropRect.right(), 0.0)
        assertEquals(1, layerList.layers.size)
        val entry = (handler.get(HistoryState::class) as HistoryState).entries.single()
        // The entry holds 11 values keyed by settings class, among them the transform and the
        // layer list.
        assertEquals(11, entry.size)
        // Changes to the live settings after the read must not reach the entry: the crop is reset,
        // and the layer is added again and then flipped.
        transform.setRelativeCropRect(RelativeRectFast(0.0, 0.0, 1.0, 1.0, 2.0))
        layerList.addLayer(layerList.layers[0])
        (layerList.layers[0] as ImageStickerLayerSettings).flipVertical()
        assertEquals(0.6, (entry[TransformSettings::class.java] as TransformSettings).relativeCropRect.right(), 0.0)
        val recordedLayers = (entry[LayerListSettings::class.java] as LayerListSettings).layers
        // The recorded list still holds one unflipped layer, so the entry does not share the live
        // layer objects.
        assertEquals(false, (recordedLayers.single() as ImageStickerLayerSettings).isVerticalFlipped)
    }

    /** Reads a file that brings a sticker and a resolvable, with sprites naming both; gives the layers' sticker ids. */
    private fun readCustomAssets(handler: StateHandler): List<String> {
        (handler.get(AssetConfig::class) as AssetConfig).registerResolver("own") { data ->
            AssetResolver { identifier, _ -> ImageStickerAsset(identifier, Uri.parse(data["uri"] as String)) }
        }
        // A 4 x 4 PNG in base64, so the size of the brought sticker's decoded file can be checked.
        val image = Base64.encodeToString(File(sourceImage(4, 4).path!!).readBytes(), Base64.NO_WRAP)
        // The second resolvable names resolver "none", which nothing registers, so its sprite is
        // expected to get no layer.
        IMGLYFileReader(handler).readJson("""{"version": "3.5.0", "assetLibrary": {"assets": {
            "stickers": [{"identifier": "brought", "raster": {"data": "$image"}}],
            "resolvables": [{"identifier": "resolved", "resolverId": "own", "data": {"uri": "file:///r.png"}},
                {"identifier": "unknown", "resolverId": "none", "data": {}}]}},
            "operations": [${sprites(sticker("brought"), sticker("resolved"), sticker("unknown"))}]}""")
        return (handler.get(LayerListSettings::class) as LayerListSettings).layers.map { (it as ImageStickerLayerSettings).stickerConfig.id }
    }

    @Test
    fun registersTheFilesCustomAssetsWhereTheProductAllowsThem() {
        val handler = stateHandler(setOf(Feature.ALLOW_CUSTOM_ASSET))
        assertEquals(listOf("brought", "resolved"), readCustomAssets(handler))
        val config = handler.get(AssetConfig::class) as AssetConfig
        // The resolved asset takes its uri from the data that the file gave resolver "own".
        assertEquals(Uri.parse("file:///r.png"), config.getAssetById(ImageStickerAsset::class, "resolved")?.uri)
        val brought = config.getAssetById(ImageStickerAsset::class, "brought")!!
        assertEquals(listOf(4, 4), BitmapFactory.decodeFile(brought.uri.path).let { listOf(it.width, it.height) })
        // Only the brought raster sticker is expected in the personal sticker list, not the
        // resolved one.
        assertEquals(listOf(brought), (handler.get(UiConfigSticker::class) as UiConfigSticker).personalStickerList.map { it.asset })
    }

    @Test
    fun registersNoCustomAssetsWhereTheProductDoesNotAllowThem() {
        val handler = stateHandler()
        // Without ALLOW_CUSTOM_ASSET none of the three sprites gets a layer, and no asset is
        // registered.
        assertEquals(emptyList<String>(), readCustomAssets(handler))
        assertEquals(null, (handler.get(AssetConfig::class) as AssetConfig).getAssetById(ImageStickerAsset::class, "brought"))
        assertTrue((handler.get(UiConfigSticker::class) as UiConfigSticker).personalStickerList.isEmpty())
    }
}
