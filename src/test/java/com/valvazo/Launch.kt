/*
 * Prints view trees rather than asserting anything, as a quick look at what a user would see. show
 * walks a tree depth-first, skips an invisible view together with everything under it, and prints
 * each view's class, resource entry name and text, progress or picker range, indented two spaces
 * per level.
 */
package com.valvazo

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The app's start under Robolectric: `mvn -q test -Dtest=Launch`. It does the launcher's and the
 * system's part only: grants the overlay permission and the accessibility service as a user would,
 * opens the activity, places one widget and starts the service, and prints what each shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Lets the service's onStartCommand add its windows.
        ShadowSettings.setCanDrawOverlays(true)
        val service = ComponentName(app, OnLock_ServiceValvazo::class.java).flattenToString()
        // Stored in the flattened form that isAccessibilityServiceEnabled parses, so onResume
        // raises no dialog.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, service)

        // setup runs the activity through create, start and resume.
        val activity = Robolectric.buildActivity(valvazo::class.java).setup().get()
        println("== Activity valvazo")
        show(activity.window.decorView.findViewById(android.R.id.content)!!, "")

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(ClockWidgetProviderValvazo::class.java, R.layout.hellowidget_layout1)
        println("== Widget $widgetId")
        show(widgets.getViewFor(widgetId), "")

        Robolectric.buildService(OnLock_ServiceValvazo::class.java).create().startCommand(0, 1)
        println("== Service running: ${OnLock_ServiceValvazo.isRunning()}; its overlay windows:")
        val windowManager = app.getSystemService(WindowManager::class.java)
        for (window in Shadow.extract<ShadowWindowManagerImpl>(windowManager).views) {
            // The activity's own decor view is skipped, leaving only the service's overlay
            // windows.
            if (window != activity.window.decorView) {
                show(window, "")
            }
        }
    }

    private fun show(view: View, indent: String) {
        // A hidden or gone view is skipped with all its children.
        if (view.visibility != View.VISIBLE) {
            return
        }
        val state = when (view) {
            is TextView -> "\"${view.text}\""
            is ProgressBar -> "${view.progress} of ${view.min}..${view.max}"
            is NumberPicker -> "${view.value} of ${view.minValue}..${view.maxValue}"
            else -> ""
        }
        // Views without an id print an empty name.
        val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
        println("$indent${view.javaClass.simpleName} $id $state")
        // A NumberPicker's inner views are not walked; its value and range are already printed.
        if (view is ViewGroup && view !is NumberPicker) {
            for (i in 0 until view.childCount) {
                show(view.getChildAt(i), "$indent  ")
            }
        }
    }
}
