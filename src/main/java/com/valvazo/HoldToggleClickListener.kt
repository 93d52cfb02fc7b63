/*
 * Each click toggles valvazo.settings.holdValue and bumps holdChangeCount.
 */
package com.valvazo

import android.view.View

internal object HoldToggleClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // Any positive value turns off to 0; 0 or below turns on to 76.
        if (valvazo.settings.holdValue > 0) {
            valvazo.settings.holdValue = 0
        } else {
            valvazo.settings.holdValue = 76
        }

        valvazo.holdChangeCount = valvazo.holdChangeCount + 1
    }
}
