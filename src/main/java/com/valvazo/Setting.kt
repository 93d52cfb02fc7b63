/*
 * Serializes by reflection, so any new instance field of type Int, Boolean, String or IntArray is
 * saved and loaded with no further code. toString puts each field's value, wrapping an IntArray as
 * a JSON array; fromString starts from a fresh instance's defaults and overwrites only the keys
 * present, converting by field type. setRetryCountClamped keeps retryCount within the range of the
 * Scroll controls.
 */
package com.valvazo

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's settings: every field is written to and rebuilt from one string, the setting string,
 * a JSON object keyed by the field names.
 */
class Setting {
    var timeout: Int = 0
    var clickInterval: Int = 0
    var repeatCount: Int = 0
    var holdCount: Int = 0
    var holdValue: Int = 0
    var marginY: Int = 0
    var previewAlpha: Int = 0
    var revision: Int = 0
    var pendingValue: Int = 0
    var widthA: Int = 100
    var widthB: Int = 190
    var heightA: Int = 0
    var randomValue: Int = 0
    var maxSize: Int = 0
    /**
     * The default lies inside SCROLL_MIN..SCROLL_MAX, as every retryCount must.
     */
    var retryCount: Int = 15
    var speedValue: Int = 0
    var scrollDuration: Int = 0
    var optionState: Int = 0
    var option2State: Int = 0
    var option3State: Int = 0
    var option4State: Int = 0
    var option5State: Int = 0
    var option6State: Int = 0
    var panelExpanded: Boolean = true
    var panelHidden: Boolean = false

    // The recorded taps, "x,y,time" each, separated by ';'.
    var statusCode: String = ""

    // Playback speed in percent of the recorded speed.
    var playbackSetting: Int = 100

    // The widget's settings: only the widget's toggle edits them, the rest come from the string.
    private var serviceEnabled: Boolean = false
    private var hourFormat: Int = 0
    private var hoursFormat: String = "HH"
    private var minutesFormat: String = "mm"
    private var statusBarLayout: Int = 0
    private var backgroundImage: String = ""
    private var statusBarState: Int = 0
    /**
     * Four components in one array, stored as a JSON array of four numbers.
     */
    private var backgroundArgb: IntArray = intArrayOf(255, 0, 0, 0)

    fun isServiceEnabled(): Boolean {
        return serviceEnabled
    }

    fun setServiceEnabled(enabled: Boolean) {
        serviceEnabled = enabled
    }

    fun getHourFormat(): Int {
        return hourFormat
    }

    fun getHoursFormat(): String {
        return hoursFormat
    }

    fun getMinutesFormat(): String {
        return minutesFormat
    }

    fun getStatusBarLayout(): Int {
        return statusBarLayout
    }

    fun getBackgroundImage(): String {
        return backgroundImage
    }

    fun getStatusBarState(): Int {
        return statusBarState
    }

    fun getBackgroundArgb(): IntArray {
        return backgroundArgb
    }

    /**
     * Puts value, clamped into the Scroll controls' range, into retryCount; returns whether
     * retryCount changed.
     */
    fun setRetryCountClamped(value: Int): Boolean {
        // For example 0 becomes 1 and 45 becomes 30; setting 15 when retryCount is already 15
        // returns false.
        val clamped = value.coerceIn(SCROLL_MIN, SCROLL_MAX)
        if (retryCount == clamped) {
            return false
        }
        retryCount = clamped
        return true
    }

    override fun toString(): String {
        val json = JSONObject()
        for (field in storedFields()) {
            val value = field.get(this)
            // IntArray is wrapped so it serializes as a list of numbers, which fromString reads
            // back with getJSONArray.
            json.put(field.name, if (value is IntArray) JSONArray(value.toList()) else value)
        }
        return json.toString()
    }

    companion object {
        const val SCROLL_MIN = 1
        const val SCROLL_MAX = 30

        // The instance fields, the ones the setting string holds.
        private fun storedFields(): List<Field> {
            // Static fields, such as the Companion reference and the two constants, are left out,
            // so only per-instance values reach the string.
            val fields = Setting::class.java.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
            // Needed because the fields are private; without it get and set throw
            // IllegalAccessException.
            fields.forEach { it.isAccessible = true }
            return fields
        }

        /** Rebuilds the settings from a setting string; a field it lacks keeps its default. */
        @JvmStatic
        fun fromString(text: String?): Setting {
            val setting = Setting()
            // A null string gives "{}" and so all defaults; text that is not a JSON object throws
            // JSONException.
            val json = JSONObject(text ?: "{}")
            for (field in storedFields()) {
                if (!json.has(field.name)) {
                    continue
                }
                // Fields of any other type are skipped; a value that cannot be read as the field's
                // type throws JSONException.
                when (field.type) {
                    Int::class.javaPrimitiveType -> field.setInt(setting, json.getInt(field.name))
                    Boolean::class.javaPrimitiveType -> field.setBoolean(setting, json.getBoolean(field.name))
                    String::class.java -> field.set(setting, json.getString(field.name))
                    IntArray::class.java -> {
                        val array = json.getJSONArray(field.name)
                        field.set(setting, IntArray(array.length()) { array.getInt(it) })
                    }
                }
            }
            return setting
        }
    }
}
