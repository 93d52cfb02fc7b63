package com.valvazo

import android.view.View

/**
 * Each click toggles valvazo.settings.marginY and bumps timingChangeCount.
 */
internal object IntervalToggleClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // Any positive value turns off to 0; 0 or below turns on to 10.
        if (valvazo.settings.marginY > 0) {
            valvazo.settings.marginY = 0
        } else {
            valvazo.settings.marginY = 10
        }

        valvazo.timingChangeCount = valvazo.timingChangeCount + 1
    }
}
