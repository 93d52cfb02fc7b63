package com.valvazo

import android.widget.NumberPicker

internal object OffsetPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // An unchanged value returns early, so offsetChangeCount is bumped only on real changes.
        if (valvazo.settings.widthB == newVal) {
            return
        }

        valvazo.settings.widthB = newVal
        valvazo.offsetChangeCount = valvazo.offsetChangeCount + 1
    }
}
