// A stand-in for host parts that don't run here: the editor's preview renderer, which draws
// nothing and only reports a frame every 16 ms of the main looper's time while started, and the
// main thread's loop, which Android runs itself and Robolectric leaves to its caller.
package ly.img.android.pesdk.backend.views

import android.os.Handler
import android.os.Looper
import java.time.Duration
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

class PreviewRenderer(stateHandler: StateHandler) {
    private val handler = Handler(Looper.getMainLooper())
    private val showState = stateHandler.get(EditorShowState::class) as EditorShowState
    private val frame = object : Runnable {
        override fun run() {
            showState.notifyPreviewRendered()
            handler.postDelayed(this, FRAME_MILLIS)
        }
    }

    fun start() {
        handler.postDelayed(frame, FRAME_MILLIS)
    }

    fun stop() {
        handler.removeCallbacks(frame)
    }

    companion object {
        const val FRAME_MILLIS = 16L

        /**
         * Runs [work] on a worker thread while this, the main thread, runs the main looper; throws
         * what [work] throws, or if it runs longer than [timeout] of real time.
         */
        fun runOnWorker(timeout: Duration = Duration.ofSeconds(20), work: () -> Unit) {
            var failure: Throwable? = null
            val worker = thread { runCatching(work).onFailure { failure = it } }
            val end = System.nanoTime() + timeout.toNanos()
            while (worker.isAlive) {
                check(System.nanoTime() < end) { "The worker did not end within $timeout" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS))
                Thread.sleep(1)
            }
            failure?.let { throw it }
        }
    }
}
