/*
 * Declares the filter asset type, known only by its id.
 */
package ly.img.android.pesdk.backend.filter

import ly.img.android.pesdk.backend.model.config.AbsAsset

class FilterAsset(id: String) : AbsAsset(id)
