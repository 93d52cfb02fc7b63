package com.valvazo

import android.view.MotionEvent
import android.view.View

internal object ToggleStateOnTouch : View.OnTouchListener {
    override fun onTouch(view: View, me: MotionEvent): Boolean {
        // On release: reopen a hidden panel, otherwise toggle its expanded state
        if (!OnLock_ServiceValvazo.dragPanel(
                me.action,
                me,
                view,
                0
            ) && me.action == MotionEvent.ACTION_UP
        ) {
            // Reached only on ACTION_UP when dragPanel returned false. Reopening forces the
            // expanded state.
            if (valvazo.settings.panelHidden) {
                valvazo.settings.panelHidden = false
                valvazo.settings.panelExpanded = true
                OnLock_ServiceValvazo.refreshOverlays()
            } else {
                valvazo.settings.panelExpanded = valvazo.settings.panelExpanded.not()
                OnLock_ServiceValvazo.refreshLayout(valvazo.settings.panelExpanded, true)
            }
        }
        // Always false, so the view still receives the event.
        return false
    }
}
