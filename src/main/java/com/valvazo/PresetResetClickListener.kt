package com.valvazo

import android.view.View

internal object PresetResetClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // headerRow2 is not touched here; leftValue is bumped even if widthA was already 100.
        valvazo.settings.widthA = 100
        valvazo.leftValue = valvazo.leftValue + 1
    }
}
