/*
 * Click handler that flips option2State (0 becomes 1, any other value becomes 0), stamps the
 * toggle time and refreshes the layout.
 */
package com.valvazo

import android.view.View

internal object ToggleOption2OnClick : View.OnClickListener {
    override fun onClick(v: View) {
        if (valvazo.settings.option2State == 0) {
            valvazo.settings.option2State = 1
        } else {
            valvazo.settings.option2State = 0
        }
        OnLock_ServiceValvazo.option2ToggleTime = System.currentTimeMillis()
        OnLock_ServiceValvazo.refreshLayout(valvazo.settings.panelExpanded, false)
    }
}
