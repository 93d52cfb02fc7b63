/*
 * Robolectric tests for the ClockWidgetProviderValvazo home-screen widget, driven through the
 * shadow AppWidgetManager and AlarmManager. Settings are written as a JSON string to shared
 * preferences and loaded before each widget is created. The tests read the background resource of
 * each view to check what was drawn, and the status-bar views and alarms that an update produces.
 * They also cover a widget tap without permissions, which opens the app. With permissions, a tap
 * switches the service on or off and saves that state.
 */
package com.valvazo

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The widget shadow creates widgets and returns the views drawn for them, and the alarm shadow
     * lists scheduled alarms.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun load() {
        // The refresh flag and the loaded settings live in static state, so both are reset before
        // every test.
        ClockWidgetProviderValvazo.WidgetUpdater.setNeedsRefresh(true)
        valvazo.loadSettings(app)
    }

    // The settings that only the stored string sets, as the app stores them.
    private fun store(json: String) {
        // commit writes synchronously, so the loadSettings call that follows already sees the new
        // string.
        app.getSharedPreferences("valvazo", Context.MODE_PRIVATE).edit().putString("setting", json).commit()
        valvazo.loadSettings(app)
    }

    private fun image(widgetId: Int, viewId: Int): Int {
        // createdFromResId names the drawable resource a view's background was inflated from,
        // which is how the tests tell which image was drawn.
        return shadowOf(widgets.getViewFor(widgetId).findViewById<View>(viewId)!!.background).createdFromResId
    }

    private fun tap(widgetId: Int, viewId: Int) {
        widgets.getViewFor(widgetId).findViewById<View>(viewId)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun updateDrawsWidgetsAndStatusBarAndSchedulesTheDailyUpdate() {
        // statusBarLayout 5 selects the statusbar5 layout, and creating the widget runs an update
        // that also schedules exactly one alarm.
        store("""{"statusBarLayout":5,"statusBarState":1,"backgroundArgb":[255,250,250,250]}""")
        val id = widgets.createWidget(ClockWidgetProviderValvazo::class.java, R.layout.hellowidget_layout1)
        assertEquals(R.drawable.clockcheckx, image(id, R.id.widgetlayoutbg))
        assertEquals(R.drawable.imgbtn_states, image(id, R.id.mybutton))
        val status = ClockWidgetProviderValvazo.WidgetUpdater.getStatusViews()!!
        assertEquals(R.layout.hellowidget_layout_statusbar5, status.layoutId)
        assertEquals(1, alarms.scheduledAlarms.size)
        // Drawing the cached views again leaves them as they were built.
        val cached = ClockWidgetProviderValvazo.getPendingViews()!!.first { it.getWidgetId() == id }.getViews()!!
        // The parcelled size of the cached views serves as a fingerprint: had onUpdate added
        // actions to them again, the size would grow.
        val built = Parcel.obtain().also { cached.writeToParcel(it, 0) }.dataSize()
        ClockWidgetProviderValvazo().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(id))
        assertEquals(built, Parcel.obtain().also { cached.writeToParcel(it, 0) }.dataSize())

        // With statusBarLayout 9 and no background colour, the status bar uses the statusbar3
        // layout and the button uses imgbtn_states1.
        store("""{"statusBarLayout":9}""")
        ClockWidgetProviderValvazo.WidgetUpdater.setNeedsRefresh(true)
        val dark = widgets.createWidget(ClockWidgetProviderValvazo::class.java, R.layout.hellowidget_layout1)
        assertEquals(R.layout.hellowidget_layout_statusbar3, ClockWidgetProviderValvazo.WidgetUpdater.getStatusViews()!!.layoutId)
        assertEquals(R.drawable.imgbtn_states1, image(dark, R.id.mybutton))

        // The disabled broadcast must cancel the scheduled alarm.
        ClockWidgetProviderValvazo().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun tapWithoutPermissionsOpensTheApp() {
        val id = widgets.createWidget(ClockWidgetProviderValvazo::class.java, R.layout.hellowidget_layout1)
        // Without overlay and accessibility permissions a tap opens the main activity and leaves
        // the service disabled.
        tap(id, R.id.widgetlayout)
        assertEquals(ComponentName(app, valvazo::class.java), shadowOf(app).nextStartedActivity.component)
        assertFalse(valvazo.settings.isServiceEnabled())
    }

    @Test
    fun tapWithPermissionsSwitchesTheServiceAndSaves() {
        ShadowSettings.setCanDrawOverlays(true)
        val service = ComponentName(app, OnLock_ServiceValvazo::class.java).flattenToString()
        // Here the service is listed alone in its full flattened form.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, service)
        val id = widgets.createWidget(ClockWidgetProviderValvazo::class.java, R.layout.hellowidget_layout1)

        // The first tap starts the service with isend false and shows the clockchecko background;
        // reloading then shows the enabled state was saved.
        tap(id, R.id.widgetlayout)
        assertFalse(shadowOf(app).nextStartedService.getBooleanExtra("isend", true))
        assertEquals(R.drawable.clockchecko, image(id, R.id.widgetlayoutbg))
        valvazo.loadSettings(app)
        assertTrue(valvazo.settings.isServiceEnabled())

        // While a service instance exists, a tap sends isend true, restores clockcheckx and saves
        // the disabled state.
        val running = Robolectric.buildService(OnLock_ServiceValvazo::class.java).create()
        tap(id, R.id.widgetlayout)
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra("isend", false))
        assertEquals(R.drawable.clockcheckx, image(id, R.id.widgetlayoutbg))
        valvazo.loadSettings(app)
        assertFalse(valvazo.settings.isServiceEnabled())
        running.destroy()
    }

    @Test
    fun buttonOpensTheApp() {
        val id = widgets.createWidget(ClockWidgetProviderValvazo::class.java, R.layout.hellowidget_layout1)
        tap(id, R.id.mybutton)
        assertEquals(ComponentName(app, valvazo::class.java), shadowOf(app).nextStartedActivity.component)
    }
}
