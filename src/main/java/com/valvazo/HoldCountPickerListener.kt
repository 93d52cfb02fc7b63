package com.valvazo

import android.widget.NumberPicker

internal object HoldCountPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // An unchanged value returns early, so channelD is bumped only on real changes.
        if (valvazo.settings.holdCount == newVal) {
            return
        }

        valvazo.settings.holdCount = newVal
        valvazo.channelD = valvazo.channelD + 1
    }
}
