package ly.img.android.serializer._3

import android.net.Uri

import androidx.annotation.WorkerThread

import java.io.File
import java.io.InputStream
import java.io.Reader
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.roundToLong
import kotlin.math.sqrt

import ly.img.android.Feature
import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.brush.models.PaintChunk
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.AssetResolver
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.config.BlendModeAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.MultiImageStickerAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.config.SemVersion
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.BackgroundRemovalSettings
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.OverlaySettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.ThreadUtils.ThreadSync
import ly.img.android.pesdk.utils.UriHelper
import ly.img.android.serializer._3._0._0.PESDKFile
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOperation
import ly.img.android.serializer._3._0._0.PESDKFileAudioClip
import ly.img.android.serializer._3._0._0.PESDKFileAudioOperation
import ly.img.android.serializer._3._0._0.PESDKFileBackgroundRemovalOperation
import ly.img.android.serializer._3._0._0.PESDKFileBrushSprite
import ly.img.android.serializer._3._0._0.PESDKFileFilterOperation
import ly.img.android.serializer._3._0._0.PESDKFileFocusOperation
import ly.img.android.serializer._3._0._0.PESDKFileFrameSprite
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocus
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocus
import ly.img.android.serializer._3._0._0.PESDKFileMeta
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocus
import ly.img.android.serializer._3._0._0.PESDKFileOrientationOperation
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySprite
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocus
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOperation
import ly.img.android.serializer._3._0._0.PESDKFileStickerSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextSprite
import ly.img.android.serializer._3._0._0.PESDKFileTransformOperation
import ly.img.android.serializer._3._0._0.PESDKFileTrimOperation
import ly.img.android.serializer._3.type.FileMapper
import ly.img.android.serializer._3.type.IMGLYJsonReader

/**
 * This class is used for reading serialized PESDK data from JSON.
 *
 *
 * The [readJson] methods takes the content of a JSON file.
 * It could be provided as a file, an stream or an string.
 * Every method could take as [Uri] its image or take the input image as base64 image string.
 *
 *
 * You need to provide a `SettingsList` to the constructor.
 * Every setting class which is described in the JSON, should also be in the list.
 * The settingslist will be modified by this reader.
 */
@WorkerThread
class IMGLYFileReader(settingsList: SettingsHolderInterface) {
    private lateinit var file: PESDKFile
    private lateinit var semVersion: SemVersion
    private lateinit var imageRect: MultiRect
    private val config: AssetConfig = settingsList.get(AssetConfig::class) as AssetConfig
    private var imageAspect = 1.0
    private var cropRotationValue = 0.0F
    private var cropScaleValue = 1.0
    private var cropIsHorizontalFlipped = false
    private val cropToImageCordMatrix: Transformation = Transformation.permanent()

    /**
     *
     * The variable settingsList is used to give the loader a reference to the SettingsList.
     *
     * */
    private val settingsList: SettingsHolderInterface = settingsList

    /**
     * Serializes the whole load. Its fields and its syncs hold state for a single file at a time.
     */
    private val reuseLock = ReentrantLock()

    private val loadSync = ThreadSync()
    internal val transformSync = ThreadSync()
    internal val frameRenderedSync = ThreadSync()

    /**
     * Tolerance used when searching a crop aspect asset whose aspect matches the crop of the file,
     * if the file does not name a crop asset.
     */
    var aspectTolerance = 0.01F

    private val onLoadReady: (String, Boolean) -> Unit = { _, _ ->
        loadSync.jobDone()
    }

    /**
     * The job is completed on the main thread so that the waiting worker thread resumes in step
     * with the UI's event handling.
     */
    private val onTransformationReady: (String, Boolean) -> Unit = { _, _ ->
        ThreadUtils.postToMainThread { transformSync.jobDone() }
    }

    private val onFrameReady: (String, Boolean) -> Unit = { _, _ ->
        ThreadUtils.postToMainThread { frameRenderedSync.jobDone() }
    }

    /**
     * Parse the given json file into settings.
     *
     * Parse the file immediately and apply the setting on the current thread. The image will not be loaded here.
     * Use this function only on the ui-thread if you a currently only a StateHandler, as settings model
     * is used as if it is not bound.
     *
     * @param input The (maybe compressed) JSON input stream.
     * @param readInputImage Should we try to read the base64 encoded input image.
     * @throws java.util.zip.DataFormatException if the inputStream is corrupted
     * @throws IOException                       if the inputStream could not be read
     * @throws ColorParseException if the data contains some invalid color values which do not match the data format.
     * @throws IllegalArgumentException if the input stream does not contain a proper PESDK file.
     */
    @JvmOverloads
    @WorkerThread
    fun readJson(input: InputStream, readInputImage: Boolean = false) {
        load(IMGLYJsonReader.readJson(input, readInputImage), readInputImage)
    }

    /**
     * Parse the given json file into settings.
     *
     * Parse the file immediately and apply the setting on the current thread. The image will not be loaded here.
     * Use this function only on the ui-thread if you a currently only a StateHandler, as settings model
     * is used as if it is not bound.
     *
     * @param input the input array with the json content
     * @param readInputImage Should we try to read the base64 encoded input image.
     * @throws java.util.zip.DataFormatException if the inputStream is corrupted
     * @throws ColorParseException if the data contains some invalid color values which do not match the data format.
     * @throws IllegalArgumentException if the input array does not contain a proper PESDK file.
     */
    @JvmOverloads
    @WorkerThread
    fun readJson(input: ByteArray, readInputImage: Boolean = false) {
        load(IMGLYJsonReader.readJson(input, readInputImage), readInputImage)
    }

    /**
     * Parse the given json file into settings.
     *
     * Parse the file immediately and apply the setting on the current thread. The image will not be loaded here.
     * Use this function only on the ui-thread if you a currently only a StateHandler, as settings model
     * is used as if it is not bound.
     *
     * @param input The Reader with the JSON string
     * @param readInputImage Should we try to read the base64 encoded input image.
     * @throws java.util.zip.DataFormatException if the inputStream is corrupted
     * @throws IOException                       if the inputStream could not be read
     * @throws ColorParseException if the data contains some invalid color values which do not match the data format.
     * @throws IllegalArgumentException if the input stream does not contain a proper PESDK file.
     */
    @JvmOverloads
    @WorkerThread
    fun readJson(input: Reader, readInputImage: Boolean = false) {
        load(IMGLYJsonReader.readJson(input, readInputImage), readInputImage)
    }

    /**
     * Parse the given json file into settings.
     *
     * Parse the file immediately and apply the setting on the current thread. The image will not be loaded here.
     * Use this function only on the ui-thread if you a currently only a StateHandler, as settings model
     * is used as if it is not bound.
     *
     * @param input The (maybe compressed) JSON file.
     * @param readInputImage Should we try to read the base64 encoded input image.
     * @throws java.util.zip.DataFormatException if the inputStream is corrupted
     * @throws IOException                       if the inputStream could not be read
     * @throws ColorParseException if the data contains some invalid color values which do not match the data format.
     * @throws FileNotFoundException if the input file not could not be found
     * @throws IllegalArgumentException if the input stream does not contain a proper PESDK file.
     */
    @JvmOverloads
    @WorkerThread
    fun readJson(input: File, readInputImage: Boolean = false) {
        load(IMGLYJsonReader.readJson(input, readInputImage), readInputImage)
    }

