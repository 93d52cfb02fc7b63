package com.valvazo

import android.view.View

internal object PresetResetClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // timeoutChangeCount is not touched here; presetChangeCount is bumped even if widthA was
        // already 100.
        valvazo.settings.widthA = 100
        valvazo.presetChangeCount = valvazo.presetChangeCount + 1
    }
}
