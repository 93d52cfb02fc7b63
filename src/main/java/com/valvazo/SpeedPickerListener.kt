package com.valvazo

import android.widget.NumberPicker

internal object SpeedPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // An unchanged value returns early, so speedChangeCount is bumped only on real changes.
        if (valvazo.settings.speedValue == newVal) {
            return
        }

        valvazo.settings.speedValue = newVal
        valvazo.speedChangeCount = valvazo.speedChangeCount + 1
    }
}