    /**
     * Parse the given json file into settings.
     *
     * Parse the file immediately and apply the setting on the current thread. The image will not be loaded here.
     * Use this function only on the ui-thread if you a currently only a StateHandler, as settings model
     * is used as if it is not bound.
     *
     * @param input A String with the json content
     * @param readInputImage Should we try to read the base64 encoded input image.
     * @throws java.util.zip.DataFormatException if the inputStream is corrupted
     * @throws ColorParseException if the data contains some invalid color values which do not match the data format.
     * @throws IllegalArgumentException if the data is no PESDK file.
     */
    @JvmOverloads
    @WorkerThread
    fun readJson(input: String, readInputImage: Boolean = false) {
        load(IMGLYJsonReader.readJson(input, readInputImage), readInputImage)
    }

    /**
     * Parse the given json file into settings.
     *
     * If the file has a valid base64 input image, it will be loaded.
     *
     * If loadSynchronization is false then this method may be executed on a background thread.
     * The sourceUri has to be set to the settingsList before executing this call, to make sure that the main thread is
     * not blocked.
     * The settings will be updated on all threads, but has to be loaded or changed later to take effect.
     *
     * If loadSynchronization is true then this method have to be executed on a background thread.
     * The StateHandler has to transmit an EditorShowState. The TransformSettings and the EditorShowState have
     * to have a renderReleaseMode set. This method blocks until all registered changes from [EditorShowState]
     * and [TransformSettings] are rendered in the preview. The method works correctly if some of the changes
     * have not been rendered previously. If you call this method while the editor is still invisible and does
     * not render any previews this blocks forever.
     *
     * @param input                 The (maybe compressed) JSON input stream.
     * @param source                The new image dimensions with which the file should be apply.
     * @param loadSynchronization should the method use load synchronization. (only usable with a StateHandler)
     * @throws java.util.zip.DataFormatException if the inputStream is corrupted
     * @throws IOException                       if the inputStream could not be read
     * @throws ColorParseException if the data contains some invalid color values which do not match the data format.
     * @throws IllegalArgumentException if the inputStream does not contain a proper PESDK file,
     * or loadSynchronization is true and StateHandler is set, but this is on the UI MainThread.
     */
    @JvmOverloads
    @WorkerThread
    fun readJson(input: InputStream, source: Uri, loadSynchronization: Boolean = settingsList is StateHandler) {
        load(IMGLYJsonReader.readJson(input, false), source, loadSynchronization)
    }

    /**
     * Parse the given json file into settings.
     *
     * The dimensions of the input image will be used to calculate relative values.
     *
     * If loadSynchronization is false then this method may be executed on a background thread.
     * The sourceUri has to be set to the settingsList before executing this call, to make sure that the main thread is
     * not blocked.
     * The settings will be updated on all threads, but has to be loaded or changed later to take effect.
     *
     * If loadSynchronization is true then this method have to be executed on a background thread.
     * The StateHandler has to transmit an EditorShowState. The TransformSettings and the EditorShowState have
     * to have a renderReleaseMode set. This method blocks until all registered changes from [EditorShowState]
     * and [TransformSettings] are rendered in the preview. The method works correctly if some of the changes
     * have not been rendered previously. If you call this method while the editor is still invisible and does
     * not render any previews this blocks forever.
     *
     * @param input                 the input array with the json content
     * @param source                The new image dimensions with which the file should be apply.
     * @param loadSynchronization should the method use load synchronization. (only usable with a StateHandler)
     * @throws java.util.zip.DataFormatException if the inputStream is corrupted
     * @throws ColorParseException if the data contains some invalid color values which do not match the data format.
     * @throws IllegalArgumentException if the input array does not contain a proper PESDK file,
     * or loadSynchronization is true and StateHandler is set, but this is on the UI MainThread.
     */
    @JvmOverloads
    @WorkerThread
    fun readJson(input: ByteArray, source: Uri, loadSynchronization: Boolean = settingsList is StateHandler) {
        load(IMGLYJsonReader.readJson(input, false), source, loadSynchronization)
    }

    /**
     * Parse the given json file into settings.
     *
     * The dimensions of the input image will be used to calculate relative values.
     *
     * If loadSynchronization is false then this method may be executed on a background thread.
     * The sourceUri has to be set to the settingsList before executing this call, to make sure that the main thread is
     * not blocked.
     * The settings will be updated on all threads, but has to be loaded or changed later to take effect.
     *
     * If loadSynchronization is true then this method have to be executed on a background thread.
     * The StateHandler has to transmit an EditorShowState. The TransformSettings and the EditorShowState have
     * to have a renderReleaseMode set. This method blocks until all registered changes from [EditorShowState]
     * and [TransformSettings] are rendered in the preview. The method works correctly if some of the changes
     * have not been rendered previously. If you call this method while the editor is still invisible and does
     * not render any previews this blocks forever.
     *
     * @param input                 The (maybe compressed) JSON input stream.
     * @param source                The new image dimensions with which the file should be apply.
     * @param loadSynchronization should the method use load synchronization. (only usable with a StateHandler)
     * @throws java.util.zip.DataFormatException if the inputStream is corrupted
     * @throws IOException                       if the inputStream could not be read
     * @throws ColorParseException if the data contains some invalid color values which do not match the data format.
     * @throws IllegalArgumentException if the inputStream does not contain a proper PESDK file,
     * or loadSynchronization is true and StateHandler is set, but this is on the UI MainThread.
     */
    @JvmOverloads
    @WorkerThread
    fun readJson(input: Reader, source: Uri, loadSynchronization: Boolean = settingsList is StateHandler) {
        load(IMGLYJsonReader.readJson(input, false), source, loadSynchronization)
    }

    /**
     * Parse the given json file into settings.
     *
     * Parse the file immediately and apply the setting on the current thread. The image will not be loaded here.
     *
     * If loadSynchronization is false then this method may be executed on a background thread.
     * The sourceUri has to be set to the settingsList before executing this call, to make sure that the main thread is
     * not blocked.
     * The settings will be updated on all threads, but has to be loaded or changed later to take effect.
     *
     * If loadSynchronization is true then this method have to be executed on a background thread.
     * The StateHandler has to transmit an EditorShowState. The TransformSettings and the EditorShowState have
     * to have a renderReleaseMode set. This method blocks until all registered changes from [EditorShowState]
     * and [TransformSettings] are rendered in the preview. The method works correctly if some of the changes
     * have not been rendered previously. If you call this method while the editor is still invisible and does
     * not render any previews this blocks forever.
     *
     * @param input                 The (maybe compressed) JSON file.
     * @param source                The new image dimensions with which the file should be apply.
     * @param loadSynchronization should the method use load synchronization. (only usable with a StateHandler)
     * @throws java.util.zip.DataFormatException if the inputStream is corrupted
     * @throws IOException                       if the inputStream could not be read
     * @throws ColorParseException if the data contains some invalid color values which do not match the data format.
     * @throws FileNotFoundException if the input file not could not be found
     * @throws IllegalArgumentException if the inputStream does not contain a proper PESDK file,
     * or loadSynchronization is true and StateHandler is set, but this is on the UI MainThread.
     */
    @JvmOverloads
    @WorkerThread
    fun readJson(input: File, source: Uri, loadSynchronization: Boolean = settingsList is StateHandler) {
        load(IMGLYJsonReader.readJson(input, false), source, loadSynchronization)
    }

