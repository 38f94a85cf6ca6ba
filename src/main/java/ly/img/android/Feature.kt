package ly.img.android

/**
 * What a product may allow. A settings holder is made for a product, which is the set of the
 * features it allows.
 */
enum class Feature {
    /** Files may bring assets of their own, which the reader then registers. */
    ALLOW_CUSTOM_ASSET
}
