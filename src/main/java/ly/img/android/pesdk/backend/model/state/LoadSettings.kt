package ly.img.android.pesdk.backend.model.state

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Size

import ly.img.android.pesdk.backend.model.state.manager.StateModel

/** What the editor loads. */
class LoadSettings : StateModel() {
    /**
     * The source image. Setting a different one has [LoadState] read its info, then dispatches
     * [LoadState.SOURCE_PRELOADED].
     */
    var source: Uri? = null
        set(value) {
            // Setting the same uri again does nothing: no second read and no second event.
            if (value != field) {
                // The field is set first, since loadSourceInfo reads the source back through
                // LoadSettings.
                field = value
                (getStateModel(LoadState::class) as LoadState).loadSourceInfo()
                dispatchEvent(LoadState.SOURCE_PRELOADED)
            }
        }
}

/** What is known of the loaded source. */
class LoadState : StateModel() {
    /** The pixel size of the source image. */
    var sourceSize = Size(0, 0)
        private set

    /** Reads the pixel size of the source image, a file, without decoding its pixels. */
    fun loadSourceInfo() {
        // A null source leaves sourceSize as it was.
        val path = (getStateModel(LoadSettings::class) as LoadSettings).source?.path ?: return
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds the call returns null and fills only outWidth and outHeight. A
        // file it can't decode leaves both at -1.
        BitmapFactory.decodeFile(path, options)
        sourceSize = Size(options.outWidth, options.outHeight)
    }

    companion object {
        const val SOURCE_PRELOADED = "LoadState.SOURCE_PRELOADED"
    }
}