    /**
     * Parse the given json file into settings.
     *
     * Parse the file immediately and apply the setting on the current thread. The image will not be loaded here.
     *
     * If loadSynchronization is false then this method may be executed on a background thread.
     * The sourceUri has to be set to the settingsList before executing this call, to make sure that the main thread is
     * not blocked.
     * The settings will be updated on all threads, but has to be loaded or changed later to take effect.
     *
     * If loadSynchronization is true then this method have to be executed on a background thread.
     * The StateHandler has to transmit an EditorShowState. The TransformSettings and the EditorShowState have
     * to have a renderReleaseMode set. This method blocks until all registered changes from [EditorShowState]
     * and [TransformSettings] are rendered in the preview. The method works correctly if some of the changes
     * have not been rendered previously. If you call this method while the editor is still invisible and does
     * not render any previews this blocks forever.
     *
     * @param input                 A String with the json content
     * @param source                The new image dimensions with which the file should be apply.
     * @param loadSynchronization should the method use load synchronization. (only usable with a StateHandler)
     * @throws java.util.zip.DataFormatException if the inputStream is corrupted
     * @throws ColorParseException if the data contains some invalid color values which do not match the data format.
     * @throws IllegalArgumentException if the data is no PESDK file,
     * or loadSynchronization is true and StateHandler is set, but this is on the UI MainThread.
     */
    @JvmOverloads
    @WorkerThread
    fun readJson(input: String, source: Uri, loadSynchronization: Boolean = settingsList is StateHandler) {
        load(IMGLYJsonReader.readJson(input, false), source, loadSynchronization)
    }

    /**
     * A synchronized load blocks while it waits for rendering, so it must not run on the UI
     * thread. The message text says the opposite of what the check does.
     */
    private fun checkArguments(loadSynchronization: Boolean) {
        if (loadSynchronization) {
            require(settingsList is StateHandler) { "Loading synchronization is only possible with a StateHandler" }
            require(!ThreadUtils.thisIsUiThread()) { "Loading synchronization is only allowed on the MainThread" }
        }
    }

    /**
     * Arms the load and transform jobs before callbacks are registered, so no event can be missed.
     * It then blocks display updates and waits for one rendered frame, which makes sure the
     * preview is running before loading starts.
     */
    private fun startSyncLoad() {
        val stateHandler = settingsList as StateHandler
        loadSync.startJob()
        transformSync.startJob()
        stateHandler.registerEventCallback(onLoadReady, "LoadState.SOURCE_PRELOADED")
        stateHandler.registerEventCallback(onTransformationReady, "TransformSettings.CROP_RECT", "TransformSettings.CROP_RECT_TRANSLATE")

        // block display updates while the settings are loaded
        (stateHandler.get(EditorShowState::class) as EditorShowState).blockDisplayUpdates(true)
        frameRenderedSync.startJob()
        stateHandler.registerEventCallback(onFrameReady, "EditorShowState.PREVIEW_RENDERED")

        frameRenderedSync.waitForJob()
        stateHandler.unregisterEventCallback(onFrameReady)
    }

    /**
     * Renders one frame with the new settings while display updates are still blocked. It then
     * unblocks and waits for a second frame, so the caller returns only once the visible preview
     * shows the result.
     */
    private fun waitForFrame() {
        val stateHandler = settingsList as StateHandler
        frameRenderedSync.startJob()
        stateHandler.registerEventCallback(onFrameReady, "EditorShowState.PREVIEW_RENDERED")

        // request a new preview frame and wait for it
        val showState = stateHandler.get(EditorShowState::class) as EditorShowState
        showState.callPreviewDirty()
        frameRenderedSync.waitForJob()

        // unblock display updates and wait for the next frame
        frameRenderedSync.startJob()
        showState.blockDisplayUpdates(false)
        frameRenderedSync.waitForJob()
        stateHandler.unregisterEventCallback(onFrameReady)
    }

    /** Ends a synchronized load: no callback stays registered and display updates are unblocked. */
    private fun unregisterEventCallbacks() {
        val stateHandler = settingsList as StateHandler
        stateHandler.unregisterEventCallback(onLoadReady)
        stateHandler.unregisterEventCallback(onTransformationReady)
        stateHandler.unregisterEventCallback(onFrameReady)
        (stateHandler.get(EditorShowState::class) as EditorShowState).blockDisplayUpdates(false)
    }

    private fun load(data: Map<String, Any>, source: Uri, loadSynchronization: Boolean) {
        reuseLock.withLock {
            checkArguments(loadSynchronization)
            if (loadSynchronization) {
                startSyncLoad()
            }

            try {
                parseFile(data)

                val loadSettings = settingsList.get(LoadSettings::class) as LoadSettings
                if (loadSettings.source != null) {
                    // Existing settings are cleared before a new file is applied, so that values the
                    // file omits don't carry over. Resetting triggers crop events, so the transform
                    // job is awaited and then re-armed for applyChanges.
                    reset()
                    if (loadSynchronization) {
                        transformSync.waitForJob()
                        transformSync.startJob()
                    }
                }

                // The wait happens only when the source actually changes. If it is unchanged, no
                // SOURCE_PRELOADED event would arrive and the wait would never end.
                val waitForLoad = loadSynchronization && loadSettings.source != source
                loadSettings.source = source
                if (waitForLoad) {
                    loadSync.waitForJob()
                }

                applyChanges()
                if (loadSynchronization) {
                    transformSync.waitForJob()
                    waitForFrame()

                    // History updates run on the main thread. Any settings classes that can be loaded
                    // are marked on history index 0.
                    ThreadUtils.syncWithMainThread {
                        val historyState = settingsList.get(HistoryState::class) as HistoryState
                        historyState.onSourceInfoChanged()

                        // settings classes of missing modules are skipped
                        val missedStateClasses = listOfNotNull<Class<*>>(
                                try { TransformSettings::class.java } catch (ignored: NoClassDefFoundError) { null },
                                try { ColorAdjustmentSettings::class.java } catch (ignored: NoClassDefFoundError) { null },
                                try { FilterSettings::class.java } catch (ignored: NoClassDefFoundError) { null },
                                try { AudioOverlaySettings::class.java } catch (ignored: NoClassDefFoundError) { null },
                                try { BackgroundRemovalSettings::class.java } catch (ignored: NoClassDefFoundError) { null },
                                try { TrimSettings::class.java } catch (ignored: NoClassDefFoundError) { null },
                                try { LayerListSettings::class.java } catch (ignored: NoClassDefFoundError) { null },
                                try { FocusSettings::class.java } catch (ignored: NoClassDefFoundError) { null },
                                try { OverlaySettings::class.java } catch (ignored: NoClassDefFoundError) { null },
                                try { FrameSettings::class.java } catch (ignored: NoClassDefFoundError) { null },
                                try { BrushSettings::class.java } catch (ignored: NoClassDefFoundError) { null }
                        ).toTypedArray()

                        // Registers the loaded state as the initial history entry.
                        historyState.updateMissingStates(0, *missedStateClasses)
                        historyState
                    }
                }
            } finally {
                // also when the load fails
                if (loadSynchronization) {
                    unregisterEventCallbacks()
                }
            }
        }

    }

