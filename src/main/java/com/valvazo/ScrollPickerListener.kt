/*
 * Passes a changed picker value to valvazo.settings.setRetryCountClamped and bumps
 * scrollChangeCount only when that call returns true.
 */
package com.valvazo

import android.widget.NumberPicker

internal object ScrollPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // Equal values return before the setter is called at all.
        if (valvazo.settings.retryCount == newVal) {
            return
        }

        // scrollChangeCount is bumped only when setRetryCountClamped returns true.
        if (valvazo.settings.setRetryCountClamped(newVal)) {
            valvazo.scrollChangeCount = valvazo.scrollChangeCount + 1
        }
    }
}
