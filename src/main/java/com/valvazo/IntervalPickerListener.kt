/*
 * Stores a new picker value in valvazo.settings.marginY and bumps timingChangeCount.
 */
package com.valvazo

import android.widget.NumberPicker

internal object IntervalPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // Equal values return early, so the counter moves only on real changes.
        if (valvazo.settings.marginY == newVal) {
            return
        }

        valvazo.settings.marginY = newVal
        valvazo.timingChangeCount = valvazo.timingChangeCount + 1
    }
}
