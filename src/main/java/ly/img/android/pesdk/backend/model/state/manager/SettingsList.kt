package ly.img.android.pesdk.backend.model.state.manager

import kotlin.reflect.KClass

import ly.img.android.Feature

/**
 * Holds one settings object of each class for a [product]. Its settings dispatch no events: a
 * [StateHandler] is needed for that.
 */
open class SettingsList(override val product: Set<Feature>) : SettingsHolderInterface {
    private val models = HashMap<KClass<*>, StateModel>()

    /**
     * Locked so that two threads asking for one type get the same object. It is bound before any
     * caller sees it.
     */
    @Synchronized
    override fun get(type: KClass<*>): StateModel = models.getOrPut(type) {
        (type.java.getDeclaredConstructor().newInstance() as StateModel).also { it.bind(this) }
    }

    /**
     * Makes the object first if it doesn't exist yet.
     */
    override fun reset(type: Class<*>) = get(type.kotlin).reset()
}
