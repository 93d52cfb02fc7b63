/*
 * Click handler that flips optionState (0 becomes 1, any other value becomes 0), stamps the toggle
 * time and refreshes the layout.
 */
package com.valvazo

import android.view.View

internal object ToggleOptionOnClick : View.OnClickListener {
    override fun onClick(v: View) {
        if (valvazo.settings.optionState == 0) {
            valvazo.settings.optionState = 1
        } else {
            valvazo.settings.optionState = 0
        }
        OnLock_ServiceValvazo.optionToggleTime = System.currentTimeMillis()
        OnLock_ServiceValvazo.refreshLayout(valvazo.settings.panelExpanded, false)
    }
}
