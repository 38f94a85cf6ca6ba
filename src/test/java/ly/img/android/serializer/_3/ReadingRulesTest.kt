/*
 * Tests that JSON operations read through IMGLYFileReader end up in the expected editor settings:
 * the crop and orientation, stickers under a flip, the four focus modes under a crop, and the
 * audio, trim, overlay, frame and brush settings. Each test registers its assets on a fresh
 * handler before reading, so that identifiers in the JSON can resolve. Each test then compares the
 * settings the handler holds. The helpers return the handler itself, so adding, reading and
 * looking up settings chain in one expression.
 */
package ly.img.android.serializer._3

import android.graphics.BlendMode
import android.net.Uri

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.config.BlendModeAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.MultiImageStickerAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.OverlaySettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** The rules of the read, each through the reader on a handler whose source is 200 x 100 pixels. */
@RunWith(RobolectricTestRunner::class)
class ReadingRulesTest {

    /**
     * Builds one document from the operations with file and reads it into this same handler.
     * Repeated calls therefore act on state left by earlier reads.
     */
    private fun StateHandler.read(vararg operations: String) = apply { IMGLYFileReader(this).readJson(file(*operations)) }

    /**
     * Registers each asset in the handler's AssetConfig so that an identifier in a read operation
     * can find it; the order of registration is kept.
     */
    private fun StateHandler.add(vararg assets: ly.img.android.pesdk.backend.model.config.AbsAsset) =
            apply { assets.forEach { (get(AssetConfig::class) as AssetConfig).addAsset(it) } }

    /**
     * Vertical comes before horizontal in the parameters, though the JSON lists them the other way
     * round; the horizontal flip defaults to false.
     */
    private fun orientation(rotation: Int, flipVertically: Boolean, flipHorizontally: Boolean = false) =
            """{"type": "orientation", "options": {"rotation": $rotation, "flipHorizontally": $flipHorizontally,
                "flipVertically": $flipVertically}}"""

    private val StateHandler.transform get() = get(TransformSettings::class) as TransformSettings

    private val StateHandler.layers get() = (get(LayerListSettings::class) as LayerListSettings).layers

    @Test
    fun cropAndOrientation() {
        // 90 degrees: the half width 0.2 x aspect 2 becomes the half height, the half height 0.25 / 2 the half width
        val crop = stateHandler().read(orientation(90, false), transform(0.2, 0.25, 0.6, 0.75)).transform.relativeCropRect
        // The centre stays at (0.4, 0.5): 0.4 ± 0.125 gives 0.275 to 0.525, and 0.5 ± 0.4 gives
        // 0.1 to 0.9.
        assertArrayEquals(doubleArrayOf(0.275, 0.1, 0.525, 0.9), doubleArrayOf(crop.left(), crop.top(), crop.right(), crop.bottom()), 1e-9)

        // The first list is the vertical flip, the second the horizontal one. A vertical flip
        // reads as 180 degrees plus a horizontal flip, so adding a horizontal flip cancels it and
        // leaves only the 180.
        for ((flips, flipped) in listOf(listOf(true, true) to false, listOf(true, false) to true)) {
            val transform = stateHandler().read(orientation(0, flips[0], flips[1])).transform
            assertEquals(listOf(180, flipped), listOf(transform.orientationRotation, transform.isHorizontalFlipped))
        }

        val fixed = CropAspectAsset("fixed", 1f, isHasFixedSize = true)
        val square = CropAspectAsset("square", 1.005f)
        val handler = stateHandler().add(fixed, square, CropAspectAsset("square too", 1f))
        // On the 200 x 100 source a crop of half the width is 100 x 100, ratio 1. The fixed-size
        // asset is passed over, and square (1.005), added before the exact "square too", is
        // expected.
        assertSame(square, handler.read(transform(0.0, 0.0, 0.5, 1.0)).transform.aspect)
        // The handler still holds square from the read before, and an unknown identifier over the
        // full 2:1 image is expected to leave it there.
        assertSame(square, handler.read("""{"type": "transform", "options": {"start": ${vector(0.0, 0.0)},
            "end": ${vector(1.0, 1.0)}, "identifier": "unknown"}}""").transform.aspect)
        // Without an identifier, a full 2:1 crop matches none of the ratios near 1 and falls back
        // to free crop.
        assertSame(CropAspectAsset.FREE_CROP, handler.read(transform(0.0, 0.0, 1.0, 1.0)).transform.aspect)
    }

