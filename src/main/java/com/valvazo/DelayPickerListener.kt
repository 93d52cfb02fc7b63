/*
 * Stores a new picker value in valvazo.settings.repeatCount and bumps timingChangeCount.
 */
package com.valvazo

import android.widget.NumberPicker

internal object DelayPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // Equal values return early, so the counter moves only on real changes.
        if (valvazo.settings.repeatCount == newVal) {
            return
        }

        valvazo.settings.repeatCount = newVal
        valvazo.timingChangeCount = valvazo.timingChangeCount + 1
    }
}
