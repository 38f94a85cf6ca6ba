package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateModel

/**
 * What the editor shows. The preview renders a frame while it is dirty; while display updates
 * are blocked, frames are rendered but not shown.
 */
class EditorShowState : StateModel() {
    var isDisplayUpdateBlocked = false
        private set
    var isPreviewDirty = false
        private set

    /**
     * Calls don't nest: one false unblocks however many trues came before it.
     */
    fun blockDisplayUpdates(block: Boolean) {
        isDisplayUpdateBlocked = block
    }

    /** Asks the preview for a new frame. */
    fun callPreviewDirty() {
        // This only sets the flag and dispatches no event.
        isPreviewDirty = true
    }

    /** Called by the preview when it has rendered a frame; dispatches [PREVIEW_RENDERED]. */
    fun notifyPreviewRendered() {
        // The flag is cleared before the event, so callbacks see the preview clean and may call
        // callPreviewDirty for another frame.
        isPreviewDirty = false
        dispatchEvent(PREVIEW_RENDERED)
    }

    companion object {
        const val PREVIEW_RENDERED = "EditorShowState.PREVIEW_RENDERED"
    }
}

/**
 * The editor's history: each entry holds, for each settings class it records, a copy of that
 * settings object's values.
 */
class HistoryState : StateModel() {
    internal val entries = ArrayList<HashMap<Class<*>, StateModel>>()

    /** A new source: the entries recorded so far are dropped. */
    fun onSourceInfoChanged() {
        // Entries of the old source would hold values that don't fit the new one.
        entries.clear()
    }

    /** Records in entry [index], for each of [classes] it doesn't hold yet, a copy of the current values. */
    fun updateMissingStates(index: Int, vararg classes: Class<*>) {
        // Pads with empty entries up to index. Index 3 on an empty history makes entries 0 to 3.
        while (entries.size <= index) {
            entries.add(HashMap())
        }
        for (type in classes) {
            // getOrPut keeps a value already recorded, so a second call for the same entry and
            // class doesn't overwrite it.
            entries[index].getOrPut(type) { getStateModel(type.kotlin).copy() }
        }
    }
}
