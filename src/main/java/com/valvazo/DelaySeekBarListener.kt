/*
 * Writes user-dragged seek bar progress into valvazo.settings.repeatCount; the touch start and
 * stop callbacks do nothing.
 */
package com.valvazo

import android.widget.SeekBar

class DelaySeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            valvazo.settings.repeatCount = progress
        }

        // Bumped on every callback, even programmatic ones that skip the write above.
        valvazo.timingChangeCount = valvazo.timingChangeCount + 1
    }
}
