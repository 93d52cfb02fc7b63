/*
 * Holds the process-wide settings and their storage, and shows a settings screen built in code,
 * one row per setting of labelled seek bars, number pickers and buttons. loadSettings reads the
 * setting string from SharedPreferences into `settings` and remembers the application context that
 * saveSettings needs to write it back; the activity saves on every pause and the service on every
 * refreshLayout. On each resume the activity checks the overlay permission, then the accessibility
 * service, offering the settings page for the first one missing; with both granted and the service
 * running it calls the widget updater's two permission senders.
 */
package com.valvazo

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

class valvazo : Activity() {

    companion object {
        private const val PREFERENCES = "valvazo"
        private const val SETTING_STRING = "setting"

        // Every control's range holds each value that its toggle or reset sets.
        private const val CONTROL_MAX = 400

        /**
         * loadSettings replaces this object wholesale, so callers read valvazo.settings each time
         * instead of keeping a reference.
         */
        @JvmStatic
        var settings: Setting = Setting()

        // Change counters that the listeners bump.
        var timeoutChangeCount: Int = 0
        var timingChangeCount: Int = 0
        var scrollChangeCount: Int = 0
        var holdChangeCount: Int = 0
        var holdCountChangeCount: Int = 0
        var offsetChangeCount: Int = 0
        var presetChangeCount: Int = 0
        var randomChangeCount: Int = 0
        var repeatChangeCount: Int = 0
        var speedChangeCount: Int = 0
        var waitChangeCount: Int = 0
        var pendingClearCount: Int = 0
        var modeChangeCount: Int = 0
        /**
         * Only saveSettings sets it; callers pass saveCount + 1.
         */
        var saveCount: Int = 0

        private var settingsLoaded: Boolean = false
        private var appContext: Context? = null

        /** Rebuilds settings from the stored setting string, or from the defaults. */
        @JvmStatic
        fun loadSettings(context: Context) {
            // The application context, not the caller, is kept, so this static field holds no
            // activity or service alive.
            appContext = context.applicationContext
            val preferences = appContext!!.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            // With no stored string, getString returns null and fromString gives the defaults.
            settings = Setting.fromString(preferences.getString(SETTING_STRING, null))
            settingsLoaded = true
        }

        @JvmStatic
        fun isSettingsLoaded(): Boolean {
            return settingsLoaded
        }

        /** Sets saveCount and writes the setting string back: the one save of the app. */
        @JvmStatic
        fun saveSettings(count: Int) {
            // Set even when nothing gets written.
            saveCount = count
            // Before the settings are loaded there is nothing to save over the stored string.
            val context = appContext ?: return
            // apply writes the preferences in memory at once and to disk in the background.
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(SETTING_STRING, settings.toString()).apply()
        }

        @JvmStatic
        fun isAccessibilityServiceEnabled(context: Context): Boolean {
            val service = ComponentName(context, OnLock_ServiceValvazo::class.java)
            // The setting holds the enabled services as flattened component names joined by ':',
            // and is null when none is enabled.
            val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                ?: return false
            // Comparing as ComponentName matches both the short ".Class" and the full class form;
            // entries that cannot be parsed give null and match nothing.
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == service }
        }

