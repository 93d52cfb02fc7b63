/*
 * Click handler that toggles mode 1. From any other mode it enters mode 1 with play true, clears
 * both recording timers and shows a toast. From mode 1 it switches to mode 2 with play false.
 */
package com.valvazo

import android.view.View

internal object StartRecordingOnClick : View.OnClickListener {
    override fun onClick(v: View) {
        if (OnLock_ServiceValvazo.playbackMode != 1) {
            OnLock_ServiceValvazo.onPlaybackStateChanged(
                v.context,
                true,
                1,
                valvazo.settings.playbackSetting,
                "",
                0
            )
            OnLock_ServiceValvazo.recordingStartTime = 0L
            OnLock_ServiceValvazo.recordingElapsedTime = 0L
            // The service!! assertion throws if the service reference is null when this click
            // arrives.
            OnLock_ServiceValvazo.showToast(
                valvazo.getStringResource(OnLock_ServiceValvazo.service!!, "Recordingstarted")
            )
        } else {
            OnLock_ServiceValvazo.onPlaybackStateChanged(
                v.context,
                false,
                2,
                valvazo.settings.playbackSetting,
                "",
                0
            )
        }
    }
}
