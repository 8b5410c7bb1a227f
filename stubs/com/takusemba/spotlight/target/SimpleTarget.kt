package com.takusemba.spotlight.target

import android.app.Activity
import android.graphics.PointF
import com.takusemba.spotlight.shape.Circle

// Stand-in for the intro spotlight library's simple target (com.takusemba.spotlight 1.x), written
// from this app's calls: a point, a circle, a title and a description, made by its Builder.
class SimpleTarget private constructor(
    override val point: PointF,
    override val shape: Circle,
    override val title: CharSequence?,
    override val description: CharSequence?
) : Target {

    class Builder(private val activity: Activity) {
        private var point: PointF? = null
        private var shape: Circle = Circle(DEFAULT_RADIUS)
        private var title: CharSequence? = null
        private var description: CharSequence? = null

        fun setPoint(x: Float, y: Float): Builder = apply { point = PointF(x, y) }

        fun setShape(shape: Circle): Builder = apply { this.shape = shape }

        fun setTitle(title: CharSequence?): Builder = apply { this.title = title }

        fun setDescription(description: CharSequence?): Builder = apply { this.description = description }

        /** Without a point the target sits in the middle of the activity's screen. */
        fun build(): SimpleTarget {
            val metrics = activity.resources.displayMetrics
            val at = point ?: PointF(metrics.widthPixels / 2f, metrics.heightPixels / 2f)
            return SimpleTarget(at, shape, title, description)
        }
    }

    private companion object {
        const val DEFAULT_RADIUS = 100f
    }
}
