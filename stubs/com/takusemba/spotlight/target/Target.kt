package com.takusemba.spotlight.target

import android.graphics.PointF
import com.takusemba.spotlight.shape.Circle

// Stand-in for the intro spotlight library's target type (com.takusemba.spotlight 1.x), written
// from this app's calls: one spot to show, a point in window coordinates with its shape and texts.
interface Target {
    val point: PointF
    val shape: Circle
    val title: CharSequence?
    val description: CharSequence?
}