    @Test
    fun spritesThroughTheCrop() {
        // Both variants name "multi" as their parent, so reading the sticker "second" resolves to
        // the multi asset with variant index 1.
        val variants = listOf("first", "second").map { ImageStickerAsset(it, Uri.EMPTY, parentId = "multi") }
        val colorized = ImageStickerAsset("colorized", Uri.EMPTY, ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER)
        val tint = """, "tintColor": {"rgba": [1, 0, 0, 1]}"""
        val handler = stateHandler().add(MultiImageStickerAsset("multi", variants), *variants.toTypedArray(), colorized)
        // a vertical flip alone: 180 degrees and a horizontal flip, so y is mirrored
        handler.read(orientation(0, true), sprites(
                sticker("sticker", """, "position": ${vector(0.25, 0.25)}, "rotation": 0.5"""),
                sticker("second", """, "metadata": {"source": "web"}"""),
                sticker("sticker", "$tint, \"tintMode\": \"solid\""), sticker("sticker", "$tint, \"tintMode\": \"colorized\""),
                sticker("colorized", tint), sticker("sticker", tint)))

        val layers = handler.layers.map { it as ImageStickerLayerSettings }
        val moved = layers[0]
        // Under the vertical flip y becomes 1 - 0.25 = 0.75. The 0.5 radian rotation is about
        // 28.65 degrees; the mirror negates it and the 180 is added, giving about -208.65.
        assertArrayEquals(doubleArrayOf(0.25, 0.75, -Math.toDegrees(0.5) - 180), doubleArrayOf(moved.positionX, moved.positionY, moved.rotation.toDouble()), 1e-4)
        assertEquals(true, moved.isHorizontalFlipped)
        assertEquals(listOf("multi", 1, mapOf("source" to "web")), layers[1].let { listOf(it.stickerConfig.id, it.variant, it.stickerConfig.metadata) })
        // The rgba [1, 0, 0, 1] tint, as an ARGB int.
        val red = 0xffff0000.toInt()
        // Layers three to six are solid, colorized, the colorized asset without a mode, and a
        // plain sticker without a mode. When no mode is given, the asset's own mode decides
        // between a solid and a colorize tint.
        assertEquals(listOf(red, null, null, red), layers.drop(2).map { it.stickerSolidColor })
        assertEquals(listOf(null, red, red, null), layers.drop(2).map { it.stickerColorizeColor })
    }

