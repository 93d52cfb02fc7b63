/*
 * Passes every touch to dragPanel with tag 7, ignores its result and returns false, leaving the
 * event unconsumed.
 */
package com.valvazo

import android.view.MotionEvent
import android.view.View

internal object TouchDispatch7 : View.OnTouchListener {
    override fun onTouch(v: View, me: MotionEvent): Boolean {
        OnLock_ServiceValvazo.dragPanel(
            me.action,
            me,
            v,
            7
        )
        return false
    }
}
