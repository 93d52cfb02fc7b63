/*
 * Passes every touch to dragPanel with tag 21, the same as TouchDispatch21A, and returns false
 * unconsumed.
 */
package com.valvazo

import android.view.MotionEvent
import android.view.View

internal object TouchDispatch21B : View.OnTouchListener {
    override fun onTouch(v: View, me: MotionEvent): Boolean {
        OnLock_ServiceValvazo.dragPanel(
            me.action,
            me,
            v,
            21
        )
        return false
    }
}
