package com.valvazo

import android.widget.NumberPicker

internal object HoldCountPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // An unchanged value returns early, so holdCountChangeCount is bumped only on real changes.
        if (valvazo.settings.holdCount == newVal) {
            return
        }

        valvazo.settings.holdCount = newVal
        valvazo.holdCountChangeCount = valvazo.holdCountChangeCount + 1
    }
}
