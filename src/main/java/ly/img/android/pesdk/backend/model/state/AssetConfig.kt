package ly.img.android.pesdk.backend.model.state

import kotlin.reflect.KClass

import ly.img.android.pesdk.backend.model.AssetResolver
import ly.img.android.pesdk.backend.model.config.AbsAsset
import ly.img.android.pesdk.backend.model.config.SemVersion
import ly.img.android.pesdk.backend.model.state.manager.StateModel

/**
 * The assets the editor offers, which its caller adds, and the resolvers the caller registers for
 * the assets that files bring.
 */
class AssetConfig : StateModel() {
    private val assets = ArrayList<AbsAsset>()
    private val resolvers = HashMap<String, (Map<String, Any>) -> AssetResolver?>()

    /** Adds [asset], in place of one of the same class and id. */
    @Synchronized
    fun addAsset(asset: AbsAsset) {
        // Removing before adding keeps one asset per exact class and id. The replacement goes to
        // the end of the order. The same id under another class stays.
        assets.removeIf { it.javaClass == asset.javaClass && it.id == asset.id }
        assets.add(asset)
    }

    /** The assets of [type], in the order added. */
    @Synchronized
    fun <T : AbsAsset> getAssetMap(type: KClass<T>) = AssetMap(assets.filterIsInstance(type.java))

    /**
     * The first match wins. A subclass of type counts, so ImageStickerAsset finds a
     * MultiImageStickerAsset. getAssetMap locks and returns a list of its own.
     */
    fun <T : AbsAsset> getAssetById(type: KClass<T>, id: String): T? = getAssetMap(type).firstOrNull { it.id == id }

    /** Registers [factory], which makes the resolver of [resolverId] for the data a file gives it. */
    fun registerResolver(resolverId: String, factory: (Map<String, Any>) -> AssetResolver?) {
        // A second factory under the same id replaces the first. getResolver returns null both
        // when none is registered and when the factory returns null.
        resolvers[resolverId] = factory
    }

    /** The resolver registered under [resolverId], made for [data]; null if none is. */
    fun getResolver(resolverId: String, data: Map<String, Any>): AssetResolver? = resolvers[resolverId]?.invoke(data)
}

/** Assets of one type, in the order added. */
class AssetMap<T : AbsAsset>(private val assets: List<T>) : Iterable<T> by assets {
    /** The asset with [id]. The ids are the same in every file [version] so far. */
    fun get(id: String?, @Suppress("UNUSED_PARAMETER") version: SemVersion): T? = assets.firstOrNull { it.id == id }
}
