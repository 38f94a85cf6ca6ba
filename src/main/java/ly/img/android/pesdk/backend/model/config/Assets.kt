package ly.img.android.pesdk.backend.model.config

import android.graphics.BlendMode
import android.graphics.Paint
import android.net.Uri

import ly.img.android.pesdk.utils.UriHelper

/** The base of every asset: a thing the editor offers under its [id]. */
abstract class AbsAsset(val id: String)

class AudioTrackAsset(id: String) : AbsAsset(id)

class FontAsset(id: String) : AbsAsset(id)

class FrameAsset(id: String) : AbsAsset(id)

class OverlayAsset(id: String) : AbsAsset(id)

/**
 * It maps an id to the android.graphics.BlendMode that an OverlaySettings blends with.
 */
class BlendModeAsset(id: String, val blendMode: BlendMode) : AbsAsset(id)

/**
 * A crop aspect, width / height. One [isHasFixedSize] crops to a size in pixels, not only to an
 * aspect.
 */
class CropAspectAsset(id: String, val aspect: Float, val isHasFixedSize: Boolean = false) : AbsAsset(id) {
    /**
     * No real crop has an aspect of -1, so FREE_CROP can't be taken for one. TransformSettings
     * starts with it.
     */
    companion object {
        /** A crop of any aspect, which has none: its aspect is -1. */
        @JvmField
        val FREE_CROP = CropAspectAsset("imgly_crop_free", -1f)
    }
}

/**
 * A sticker whose image is at [uri]. A variant of a [MultiImageStickerAsset] names it as
 * [parentId]. [optionMode] says how a tint colours the sticker.
 */
open class ImageStickerAsset(
        id: String,
        val uri: Uri,
        val optionMode: OPTION_MODE = OPTION_MODE.SOLIDIFY_STICKER,
        val parentId: String? = null,
        val metadata: Map<String, String>? = null
) : AbsAsset(id) {

    enum class OPTION_MODE {
        /** A tint fills the sticker's shape with one colour. */
        SOLIDIFY_STICKER,

        /** A tint colourises the sticker, keeping its lights and shades. */
        COLORIZED_STICKER
    }

    /**
     * createWithMetadata keeps the id, uri, option mode and parent, and leaves the given asset as
     * it is. For a MultiImageStickerAsset the result is a plain ImageStickerAsset without its
     * variants, so adding it to AssetConfig doesn't replace the multi asset, whose class differs.
     */
    companion object {
        /** A new asset of [sticker] with [metadata]. */
        @JvmStatic
        fun createWithMetadata(sticker: ImageStickerAsset, metadata: Map<String, String>) =
                ImageStickerAsset(sticker.id, sticker.uri, sticker.optionMode, sticker.parentId, metadata)

        /** An asset whose image is [base64Data], written to a temporary file. */
        @JvmStatic
        fun createTemporaryStickerAsset(id: String, base64Data: String) =
                ImageStickerAsset(id, UriHelper.createFromBase64String(base64Data))
    }
}

/** A sticker of several variants; it shows the first. */
class MultiImageStickerAsset(id: String, private val variants: List<ImageStickerAsset>) :
        ImageStickerAsset(id, variants[0].uri, variants[0].optionMode) {
    /**
     * variants must not be empty, because the constructor reads variants[0] and an empty list
     * throws IndexOutOfBoundsException. The first variant's uri and option mode are its own, and
     * its parentId is null.
     */
    val variantCount: Int
        get() = variants.size

    /**
     * index runs from 0 to variantCount - 1, and any other index throws.
     */
    fun getVariantAsset(index: Int) = variants[index]
}

/** What a text shows and how: its alignment, font (the default where null) and ARGB colours. */
class TextStickerConfig(
        val text: String,
        val align: Paint.Align,
        val font: FontAsset?,
        val color: Int,
        val backgroundColor: Int
)

/** A version, major.minor.patch, ordered by major, then minor, then patch. */
data class SemVersion(val major: Int, val minor: Int, val patch: Int) : Comparable<SemVersion> {
    /**
     * Parts compare as numbers, so 1.2.0 < 1.10.0.
     */
    override fun compareTo(other: SemVersion) =
            compareValuesBy(this, other, SemVersion::major, SemVersion::minor, SemVersion::patch)
}
