/*
 * Each click toggles valvazo.settings.repeatCount and bumps timingChangeCount.
 */
package com.valvazo

import android.view.View

internal object DelayToggleClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // Any positive count is treated as on: 4 becomes 0, and 0 or below becomes 10.
        if (valvazo.settings.repeatCount > 0) {
            valvazo.settings.repeatCount = 0
        } else {
            valvazo.settings.repeatCount = 10
        }

        valvazo.timingChangeCount = valvazo.timingChangeCount + 1
    }
}
