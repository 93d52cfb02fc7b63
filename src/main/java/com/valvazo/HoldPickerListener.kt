package com.valvazo

import android.widget.NumberPicker

internal object HoldPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // An unchanged value returns early, so holdChangeCount is bumped only on real changes.
        if (valvazo.settings.holdValue == newVal) {
            return
        }

        valvazo.settings.holdValue = newVal
        valvazo.holdChangeCount = valvazo.holdChangeCount + 1
    }
}
