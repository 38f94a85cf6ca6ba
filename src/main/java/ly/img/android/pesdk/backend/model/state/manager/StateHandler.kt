package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.CopyOnWriteArrayList

import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * The settings holder of a running editor. Its settings dispatch events, which call the callbacks
 * registered for them on the dispatching thread, with the event's name and whether that thread is
 * the main thread. Callbacks may be registered and events dispatched on different threads.
 */
class StateHandler(product: Set<Feature>) : SettingsList(product) {
    /**
     * Dispatch iterates a snapshot, so a callback may register or unregister during a dispatch
     * without ConcurrentModificationException.
     */
    private val callbacks = CopyOnWriteArrayList<Pair<(String, Boolean) -> Unit, Set<String>>>()

    fun registerEventCallback(callback: (String, Boolean) -> Unit, vararg events: String) {
        // The same callback registered twice is called twice per event.
        callbacks.add(callback to events.toSet())
    }

    /** Unregisters [callback] from every event. */
    fun unregisterEventCallback(callback: (String, Boolean) -> Unit) {
        // Matched by identity, so the same lambda instance must be passed.
        callbacks.removeIf { it.first === callback }
    }

    internal fun dispatchEvent(event: String) {
        // Checked once per dispatch, on the dispatching thread.
        val isMainThread = ThreadUtils.thisIsUiThread()
        for ((callback, events) in callbacks) {
            if (event in events) {
                callback(event, isMainThread)
            }
        }
    }

    /**
     * createLayerSettingsModel picks the first constructor with as many parameters as args,
     * without checking their types. A type mismatch throws IllegalArgumentException, and no
     * constructor of that count throws NoSuchElementException.
     */
    companion object {
        /**
         * A new layer settings object of [layerClass], made by its constructor that takes [args].
         * The layers are the same in every [product].
         */
        @JvmStatic
        fun createLayerSettingsModel(@Suppress("UNUSED_PARAMETER") product: Set<Feature>,
                                     layerClass: Class<out AbsLayerSettings>, vararg args: Any): AbsLayerSettings =
                layerClass.constructors.first { it.parameterCount == args.size }.newInstance(*args) as AbsLayerSettings
    }
}
