package com.valvazo

import android.view.View

/**
 * Each click toggles valvazo.settings.scrollDuration and bumps timingChangeCount.
 */
internal object TapToggleClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // Any positive value counts as on: 30 becomes 0, while 0 or below becomes 10.
        if (valvazo.settings.scrollDuration > 0) {
            valvazo.settings.scrollDuration = 0
        } else {
            valvazo.settings.scrollDuration = 10
        }

        valvazo.timingChangeCount = valvazo.timingChangeCount + 1
    }
}
