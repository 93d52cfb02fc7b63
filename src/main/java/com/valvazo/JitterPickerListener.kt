package com.valvazo

import android.widget.NumberPicker

/**
 * Stores a new picker value in valvazo.settings.previewAlpha and bumps timingChangeCount.
 */
internal object JitterPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // Equal values return early, so the counter moves only on real changes.
        if (valvazo.settings.previewAlpha == newVal) {
            return
        }

        valvazo.settings.previewAlpha = newVal
        valvazo.timingChangeCount = valvazo.timingChangeCount + 1
    }
}
