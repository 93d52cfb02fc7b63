package com.valvazo

import android.view.MotionEvent
import android.view.View

internal object TouchDispatchK0 : View.OnTouchListener {
    override fun onTouch(v: View, me: MotionEvent): Boolean {
        // dispatchTouchS takes the view before the event, unlike dispatchTouchR.
        OnLock_ServiceValvazo.dispatchTouchS(
            me.action,
            v,
            me,
            0
        )
        return false
    }
}
