package com.valvazo

import android.widget.NumberPicker

internal object WaitPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // An unchanged value returns early, so waitChangeCount is bumped only on real changes.
        if (valvazo.settings.heightA == newVal) {
            return
        }

        valvazo.settings.heightA = newVal
        valvazo.waitChangeCount = valvazo.waitChangeCount + 1
    }
}
