package com.valvazo

import android.widget.NumberPicker

internal object RepeatCountPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // An unchanged value returns early, so repeatChangeCount is bumped only on real changes.
        if (valvazo.settings.maxSize == newVal) {
            return
        }

        valvazo.settings.maxSize = newVal
        valvazo.repeatChangeCount = valvazo.repeatChangeCount + 1
    }
}