    private fun load(data: Map<String, Any>, readInputImage: Boolean, loadSynchronization: Boolean = false, reset: Boolean = false) {
        reuseLock.withLock {
            checkArguments(loadSynchronization)
            if (loadSynchronization) {
                startSyncLoad()
            }

            try {
                parseFile(data)

                val loadSettings = settingsList.get(LoadSettings::class) as LoadSettings
                // This overload resets only when asked, so by default the file's values are merged
                // into the existing settings.
                if (reset && loadSettings.source != null) {
                    reset()
                    if (loadSynchronization) {
                        transformSync.waitForJob()
                        transformSync.startJob()
                    }
                }

                if (readInputImage) {
                    val inputImage = file.image?.data
                    if (inputImage != null) {
                        loadSettings.source = UriHelper.createFromBase64String(inputImage)
                        if (loadSynchronization) {
                            loadSync.waitForJob()
                        }
                    }
                }

                applyChanges()
                if (loadSynchronization) {
                    transformSync.waitForJob()
                    waitForFrame()
                }
            } finally {
                // also when the load fails
                if (loadSynchronization) {
                    unregisterEventCallbacks()
                }
            }
        }
    }

    private fun parseFile(data: Map<String, Any>) {
        file = FileMapper.readFrom(data)
        semVersion = file.version
        // Files written on iOS with a version from 3.1.1 up to but not including 3.5.0 are treated
        // as 3.5.0 for asset lookups.
        if (file.meta?.platform == PESDKFileMeta.Platform.IOS) {
            val lowUpdate = SemVersion(3, 1, 1)
            val maxUpdate = SemVersion(3, 5, 0)
            if (semVersion >= lowUpdate && semVersion < maxUpdate) {
                semVersion = SemVersion(3, 5, 0)
            }
        }
    }

    private fun reset() {
        settingsList.reset(TransformSettings::class.java)
        try {
            settingsList.reset(ColorAdjustmentSettings::class.java)
        } catch (ignored: NoClassDefFoundError) {
        }
        try {
            settingsList.reset(FilterSettings::class.java)
        } catch (ignored: NoClassDefFoundError) {
        }
        try {
            settingsList.reset(AudioOverlaySettings::class.java)
        } catch (ignored: NoClassDefFoundError) {
        }
        try {
            settingsList.reset(BackgroundRemovalSettings::class.java)
        } catch (ignored: NoClassDefFoundError) {
        }
        try {
            settingsList.reset(TrimSettings::class.java)
        } catch (ignored: NoClassDefFoundError) {
        }
        settingsList.reset(LayerListSettings::class.java)
        try {
            settingsList.reset(FocusSettings::class.java)
        } catch (ignored: NoClassDefFoundError) {
        }
        try {
            settingsList.reset(OverlaySettings::class.java)
        } catch (ignored: NoClassDefFoundError) {
        }
        try {
            settingsList.reset(FrameSettings::class.java)
        } catch (ignored: NoClassDefFoundError) {
        }
        try {
            settingsList.reset(BrushSettings::class.java)
        } catch (ignored: NoClassDefFoundError) {
        }
    }

    /**
     * The order matters. The image size and the transformation must be known before anything reads
     * imageRect, cropScaleValue or the crop matrix. Assets must be registered before they are
     * looked up by identifier.
     */
    private fun applyChanges() {
        loadImageInfo()
        parseAssets()
        parseTransformationAndOrientation()
        parseAdjustments()
        parseFilter()
        parseAudio()
        parseLayer()
        parseFocus()
        parseTrim()
        parseBackgroundRemoval()
    }

    private fun loadImageInfo() {
        val loadState = (settingsList.get(LoadSettings::class) as LoadSettings).getStateModel(LoadState::class) as LoadState
        loadState.loadSourceInfo()
        // Sizes in pixels are taken from the loaded source. The aspect is width divided by height.
        imageRect = MultiRect.obtain(0, 0, loadState.sourceSize.width, loadState.sourceSize.height)
        imageAspect = imageRect.calculateAspect()
    }

    private fun parseAssets() {
        // Custom assets embedded in the file are registered only when the product allows them.
        if (!settingsList.hasFeature(Feature.ALLOW_CUSTOM_ASSET)) {
            return
        }

        val assetConfig = settingsList.get(AssetConfig::class) as AssetConfig
        val assetLibrary = file.assetLibrary
        if (assetLibrary != null) {
            val assets = assetLibrary.assets
            if (assets != null) {
                val stickerAssets = assets.stickers
                if (stickerAssets != null) {
                    val assetArrayList = DataSourceArrayList<ImageStickerAsset>()
                    for (assetInfo in stickerAssets) {
                        // Stickers with no raster data are skipped.
                        val raster = assetInfo.raster ?: continue
                        val stickerAsset = ImageStickerAsset.createTemporaryStickerAsset(assetInfo.identifier, raster.data)
                        assetArrayList.add(stickerAsset)
                        assetConfig.addAsset(stickerAsset)
                    }

                    // The sticker UI module may be missing. In that case the assets are still
                    // registered but don't appear in the personal list.
                    try {
                        val uiConfigSticker = settingsList.get(UiConfigSticker::class) as UiConfigSticker
                        for (stickerAsset in assetArrayList) {
                            val item = ImageStickerItem.createFromAsset(stickerAsset)
                            uiConfigSticker.addToPersonalStickerList(item)
                        }
                    } catch (ignored: NoClassDefFoundError) {
                    }
                }

                val resolvableAssets = assets.resolvables
                if (resolvableAssets != null) {
                    for (assetInfo in resolvableAssets) {
                        // Resolvables whose resolver is unknown, or whose asset can't be created,
                        // are dropped silently.
                        val resolver: AssetResolver? = assetConfig.getResolver(assetInfo.resolverId, assetInfo.dataAsMap)
                        val asset = resolver?.createAsset(assetInfo.identifier, settingsList)
                        if (asset != null) {
                            assetConfig.addAsset(asset)
                        }
                    }
                }
            }
        }
    }

