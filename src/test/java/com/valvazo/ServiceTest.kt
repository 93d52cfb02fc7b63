/*
 * Drives the service through its overlay windows: each test starts with the settings reloaded,
 * mode 0 and the overlay permission granted, so the service adds its panel. Windows are read from
 * the shadow window manager, where the panel is the last one added. Tests press, drag and click
 * panel views, record on the layer and play back, then check the settings, the window layout, the
 * toasts and the dispatched gestures, reloading the stored string to prove a save happened.
 */
package com.valvazo

import android.content.Intent
import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<OnLock_ServiceValvazo>
    /**
     * Read anew on each use, since showOverlays replaces the windows.
     */
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    /**
     * The panel is always added after any record layer.
     */
    private val panel get() = windows.last()

    @Before
    fun start() {
        valvazo.loadSettings(app)
        // playbackMode is a static field, so it is reset here; left at 1, the service would add a
        // record layer.
        OnLock_ServiceValvazo.playbackMode = 0
        ShadowSettings.setCanDrawOverlays(true)
        service = Robolectric.buildService(OnLock_ServiceValvazo::class.java).create().startCommand(0, 1)
    }

    @After
    fun stop() {
        // Destroying removes the windows and clears the static service reference before the next
        // test.
        service.destroy()
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        // With no offset applied, rawX and rawY equal the given x and y, so these numbers are the
        // screen positions dragPanel reads.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    private fun click(id: Int) {
        // performClick runs the click listener directly, with no touch events.
        panel.findViewById<View>(id)!!.performClick()
    }

    @Test
    fun runsInTheForegroundWithThePanelUntilIsend() {
        val shadow = shadowOf(service.get())
        assertNotNull(shadow.lastForegroundNotification)
        assertTrue(OnLock_ServiceValvazo.isRunning())
        assertNotNull(panel.findViewById<View>(R.id.panel_handle))
        service.withIntent(Intent().putExtra("isend", true)).startCommand(0, 2)
        assertTrue(shadow.isStoppedBySelf)
        assertTrue(windows.isEmpty())
    }

    @Test
    fun handleTapTogglesAndReopensDragMovesWithoutToggling() {
        val handle = panel.findViewById<View>(R.id.panel_handle)!!
        // A press and lift without movement collapses the panel, which starts expanded.
        touch(handle, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(handle, MotionEvent.ACTION_UP, 5f, 5f)
        assertFalse(valvazo.settings.panelExpanded)
        assertEquals(View.GONE, panel.findViewById<View>(R.id.panel_controls)!!.visibility)

        valvazo.settings.panelHidden = true
        OnLock_ServiceValvazo.refreshOverlays()
        assertEquals(View.GONE, panel.findViewById<View>(R.id.panel_status)!!.visibility)
        // Fetched again because refreshOverlays inflated a new panel.
        val hidden = panel.findViewById<View>(R.id.panel_handle)!!
        touch(hidden, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(hidden, MotionEvent.ACTION_UP, 5f, 5f)
        assertFalse(valvazo.settings.panelHidden)
        assertTrue(valvazo.settings.panelExpanded)
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.panel_controls)!!.visibility)

        val option = panel.findViewById<View>(R.id.panel_option1)!!
        // A 100 by 40 move passes the slop, so the window moves by that much and the lift does not
        // toggle the option.
        touch(option, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(option, MotionEvent.ACTION_MOVE, 105f, 45f)
        touch(option, MotionEvent.ACTION_UP, 105f, 45f)
        val params = panel.layoutParams as WindowManager.LayoutParams
        assertEquals(100, params.x)
        assertEquals(40, params.y)
        assertEquals(0, valvazo.settings.optionState)
        val handleNow = panel.findViewById<View>(R.id.panel_handle)!!
        touch(handleNow, MotionEvent.ACTION_DOWN, 5f, 5f)
        // An 80 px drag on the handle moves y from 40 to 120 and leaves the panel expanded.
        touch(handleNow, MotionEvent.ACTION_MOVE, 5f, 85f)
        touch(handleNow, MotionEvent.ACTION_UP, 5f, 85f)
        assertTrue(valvazo.settings.panelExpanded)
        assertEquals(120, params.y)
    }

    @Test
    fun optionsSwitchShowAndStampTheirTime() {
        val ids = intArrayOf(R.id.panel_option1, R.id.panel_option2, R.id.panel_option3, R.id.panel_option4, R.id.panel_option5, R.id.panel_option6)
        for (i in ids.indices) {
            click(ids[i])
            assertEquals("Option ${i + 1}: on", panel.findViewById<TextView>(ids[i])!!.text.toString())
        }
        val s = valvazo.settings
        assertEquals(listOf(1, 1, 1, 1, 1, 1), listOf(s.optionState, s.option2State, s.option3State, s.option4State, s.option5State, s.option6State))
        assertTrue(OnLock_ServiceValvazo.option6ToggleTime > 0 && OnLock_ServiceValvazo.option4ToggleTime > 0)
        click(R.id.panel_option4)
        assertEquals("Option 4: off", panel.findViewById<TextView>(R.id.panel_option4)!!.text.toString())
        // Reloading from the stored string proves that each toggle was saved: option 4 reads 0
        // again, option 5 keeps 1.
        valvazo.loadSettings(app)
        assertEquals(0, valvazo.settings.option4State)
        assertEquals(1, valvazo.settings.option5State)
    }

    @Test
    fun recordsTapsOnTheRecordLayerAndSavesThem() {
        click(R.id.panel_start)
        assertEquals("Recording started", ShadowToast.getTextOfLatestToast())
        assertEquals(1, OnLock_ServiceValvazo.playbackMode)
        val layer = windows.first()
        touch(layer, MotionEvent.ACTION_DOWN, 100f, 200f)
        // Advancing the main looper by 500 ms also advances the uptime that recordTap reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        touch(layer, MotionEvent.ACTION_DOWN, 300f, 400f)
        assertEquals(500L, OnLock_ServiceValvazo.recordingElapsedTime)
        click(R.id.panel_start)
        assertEquals(2, OnLock_ServiceValvazo.playbackMode)
        // Ending the recording removed the layer, leaving only the panel.
        assertEquals(1, windows.size)
        click(R.id.panel_stop)
        assertEquals(0, OnLock_ServiceValvazo.playbackMode)
        valvazo.loadSettings(app)
        // Floats print with ".0" and the times as whole ms.
        assertEquals("100.0,200.0,0;300.0,400.0,500", valvazo.settings.statusCode)
    }

    @Test
    fun playsTheSavedTapsAtTheirTimesUntilPlayAgain() {
        // At 200 % the three taps fall due at 0, 500 and 1500 ms.
        valvazo.settings.statusCode = "10.0,20.0,0;30.0,40.0,1000;50.0,60.0,3000"
        valvazo.settings.playbackSetting = 200
        val gestures = Shadow.extract<ShadowAccessibilityService>(service.get()).gesturesDispatched
        click(R.id.panel_play)
        assertEquals(3, OnLock_ServiceValvazo.playbackMode)
        // 500 ms runs the taps due at 0 and 500 ms only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(2, gestures.size)
        // The bounds of a one-point path give the point itself, here the second tap's (30, 40).
        val path = gestures[1].description().getStroke(0).path
        val at = RectF()
        path.computeBounds(at, true)
        assertEquals(listOf(30f, 40f), listOf(at.left, at.top))
        click(R.id.panel_play)
        assertEquals(4, OnLock_ServiceValvazo.playbackMode)
        // The third tap, due at 1500 ms, was cancelled by the mode 4 click, so no gesture is
        // added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertEquals(2, gestures.size)
    }
}
