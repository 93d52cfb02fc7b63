package com.valvazo

import android.widget.NumberPicker

internal object ModePickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        if (valvazo.settings.revision == newVal) {
            return
        }

        valvazo.settings.revision = newVal
        // A positive revision clears a positive pendingValue; pendingClearCount is bumped only when
        // that clearing happens.
        if (newVal > 0 && valvazo.settings.pendingValue > 0) {
            valvazo.settings.pendingValue = 0
            valvazo.pendingClearCount = valvazo.pendingClearCount + 1
        }

        // Bumped for every real revision change, whether or not pendingValue was cleared.
        valvazo.modeChangeCount = valvazo.modeChangeCount + 1
    }
}
