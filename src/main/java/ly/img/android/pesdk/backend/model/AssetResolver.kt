package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.model.config.AbsAsset
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface

/**
 * Makes the asset that a file names as resolvable. The library's caller implements resolvers and
 * registers them in the AssetConfig.
 */
fun interface AssetResolver {
    /** The asset with [identifier], or null if this resolver can't make it. */
    fun createAsset(identifier: String, settings: SettingsHolderInterface): AbsAsset?
}
