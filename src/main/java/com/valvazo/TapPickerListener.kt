package com.valvazo

import android.widget.NumberPicker

/**
 * Stores a new picker value in valvazo.settings.scrollDuration and bumps timingChangeCount.
 */
internal object TapPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // Equal values return early, so the counter moves only on real changes.
        if (valvazo.settings.scrollDuration == newVal) {
            return
        }

        valvazo.settings.scrollDuration = newVal
        valvazo.timingChangeCount = valvazo.timingChangeCount + 1
    }
}
