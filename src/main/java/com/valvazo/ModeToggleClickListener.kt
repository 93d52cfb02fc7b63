/*
 * Each click toggles valvazo.settings.revision between 0 and 5 and bumps modeChangeCount.
 */
package com.valvazo

import android.view.View

internal object ModeToggleClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        if (valvazo.settings.revision > 0) {
            valvazo.settings.revision = 0
        } else {
            valvazo.settings.revision = 5
            // Only turning on clears pendingValue; pendingClearCount moves only when a positive
            // value such as 8 is zeroed.
            if (valvazo.settings.pendingValue > 0) {
                valvazo.settings.pendingValue = 0
                valvazo.pendingClearCount = valvazo.pendingClearCount + 1
            }
        }

        valvazo.modeChangeCount = valvazo.modeChangeCount + 1
    }
}
