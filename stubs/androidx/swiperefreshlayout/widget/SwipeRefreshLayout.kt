// Stand-in for androidx.swiperefreshlayout (not served here): a drag down from the top of its
// child while enabled calls the OnRefreshListener; a spinner shows while refreshing.
package androidx.swiperefreshlayout.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

class SwipeRefreshLayout(context: Context) : FrameLayout(context) {
    fun interface OnRefreshListener {
        fun onRefresh()
    }

    private var listener: OnRefreshListener? = null
    private var colors = intArrayOf(Color.BLACK)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val density = resources.displayMetrics.density
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * density
    }
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f

    var isRefreshing = false
        set(value) {
            field = value
            invalidate()
        }

    fun setOnRefreshListener(listener: OnRefreshListener?) {
        this.listener = listener
    }

    fun setColorSchemeColors(vararg colors: Int) {
        this.colors = colors
    }

    fun setProgressBackgroundColorSchemeColor(color: Int) {
        paint.color = color
    }

    private fun dragged(event: MotionEvent, distance: Float) =
        isEnabled && !isRefreshing && getChildAt(0)?.canScrollVertically(-1) != true && event.y - downY > distance

    // Takes the gesture from the child once it moves down past the touch slop.
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) downY = event.y
        return event.actionMasked == MotionEvent.ACTION_MOVE && dragged(event, touchSlop.toFloat())
    }

    // Letting go more than 64dp below the start refreshes.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP && dragged(event, 64 * density)) {
            isRefreshing = true
            listener?.onRefresh()
        }
        return true
    }

    // A disc in the background colour with an arc of each scheme colour on it.
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (!isRefreshing) return
        val x = width / 2f
        val y = 40 * density
        canvas.drawCircle(x, y, 20 * density, paint)
        val sweep = 270f / colors.size
        colors.forEachIndexed { index, color ->
            arcPaint.color = color
            canvas.drawArc(x - 12 * density, y - 12 * density, x + 12 * density, y + 12 * density, index * sweep, sweep, false, arcPaint)
        }
    }
}
