/*
 * A FrameLayout that supplies its own CoordinatorLayout behavior, MoveUpwardBehavior, so it needs
 * no behavior attribute when placed inside a CoordinatorLayout.
 */
package com.calrodex.zadruga.helpers

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout

class MovableLayout : FrameLayout, CoordinatorLayout.AttachedBehavior {
    /**
     * Returns a new behavior instance on each call.
     */
    override fun getBehavior(): CoordinatorLayout.Behavior<*> = MoveUpwardBehavior()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

}
