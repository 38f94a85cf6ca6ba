package ly.img.android.pesdk.backend.text_design.layout

import ly.img.android.pesdk.backend.model.config.AbsAsset

/** A design that lays out a text in shapes. */
class TextDesign(id: String) : AbsAsset(id)
