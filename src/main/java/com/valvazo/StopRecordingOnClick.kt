/*
 * Click handler that always moves playback to mode 0 with play false, whatever the current mode.
 */
package com.valvazo

import android.view.View

internal object StopRecordingOnClick : View.OnClickListener {
    override fun onClick(v: View) {
        OnLock_ServiceValvazo.onPlaybackStateChanged(
            v.context,
            false,
            0,
            valvazo.settings.playbackSetting,
            "",
            0
        )
    }
}
