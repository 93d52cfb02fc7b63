package com.valvazo

import android.view.View

/**
 * Each click toggles valvazo.settings.previewAlpha and bumps timingChangeCount.
 */
internal object JitterToggleClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // Any positive value counts as on: 25 becomes 0, while 0 or below becomes 10.
        if (valvazo.settings.previewAlpha > 0) {
            valvazo.settings.previewAlpha = 0
        } else {
            valvazo.settings.previewAlpha = 10
        }

        valvazo.timingChangeCount = valvazo.timingChangeCount + 1
    }
}
