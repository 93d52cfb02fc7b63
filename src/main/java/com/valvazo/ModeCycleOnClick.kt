/*
 * Click handler that reloads the status code and records, then flips playback between modes 3 and
 * 4.
 */
package com.valvazo

import android.view.View

internal object ModeCycleOnClick : View.OnClickListener {
    override fun onClick(v: View) {
        OnLock_ServiceValvazo.setStatusCode(valvazo.settings.statusCode)
        OnLock_ServiceValvazo.parseRecords()
        // Mode 3 moves to 4 with play false; any other mode moves to 3 with play true.
        val play = OnLock_ServiceValvazo.playbackMode != 3
        OnLock_ServiceValvazo.onPlaybackStateChanged(
            v.context,
            play,
            if (play) 3 else 4,
            valvazo.settings.playbackSetting,
            "",
            0
        )
    }
}
