/*
 * Writes user-dragged progress into valvazo.settings.revision and clears a positive pendingValue
 * whenever progress is positive; touch start and stop do nothing.
 */
package com.valvazo

import android.widget.SeekBar

class ModeSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            valvazo.settings.revision = progress
        }

        // Checks progress rather than fromUser, so a programmatic progress of 3 also zeroes a
        // positive pendingValue and bumps pendingClearCount.
        if (progress > 0 && valvazo.settings.pendingValue > 0) {
            valvazo.settings.pendingValue = 0
            valvazo.pendingClearCount = valvazo.pendingClearCount + 1
        }

        valvazo.modeChangeCount = valvazo.modeChangeCount + 1
    }
}
