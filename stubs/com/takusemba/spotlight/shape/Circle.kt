package com.takusemba.spotlight.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF

// Stand-in for the intro spotlight library's circle shape (com.takusemba.spotlight 1.x), written
// from this app's calls: a circle of the given radius, in pixels, around a target's point.
class Circle(val radius: Float) {

    fun contains(centre: PointF, x: Float, y: Float): Boolean {
        val dx = x - centre.x
        val dy = y - centre.y
        return dx * dx + dy * dy <= radius * radius
    }

    fun draw(canvas: Canvas, centre: PointF, paint: Paint) {
        canvas.drawCircle(centre.x, centre.y, radius, paint)
    }
}
