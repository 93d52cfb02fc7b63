package com.valvazo

import android.view.View

internal object OffsetResetClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // offsetChangeCount is bumped even if widthB was already 190.
        valvazo.settings.widthB = 190
        valvazo.offsetChangeCount = valvazo.offsetChangeCount + 1
    }
}