    @Test
    fun focusModes() {
        fun focus(type: String, start: Double, end: String, extra: String = "") = """{"type": "focus", "options": {"type": "$type",
            "options": {"start": ${vector(start, 0.5)}, "end": $end, "blurRadius": 0.05$extra}}}"""
        // the crop is a quarter of the image, so positions halve and sizes scale by 0.5
        val crop = transform(0.0, 0.0, 0.5, 0.5)
        // Each expected list holds mode, x, y, angle in degrees, inner radius, outer radius and
        // intensity, in the order of the compared array below.
        for ((operation, expected) in listOf(
                focus("radial", 0.5, vector(0.7, 0.5), ""","gradientRadius": 0.1""") to
                        listOf(FocusSettings.MODE.RADIAL, 0.25, 0.25, 0.0, 0.1, 0.15, 1.0),
                focus("linear", 0.5, vector(0.5, 0.7)) to listOf(FocusSettings.MODE.LINEAR, 0.25, 0.25, 180.0, 0.025, 0.05, 0.5),
                focus("mirrored", 0.4, vector(0.6, 0.5), ""","size": 0.1, "gradientSize": 0.05""") to
                        listOf(FocusSettings.MODE.MIRRORED, 0.25, 0.25, 0.0, 0.05, 0.075, 0.5),
                """{"type": "focus", "options": {"type": "gaussian", "options": {"blurRadius": 0.05}}}""" to
                        listOf(FocusSettings.MODE.GAUSSIAN, 0.5, 0.5, 0.0, 0.0, 0.0, 1.0))) {
            val focus = stateHandler().read(crop, operation).get(FocusSettings::class) as FocusSettings
            assertEquals(expected[0], focus.focusMode)
            assertArrayEquals(expected.drop(1).map { it as Double }.toDoubleArray(), doubleArrayOf(focus.focusX, focus.focusY,
                    focus.focusAngle.toDouble(), focus.focusInnerRadius, focus.focusOuterRadius, focus.intensity.toDouble()), 1e-5)
        }
    }

    @Test
    fun audioTrimAndTheLayersOfTheirOwnSettings() {
        val handler = stateHandler().add(AudioTrackAsset("a"), AudioTrackAsset("b"), AudioTrackAsset("c"), FrameAsset("frame"),
                OverlayAsset("overlay"), BlendModeAsset("multiply", BlendMode.MULTIPLY))
        fun clip(type: String, identifier: String, start: Int) =
                """{"type": "$type", "options": {"identifier": "$identifier", "startTime": $start}}"""
        // Only the first audioOverlay clip, "b" at 5, is expected to become the overlay; the voice
        // clip and the later "c" are not taken.
        handler.read("""{"type": "audio", "options": {"volumeBalance": 0.3,
                "clips": [${clip("voice", "a", 1)}, ${clip("audioOverlay", "b", 5)}, ${clip("audioOverlay", "c", 9)}]}}""",
                """{"type": "trim", "options": {"startTime": 1.4, "endTime": 2.6}}""",
                sprites("""{"type": "overlay", "options": {"identifier": "overlay", "intensity": 0.6, "blendMode": "multiply"}}""",
                        """{"type": "frame", "options": {"identifier": "frame", "size": 0.2, "alpha": 0.5}}""", BRUSH))

        val audio = handler.get(AudioOverlaySettings::class) as AudioOverlaySettings
        assertEquals(listOf("b", 5L, 0.3f), listOf(audio.audioOverlay?.id, audio.startInNanoseconds, audio.audioLevel))
        val trim = handler.get(TrimSettings::class) as TrimSettings
        // 1.4 becomes 1 and 2.6 becomes 3, so the times are rounded to the nearest value rather
        // than cut off.
        assertEquals(listOf(1L, 3L), listOf(trim.startTimeInNanoseconds, trim.endTimeInNanoseconds))
        val overlay = handler.get(OverlaySettings::class) as OverlaySettings
        val frame = handler.get(FrameSettings::class) as FrameSettings
        val brush = handler.get(BrushSettings::class) as BrushSettings
        // The overlay, frame and brush settings objects are themselves the layers, in the order
        // the sprites listed them.
        assertEquals(listOf(overlay, frame, brush), handler.layers)
        assertEquals(listOf("overlay", BlendMode.MULTIPLY, 0.6f), listOf(overlay.overlayAsset?.id, overlay.blendMode, overlay.intensity))
        assertEquals(listOf("frame", 0.2f, 0.5f), listOf(frame.frameConfig?.id, frame.frameScale, frame.frameOpacity))
        // single fails unless the brush operation produced exactly one chunk.
        val chunk = brush.painting.paintChunks.single()
        assertArrayEquals(floatArrayOf(0f, 0f, 1f, 1f), chunk.points, 1e-6f)
        assertEquals(0.05, chunk.brush.size, 1e-9)
    }
}
