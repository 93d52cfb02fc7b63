package com.valvazo

import android.widget.SeekBar

class ScrollSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Programmatic changes do nothing here, so scrollChangeCount moves only on user drags that
        // setRetryCountClamped accepts.
        if (fromUser) {
            if (valvazo.settings.setRetryCountClamped(progress)) {
                valvazo.scrollChangeCount = valvazo.scrollChangeCount + 1
            }
        }
    }
}
