/*
 * Robolectric tests for the settings screen of the valvazo activity, driving each control the way
 * a user would and checking what lands in the shared valvazo.settings object and in the change
 * counters. Each test finds a row by its label text, takes that row's controls in layout order and
 * feeds them to shared helpers. A user slide and a picker change must write a field. A
 * programmatic slider move must not write it, yet it is still counted. A toggle switches a field
 * between a fixed value and 0. Further tests cover saving on pause and the permission dialogs
 * shown on resume.
 */
package com.valvazo

import android.content.ComponentName
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * The custom getter reads valvazo.settings on every access, so a settings object replaced by
     * loadSettings is the one the assertions see.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: ActivityController<valvazo>
    private val s get() = valvazo.settings

    @Before
    fun open() {
        // Settings are loaded before the activity is built so its controls open on the stored
        // values.
        valvazo.loadSettings(app)
        screen = Robolectric.buildActivity(valvazo::class.java).setup()
    }

    private fun controls(label: String): List<View> {
        // Assumes the layout: the content view's first child holds a container whose first child
        // has one ViewGroup per row.
        val rows = (screen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i) as ViewGroup
            // A row is matched when its first child, a TextView, shows exactly the label; its
            // remaining children are the controls.
            if ((row.getChildAt(0) as TextView).text == label) {
                return (1 until row.childCount).map { row.getChildAt(it) }
            }
        }
        // An unknown label fails the test here instead of returning an empty list.
        throw AssertionError("no row $label")
    }

    // A user's move of the slider, by the arrow key.
    private fun slide(seekBar: View, to: Int) {
        seekBar as SeekBar
        // The key increment is set to the whole distance, so one press lands on the target: from
        // progress 0 to 7 the increment is 7 and a single right press gives 7, reported to the
        // listener as a user change.
        val key = if (to > seekBar.progress) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
        seekBar.keyProgressIncrement = Math.abs(to - seekBar.progress)
        seekBar.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))
    }

    // A user's change of the picker, as the picker reports it.
    private fun pick(picker: View, to: Int) {
        picker as NumberPicker
        val old = picker.value
        // Setting value in code does not notify the listener, so the change is delivered through
        // the shadow with the previous value kept in old; a second pick of the same number
        // therefore passes old equal to new.
        picker.value = to
        shadowOf(picker).onValueChangeListener.onValueChange(picker, old, to)
    }

    // A user's slide writes the field; a programmatic move leaves it and still counts.
    private fun checkSlider(seekBar: View, field: () -> Int, counter: () -> Int) {
        val count = counter()
        // The slide to 7 is a user change, so the field follows; the move to 9 is programmatic, so
        // the field stays 7, and both moves add one to the counter, giving count + 2.
        slide(seekBar, 7)
        assertEquals(7, field())
        (seekBar as SeekBar).progress = 9
        assertEquals(7, field())
        assertEquals(count + 2, counter())
    }

    // A changed value is written and counted; the same value again is not counted.
    private fun checkPicker(picker: View, field: () -> Int, counter: () -> Int) {
        val count = counter()
        pick(picker, 3)
        // The repeated pick arrives with old and new both 3, so only the first one adds to the
        // counter.
        pick(picker, 3)
        assertEquals(3, field())
        assertEquals(count + 1, counter())
    }

    /**
     * One click must set the field to on, and the next must set it back to 0, each click counted
     * once; callers zero the field first because an earlier picker check left it at 3.
     */
    private fun checkToggle(button: View, field: () -> Int, counter: () -> Int, on: Int) {
        val count = counter()
        button.performClick()
        assertEquals(on, field())
        button.performClick()
        assertEquals(0, field())
        assertEquals(count + 2, counter())
    }

    @Test
    fun opensWithOneControlPerListenerAtStoredValues() {
        // Values are saved, reloaded and a fresh activity built, so the assertions show that
        // controls take stored values rather than leftovers from the previous screen.
        s.widthB = 250
        s.holdValue = 33
        valvazo.saveSettings(0)
        valvazo.loadSettings(app)
        screen = Robolectric.buildActivity(valvazo::class.java).setup()
        assertEquals(250, (controls("Offset")[0] as SeekBar).progress)
        // In the Offset row the slider is at index 0 and the picker at index 2; both must show the
        // same stored 250.
        assertEquals(250, (controls("Offset")[2] as NumberPicker).value)
        assertEquals(33, (controls("Hold")[1] as NumberPicker).value)
        // Sixteen labels yield 41 controls in total; adding or removing a control in any row
        // changes this count, and a missing label throws in controls.
        val all = listOf("Click interval", "Delay", "Hold count", "Hold", "Interval", "Jitter", "Mode", "Offset",
            "Pause", "Preset", "Random", "Repeat", "Scroll", "Speed", "Tap", "Wait").flatMap { controls(it) }
        assertEquals(41, all.size)
    }

    @Test
    fun clickInterval() {
        // In this row the slider writes timeout under timeoutChangeCount, while the toggle writes
        // clickInterval under timingChangeCount.
        val (slider, toggle) = controls("Click interval")
        checkSlider(slider, { s.timeout }, { valvazo.timeoutChangeCount })
        checkToggle(toggle, { s.clickInterval }, { valvazo.timingChangeCount }, 10)
    }

    @Test
    fun intervalAndPause() {
        // The Interval slider writes clickInterval while its picker and toggle write marginY, and
        // the separate Pause slider writes marginY too, all under timingChangeCount.
        val (slider, picker, toggle) = controls("Interval")
        checkSlider(slider, { s.clickInterval }, { valvazo.timingChangeCount })
        checkPicker(picker, { s.marginY }, { valvazo.timingChangeCount })
        s.marginY = 0
        checkToggle(toggle, { s.marginY }, { valvazo.timingChangeCount }, 10)
        checkSlider(controls("Pause")[0], { s.marginY }, { valvazo.timingChangeCount })
    }

    @Test
    fun delay() {
        val (slider, picker, toggle) = controls("Delay")
        checkSlider(slider, { s.repeatCount }, { valvazo.timingChangeCount })
        checkPicker(picker, { s.repeatCount }, { valvazo.timingChangeCount })
        s.repeatCount = 0
        checkToggle(toggle, { s.repeatCount }, { valvazo.timingChangeCount }, 10)
    }

    @Test
    fun jitter() {
        val (slider, picker, toggle) = controls("Jitter")
        checkSlider(slider, { s.previewAlpha }, { valvazo.timingChangeCount })
        checkPicker(picker, { s.previewAlpha }, { valvazo.timingChangeCount })
        s.previewAlpha = 0
        checkToggle(toggle, { s.previewAlpha }, { valvazo.timingChangeCount }, 10)
    }

    @Test
    fun tap() {
        val (picker, toggle) = controls("Tap")
        checkPicker(picker, { s.scrollDuration }, { valvazo.timingChangeCount })
        s.scrollDuration = 0
        checkToggle(toggle, { s.scrollDuration }, { valvazo.timingChangeCount }, 10)
    }

    @Test
    fun hold() {
        val (slider, picker, toggle) = controls("Hold")
        checkSlider(slider, { s.holdValue }, { valvazo.holdChangeCount })
        checkPicker(picker, { s.holdValue }, { valvazo.holdChangeCount })
        s.holdValue = 0
        // Hold switches on to 76 rather than the 10 used by the timing rows.
        checkToggle(toggle, { s.holdValue }, { valvazo.holdChangeCount }, 76)
    }

    @Test
    fun holdCount() {
        val (slider, picker, toggle) = controls("Hold count")
        checkSlider(slider, { s.holdCount }, { valvazo.holdCountChangeCount })
        checkPicker(picker, { s.holdCount }, { valvazo.holdCountChangeCount })
        s.holdCount = 0
        checkToggle(toggle, { s.holdCount }, { valvazo.holdCountChangeCount }, 1)
    }

    @Test
    fun modeClearsPendingValueOnlyForAPositiveRevision() {
        // The picker, slider and toggle all write revision, and pendingValue is cleared only when
        // the new revision is positive.
        val (slider, picker, toggle) = controls("Mode")
        s.pendingValue = 4
        // Revision 0 is not positive, so pendingValue keeps 4 and pendingClearCount does not move.
        pick(picker, 0)
        assertEquals(4, s.pendingValue)
        val cleared = valvazo.pendingClearCount
        pick(picker, 2)
        assertEquals(0, s.pendingValue)
        assertEquals(cleared + 1, valvazo.pendingClearCount)
        s.pendingValue = 4
        (slider as SeekBar).progress = 3
        assertEquals(2, s.revision)
        assertEquals(0, s.pendingValue)
        s.pendingValue = 4
        val changes = valvazo.modeChangeCount
        // The first click gives revision 0 and keeps pendingValue; the second gives 5 and clears
        // it, and both clicks are counted.
        toggle.performClick()
        assertEquals(0, s.revision)
        assertEquals(4, s.pendingValue)
        toggle.performClick()
        assertEquals(5, s.revision)
        assertEquals(0, s.pendingValue)
        assertEquals(changes + 2, valvazo.modeChangeCount)
    }

    @Test
    fun offset() {
        // The Offset row has four controls: a slider, a picker, a second picker used as a spinner,
        // and a reset button.
        val (slider, picker, spinner, reset) = controls("Offset")
        checkSlider(slider, { s.widthB }, { valvazo.offsetChangeCount })
        checkPicker(picker, { s.widthB }, { valvazo.offsetChangeCount })
        pick(spinner, 8)
        val count = valvazo.offsetChangeCount
        // Both resets are counted even though the second finds widthB already at 190.
        reset.performClick()
        reset.performClick()
        assertEquals(190, s.widthB)
        assertEquals(count + 2, valvazo.offsetChangeCount)
    }

    @Test
    fun preset() {
        val (slider, reset) = controls("Preset")
        checkSlider(slider, { s.widthA }, { valvazo.presetChangeCount })
        // Reset returns widthA to 100 whatever the slider left.
        reset.performClick()
        assertEquals(100, s.widthA)
    }

    @Test
    fun random() {
        checkPicker(controls("Random")[0], { s.randomValue }, { valvazo.randomChangeCount })
    }

    @Test
    fun repeat() {
        val (slider, picker, toggle) = controls("Repeat")
        checkSlider(slider, { s.maxSize }, { valvazo.repeatChangeCount })
        checkPicker(picker, { s.maxSize }, { valvazo.repeatChangeCount })
        s.maxSize = 0
        checkToggle(toggle, { s.maxSize }, { valvazo.repeatChangeCount }, 1)
    }

    @Test
    fun scrollClampsAndCountsOnlyChanges() {
        val (slider, picker, reset) = controls("Scroll")
        val count = valvazo.scrollChangeCount
        slide(slider, 20)
        (slider as SeekBar).progress = 25
        // The programmatic move to 25 leaves the user's 20 in place.
        assertEquals(20, s.retryCount)
        pick(picker, 30)
        // The direct clamped setter pins out-of-range input to SCROLL_MAX or SCROLL_MIN, and its
        // return value differs for the two directions.
        assertTrue(s.setRetryCountClamped(99) == false && s.retryCount == Setting.SCROLL_MAX)
        assertTrue(s.setRetryCountClamped(-5) && s.retryCount == Setting.SCROLL_MIN)
        reset.performClick()
        reset.performClick()
        assertEquals(15, s.retryCount)
        // Of the slide, the programmatic move, the pick, the two clamped sets and the two resets,
        // exactly three reach scrollChangeCount.
        assertEquals(count + 3, valvazo.scrollChangeCount)
    }

    @Test
    fun speed() {
        val (slider, picker, toggle) = controls("Speed")
        checkSlider(slider, { s.speedValue }, { valvazo.speedChangeCount })
        checkPicker(picker, { s.speedValue }, { valvazo.speedChangeCount })
        s.speedValue = 0
        checkToggle(toggle, { s.speedValue }, { valvazo.speedChangeCount }, 1)
    }

    @Test
    fun waitPickers() {
        val (first, second) = controls("Wait")
        // Both pickers in the Wait row write heightA.
        checkPicker(first, { s.heightA }, { valvazo.waitChangeCount })
        pick(second, 12)
        assertEquals(12, s.heightA)
    }

    @Test
    fun leavingTheScreenSavesEveryValue() {
        slide(controls("Jitter")[0], 44)
        pick(controls("Wait")[1], 21)
        pick(controls("Scroll")[1], 28)
        // Pausing the screen is what saves; nothing is saved explicitly in this test.
        screen.pause()
        // previewAlpha is cleared in memory before reloading, so the 44 read back can only have
        // come from storage.
        valvazo.settings.previewAlpha = 0
        valvazo.loadSettings(app)
        assertEquals(44, s.previewAlpha)
        assertEquals(21, s.heightA)
        assertEquals(28, s.retryCount)
    }

    @Test
    fun permissionsDialogOrTellsTheService() {
        // With no overlay permission, resuming shows the overlay_missing dialog first.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.overlay_missing), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idling the main looper runs the work posted by the click before checking which activity
        // was started.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(app).nextStartedActivity)
        ShadowSettings.setCanDrawOverlays(true)
        // Once overlays are allowed, the next resume asks for accessibility instead, and its
        // positive button opens the system accessibility settings.
        screen.pause().resume()
        val second = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.accessibility_missing), shadowOf(second).message)
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)

        val service = ComponentName(app, OnLock_ServiceValvazo::class.java).flattenToShortString()
        // The service is listed in short form after another entry in the colon-separated list, so
        // the screen must recognise it inside that list.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.A:$service")
        val running = Robolectric.buildService(OnLock_ServiceValvazo::class.java).create()
        // Clearing the earlier dialogs makes the null check below meaningful.
        ShadowAlertDialog.reset()
        screen.pause().resume()
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        // With both permissions present, resume shows no dialog and starts the service with both
        // permission extras set to true.
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra("bPermission", false))
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra("bPermission2", false))
        // Ends the service instance created above.
        running.destroy()
    }
}