    private fun parseTransformationAndOrientation() {
        val transformOperation = file.getOperation(PESDKFileTransformOperation::class)
        val orientationOperation = file.getOperation(PESDKFileOrientationOperation::class)

        val settings = settingsList.get(TransformSettings::class) as TransformSettings

        // 0, 90, 180, 270 degrees
        val rotation: Int
        val cropRect: RelativeRectFast

        val isHorizontalFlipped: Boolean
        val isVerticalFlipped: Boolean

        if (orientationOperation != null) {
            rotation = orientationOperation.options.rotation
            isHorizontalFlipped = orientationOperation.options.flipHorizontally
            isVerticalFlipped = orientationOperation.options.flipVertically
        } else {
            rotation = 0
            isHorizontalFlipped = false
            isVerticalFlipped = false
        }

        var cropRotOffset: Float
        if (transformOperation != null) {
            val transformRotation = transformOperation.options.rotation
            cropRotOffset = if (transformRotation == null) 0.0F else Math.toDegrees(transformRotation.toDouble()).toFloat()
            // Wraps the offset into the range (-180, 180]. For example, 270° becomes -90°.
            if (cropRotOffset > 180F) {
                cropRotOffset -= 360F
            }
            if (rotation % 180 == 0) {
                cropRect = RelativeRectFast(transformOperation.options.start.x, transformOperation.options.start.y,
                        transformOperation.options.end.x, transformOperation.options.end.y, imageRect.calculateAspect())
            } else {
                // For a 90° or 270° orientation, the crop's half-width and half-height trade
                // places around the crop centre. Each is rescaled by the image aspect so the
                // rectangle keeps its pixel proportions. For example, with aspect 2 and x spanning
                // 0.2..0.6, the half-width is 0.2 × 2 = 0.4, and this becomes the half-height on
                // the y axis.
                val widthWithoutRotation = (transformOperation.options.end.x - transformOperation.options.start.x) / 2.0 * imageAspect
                val heightWithoutRotation = (transformOperation.options.end.y - transformOperation.options.start.y) / 2.0 / imageAspect
                val centerX = (transformOperation.options.end.x + transformOperation.options.start.x) / 2.0
                val centerY = (transformOperation.options.end.y + transformOperation.options.start.y) / 2.0

                // Switch width and height dimension for rotation
                val newStartX = centerX - heightWithoutRotation
                val newStartY = centerY - widthWithoutRotation
                val newEndX = centerX + heightWithoutRotation
                val newEndY = centerY + widthWithoutRotation

                cropRect = RelativeRectFast(newStartX, newStartY, newEndX, newEndY, imageRect.calculateAspect())
            }
        } else {
            cropRotOffset = 0f
            if (rotation % 180 == 0) {
                cropRect = RelativeRectFast(0.0, 0.0, 1.0, 1.0, imageRect.calculateAspect())
            } else {
                // Switch width and height dimension for rotation

                val newStartX = 0.5 - 0.5 / imageAspect
                val newStartY = 0.5 - 0.5 * imageAspect
                val newEndX = 0.5 + 0.5 / imageAspect
                val newEndY = 0.5 + 0.5 * imageAspect

                cropRect = RelativeRectFast(newStartX, newStartY, newEndX, newEndY, imageRect.calculateAspect())
            }
        }

        var correctRotation = rotation
        var correctHorizontalFlip = isHorizontalFlipped

        // A horizontal plus a vertical flip equals a 180° rotation with no flip. A vertical flip
        // alone equals a 180° rotation plus a horizontal flip. This lets the settings express
        // every case with just a horizontal flip and a rotation.
        if (correctHorizontalFlip && isVerticalFlipped) {
            correctRotation += 180
            correctHorizontalFlip = false
        } else if (isVerticalFlipped) {
            correctRotation += 180
            correctHorizontalFlip = true
        }
        cropIsHorizontalFlipped = correctHorizontalFlip
        cropRotationValue = (correctRotation + cropRotOffset)

        val cropWidth = cropRect.width() * imageRect.width()
        val cropHeight = cropRect.height() * imageRect.height()
        // The shorter crop side divided by the matching image side gives the scale that all sizes
        // in the file are multiplied by. Under a 90° or 270° orientation the image sides swap. For
        // example, a 500 px wide crop on a 1000 px image gives 0.5.
        cropScaleValue = if (cropWidth < cropHeight)
            cropWidth / (if (rotation % 180 == 0) imageRect.width() else imageRect.height())
        else
            cropHeight / (if (rotation % 180 == 0) imageRect.height() else imageRect.width())

        settings.setHorizontalFlipped(correctHorizontalFlip)
        settings.setOrientationRotation(correctRotation)
        settings.setOrientationOffsetRotation(cropRotOffset)
        settings.setRelativeCropRect(cropRect)

        if (transformOperation != null) {
            var matchingAsset: CropAspectAsset? = null
            val cropId = transformOperation.options.identifier
            if (cropId == null) {
                // Try to find matching crop asset

                val imageAspectCrop = cropWidth / cropHeight
                for (cropAspectAsset in config.getAssetMap(CropAspectAsset::class))
                    // Only free-ratio assets are matched. An aspect is accepted within ±
                    // aspectTolerance, and the first match in map order is used.
                    if (!cropAspectAsset.isHasFixedSize && imageAspectCrop >= cropAspectAsset.aspect.toDouble() - aspectTolerance && imageAspectCrop <= cropAspectAsset.aspect.toDouble() + aspectTolerance) {
                        matchingAsset = cropAspectAsset
                        break
                    }


                if (matchingAsset != null) {
                    settings.aspect = matchingAsset
                } else {
                    settings.aspect = CropAspectAsset.FREE_CROP
                }

            } else {
                // An identifier the config doesn't know leaves the current aspect as it is, rather
                // than falling back to free crop.
                matchingAsset = config.getAssetById(CropAspectAsset::class, cropId)
                if (matchingAsset != null) {
                    settings.setAspect(matchingAsset)
                }
            }
        }

        // JSON uses normalized coordinates

        val sourceJsonEdged = if (correctHorizontalFlip)
            // Corner order is top-left, top-right, bottom-right, bottom-left. In the flipped case
            // each corner's x is swapped, so the polygon maps onto a mirrored crop.
            floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 1f, 1f)
        else
            floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)

        // crop rectangle corners with the x axis scaled by the image aspect
        val cropEdges = floatArrayOf(
                (cropRect.left() * imageAspect).toFloat(), (cropRect.top()).toFloat(),
                (cropRect.right() * imageAspect).toFloat(), (cropRect.top()).toFloat(),
                (cropRect.right() * imageAspect).toFloat(), (cropRect.bottom()).toFloat(),
                (cropRect.left() * imageAspect).toFloat(), (cropRect.bottom()).toFloat()
        )

        // rotate the crop rectangle with the crop rotation around the rectangle center
        cropToImageCordMatrix.reset()
        // Rotating by the negative crop rotation turns the crop corners back into image
        // orientation. The pivot's x is scaled by imageAspect so that the rotation happens in a
        // space with square units; otherwise a non-square image would shear the rectangle.
        cropToImageCordMatrix.setRotate((-correctRotation - cropRotOffset),
                (cropRect.centerX() * imageAspect).toFloat(), (cropRect.centerY()).toFloat())
        cropToImageCordMatrix.mapPoints(cropEdges)

        // Undoes the aspect scaling applied before the rotation, which returns the x values to the
        // normalized 0..1 range.
        cropEdges[0] = cropEdges[0] / imageAspect.toFloat()
        cropEdges[2] = cropEdges[2] / imageAspect.toFloat()
        cropEdges[4] = cropEdges[4] / imageAspect.toFloat()
        cropEdges[6] = cropEdges[6] / imageAspect.toFloat()

        cropToImageCordMatrix.reset()
        // Maps the four unit-square corners of the file's crop space onto the rotated crop corners
        // in image space. When the crop is flipped horizontally, the source corners start at x = 1
        // so the mapping mirrors x.
        cropToImageCordMatrix.setPolyToPoly(sourceJsonEdged, 0, cropEdges, 0, 4)

        // The value is recalculated here and negated when the crop is flipped, so that
        // toImageDegrees can undo the mirror on sprite angles.
        cropRotationValue = (correctRotation + cropRotOffset)
        cropRotationValue = if (correctHorizontalFlip) -cropRotationValue else cropRotationValue
    }

    /**
     * Converts a sprite angle in radians into degrees relative to the image. A flipped crop
     * mirrors the angle before the crop rotation is taken away.
     */
    private fun toImageDegrees(angrad: Double): Double {
        return if (cropIsHorizontalFlipped)
            -Math.toDegrees(angrad) + cropRotationValue
        else
            Math.toDegrees(angrad) - cropRotationValue
    }

    private fun parseAdjustments() {
        try {
            val adjustOperation = file.getOperation(PESDKFileAdjustmentsOperation::class)
            if (adjustOperation != null) {
                val options = adjustOperation.options

                val settings = settingsList.get(ColorAdjustmentSettings::class) as ColorAdjustmentSettings
                var value: Float?

                value = options.gamma
                // Positive gamma values are added to 1. Negative values are halved first. For
                // example, 0.4 gives 1.4 and -0.4 gives 0.8.
                if (value != null) settings.gamma = 1f + if (value > 0) value else value * 0.5f

                value = options.whites
                if (value != null) settings.whites = value

                value = options.blacks
                if (value != null) settings.blacks = value

                value = options.temperature
                if (value != null) settings.temperature = value

                value = options.clarity
                if (value != null) settings.clarity = value

                value = options.shadows
                if (value != null) settings.shadow = value

                value = options.contrast
                // Positive contrast is doubled and negative contrast is kept as is. For example,
                // 0.3 gives 0.6.
                if (value != null) settings.contrast = if (value > 0) 2 * value else value

                value = options.exposure
                if (value != null) settings.exposure = value

                value = options.highlights
                if (value != null) settings.highlight = value

                value = options.saturation
                if (value != null) settings.saturation = value

                value = options.brightness
                if (value != null) settings.brightness = value

                value = options.sharpness
                if (value != null) settings.sharpness = value
            }
        } catch (ignored: NoClassDefFoundError) {
            ignored.printStackTrace()
        }

    }

    private fun parseFilter() {
        try {
            val filterOperation = file.getOperation(PESDKFileFilterOperation::class)
            if (filterOperation != null) {
                val filterOptions = filterOperation.options

                val settings = settingsList.get(FilterSettings::class) as FilterSettings

                // If the filter is unknown, only its intensity is applied.
                val filter = config.getAssetMap(FilterAsset::class).get(filterOptions.identifier, semVersion)
                if (filter != null) {
                    settings.setFilter(filter)
                }

                settings.intensity = filterOptions.intensity
            }
        } catch (ignored: NoClassDefFoundError) {
            ignored.printStackTrace()
        }
    }

    private fun parseAudio() {
        try {
            val audioOperation = file.getOperation(PESDKFileAudioOperation::class)
            if (audioOperation != null) {
                val settings = settingsList.get(AudioOverlaySettings::class) as AudioOverlaySettings

                var audioEntry: PESDKFileAudioClip? = null
                val entries = audioOperation.options.clips
                for (entry in entries) {
                    // Only the first clip of type "audioOverlay" is used.
                    if ("audioOverlay" == entry.type) {
                        audioEntry = entry
                        break
                    }
                }

                if (audioEntry != null) {
                    val audio = config.getAssetMap(AudioTrackAsset::class).get(audioEntry.options.identifier, semVersion)
                    if (audio != null) {
                        settings.setAudioOverlay(audio)
                    }
                    settings.setStartInNanoseconds(audioEntry.options.startTime)
                }

                settings.audioLevel = audioOperation.options.volumeBalance
            }
        } catch (ignored: NoClassDefFoundError) {
            ignored.printStackTrace()
        }

    }

    private fun parseLayer() {
        try {
            val operation = file.getOperation(PESDKFileSpriteOperation::class)
            if (operation != null) {
                val spriteOptions = operation.options
                val layerListSettings = settingsList.get(LayerListSettings::class) as LayerListSettings

                // Each sprite is read separately, so a missing module skips that sprite alone.
                for (sprite in spriteOptions.sprites) {
                    try {
                        val layerSettings = when (sprite) {
                            is PESDKFileTextSprite -> readTextSprite(sprite)
                            is PESDKFileBrushSprite -> readBrushSprite(sprite)
                            is PESDKFileFrameSprite -> readFrameSprite(sprite)
                            is PESDKFileOverlaySprite -> readOverlaySprite(sprite)
                            is PESDKFileStickerSprite -> readStickerSprite(sprite)
                            is PESDKFileTextDesignSprite -> readTextDesignSprite(sprite)
                            else -> null
                        }

                        if (layerSettings != null) {
                            layerListSettings.addLayer(layerSettings)
                        }
                    } catch (ignored: NoClassDefFoundError) {
                        ignored.printStackTrace()
                    }

                }
            }
        } catch (ignored: NoClassDefFoundError) {
            ignored.printStackTrace()
        }

    }

    private fun parseFocus() {
        try {
            val focusOperation = file.getOperation(PESDKFileFocusOperation::class)
            if (focusOperation != null) {
                val option = focusOperation.options
                if (option is PESDKFileRadialFocus) {
                    parseRadialFocus(option)
                } else if (option is PESDKFileLinearFocus) {
                    parseLinearFocus(option)
                } else if (option is PESDKFileMirroredFocus) {
                    parseMirroredFocus(option)
                } else if (option is PESDKFileGaussianFocus) {
                    parseGaussianFocus(option)
                }
            }
        } catch (ignored: NoClassDefFoundError) {
            ignored.printStackTrace()
        }

    }

    private fun parseTrim() {
        try {
            val trimOperation = file.getOperation(PESDKFileTrimOperation::class)
            if (trimOperation != null) {
                val options = trimOperation.options

                val settings = settingsList.get(TrimSettings::class) as TrimSettings

                val startTrim = options.startTime
                if (startTrim != null) {
                    // Rounded to whole nanoseconds.
                    settings.setStartTimeInNanoseconds(startTrim.roundToLong())
                }

                val endTrim = options.endTime
                if (endTrim != null) {
                    settings.setEndTimeInNanoseconds(endTrim.roundToLong())
                }
            }
        } catch (ignored: NoClassDefFoundError) {
            ignored.printStackTrace()
        }

    }

    private fun parseBackgroundRemoval() {
        try {
            val backgroundRemovalOperation = file.getOperation(PESDKFileBackgroundRemovalOperation::class)
            if (backgroundRemovalOperation != null) {
                val removeState = settingsList.get(BackgroundRemovalSettings::class) as BackgroundRemovalSettings
                removeState.removeBackground = true
            }
        } catch (ignored: NoClassDefFoundError) {
        }

    }

    private fun readTextSprite(sprite: PESDKFileTextSprite): AbsLayerSettings? {
        try {
            val options = sprite.options ?: return null
            val font = config.getAssetMap(FontAsset::class).get(options.fontIdentifier, semVersion)

            val textStickerConfig = TextStickerConfig(options.text, options.alignment.value, font,
                    options.color.rgba.value, options.backgroundColor.rgba.value)

            val textLayerSettings = StateHandler.createLayerSettingsModel(
                    settingsList.product, TextLayerSettings::class.java, textStickerConfig) as TextLayerSettings
            val spritePos = options.position.value
            // Maps the position in place from crop space to image space.
            cropToImageCordMatrix.mapPoints(spritePos)
            val finalFontSize = options.fontSize * cropScaleValue
            val finalMaxWidth = options.maxWidth * cropScaleValue

            textLayerSettings.setPosition(spritePos[0].toDouble(), spritePos[1].toDouble(),
                    toImageDegrees(options.rotation).toFloat(), finalFontSize, finalMaxWidth)

            // A horizontal flip of the crop inverts the sprite's own horizontal flip.
            if (options.flipHorizontally xor cropIsHorizontalFlipped) {
                textLayerSettings.flipHorizontal()
            }

            if (options.flipVertically) {
                textLayerSettings.flipVertical()
            }

            if (options.startTime != null) {
                textLayerSettings.setStartTimeInNano(options.startTime.roundToLong())
            }

            if (options.endTime != null) {
                textLayerSettings.setEndTimeInNano(options.endTime.roundToLong())
            }

            return textLayerSettings
        } catch (ignored: NoClassDefFoundError) {
            ignored.printStackTrace()
        }

        return null
    }

    private fun readFrameSprite(sprite: PESDKFileFrameSprite): AbsLayerSettings? {
        try {
            val options = sprite.options ?: return null

            val settings = settingsList.get(FrameSettings::class) as FrameSettings

            val frameConfig = config.getAssetMap(FrameAsset::class).get(options.identifier, semVersion)
                    ?: return null
            settings.setFrameConfig(frameConfig)
            if (options.size != null) {
                settings.frameScale = options.size
            }

            if (options.alpha != null) {
                settings.frameOpacity = options.alpha
            }

            return settings
        } catch (ignored: NoClassDefFoundError) {
            ignored.printStackTrace()
        }

        return null
    }

    private fun readStickerSprite(sprite: PESDKFileStickerSprite): AbsLayerSettings? {
        try {
            val options = sprite.options ?: return null
            var sticker = config.getAssetMap(ImageStickerAsset::class).get(options.identifier, semVersion) ?: return null

            var variantIndex: Int? = null
            // For stickers that have metadata, a variant of a multi-sticker is replaced by its
            // parent. The index of the variant is then looked up, and the last matching variant
            // wins.
            if (null != options.metadata && options.metadata.isNotEmpty()) {
                if (sticker.parentId != null) {
                    val parentSticker = config.getAssetMap(ImageStickerAsset::class).get(sticker.parentId, semVersion)
                    if (parentSticker != null) {
                        sticker = parentSticker

                        if (sticker is MultiImageStickerAsset) {
                            for (i in 0 until sticker.variantCount) {
                                val variant = sticker.getVariantAsset(i)
                                if (variant.id == options.identifier) {
                                    variantIndex = i
                                }
                            }
                        }
                    }
                }

                // Metadata wraps the sticker in a new asset. This happens even if the parent
                // lookup fails.
                sticker = ImageStickerAsset.createWithMetadata(sticker, options.metadata)
            }

            val stickerLayerSettings = StateHandler.createLayerSettingsModel(
                    settingsList.product, ImageStickerLayerSettings::class.java, sticker) as ImageStickerLayerSettings

            if (variantIndex != null) {
                stickerLayerSettings.setVariant(variantIndex)
            }

            val spritePos = options.position.value
            cropToImageCordMatrix.mapPoints(spritePos)
            stickerLayerSettings.setPosition(spritePos[0].toDouble(), spritePos[1].toDouble(),
                    toImageDegrees(options.rotation).toFloat(), options.dimensions.max * cropScaleValue)

            val adjustments = options.adjustments
            if (adjustments != null) {
                // This uses the same contrast doubling as the global adjustments.
                stickerLayerSettings.contrast = if (adjustments.contrast > 0) 2 * adjustments.contrast else adjustments.contrast
                stickerLayerSettings.brightness = adjustments.brightness
                stickerLayerSettings.saturation = adjustments.saturation
            }

            if (options.flipHorizontally xor cropIsHorizontalFlipped) {
                stickerLayerSettings.flipHorizontal()
            }

            if (options.flipVertically) {
                stickerLayerSettings.flipVertical()
            }

            if (options.startTime != null) {
                stickerLayerSettings.setStartTimeInNano(options.startTime.roundToLong())
            }

            if (options.endTime != null) {
                stickerLayerSettings.setEndTimeInNano(options.endTime.roundToLong())
            }

            stickerLayerSettings.removeBackground = options.backgroundRemoval

            if (options.alpha != null) {
                stickerLayerSettings.opacity = options.alpha
            }

            if (options.tintColor != null) {
                val color = options.tintColor.rgba.value

                val tintMode = options.tintMode
                // Tint modes other than "solid" and "colorized" fall back to the option mode of
                // the sticker.
                if ("solid" == tintMode) {
                    stickerLayerSettings.setStickerSolidColor(color)
                } else if ("colorized" == tintMode) {
                    stickerLayerSettings.setStickerColorizeColor(color)
                } else {
                    // Fallback to mode based on picked sticker
                    if (sticker.optionMode == ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER) {
                        stickerLayerSettings.setStickerColorizeColor(color)
                    } else {
                        stickerLayerSettings.setStickerSolidColor(color)
                    }
                }
            }

            return stickerLayerSettings
        } catch (ignored: NoClassDefFoundError) {
            ignored.printStackTrace()
        }

        return null
    }

    private fun readTextDesignSprite(sprite: PESDKFileTextDesignSprite): AbsLayerSettings? {
        try {
            val options = sprite.options ?: return null

            val textDesign = config.getAssetMap(TextDesign::class).get(options.identifier, semVersion)
                    ?: return null

            val settingsModel = StateHandler.createLayerSettingsModel(settingsList.product,
                    TextDesignLayerSettings::class.java, textDesign) as TextDesignLayerSettings

            val spritePos = options.position.value
            cropToImageCordMatrix.mapPoints(spritePos)
            settingsModel.setPosition(spritePos[0].toDouble(), spritePos[1].toDouble(),
                    toImageDegrees(options.rotation).toFloat(),
                    options.width * cropScaleValue)

            if (options.flipHorizontally xor cropIsHorizontalFlipped) {
                settingsModel.flipHorizontal()
            }

            if (options.flipVertically) {
                settingsModel.flipVertical()
            }

            settingsModel.setInverted(options.inverted)
            settingsModel.text = options.text
            settingsModel.seed = options.seed
            settingsModel.color = options.color.rgba.value

            // If padding is missing, the default is twice the image diagonal in pixels.
            settingsModel.paddingRelativeToImageSmallerSide = options.padding ?: 2 * sqrt((imageRect.width() * imageRect.width()).toDouble() + imageRect.height().toDouble() * imageRect.height())

            val start = options.startTime
            if (start != null) {
                settingsModel.setStartTimeInNano(start.roundToLong())
            }

            val end = options.endTime
            if (end != null) {
                settingsModel.setEndTimeInNano(end.roundToLong())
            }

            return settingsModel
        } catch (ignored: NoClassDefFoundError) {
            ignored.printStackTrace()
        }

        return null
    }

    private fun parseMirroredFocus(focusOptions: PESDKFileMirroredFocus) {
        try {
            val options = focusOptions.options
            val startPos = options.start.value
            cropToImageCordMatrix.mapPoints(startPos)
            val endPos = options.end.value
            cropToImageCordMatrix.mapPoints(endPos)

            // The direction vector is measured with x scaled by the image aspect, so the angle and
            // length are in square units.
            val diVecX = endPos[0] * imageAspect - startPos[0] * imageAspect
            val diVecY = endPos[1].toDouble() - startPos[1]
            val centerMirroredRotationInDegree = Math.toDegrees(atan2(diVecY, diVecX))
            val size = options.size
            val gradientSize = options.gradientSize
            val innerRadius = size
            val outerRadius = size + gradientSize

            val settings = settingsList.get(FocusSettings::class) as FocusSettings
            settings.focusMode = FocusSettings.MODE.MIRRORED
            val radius = options.blurRadius
            // The blur radius from the file is scaled by 20 to give the intensity. Only the
            // mirrored and linear modes multiply it by the crop scale as well.
            val intensity = 20f * radius
            settings.intensity = (intensity * cropScaleValue).toFloat()

            // The midpoint between start and end is the centre of the mirrored focus.
            val x = (startPos[0] + endPos[0]) / 2.0
            val y = (startPos[1] + endPos[1]) / 2.0
            settings.setFocusPosition(x, y, centerMirroredRotationInDegree.toFloat(),
                    innerRadius * cropScaleValue, outerRadius * cropScaleValue)
        } catch (ignored: NoClassDefFoundError) {
            ignored.printStackTrace()
        }

    }

    private fun parseRadialFocus(focusOptions: PESDKFileRadialFocus) {
        try {
            val options = focusOptions.options
            val startPos = options.start.value
            cropToImageCordMatrix.mapPoints(startPos)
            val endPos = options.end.value
            cropToImageCordMatrix.mapPoints(endPos)

            val diVecX = endPos[0] * imageAspect - startPos[0] * imageAspect
            val diVecY = endPos[1].toDouble() - startPos[1]
            val centerMirroredRotationInDegree = Math.toDegrees(atan2(diVecY, diVecX))
            val diVecLength = sqrt(diVecX * diVecX + diVecY * diVecY)
            val spacing = 0.01
            // The inner radius is kept at 0.01 or more so the area never collapses to a point.
            val innerRadius = max(diVecLength, spacing)
            val outerRadius = innerRadius + options.gradientRadius.toFloat()

            val settings = settingsList.get(FocusSettings::class) as FocusSettings
            settings.focusMode = FocusSettings.MODE.RADIAL
            settings.intensity = options.blurRadius.toFloat() * 20
            settings.setFocusPosition(startPos[0].toDouble(), startPos[1].toDouble(),
                    centerMirroredRotationInDegree.toFloat(),
                    innerRadius * cropScaleValue, outerRadius * cropScaleValue)
        } catch (ignored: NoClassDefFoundError) {
            ignored.printStackTrace()
        }

    }

    private fun parseLinearFocus(focusOptions: PESDKFileLinearFocus) {
        try {
            val options = focusOptions.options
            val startPos = options.start.value
            cropToImageCordMatrix.mapPoints(startPos)
            val endPos = options.end.value
            cropToImageCordMatrix.mapPoints(endPos)

            val diVecX = endPos[0] * imageAspect - startPos[0] * imageAspect
            val diVecY = endPos[1].toDouble() - startPos[1]
            // The linear focus line runs at right angles to the vector from start to end.
            val centerMirroredRotationInDegree = 90.0f + Math.toDegrees(atan2(diVecY, diVecX))
            val diVecLength = sqrt(diVecX * diVecX + diVecY * diVecY)
            val outerRadius = diVecLength
            val innerRadius = outerRadius / 2.0f

            val settings = settingsList.get(FocusSettings::class) as FocusSettings
            settings.focusMode = FocusSettings.MODE.LINEAR
            settings.intensity = (20f * options.blurRadius * cropScaleValue).toFloat()
            settings.setFocusPosition(startPos[0].toDouble(), startPos[1].toDouble(),
                    centerMirroredRotationInDegree.toFloat(),
                    innerRadius * cropScaleValue, outerRadius * cropScaleValue)
        } catch (ignored: NoClassDefFoundError) {
            ignored.printStackTrace()
        }

    }

    private fun parseGaussianFocus(focusOptions: PESDKFileGaussianFocus) {
        try {
            val options = focusOptions.options
            val settings = settingsList.get(FocusSettings::class) as FocusSettings
            settings.focusMode = FocusSettings.MODE.GAUSSIAN
            settings.intensity = 20f * options.blurRadius.toFloat()
        } catch (ignored: NoClassDefFoundError) {
            ignored.printStackTrace()
        }

    }

    private fun readOverlaySprite(sprite: PESDKFileOverlaySprite): AbsLayerSettings? {
        try {
            val options = sprite.options ?: return null

            val settings = settingsList.get(OverlaySettings::class) as OverlaySettings
            settings.intensity = options.intensity

            val blendModeAsset = config.getAssetMap(BlendModeAsset::class).get(options.blendMode, semVersion)
            if (blendModeAsset != null) {
                settings.setBlendMode(blendModeAsset.blendMode)
            }

            val overlayAsset = config.getAssetMap(OverlayAsset::class).get(options.identifier, semVersion)
                    ?: return null

            settings.setOverlayAsset(overlayAsset)

            return settings
        } catch (ignored: NoClassDefFoundError) {
            ignored.printStackTrace()
        }

        return null
    }

    private fun readBrushSprite(sprite: PESDKFileBrushSprite): AbsLayerSettings? {
        try {
            val options = sprite.options ?: return null
            val settings = settingsList.get(BrushSettings::class) as BrushSettings
            val painting = settings.painting
            val paintChunks = painting.paintChunks
            // Locks the chunk list while paths are added and unlocks it afterwards. A
            // NoClassDefFoundError inside the loop would leave it locked.
            paintChunks.lock()

            for (jsonBrushPath in options.paths) {
                val points = jsonBrushPath.points
                // Points are stored as interleaved x and y values, two floats per point.
                val convertedValues = FloatArray(points.size * 2)

                var index = 0
                for (position in points) {
                    convertedValues[index++] = position.x.toFloat()
                    convertedValues[index++] = position.y.toFloat()
                }

                cropToImageCordMatrix.mapPoints(convertedValues)

                val jsonBrush = jsonBrushPath.brush

                // The brush size from the file is scaled to the crop and halved.
                val brush = Brush(jsonBrush.size * cropScaleValue * 0.5f,
                        jsonBrush.hardness,
                        jsonBrush.color.rgba.value)
                paintChunks.add(PaintChunk(brush, convertedValues))
            }

            paintChunks.unlock()
            return settings
        } catch (ignored: NoClassDefFoundError) {
            ignored.printStackTrace()
        }

        return null
    }
}
