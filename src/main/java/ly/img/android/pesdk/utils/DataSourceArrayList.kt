package ly.img.android.pesdk.utils

import java.util.concurrent.locks.ReentrantLock

/** A list whose users on different threads hold each other off with [lock] and [unlock]. */
class DataSourceArrayList<T> : ArrayList<T>() {
    private val listLock = ReentrantLock()

    /**
     * Each lock needs an unlock on the same thread; a ReentrantLock throws when another thread
     * unlocks it.
     */
    fun lock() = listLock.lock()

    fun unlock() = listLock.unlock()
}
