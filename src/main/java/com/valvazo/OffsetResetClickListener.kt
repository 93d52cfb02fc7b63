package com.valvazo

import android.view.View

internal object OffsetResetClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // offsetY is bumped even if widthB was already 190.
        valvazo.settings.widthB = 190
        valvazo.offsetY = valvazo.offsetY + 1
    }
}
