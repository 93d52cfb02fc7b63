package com.valvazo

import android.view.View

internal object ScrollResetClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // scrollChangeCount moves only when setIntervalClamped(15) returns true.
        if (valvazo.settings.setIntervalClamped(15)) {
            valvazo.scrollChangeCount = valvazo.scrollChangeCount + 1
        }
    }
}
