package ly.img.android.pesdk.backend.model.state.manager

import kotlin.reflect.KClass

import ly.img.android.Feature

/**
 * Holds the editor's settings: one object of each settings class, made on first use.
 */
interface SettingsHolderInterface {
    /** The product the holder is made for: the features it allows. */
    val product: Set<Feature>

    /** The one settings object of [type], made on first use. */
    fun get(type: KClass<*>): StateModel

    /** Whether the product allows [feature]. */
    fun hasFeature(feature: Feature): Boolean = feature in product

    /** Sets the settings object of [type] back to its defaults. */
    fun reset(type: Class<*>)
}
