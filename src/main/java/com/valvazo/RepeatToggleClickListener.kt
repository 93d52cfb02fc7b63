package com.valvazo

import android.view.View

/**
 * Each click toggles valvazo.settings.maxSize between 0 and 1 and bumps repeatChangeCount.
 */
internal object RepeatToggleClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // Any positive size such as 6 becomes 0; 0 or below becomes 1.
        if (valvazo.settings.maxSize > 0) {
            valvazo.settings.maxSize = 0
        } else {
            valvazo.settings.maxSize = 1
        }

        valvazo.repeatChangeCount = valvazo.repeatChangeCount + 1
    }
}
