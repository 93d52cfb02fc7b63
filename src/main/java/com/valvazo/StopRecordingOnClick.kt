package com.valvazo

import android.content.Context
import android.view.View

internal object StopRecordingOnClick : View.OnClickListener {
    override fun onClick(v: View) {
        val context: Context = v.getContext()
        // Reports false with state 0 whatever the current playback mode is.
        OnLock_ServiceValvazo.onPlaybackStateChanged(
            context,
            false,
            0,
            valvazo.settings.playbackSetting,
            "",
            0
        )
    }
}
