package com.valvazo

import android.widget.SeekBar

/**
 * Writes user-dragged seek bar progress into valvazo.settings.speedValue; the touch start and stop
 * callbacks do nothing.
 */
class SpeedSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            valvazo.settings.speedValue = progress
        }

        // Bumped on every callback, even programmatic ones that skip the write above.
        valvazo.speedChangeCount = valvazo.speedChangeCount + 1
    }
}
