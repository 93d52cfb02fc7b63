/*
 * Each click toggles valvazo.settings.clickInterval and bumps timingChangeCount.
 */
package com.valvazo

import android.view.View

internal object ClickIntervalToggleListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // Any positive value counts as on: 7 becomes 0, while 0 or -3 becomes 10.
        if (valvazo.settings.clickInterval > 0) {
            valvazo.settings.clickInterval = 0
        } else {
            valvazo.settings.clickInterval = 10
        }

        valvazo.timingChangeCount = valvazo.timingChangeCount + 1
    }
}
