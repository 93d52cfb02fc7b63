/*
 * Passes every touch to dragPanel with tag 0, ignores its result and returns false, leaving the
 * event unconsumed.
 */
package com.valvazo

import android.view.MotionEvent
import android.view.View

internal object TouchDispatchK0 : View.OnTouchListener {
    override fun onTouch(v: View, me: MotionEvent): Boolean {
        OnLock_ServiceValvazo.dragPanel(
            me.action,
            me,
            v,
            0
        )
        return false
    }
}
