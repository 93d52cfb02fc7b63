package com.valvazo

import android.widget.NumberPicker

internal object RandomPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // An unchanged value returns early, so randomChangeCount is bumped only on real changes.
        if (valvazo.settings.randomValue == newVal) {
            return
        }

        valvazo.settings.randomValue = newVal
        valvazo.randomChangeCount = valvazo.randomChangeCount + 1
    }
}
