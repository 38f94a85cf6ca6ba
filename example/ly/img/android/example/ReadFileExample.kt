/*
 * Builds a StateHandler whose product allows no features, registers a filter, a font and a sticker
 * asset in its AssetConfig, and writes a blank PNG to a temporary file. It then starts the preview
 * and reads the sample JSON into the same holder. After that it reads back the transform, colour
 * adjustments, filter, layers, focus and trim from that holder and prints them. The assets are
 * added before the file is read, so they are already in the AssetConfig when the reader runs.
 */
package ly.img.android.example

import android.graphics.Bitmap
import android.net.Uri
import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.SpriteLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.views.PreviewRenderer
import ly.img.android.serializer._3.IMGLYFileReader

/**
 * The caller's part, with Robolectric as Android's host: a StateHandler with the assets that
 * `sample.json` names, a 400 x 300 source image, the preview started, and the file read on a
 * worker thread while the main looper runs. It prints what landed in the settings. Run it with
 * `mvn -B -q test -Dtest=ReadFileExample`.
 */
@RunWith(RobolectricTestRunner::class)
class ReadFileExample {

    @Test
    fun readSampleFile() {
        // An empty product allows no Feature, so hasFeature(ALLOW_CUSTOM_ASSET) is false for this
        // holder.
        val handler = StateHandler(emptySet())
        // get makes the AssetConfig on first use through its no-argument constructor and binds it
        // to the handler; the cast is needed because get returns StateModel.
        val config = handler.get(AssetConfig::class) as AssetConfig
        val image = File.createTempFile("source", ".png")
        // use closes the stream once compress has written the PNG, so the file is complete before
        // anything reads it.
        image.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        config.addAsset(FilterAsset("imgly_lut_breeze"))
        config.addAsset(FontAsset("imgly_font_open_sans_bold"))
        // The sticker's image is the same temporary file, so its Uri points at a real PNG.
        config.addAsset(ImageStickerAsset("imgly_sticker_emoticons_grin", Uri.fromFile(image)))

        PreviewRenderer(handler).start()
        PreviewRenderer.runOnWorker { IMGLYFileReader(handler).readJson(File("example/sample.json"), Uri.fromFile(image)) }

        val transform = handler.get(TransformSettings::class) as TransformSettings
        val crop = transform.relativeCropRect
        // Crop edges are relative to the image, 0 to 1; if the file sets no crop, the default rect
        // prints 0.0000, 0.0000 to 1.0000, 1.0000.
        println("crop rect: %.4f, %.4f to %.4f, %.4f".format(crop.left(), crop.top(), crop.right(), crop.bottom()))
        println("rotation: ${transform.orientationRotation} degrees, offset ${transform.orientationOffsetRotation}")
        println("horizontal flip: ${transform.isHorizontalFlipped}")
        val adjustments = handler.get(ColorAdjustmentSettings::class) as ColorAdjustmentSettings
        println("adjustments: gamma ${adjustments.gamma}, contrast ${adjustments.contrast}, brightness ${adjustments.brightness}")
        val filter = handler.get(FilterSettings::class) as FilterSettings
        // filter is null until one is set, so ?. prints null instead of throwing.
        println("filter: ${filter.filter?.id} at ${filter.intensity}")
        // Layers come bottom first, in the order they were added.
        for (layer in (handler.get(LayerListSettings::class) as LayerListSettings).layers) {
            val name = when (layer) {
                is TextLayerSettings -> "text \"${layer.stickerConfig.text}\", font size %.4f".format(layer.fontSize)
                is ImageStickerLayerSettings -> "sticker ${layer.stickerConfig.id}, size %.4f".format(layer.size)
                else -> layer.javaClass.simpleName
            }
            // TextLayerSettings and ImageStickerLayerSettings both extend SpriteLayerSettings, so
            // those layers pass this cast.
            val sprite = layer as SpriteLayerSettings
            println("layer: $name at %.4f, %.4f, angle %.2f".format(sprite.positionX, sprite.positionY, sprite.rotation))
        }
        val focus = handler.get(FocusSettings::class) as FocusSettings
        println("focus: %s at %.4f, %.4f, radii %.4f to %.4f, intensity %.2f".format(focus.focusMode, focus.focusX,
                focus.focusY, focus.focusInnerRadius, focus.focusOuterRadius, focus.intensity))
        val trim = handler.get(TrimSettings::class) as TrimSettings
        // A null end prints as null and means the video is kept to its end.
        println("trim: ${trim.startTimeInNanoseconds} ns to ${trim.endTimeInNanoseconds} ns")
    }
}
