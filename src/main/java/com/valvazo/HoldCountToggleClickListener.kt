/*
 * Each click toggles valvazo.settings.holdCount between 0 and 1 and bumps holdCountChangeCount.
 */
package com.valvazo

import android.view.View

internal object HoldCountToggleClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // Positive counts such as 3 become 0; zero or negative counts become 1.
        if (valvazo.settings.holdCount > 0) {
            valvazo.settings.holdCount = 0
        } else {
            valvazo.settings.holdCount = 1
        }

        valvazo.holdCountChangeCount = valvazo.holdCountChangeCount + 1
    }
}
