package ly.img.android.pesdk.backend.model.state.manager

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import kotlin.reflect.KClass

/**
 * The base of every settings object. The holder makes one object of each class and binds it;
 * through the binding the object reaches its siblings and dispatches its events.
 *
 * A settings class has a constructor without arguments, which gives its defaults.
 */
abstract class StateModel : Cloneable {
    /**
     * Null until bind, so getStateModel throws NullPointerException before then. A SettingsList
     * holder dispatches nothing.
     */
    private var holder: SettingsHolderInterface? = null

    internal fun bind(holder: SettingsHolderInterface) {
        this.holder = holder
    }

    /** The settings object of [type] in the same holder. */
    fun getStateModel(type: KClass<*>): StateModel = holder!!.get(type)

    /** Calls the callbacks registered for [event], where the holder is a [StateHandler]. */
    protected fun dispatchEvent(event: String) {
        (holder as? StateHandler)?.dispatchEvent(event)
    }

    /** Sets every value back to that of a new object of this class. */
    open fun reset() {
        // A fresh, unbound object of this class, of which only the field values are taken.
        val defaults = javaClass.getDeclaredConstructor().newInstance()
        // valueFields stops below StateModel, so the holder stays bound. Lists and models made by
        // the defaults become this object's own.
        for (field in valueFields()) {
            field.set(this, field.get(defaults))
        }
    }

    /** A copy of the current values, which later changes of this object leave as they are. */
    fun copy(): StateModel {
        // clone() copies fields shallowly, holder included, so the copy stays bound to the same
        // holder.
        val copy = clone() as StateModel
        for (field in valueFields()) {
            // deepCopy copies nested models and ArrayLists. Any other list, and assets, are shared
            // with the original.
            field.set(copy, deepCopy(field.get(this)))
        }
        return copy
    }

    /** The fields of the subclasses, which hold the values; the binding stays as it is. */
    private fun valueFields(): Sequence<Field> = generateSequence<Class<*>>(javaClass) { it.superclass }
            .takeWhile { it != StateModel::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) }
            .onEach { it.isAccessible = true }
}

/**
 * Settings objects and lists are copied with what they hold. Other values are immutable, or
 * assets, which the copies share.
 */
@Suppress("UNCHECKED_CAST")
private fun deepCopy(value: Any?): Any? = when (value) {
    is StateModel -> value.copy()
    is ArrayList<*> -> (value.javaClass.getDeclaredConstructor().newInstance() as ArrayList<Any?>).also { value.mapTo(it, ::deepCopy) }
    else -> value
}
