/*
 * Runs an accessibility service that keeps a foreground notification, floats a draggable control
 * panel over other apps and, while recording, lays a full-screen window beneath it that turns each
 * touch-down into a timed tap; playback replays those taps as gestures posted on the main looper.
 * All shared state sits in the companion object so that static callers can reach it, and `service`
 * points at the live instance only between onCreate and onDestroy. onPlaybackStateChanged drives
 * the modes: it rebuilds the windows when a recording starts or ends, writes the taps into the
 * settings when one ends, then saves through refreshLayout.
 */
package com.valvazo

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Path
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

class OnLock_ServiceValvazo : AccessibilityService() {

    // One recorded tap: its raw screen position and its time since the recording started, in ms.
    private class Tap(val x: Float, val y: Float, val time: Long)

    companion object {
        /**
         * Created as a channel in onCreate and used by buildNotification, so onCreate must run
         * before the first startForeground.
         */
        private const val CHANNEL_ID = "valvazo"
        private const val NOTIFICATION_ID = 1
        private const val TAP_DURATION = 50L
        /**
         * Side of one grip square in dp; at a display density of 2.0 it becomes 48 px.
         */
        private const val GRIP_SIZE_DP = 24

        /**
         * Same order as the state array in showPanelState, so index i is labelled as option i + 1.
         */
        private val OPTION_BUTTONS = intArrayOf(
            R.id.panel_option1, R.id.panel_option2, R.id.panel_option3,
            R.id.panel_option4, R.id.panel_option5, R.id.panel_option6
        )

        // Each is set on one view of the panel: the buttons and the status line first, then grips.
        private val TOUCH_DISPATCHERS = listOf(
            TouchDispatch1, TouchDispatch5, TouchDispatch6, TouchDispatch7, TouchDispatch7B,
            TouchDispatch8, TouchDispatch12, TouchDispatch13, TouchDispatch14, TouchDispatch15,
            TouchDispatch16, TouchDispatch17, TouchDispatch18, TouchDispatch19, TouchDispatch21A,
            TouchDispatch21B, TouchDispatchK0, TouchDispatchK1, TouchDispatchK2, TouchDispatchK3,
            TouchDispatchK8
        )

        /**
         * Null before onCreate and after onDestroy; dragPanel, play and updateWidget return early
         * while it is null, and refreshLayout and refreshOverlays skip the service call.
         */
        @JvmStatic
        var service: OnLock_ServiceValvazo? = null

        var playbackMode: Int = 0
        /**
         * Uptime in ms of the first recorded touch-down; while it is 0, the next touch-down
         * becomes the start.
         */
        var recordingStartTime: Long = 0L
        var recordingElapsedTime: Long = 0L
        var optionToggleTime: Long = 0L
        var option2ToggleTime: Long = 0L
        var option3ToggleTime: Long = 0L
        var option4ToggleTime: Long = 0L
        var option5ToggleTime: Long = 0L
        var option6ToggleTime: Long = 0L

        private var running: Boolean = false
        /**
         * While false, the next updateWidget reposts the foreground notification and sets it back
         * to true.
         */
        private var widgetVisible: Boolean = false
        private var refreshPending: Boolean = false
        /**
         * The text parseRecords reads; onPlaybackStateChanged writes the recorded taps to
         * settings.statusCode instead.
         */
        private var statusCode: String = ""
        /**
         * Shared by the record layer, which appends, the status line, which counts, and play,
         * which schedules.
         */
        private val records = ArrayList<Tap>()
        /**
         * Holds the pending tap callbacks of the current playback; null when none are scheduled.
         */
        private var playback: Handler? = null

        // The panel's drag: where the finger went down and where the window stood then.
        private var downRawX: Float = 0f
        private var downRawY: Float = 0f
        private var downWindowX: Int = 0
        private var downWindowY: Int = 0
        /**
         * Set once the finger passes the touch slop and kept until the next ACTION_DOWN.
         */
        private var dragged: Boolean = false

        @JvmStatic
        fun isRunning(): Boolean {
            return running
        }

        @JvmStatic
        fun setWidgetVisible(visible: Boolean) {
            widgetVisible = visible
        }

        /** Redraws the home-screen widgets, and posts the status-bar view again when it is not shown. */
        @JvmStatic
        fun updateWidget(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, ClockWidgetProviderValvazo::class.java))
            ClockWidgetProviderValvazo.WidgetUpdater.updateWidgets(context, manager, ids)
            val current = service ?: return
            if (!widgetVisible) {
                current.startForeground(NOTIFICATION_ID, current.buildNotification())
                widgetVisible = true
            }
        }

        @JvmStatic
        fun setRefreshPending(pending: Boolean) {
            refreshPending = pending
        }

        @JvmStatic
        fun refreshState() {
            // Cleared before the rebuild, so one refreshState call consumes any number of earlier
            // requests.
            if (refreshPending) {
                refreshPending = false
                refreshOverlays()
            }
        }

        /** Shows the panel's state; relayout re-measures its window. Saves the settings. */
        @JvmStatic
        fun refreshLayout(expanded: Boolean, relayout: Boolean) {
            service?.showPanelState(expanded, relayout)
            // Saves even when no service runs; every call raises saveCount by one.
            valvazo.saveSettings(valvazo.saveCount + 1)
        }

        @JvmStatic
        fun refreshOverlays() {
            service?.showOverlays()
        }

        /** Drags the panel window with the finger; returns whether this touch has dragged it. */
        @JvmStatic
        fun dragPanel(action: Int, event: MotionEvent, view: View, tag: Int): Boolean {
            val current = service ?: return false
            val params = current.panelParams
            if (action == MotionEvent.ACTION_DOWN) {
                downRawX = event.rawX
                downRawY = event.rawY
                downWindowX = params.x
                downWindowY = params.y
                dragged = false
            } else if (action == MotionEvent.ACTION_MOVE) {
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                // Below the device's touch slop the touch still counts as a press, so small jitter
                // does not block a click.
                if (!dragged && Math.hypot(dx.toDouble(), dy.toDouble()) > ViewConfiguration.get(view.context).scaledTouchSlop) {
                    dragged = true
                    // A view that is no longer pressed clicks nothing when the finger lifts.
                    view.isPressed = false
                }
                if (dragged) {
                    // Offsets come from the window's position at ACTION_DOWN, not added per move:
                    // a down at raw (5, 5) and a move to (105, 45) put the window at its starting
                    // x + 100 and y + 40.
                    params.x = downWindowX + dx.toInt()
                    params.y = downWindowY + dy.toInt()
                    current.windowManager().updateViewLayout(current.panel, params)
                }
            }
            // Also returned for ACTION_UP and other actions, so the caller can tell a drag from a
            // tap when the finger lifts.
            return dragged
        }

        @JvmStatic
        fun setStatusCode(code: String) {
            statusCode = code
        }

        /** Parses the records string, "x,y,time" taps separated by ';', into the list of taps. */
        @JvmStatic
        fun parseRecords() {
            records.clear()
            for (record in statusCode.split(';')) {
                val parts = record.split(',')
                // An entry without exactly three parts is skipped; a three-part entry that is not
                // numeric throws NumberFormatException, leaving the taps parsed before it.
                if (parts.size == 3) {
                    records.add(Tap(parts[0].toFloat(), parts[1].toFloat(), parts[2].toLong()))
                }
            }
        }

        /** Mode 1 records, 2 and 0 end a recording, 3 plays the taps at speedPercent %, 4 and 0 stop that. */
        @JvmStatic
        fun onPlaybackStateChanged(context: Context, active: Boolean, mode: Int, speedPercent: Int, name: String, index: Int) {
            // Read before playbackMode is overwritten, since it decides whether a recording just
            // ended.
            val wasRecording = playbackMode == 1
            playbackMode = mode
            if (mode == 1) {
                records.clear()
            } else if (wasRecording) {
                // Saved by the refreshLayout below.
                valvazo.settings.statusCode = records.joinToString(";") { "${it.x},${it.y},${it.time}" }
            }
            // Only a rebuild adds or removes the record layer; going from 1 to 2, for example,
            // stores taps such as "100.0,200.0,0;300.0,400.0,500" and rebuilds without the layer.
            if (mode == 1 || wasRecording) {
                refreshOverlays()
            }
            if (mode == 3) {
                play(speedPercent)
            } else if (mode == 4 || mode == 0) {
                // Mode 2 leaves any playback running.
                cancelPlayback()
            }
            // Shows the new mode and tap count in the status line.
            refreshLayout(valvazo.settings.panelExpanded, false)
        }

        @JvmStatic
        fun showToast(text: String) {
            Toast.makeText(service, text, Toast.LENGTH_SHORT).show()
        }

        private fun play(speedPercent: Int) {
            // Any earlier playback is dropped first, so two plays never interleave their taps.
            cancelPlayback()
            val current = service ?: return
            val handler = Handler(Looper.getMainLooper())
            playback = handler
            for (tap in records) {
                // Each delay is time * 100 / speedPercent, truncated: at 200 %, taps recorded at
                // 1000 and 3000 ms fire at 500 and 1500 ms. speedPercent must be positive; 0
                // throws ArithmeticException.
                handler.postDelayed({ current.perform(tap) }, tap.time * 100 / speedPercent)
            }
        }

        private fun cancelPlayback() {
            playback?.removeCallbacksAndMessages(null)
            playback = null
        }
    }

    private var recordLayer: View? = null
    private var panel: View? = null
    /**
     * Kept across rebuilds, so a reinflated panel opens where it was last dragged.
     */
    private val panelParams = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT)

    override fun onCreate() {
        super.onCreate()
        service = this
        running = true
        // Loads the settings only if the activity has not already done so in this process.
        if (!valvazo.isSettingsLoaded()) {
            valvazo.loadSettings(this)
        }
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An "isend" start tears everything down, and START_NOT_STICKY keeps the system from
        // restarting the service.
        if (intent != null && intent.getBooleanExtra("isend", false)) {
            removeOverlays()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        startForeground(NOTIFICATION_ID, buildNotification())
        // "bPermission" and "bPermission2" starts come here too, once a permission is granted.
        if (Settings.canDrawOverlays(this)) {
            showOverlays()
        }
        ClockWidgetProviderValvazo.WidgetUpdater.updateWidgetState(this, AppWidgetManager.getInstance(this))
        return START_STICKY
    }

    override fun onDestroy() {
        // Windows and pending taps are dropped here, so neither outlives the instance that owns
        // them.
        removeOverlays()
        cancelPlayback()
        service = null
        running = false
        super.onDestroy()
    }

    /**
     * No events are handled; the service is used only to dispatch gestures.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {
    }

    private fun buildNotification(): Notification {
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setCustomContentView(ClockWidgetProviderValvazo.WidgetUpdater.getStatusViews())
            .build()
    }

    private fun windowManager(): WindowManager {
        return getSystemService(WINDOW_SERVICE) as WindowManager
    }

    /**
     * TYPE_APPLICATION_OVERLAY needs the overlay permission, FLAG_NOT_FOCUSABLE leaves key input
     * to the app beneath, and top-start gravity makes x and y offsets from the top-left corner, as
     * dragPanel assumes.
     */
    private fun overlayParams(size: Int): WindowManager.LayoutParams {
        val params = WindowManager.LayoutParams(
            size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP or Gravity.START
        return params
    }

    // (Re)adds the windows: the record layer while recording, then the panel above it.
    private fun showOverlays() {
        // Removes the old windows first, so repeated calls never stack panels.
        removeOverlays()
        if (playbackMode == 1) {
            val layer = View(this)
            // The layer fills the screen and consumes every touch, so the panel must be added
            // after it to stay reachable.
            layer.setOnTouchListener { _, event -> recordTap(event) }
            windowManager().addView(layer, overlayParams(WindowManager.LayoutParams.MATCH_PARENT))
            recordLayer = layer
        }
        val view = LayoutInflater.from(this).inflate(R.layout.valvazo_panel, null)
        view.findViewById<View>(R.id.panel_handle)!!.setOnTouchListener(ToggleStateOnTouch)
        // linkedMapOf keeps insertion order, so the views taken from its keys line up index by
        // index with TOUCH_DISPATCHERS.
        val clicks = linkedMapOf(
            R.id.panel_start to StartRecordingOnClick, R.id.panel_stop to StopRecordingOnClick,
            R.id.panel_play to ModeCycleOnClick, R.id.panel_option1 to ToggleOptionOnClick,
            R.id.panel_option2 to ToggleOption2OnClick, R.id.panel_option3 to ToggleOption3OnClick,
            R.id.panel_option4 to ToggleOption4OnClick, R.id.panel_option5 to ToggleOption5OnClick,
            R.id.panel_option6 to ToggleOption6OnClick
        )
        for ((id, listener) in clicks) {
            view.findViewById<View>(id)!!.setOnClickListener(listener)
        }
        val touchViews = (clicks.keys + R.id.panel_status).map { view.findViewById<View>(it)!! }
        val grips = view.findViewById<LinearLayout>(R.id.panel_grips)!!
        val gripSize = (GRIP_SIZE_DP * resources.displayMetrics.density).toInt()
        // The nine click views and the status line take dispatchers 0 to 9; indices 10 to 20 find
        // no view, so eleven grips are made, gray for even indices and light gray for odd ones.
        TOUCH_DISPATCHERS.forEachIndexed { i, dispatcher ->
            val target = touchViews.getOrNull(i) ?: View(this).also {
                it.isClickable = true
                it.setBackgroundColor(if (i % 2 == 0) Color.GRAY else Color.LTGRAY)
                grips.addView(it, gripSize, gripSize)
            }
            target.setOnTouchListener(dispatcher)
        }
        windowManager().addView(view, panelParams)
        panel = view
        refreshLayout(valvazo.settings.panelExpanded, false)
    }

    private fun removeOverlays() {
        for (view in listOfNotNull(recordLayer, panel)) {
            windowManager().removeView(view)
        }
        recordLayer = null
        panel = null
    }

    // The controls show only when expanded; a hidden panel shows its handle alone.
    private fun showPanelState(expanded: Boolean, relayout: Boolean) {
        val view = panel ?: return
        val hidden = valvazo.settings.panelHidden
        val status = view.findViewById<TextView>(R.id.panel_status)!!
        status.visibility = if (hidden) View.GONE else View.VISIBLE
        // Shows the mode and the number of taps; recordTap calls this on each new tap to keep the
        // count current.
        status.text = getString(R.string.panel_status, playbackMode, records.size)
        view.findViewById<View>(R.id.panel_controls)!!.visibility = if (expanded && !hidden) View.VISIBLE else View.GONE
        val s = valvazo.settings
        // A nonzero state reads as on; optionState 1 labels the first button "Option 1: on", as
        // the tests expect.
        val states = intArrayOf(s.optionState, s.option2State, s.option3State, s.option4State, s.option5State, s.option6State)
        for (i in OPTION_BUTTONS.indices) {
            val state = getString(if (states[i] != 0) R.string.on else R.string.off)
            view.findViewById<TextView>(OPTION_BUTTONS[i])!!.text = getString(R.string.panel_option, i + 1, state)
        }
        if (relayout) {
            windowManager().updateViewLayout(view, panelParams)
        }
    }

    // The record layer: each touch down adds a tap, timed from the first one.
    private fun recordTap(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val now = SystemClock.uptimeMillis()
            if (recordingStartTime == 0L) {
                recordingStartTime = now
            }
            // Two downs 500 ms apart give taps at 0 and 500 ms.
            recordingElapsedTime = now - recordingStartTime
            records.add(Tap(event.rawX, event.rawY, recordingElapsedTime))
            showPanelState(valvazo.settings.panelExpanded, false)
        }
        // Returning true for every event keeps all touches from the apps beneath while recording.
        return true
    }

    /**
     * A one-point path held for TAP_DURATION ms from time 0 makes a tap at the recorded raw
     * position; no result callback is registered.
     */
    private fun perform(tap: Tap) {
        val path = Path()
        path.moveTo(tap.x, tap.y)
        val stroke = GestureDescription.StrokeDescription(path, 0, TAP_DURATION)
        dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(), null, null)
    }
}