        @JvmStatic
        fun getStringResource(context: Context, name: String): String {
            // A name with no string resource gives identifier 0, and getString then throws
            // Resources.NotFoundException.
            return context.getString(context.resources.getIdentifier(name, "string", context.packageName))
        }
    }

    private lateinit var rows: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Settings load once per process, so reopening the screen keeps the values in memory.
        if (!isSettingsLoaded()) {
            loadSettings(this)
        }
        rows = LinearLayout(this)
        rows.orientation = LinearLayout.VERTICAL
        val s = settings
        // Each control starts at the stored value passed to it; what a change does is up to its
        // listener.
        addRow("Click interval", seekBar(ClickIntervalSeekBarListener(), s.timeout), button("Toggle", ClickIntervalToggleListener))
        addRow("Delay", seekBar(DelaySeekBarListener(), s.repeatCount), picker(DelayPickerListener, s.repeatCount), button("Toggle", DelayToggleClickListener))
        addRow("Hold count", seekBar(HoldCountSeekBarListener(), s.holdCount), picker(HoldCountPickerListener, s.holdCount), button("Toggle", HoldCountToggleClickListener))
        addRow("Hold", seekBar(HoldSeekBarListener(), s.holdValue), picker(HoldPickerListener, s.holdValue), button("Toggle", HoldToggleClickListener))
        addRow("Interval", seekBar(IntervalSeekBarListener(), s.clickInterval), picker(IntervalPickerListener, s.marginY), button("Toggle", IntervalToggleClickListener))
        addRow("Jitter", seekBar(JitterSeekBarListener(), s.previewAlpha), picker(JitterPickerListener, s.previewAlpha), button("Toggle", JitterToggleClickListener))
        addRow("Mode", seekBar(ModeSeekBarListener(), s.revision), picker(ModePickerListener, s.revision), button("Toggle", ModeToggleClickListener))
        addRow("Offset", seekBar(OffsetSeekBarListener(), s.widthB), picker(OffsetPickerListener, s.widthB), picker(OffsetSpinnerListener, s.widthB), button("Reset", OffsetResetClickListener))
        addRow("Pause", seekBar(PauseSeekBarListener(), s.marginY))
        addRow("Preset", seekBar(PresetSeekBarListener(), s.widthA), button("Reset", PresetResetClickListener))
        addRow("Random", picker(RandomPickerListener, s.randomValue))
        addRow("Repeat", seekBar(RepeatSeekBarListener(), s.maxSize), picker(RepeatCountPickerListener, s.maxSize), button("Toggle", RepeatToggleClickListener))
        // Uses the same bounds as setRetryCountClamped, so the Scroll controls can show every
        // value retryCount may hold.
        addRow("Scroll", seekBar(ScrollSeekBarListener(), s.retryCount, Setting.SCROLL_MIN, Setting.SCROLL_MAX), picker(ScrollPickerListener, s.retryCount, Setting.SCROLL_MIN, Setting.SCROLL_MAX), button("Reset", ScrollResetClickListener))
        addRow("Speed", seekBar(SpeedSeekBarListener(), s.speedValue), picker(SpeedPickerListener, s.speedValue), button("Toggle", SpeedToggleClickListener))
        addRow("Tap", picker(TapPickerListener, s.scrollDuration), button("Toggle", TapToggleClickListener))
        addRow("Wait", picker(WaitPickerListener, s.heightA), picker(WaitSeekBarPickerListener, s.heightA))
        // The rows outgrow the screen, hence the ScrollView.
        val scroll = ScrollView(this)
        scroll.addView(rows)
        setContentView(scroll)
    }

    override fun onResume() {
        super.onResume()
        val overlayAllowed = Settings.canDrawOverlays(this)
        // Overlay permission is checked first; only when it is granted does a disabled service
        // lead to the accessibility page. Because this runs on every resume, the dialog returns
        // until both are granted.
        if (!overlayAllowed || !isAccessibilityServiceEnabled(this)) {
            val settingsIntent = if (overlayAllowed) {
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            } else {
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            }
            AlertDialog.Builder(this)
                .setMessage(if (overlayAllowed) R.string.accessibility_missing else R.string.overlay_missing)
                .setPositiveButton(R.string.open_settings) { _, _ -> startActivity(settingsIntent) }
                .setNegativeButton(android.R.string.cancel, DismissDialogClickListener)
                .show()
        } else if (OnLock_ServiceValvazo.isRunning()) {
            ClockWidgetProviderValvazo.WidgetUpdater.sendPermissionGranted(this, false)
            ClockWidgetProviderValvazo.WidgetUpdater.sendPermission2Granted(this, false)
        }
    }

    override fun onPause() {
        super.onPause()
        // Saves on every pause, so values changed on the screen survive leaving it.
        saveSettings(saveCount + 1)
    }

    private fun addRow(label: String, vararg controls: View) {
        val row = LinearLayout(this)
        val text = TextView(this)
        text.text = label
        row.addView(text)
        for (control in controls) {
            // Width 0 with weight 1 splits the row's leftover width evenly among the controls,
            // while the label keeps its natural width.
            row.addView(control, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        rows.addView(row)
    }

    // The value is set before the listener, so that opening the screen bumps no counter.
    private fun seekBar(listener: SeekBar.OnSeekBarChangeListener, value: Int, min: Int = 0, max: Int = CONTROL_MAX): SeekBar {
        val seekBar = SeekBar(this)
        // min and max are set before progress, so the value is clamped into the final range; a
        // stored 0 on the Scroll bar shows as 1.
        seekBar.min = min
        seekBar.max = max
        seekBar.progress = value
        seekBar.setOnSeekBarChangeListener(listener)
        return seekBar
    }

    private fun picker(listener: NumberPicker.OnValueChangeListener, value: Int, min: Int = 0, max: Int = CONTROL_MAX): NumberPicker {
        val picker = NumberPicker(this)
        // Same order as in seekBar, so NumberPicker also clamps the value into the final range.
        picker.minValue = min
        picker.maxValue = max
        picker.value = value
        picker.setOnValueChangedListener(listener)
        return picker
    }

    private fun button(word: String, listener: View.OnClickListener): Button {
        val button = Button(this)
        button.text = word
        button.setOnClickListener(listener)
        return button
    }
}
