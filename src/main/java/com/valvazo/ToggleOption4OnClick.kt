/*
 * Flips option4State (0 becomes 1, any other value 0), stamps the toggle time, and refreshes the
 * layout with its second argument true.
 */
package com.valvazo

import android.view.View

internal object ToggleOption4OnClick : View.OnClickListener {
    override fun onClick(v: View) {
        if (valvazo.settings.option4State == 0) {
            valvazo.settings.option4State = 1
        } else {
            valvazo.settings.option4State = 0
        }
        OnLock_ServiceValvazo.option4ToggleTime = System.currentTimeMillis()
        OnLock_ServiceValvazo.refreshLayout(valvazo.settings.panelExpanded, true)
    }
}
