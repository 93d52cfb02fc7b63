package com.valvazo

import android.view.View

internal object ScrollResetClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // scrollChangeCount moves only when setRetryCountClamped(15) returns true.
        if (valvazo.settings.setRetryCountClamped(15)) {
            valvazo.scrollChangeCount = valvazo.scrollChangeCount + 1
        }
    }
}
