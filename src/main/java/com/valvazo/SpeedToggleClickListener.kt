package com.valvazo

import android.view.View

/**
 * Each click toggles valvazo.settings.speedValue between 0 and 1 and bumps speedChangeCount.
 */
internal object SpeedToggleClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // Any positive speed such as 4 becomes 0; 0 or below becomes 1.
        if (valvazo.settings.speedValue > 0) {
            valvazo.settings.speedValue = 0
        } else {
            valvazo.settings.speedValue = 1
        }

        valvazo.speedChangeCount = valvazo.speedChangeCount + 1
    }
}
