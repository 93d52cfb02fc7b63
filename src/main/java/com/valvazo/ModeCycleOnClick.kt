package com.valvazo

import android.content.Context
import android.view.View

internal object ModeCycleOnClick : View.OnClickListener {
    override fun onClick(v: View) {
        // Status code and records are refreshed before the state change is reported.
        OnLock_ServiceValvazo.setStatusCode(valvazo.settings.statusCode)
        OnLock_ServiceValvazo.parseRecords()
        // In mode 3 this reports false with 4; otherwise true with 3.
        val bl: Boolean = OnLock_ServiceValvazo.playbackMode != 3
        var n: Int = 3
        if (!bl) {
            n = 4
        }
        val context: Context = v.getContext()
        OnLock_ServiceValvazo.onPlaybackStateChanged(
            context,
            bl,
            n,
            valvazo.settings.playbackSetting,
            "",
            0
        )
    }
}
