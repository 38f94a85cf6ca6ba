/*
 * Builds the inputs that the reader tests share. One is a state handler whose asset config knows
 * the ids "filter", "font" and "sticker". The rest are JSON strings assembled from small
 * templates, so each test spells out only the operations it needs.
 */
package ly.img.android.serializer._3

import android.graphics.Bitmap
import android.net.Uri
import java.io.File

import ly.img.android.Feature
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** A PNG file of [width] x [height] pixels. */
fun sourceImage(width: Int, height: Int): Uri {
    val file = File.createTempFile("source", ".png")
    file.deleteOnExit()
    // The bitmap is blank; only its pixel size matters to the tests, and the file is removed when
    // the JVM exits.
    file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}

/** A handler whose source is a 200 x 100 image, with a filter, a font and a sticker asset. */
fun stateHandler(product: Set<Feature> = emptySet()) = StateHandler(product).apply {
    (get(LoadSettings::class) as LoadSettings).source = sourceImage(200, 100)
    val config = get(AssetConfig::class) as AssetConfig
    config.addAsset(FilterAsset("filter"))
    config.addAsset(FontAsset("font"))
    config.addAsset(ImageStickerAsset("sticker", Uri.EMPTY))
}

/** A file of [operations], each a JSON object. */
fun file(vararg operations: String) = """{"version": "3.5.0", "operations": [${operations.joinToString()}]}"""

fun vector(x: Double, y: Double) = """{"x": $x, "y": $y}"""

const val WHITE = """{"rgba": [1, 1, 1, 1]}"""

fun transform(startX: Double, startY: Double, endX: Double, endY: Double) =
        """{"type": "transform", "options": {"start": ${vector(startX, startY)}, "end": ${vector(endX, endY)}}}"""

fun sprites(vararg sprites: String) = """{"type": "sprite", "options": {"sprites": [${sprites.joinToString()}]}}"""

/**
 * extra is pasted right after dimensions inside options, so it must start with a comma, as in
 * ","tintColor": {...}".
 */
fun sticker(identifier: String, extra: String = "") = """{"type": "sticker", "options": {"identifier": "$identifier",
    "position": ${vector(0.5, 0.5)}, "rotation": 0, "dimensions": ${vector(0.2, 0.1)}$extra}}"""

/**
 * Its identifier matches the filter asset that stateHandler adds, and the tests look for intensity
 * 0.7.
 */
const val FILTER = """{"type": "filter", "options": {"identifier": "filter", "intensity": 0.7}}"""

/**
 * One path of two points, from corner (0, 0) to corner (1, 1), drawn with a white brush of
 * hardness 1.
 */
const val BRUSH = """{"type": "brush", "options": {"paths": [{"points": [{"x": 0, "y": 0}, {"x": 1, "y": 1}],
    "brush": {"size": 0.1, "hardness": 1, "color": $WHITE}}]}}"""
