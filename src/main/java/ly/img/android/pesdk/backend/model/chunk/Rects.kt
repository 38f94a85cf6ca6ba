package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix
import android.graphics.RectF

/** A rectangle in pixels. */
class MultiRect private constructor(left: Float, top: Float, right: Float, bottom: Float) : RectF(left, top, right, bottom) {

    /** Width divided by height. */
    fun calculateAspect(): Double = width().toDouble() / height()

    companion object {
        // The ints become floats exactly up to 2^24, so pixel sizes up to 16777216 stay exact.
        @JvmStatic
        fun obtain(left: Int, top: Int, right: Int, bottom: Int) =
                MultiRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
    }
}

/** A rectangle relative to a source image of [sourceAspect] (width / height): 0 to 1 on each axis. */
class RelativeRectFast(
        private val left: Double,
        private val top: Double,
        private val right: Double,
        private val bottom: Double,
        val sourceAspect: Double
) {
    fun left() = left
    fun top() = top
    fun right() = right
    fun bottom() = bottom
    /**
     * Width and height are relative too. The default 0, 0 to 1, 1 gives 1 for both.
     */
    fun width() = right - left
    fun height() = bottom - top
    /**
     * For example, a left of 0.25 and a right of 0.75 give a centerX of 0.5.
     */
    fun centerX() = (left + right) / 2
    fun centerY() = (top + bottom) / 2
}

/** A matrix that its maker keeps. */
class Transformation private constructor() : Matrix() {
    companion object {
        @JvmStatic
        fun permanent() = Transformation()
    }
}
