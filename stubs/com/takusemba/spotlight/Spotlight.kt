package com.takusemba.spotlight

import android.animation.TimeInterpolator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.takusemba.spotlight.target.Target

// Stand-in for the intro spotlight library (com.takusemba.spotlight 1.x), written from this app's
// calls. start() lays a full-screen overlay of the given colour over the activity's window, with
// the current target's circle left clear and its title and description next to it. A touch
// (ACTION_DOWN) moves to the next target, or ends the spotlight at once when it falls outside the
// circle and setClosedOnTouchedOutside(true) was set; after the last target the overlay goes away.
class Spotlight private constructor(private val activity: Activity) {

    @ColorRes
    private var overlayColorRes: Int = 0
    private var duration: Long = DEFAULT_DURATION
    private var interpolator: TimeInterpolator? = null
    private var targets: List<Target> = emptyList()
    private var closedOnTouchedOutside = false
    private var listener: OnSpotlightStateChangedListener? = null

    /** Takes a colour resource id, resolved against the activity when the spotlight starts. */
    fun setOverlayColor(@ColorRes overlayColor: Int): Spotlight = apply { overlayColorRes = overlayColor }

    /** The length of the overlay's fade-in, in milliseconds. */
    fun setDuration(duration: Long): Spotlight = apply { this.duration = duration }

    /** The interpolator of the overlay's fade-in. */
    fun setAnimation(animation: TimeInterpolator): Spotlight = apply { interpolator = animation }

    fun setTargets(targets: List<Target>): Spotlight = apply { this.targets = targets.toList() }

    fun setClosedOnTouchedOutside(closedOnTouchedOutside: Boolean): Spotlight =
        apply { this.closedOnTouchedOutside = closedOnTouchedOutside }

    fun setOnSpotlightStateListener(listener: OnSpotlightStateChangedListener): Spotlight =
        apply { this.listener = listener }

    /**
     * Shows the first target at once and calls onStarted before returning; the fade-in only
     * changes the overlay's alpha. Does nothing when there are no targets.
     */
    fun start() {
        if (targets.isEmpty()) return
        val decor = activity.window.decorView as ViewGroup
        val color = if (overlayColorRes != 0) ContextCompat.getColor(activity, overlayColorRes) else DEFAULT_OVERLAY_COLOR
        val listener = listener
        val view = SpotlightView(activity, color, targets, closedOnTouchedOutside) { listener?.onEnded() }
        decor.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Laid out over the decor view at once, so it takes touches before the next layout pass.
        if (decor.width > 0 && decor.height > 0) {
            view.measure(
                View.MeasureSpec.makeMeasureSpec(decor.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.height, View.MeasureSpec.EXACTLY)
            )
            view.layout(0, 0, decor.width, decor.height)
        }
        listener?.onStarted()
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator).start()
    }

    /**
     * The overlay added to the window's decor view. It covers the whole window, so its own
     * coordinates are the window coordinates the targets' points are given in.
     */
    class SpotlightView internal constructor(
        context: Context,
        private val overlayColor: Int,
        private val targets: List<Target>,
        private val closedOnTouchedOutside: Boolean,
        private val onEnded: () -> Unit
    ) : FrameLayout(context) {

        private var index = 0
        private var ended = false

        private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
            strokeWidth = dp(2f)
        }

        private val titleView = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            setTypeface(typeface, Typeface.BOLD)
        }
        private val descriptionView = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        private val textBox = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView)
            addView(descriptionView)
        }

        /** The target now shown, or null once the spotlight has ended. */
        private val currentTarget: Target? get() = if (ended) null else targets.getOrNull(index)

        init {
            val margin = dp(TEXT_MARGIN_DP).toInt()
            addView(textBox, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                leftMargin = margin
                rightMargin = margin
            })
            isClickable = true
            showTarget()
        }

        private fun dp(value: Float): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

        private fun showTarget() {
            val target = targets[index]
            titleView.text = target.title
            descriptionView.text = target.description
            requestLayout()
            invalidate()
        }

        /** Puts the texts above the circle when its point is in the lower half, below it otherwise. */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)
            val target = currentTarget ?: return
            val gap = dp(TEXT_MARGIN_DP)
            val height = bottom - top
            val boxHeight = textBox.measuredHeight
            val wanted = if (target.point.y > height / 2f) {
                target.point.y - target.shape.radius - gap - boxHeight
            } else {
                target.point.y + target.shape.radius + gap
            }
            val boxTop = wanted.toInt().coerceIn(0, maxOf(0, height - boxHeight))
            textBox.layout(textBox.left, boxTop, textBox.right, boxTop + boxHeight)
        }

        override fun dispatchDraw(canvas: Canvas) {
            val target = currentTarget
            val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
            canvas.drawColor(overlayColor)
            target?.shape?.draw(canvas, target.point, clearPaint)
            canvas.restoreToCount(layer)
            target?.shape?.draw(canvas, target.point, outlinePaint)
            super.dispatchDraw(canvas)
        }

        /** Every touch is consumed while the overlay is shown; a press acts on it. */
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                val target = currentTarget ?: return true
                val inside = target.shape.contains(target.point, event.x, event.y)
                if (!inside && closedOnTouchedOutside) end() else next()
            }
            return true
        }

        private fun next() {
            if (index + 1 < targets.size) {
                index++
                showTarget()
            } else {
                end()
            }
        }

        private fun end() {
            if (ended) return
            ended = true
            animate().cancel()
            (parent as? ViewGroup)?.removeView(this)
            onEnded()
        }
    }

    companion object {
        private const val DEFAULT_DURATION = 300L
        private const val DEFAULT_OVERLAY_COLOR = 0xCC000000.toInt()
        private const val TEXT_MARGIN_DP = 16f

        @JvmStatic
        fun with(activity: Activity): Spotlight = Spotlight(activity)
    }
}
