package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.FutureTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Work on Android's main thread, the one of the main looper. */
object ThreadUtils {

    @JvmStatic
    fun postToMainThread(block: () -> Unit) {
        // Each call makes a new handler, but blocks posted to the main looper still run in the
        // order they were posted.
        Handler(Looper.getMainLooper()).post(block)
    }

    @JvmStatic
    fun thisIsUiThread() = Looper.getMainLooper().isCurrentThread

    /** Runs [block] on the main thread, waits for it and gives its value. */
    @JvmStatic
    fun <T> syncWithMainThread(block: () -> T): T {
        // On the main thread the block runs directly, because posting it there and waiting would
        // block the thread that has to run it.
        if (thisIsUiThread()) {
            return block()
        }
        val task = FutureTask(block)
        postToMainThread { task.run() }
        // get rethrows an exception of the block wrapped in an ExecutionException.
        return task.get()
    }

    /** Lets a thread wait for a job that another thread does. A job done before the wait is not missed. */
    class ThreadSync {
        private val lock = ReentrantLock()
        private val done = lock.newCondition()
        private var armed = false

        /** Arms the sync: from now, [waitForJob] blocks until [jobDone]. */
        fun startJob() = lock.withLock {
            armed = true
        }

        fun jobDone() = lock.withLock {
            armed = false
            done.signalAll()
        }

        fun waitForJob() = lock.withLock {
            // The loop guards against spurious wakeups. If jobDone ran before this call, armed is
            // already false and the wait returns at once.
            while (armed) {
                done.await()
            }
        }
    }
}
