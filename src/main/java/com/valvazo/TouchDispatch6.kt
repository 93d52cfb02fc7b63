/*
 * Passes every touch to dragPanel with tag 6, ignores its result and returns false, leaving the
 * event unconsumed.
 */
package com.valvazo

import android.view.MotionEvent
import android.view.View

internal object TouchDispatch6 : View.OnTouchListener {
    override fun onTouch(v: View, me: MotionEvent): Boolean {
        OnLock_ServiceValvazo.dragPanel(
            me.action,
            me,
            v,
            6
        )
        return false
    }
}
