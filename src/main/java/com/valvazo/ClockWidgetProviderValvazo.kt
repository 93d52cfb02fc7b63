/*
 * Drives a home-screen clock widget and a status-bar view, both built as RemoteViews and pushed
 * through AppWidgetManager. Process-wide state lives in the provider's companion object, which
 * WidgetUpdater reads and writes. On an update broadcast, updateWidgets syncs the set of known
 * widget ids, rebuilds the cached views when that set or the needsRefresh flag changed, and then
 * redraws every cached entry. Taps arrive back as broadcasts: they either open the app's activity
 * or toggle the lock service and rebuild every widget. A daily repeating alarm re-sends the update
 * broadcast, and disabling the last widget cancels that alarm.
 */
package com.valvazo

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Calendar

/**
 * AppWidgetProvider for the clock widget. The system creates a fresh instance for each broadcast,
 * so anything that has to outlive one broadcast is kept in the companion object.
 */
class ClockWidgetProviderValvazo : AppWidgetProvider() {

    /**
     * Shared state for every provider instance and for WidgetUpdater, kept for as long as the
     * process lives. Nothing here is synchronized, so all callers are assumed to run on the thread
     * that delivers the broadcasts.
     */
    companion object {

        @JvmStatic
        fun getUpdating(): Boolean {
            return updating
        }

        @JvmStatic
        fun getAlarmIntent(): PendingIntent? {
            return alarmIntent
        }

        @JvmStatic
        fun getPendingViews(): ArrayList<RemoteViewsHolder>? {
            return pendingViews
        }


        @JvmStatic
        fun getKnownWidgetIds(): ArrayList<Int>? {
            return knownWidgetIds
        }

        @JvmStatic
        fun getNeedsRefresh(): Boolean {
            return needsRefresh
        }

        @JvmStatic
        fun getReady(): Boolean {
            return ready
        }

        @JvmStatic
        fun getMainActive(): Boolean {
            return mainActive
        }

        @JvmStatic
        fun getCompactMode(): Boolean {
            return compactMode
        }

        @JvmStatic
        fun getTwelveHourClock(): Boolean {
            return twelveHourClock
        }


        @JvmStatic
        fun getBitmapHolders(): ArrayList<BitmapHolder>? {
            return bitmapHolders
        }

        @JvmStatic
        fun getStatusViews(): RemoteViews? {
            return statusViews
        }



        @JvmStatic
        fun setUpdating(updating: Boolean) {
            this.updating = updating
        }

        @JvmStatic
        fun setAlarmIntent(alarmIntent: PendingIntent?) {
            this.alarmIntent = alarmIntent
        }

        @JvmStatic
        fun setPendingViews(pendingViews: ArrayList<RemoteViewsHolder>?) {
            this.pendingViews = pendingViews
        }

        @JvmStatic
        fun setKnownWidgetIds(knownWidgetIds: ArrayList<Int>?) {
            this.knownWidgetIds = knownWidgetIds
        }

        @JvmStatic
        fun setNeedsRefresh(needsRefresh: Boolean) {
            this.needsRefresh = needsRefresh
        }

        @JvmStatic
        fun setReady(ready: Boolean) {
            this.ready = ready
        }

        @JvmStatic
        fun setMainActive(mainActive: Boolean) {
            this.mainActive = mainActive
        }

        @JvmStatic
        fun setCompactMode(compactMode: Boolean) {
            this.compactMode = compactMode
        }

        @JvmStatic
        fun setTwelveHourClock(twelveHourClock: Boolean) {
            this.twelveHourClock = twelveHourClock
        }

        @JvmStatic
        fun setBitmapHolders(bitmapHolders: ArrayList<BitmapHolder>?) {
            this.bitmapHolders = bitmapHolders
        }

        @JvmStatic
        fun setStatusViews(statusViews: RemoteViews?) {
            this.statusViews = statusViews
        }

        private var mainActive: Boolean = false

        /**
         * One holder per view built in the last full refresh, including the status-bar entry.
         * Redraws replay these holders without rebuilding them.
         */
        private var pendingViews : ArrayList<RemoteViewsHolder>? = null

        private var compactMode: Boolean = false

        private var twelveHourClock: Boolean = false

        /**
         * Re-entrancy guard for updateWidgets. It is set on entry and cleared on every exit path
         * of that method.
         */
        private var updating: Boolean = false

        /**
         * Widget ids seen by the last update, with -2 for the status-bar view. A change in this
         * set forces a full rebuild.
         */
        private var knownWidgetIds : ArrayList<Int>? = null

        private var bitmapHolders : ArrayList<BitmapHolder>? = null

        private var alarmIntent: PendingIntent? = null

        /**
         * The status-bar RemoteViews from the last rebuild, kept so that other code can read them
         * through getStatusViews.
         */
        private var statusViews: RemoteViews? = null

        /**
         * Starts true so that the first update after the process starts builds every view from
         * scratch.
         */
        private var needsRefresh = true

        private var ready = true

    }

    /**
     * Stateless helpers that build, cache and push the widget views, talk to
     * OnLock_ServiceValvazo, and schedule the daily alarm. All of them read and write the
     * companion state above.
     */
    object WidgetUpdater {
        /**
         * Sends the service an intent with "isend" set to true, which asks it to finish. Nothing
         * is sent unless the service reports that it is running.
         */
        @JvmStatic
        fun stopOnLockService(context: Context): Unit {
            if (OnLock_ServiceValvazo.isRunning()) {
                val serviceIntent = Intent(context, OnLock_ServiceValvazo::class.java)
                serviceIntent.putExtra("isend", true)
                ContextCompat.startForegroundService(context, serviceIntent)
            }
        }

        /**
         * Starts the service with "isend" set to false. Passing bForce delivers the intent even
         * while the service is already running, so the running service gets a new start command.
         */
        @JvmStatic
        fun startOnLockService(context: Context, bForce: Boolean): Unit {
            if (bForce || !OnLock_ServiceValvazo.isRunning()) {
                val serviceIntent = Intent(context, OnLock_ServiceValvazo::class.java)
                serviceIntent.putExtra("isend", false)
                ContextCompat.startForegroundService(context, serviceIntent)
            }
        }

        /**
         * Tells the service that a permission was granted, through the "bPermission" extra. The
         * intent is sent whether or not the service is running.
         */
        @JvmStatic
        fun sendPermissionGranted(context: Context, bForce: Boolean): Unit {
            val serviceIntent = Intent(context, OnLock_ServiceValvazo::class.java)
            serviceIntent.putExtra("bPermission", true)
            ContextCompat.startForegroundService(context, serviceIntent)
        }

        @JvmStatic
        fun sendPermission2Granted(context: Context, bForce: Boolean): Unit {
            val serviceIntent = Intent(context, OnLock_ServiceValvazo::class.java)
            serviceIntent.putExtra("bPermission2", true)
            ContextCompat.startForegroundService(context, serviceIntent)
        }

        @JvmStatic
        fun setMainActive(mainActive: Boolean) {
            ClockWidgetProviderValvazo.setMainActive(mainActive)
        }

        @JvmStatic
        fun getNeedsRefresh(): Boolean {
            return ClockWidgetProviderValvazo.getNeedsRefresh()
        }
        @JvmStatic
        fun getReady(): Boolean {
            return ClockWidgetProviderValvazo.getReady()
        }
        @JvmStatic
        fun getMainActive(): Boolean {
            return ClockWidgetProviderValvazo.getMainActive()
        }
        @JvmStatic
        fun getCompactMode(): Boolean {
            return ClockWidgetProviderValvazo.getCompactMode()
        }

        @JvmStatic
        fun getTwelveHourClock(): Boolean {
            return ClockWidgetProviderValvazo.getTwelveHourClock()
        }

        @JvmStatic
        fun getStatusViews(): RemoteViews? {
            return ClockWidgetProviderValvazo.getStatusViews()
        }

        /**
         * Prepares the lock service and the clock settings, then asks the service to redraw the
         * widget. It does nothing while the service is disabled in settings. The setup block runs
         * only while needsRefresh is set, and success clears that flag, so later calls go straight
         * to the redraw.
         */
        @JvmStatic
        fun updateWidgetState(context: Context?, appWidgetManager: AppWidgetManager): Unit {
            val settings = valvazo.settings
            if (!settings.isServiceEnabled()) {
                return
            }
            if (getNeedsRefresh()) {
                try {
                    // Starts the service if it is not running. If it is running, it is told that
                    // the widget is not visible.
                    if (!OnLock_ServiceValvazo.isRunning()) {
                        startOnLockService(context!!, false)
                    } else {
                        OnLock_ServiceValvazo.setWidgetVisible(false)
                    }
                    valvazo.loadSettings(context!!)
                    setCompactMode(false)
                    setMainActive(true)
                    // A stored hour format of 1 selects the 12-hour clock. Any other value keeps
                    // the 24-hour clock.
                    setTwelveHourClock(valvazo.settings.getHourFormat() == 1)

                    val rawHours = valvazo.settings.getHoursFormat()
                    val rawMinutes = valvazo.settings.getMinutesFormat()
                    if (!getCompactMode()) {

                        val hoursForSearch = rawHours
                            .replace("s", "")
                            .replace("S", "")
                        val minutesForSearch = rawMinutes
                            .replace("s", "")
                            .replace("S", "")
                        hoursForSearch.trim { it <= ' ' }
                        minutesForSearch.trim { it <= ' ' }
                    } else {
                        if (!hasSecondsToken(rawHours)) {
                            if (!hasSecondsToken(rawMinutes)) {
                                setCompactMode(false)
                            }
                        }
                    }
                } catch (ex: java.lang.Exception) {
                    // On failure the flag stays set and the method returns before the redraw, so
                    // the next call runs the whole setup again.
                    ex.printStackTrace()
                    setNeedsRefresh(true)
                    return
                }
            }
            OnLock_ServiceValvazo.updateWidget(context!!)
            setNeedsRefresh(false)

        }

        /**
         * Entry point for widget updates. It merges the ids passed in with the status-bar id -2
         * and compares them with knownWidgetIds. When the set changed or a refresh is pending, it
         * rebuilds one RemoteViews per id into pendingViews. In every case it then draws each
         * cached entry. A call that arrives while another is running returns at once without
         * drawing anything.
         */
        @JvmStatic
        fun updateWidgets(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray): Unit {
            if (getUpdating()) {
                return
            }
            setUpdating(true)
            // A pending refresh throws away the known ids, so every id below counts as new and the
            // views are rebuilt.
            if ((ClockWidgetProviderValvazo.getKnownWidgetIds() == null) || getNeedsRefresh()) {
                setKnownWidgetIds(ArrayList<Int>())
            }
            if ((ClockWidgetProviderValvazo.getBitmapHolders() == null) || getNeedsRefresh()) {
                setBitmapHolders(ArrayList<BitmapHolder>())
            }
            if (ClockWidgetProviderValvazo.getPendingViews() == null) {
                setPendingViews(ArrayList<RemoteViewsHolder>())
            }
            val mergedWidgetIds = ArrayList<Int>()
            for (widgetId in appWidgetIds) {
                mergedWidgetIds.add(widgetId)
            }
            // -2 stands for the status bar view rather than a real widget id
            mergedWidgetIds.add(-2)
            val widgetIdArray = toIntArray(mergedWidgetIds)

            // Drops known ids that are no longer active. Example: known [5, 7, -2] and active [7,
            // -2] removes 5, which returns true and forces a rebuild.
            if (removeStaleWidgetIds(widgetIdArray)) {
                setNeedsRefresh(true)
            }

            // Each id not seen before also forces a rebuild. addWidgetId keeps the known list free
            // of duplicates.
            for (widgetId in widgetIdArray) {
                if (addWidgetId(widgetId)) {
                    setNeedsRefresh(true)
                }
            }
            if (getNeedsRefresh()) {
                try {
                    clearBitmapHolders()

                    if (!valvazo.isSettingsLoaded()) {
                        valvazo.loadSettings(context)
                    }
                    val settings = valvazo.settings
                    // The cache is cleared before the rebuild, so it ends up with exactly one
                    // holder per id in widgetIdArray.
                    getPendingViews()!!.clear()
                    for (widgetId in widgetIdArray) {
                        // The status-bar view picks one of eight layouts from the stored index 0
                        // to 7. Any other index falls back to statusbar3. Real widgets always use
                        // hellowidget_layout1.
                        val pendingViews = if (widgetId == -2)
                            when (valvazo.settings.getStatusBarLayout()) {
                                0 -> RemoteViews(context.packageName, R.layout.hellowidget_layout_statusbar)
                                1 -> RemoteViews(context.packageName, R.layout.hellowidget_layout_statusbar1)
                                2 -> RemoteViews(context.packageName, R.layout.hellowidget_layout_statusbar2)
                                3 -> RemoteViews(context.packageName, R.layout.hellowidget_layout_statusbar3)
                                4 -> RemoteViews(context.packageName, R.layout.hellowidget_layout_statusbar4)
                                5 -> RemoteViews(context.packageName, R.layout.hellowidget_layout_statusbar5)
                                6 -> RemoteViews(context.packageName, R.layout.hellowidget_layout_statusbar6)
                                7 -> RemoteViews(context.packageName, R.layout.hellowidget_layout_statusbar7)
                                else -> {RemoteViews(context.packageName, R.layout.hellowidget_layout_statusbar3)}
                            }
                        else RemoteViews(context.packageName, R.layout.hellowidget_layout1)

                        // Resets the background view's colour, resource and bitmap, so no image
                        // from an earlier build shows through the one set below.
                        pendingViews.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))

                        pendingViews.setInt(R.id.widgetlayoutbg, "setBackgroundResource", android.R.color.transparent)

                        pendingViews.setImageViewBitmap(R.id.widgetlayoutbg, null)

                        // An empty background-image setting means the built-in drawables are used.
                        // Any other value loads okbg1.png from the app's files directory. If that
                        // file is missing, the background stays cleared.
                        when (settings.getBackgroundImage()) {
                            "" -> {
                                if (widgetId != -2) {

                                    // getIdentifier accepts a "type/name" form, so this looks up
                                    // the launcher icon among the mipmaps even though the default
                                    // type is drawable. It returns 0 when no such resource exists.
                                    pendingViews.setInt(R.id.widgetlayoutbg, "setBackgroundResource", getDrawableId(context, "mipmap/ic_launcher"))

                                } else {
                                    // The status-bar view shows one of two check images on
                                    // widgetlayoutbg3, chosen by whether getStatusBarState is
                                    // above zero.
                                    pendingViews.setInt(R.id.widgetlayoutbg3, "setBackgroundResource", if (settings.getStatusBarState() > 0) getDrawableId(context, "clockchecko") else getDrawableId(context, "clockcheckx"))
                                }
                            }
                            else -> {
                                if (widgetId != -2) {
                                    val file = File(context.filesDir.toString(), "okbg1.png")
                                    if (file.exists()) {
                                        pendingViews.setImageViewBitmap(R.id.widgetlayoutbg, BitmapFactory.decodeFile(file.absolutePath))
                                    }
                                } else {
                                    pendingViews.setInt(R.id.widgetlayoutbg3, "setBackgroundResource", if (settings.getStatusBarState() > 0) getDrawableId(context, "clockchecko") else getDrawableId(context, "clockcheckx"))
                                }
                            }
                        }

                        // The stored background colour is read with alpha at index 0, then red,
                        // green and blue.
                        pendingViews.setInt(R.id.widgetlayout, "setBackgroundColor", Color.argb(settings.getBackgroundArgb().get(0), settings.getBackgroundArgb().get(1), settings.getBackgroundArgb().get(2), settings.getBackgroundArgb().get(3)))

                        // Picks the button drawable for light backgrounds when red, green and blue
                        // add up to more than 480, which is an average above 160, or when the
                        // background is fully transparent. Example: (255, 200, 200, 100) adds up
                        // to 500 and takes imgbtn_states. (255, 30, 30, 30) adds up to 90 and
                        // takes imgbtn_states1.
                        if ((settings.getBackgroundArgb().get(1) + settings.getBackgroundArgb().get(2) + settings.getBackgroundArgb().get(3))
                                > 480.0 || settings.getBackgroundArgb().get(0) == 0) {
                            pendingViews.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states)
                        } else {
                            pendingViews.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states1)
                        }

                        // The status-bar entry (-2) gets no click handlers and is stored as
                        // statusViews. Every other id gets one tap target on the whole layout and
                        // one on the button.
                        if (widgetId < -1) {
                            setStatusViews(pendingViews)
                        } else {
                            pendingViews.setOnClickPendingIntent(R.id.widgetlayout, createClickIntent(context, R.id.widgetlayout, widgetId, widgetIdArray, false))
                            pendingViews.setOnClickPendingIntent(R.id.mybutton, createClickIntent(context, R.id.mybutton, widgetId, widgetIdArray, true))
                        }
                        val holder = RemoteViewsHolder()
                        holder.setViews(pendingViews)
                        holder.setWidgetId(widgetId)
                        getPendingViews()!!.add(holder)

                    }
                } catch (ex: java.lang.Exception) {
                    // A failed rebuild leaves the refresh pending and clears the guard, so the
                    // next update tries again. Nothing is drawn this time.
                    ex.printStackTrace()
                    setNeedsRefresh(true)
                    setUpdating(false)
                    return
                }
            }
            // Runs on every call, with or without a rebuild, so even a plain update redraws from
            // the cache.
            for (index in 0 until getPendingViews()!!.size) {
                drawCachedWidget(context, appWidgetManager, getPendingViews()!!.get(index))
            }
            setNeedsRefresh(false)
            setUpdating(false)
            return

        }

        /**
         * Builds and pushes the views for one widget right away, without touching the cache or
         * knownWidgetIds. A tap on the widget uses this to redraw every widget after toggling the
         * service.
         */
        @JvmStatic
        fun buildWidgetViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, appWidgetIds: IntArray?): Unit {
            try {
                val views = RemoteViews(context.packageName, R.layout.hellowidget_layout1)

                views.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))

                views.setInt(R.id.widgetlayoutbg, "setBackgroundResource", android.R.color.transparent)

                views.setImageViewBitmap(R.id.widgetlayoutbg, null)

                val settings = valvazo.settings
                when (settings.getBackgroundImage()) {

                    "" -> {
                        // With no background image set, the check image shows whether the lock
                        // service is enabled: clockchecko when it is, clockcheckx when it is not.
                        views.setInt(R.id.widgetlayoutbg, "setBackgroundResource", if (settings.isServiceEnabled()) getDrawableId(context, "clockchecko") else getDrawableId(context, "clockcheckx"))
                    }
                    else -> {
                        val file= File(context.filesDir.toString(), "okbg1.png")
                        if (file.exists()){
                            views.setImageViewBitmap(R.id.widgetlayoutbg, BitmapFactory.decodeFile(file.absolutePath))
                        }
                    }
                }

                views.setInt(R.id.widgetlayout, "setBackgroundColor", Color.argb(settings.getBackgroundArgb().get(0), settings.getBackgroundArgb().get(1), settings.getBackgroundArgb().get(2), settings.getBackgroundArgb().get(3)))
                if ((settings.getBackgroundArgb().get(1) + settings.getBackgroundArgb().get(2) + settings.getBackgroundArgb().get(3))
                        > 480.0 || settings.getBackgroundArgb().get(0) == 0) {
                    views.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states)
                } else {
                    views.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states1)
                }

                views.setOnClickPendingIntent(R.id.widgetlayout, createClickIntent(context, R.id.widgetlayout, appWidgetId, appWidgetIds, false))
                views.setOnClickPendingIntent(R.id.mybutton, createClickIntent(context, R.id.mybutton, appWidgetId, appWidgetIds, true))

                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
                setNeedsRefresh(true)
            }
        }

        /**
         * Pushes one cached entry to AppWidgetManager. Before pushing, a real widget's background
         * is set again from the current settings, so a change to the service state shows up
         * without a full rebuild.
         */
        @JvmStatic
        private fun drawCachedWidget(context: Context, appWidgetManager: AppWidgetManager, holder: RemoteViewsHolder): Unit {
            try {
                // The status-bar entry is pushed exactly as it was built, without reapplying the
                // background.
                if (holder.getWidgetId() == -2) {
                    appWidgetManager.updateAppWidget(holder.getWidgetId(), holder.getViews())
                    return
                }
                // A copy, so that the cached views keep only the actions that they were built with.
                val views = holder.getViews()!!.clone()
                views.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                views.setInt(R.id.widgetlayoutbg, "setBackgroundResource", android.R.color.transparent)
                views.setImageViewBitmap(R.id.widgetlayoutbg, null)
                val settings = valvazo.settings
                when (settings.getBackgroundImage()) {
                    "" -> {
                        views.setInt(R.id.widgetlayoutbg, "setBackgroundResource", if (settings.isServiceEnabled()) getDrawableId(context, "clockchecko") else getDrawableId(context, "clockcheckx"))
                    }
                    else -> {
                        val file= File(context.filesDir.toString(), "okbg1.png")
                        if (file.exists()){
                            views.setImageViewBitmap(R.id.widgetlayoutbg, BitmapFactory.decodeFile(file.absolutePath))
                        }
                    }
                }

                appWidgetManager.updateAppWidget(holder.getWidgetId(), views)
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
                setNeedsRefresh(true)
            }


        }

        // True when the pattern holds an 's' or 'S' outside of quoted text
        @JvmStatic
        private fun hasSecondsToken(format: String): Boolean {
            // Counts quote characters. A value of 1 means the scan is inside quoted text, and
            // reaching 2 ends the quote and resets the count. Example: "HH 'sec'" returns false
            // because its s falls inside the quotes, while "HH:mm:ss" returns true.
            var inQuote = 0
            for (index in format.indices) {
                val token = format[index]
                if (token == '\'') {
                    inQuote++
                }
                if (inQuote != 1) {
                    if (inQuote == 2) {
                        inQuote = 0
                    } else if (token == 's' || token == 'S') {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Sets a repeating RTC alarm that sends the update broadcast to every widget of this
         * provider once a day, starting at 00:00:01. An RTC alarm does not wake the device, so it
         * fires at the next wake-up after that time.
         */
        @JvmStatic
        fun scheduleDailyUpdate(context: Context) {
            val updateIntent = Intent(context, ClockWidgetProviderValvazo::class.java)
            updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, ClockWidgetProviderValvazo::class.java)))
            val calendar = Calendar.getInstance()
            val currentYear = calendar[Calendar.YEAR]
            val currentMonth = calendar[Calendar.MONTH]
            val currentDay = calendar[Calendar.DAY_OF_MONTH]
            // Seconds since midnight. Zero means the current time is exactly 00:00:00, and then
            // today's date is kept. Any later time moves to the next day. Example: at 14:30:00
            // this gives 52200, so the first alarm falls at 00:00:01 tomorrow.
            val seconds = calendar[Calendar.HOUR_OF_DAY] * 60 * 60 + calendar[Calendar.MINUTE] * 60 + calendar[Calendar.SECOND]
            // The indexed set maps to Calendar.set(year, month, day, hour, minute, second):
            // midnight plus one second. Day overflow rolls into the next month. The milliseconds
            // are left at the current time's value.
            calendar[currentYear, currentMonth, if ((seconds) < 1) currentDay else (currentDay + 1), 0, 0] = 1
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Request code 0 together with FLAG_UPDATE_CURRENT reuses the same PendingIntent each
            // time, so a new schedule replaces the old alarm and its widget ids instead of adding
            // another one.
            setAlarmIntent(PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            alarmManager.setRepeating(AlarmManager.RTC, calendar.timeInMillis, AlarmManager.INTERVAL_DAY, getAlarmIntent()!!)

        }

        /**
         * Adds the id unless it is already known. It returns true only when the list actually
         * grew.
         */
        @JvmStatic
        private fun addWidgetId(appWidgetId: Int): Boolean {
            if (containsWidgetId(appWidgetId)) {
                return false
            }
            getKnownWidgetIds()!!.add(appWidgetId)
            return true
        }

        /**
         * Removes the first matching id by value and returns true, or returns false if the id is
         * not in the list.
         */
        @JvmStatic
        private fun removeWidgetId(appWidgetId: Int): Boolean {
            for (index in 0 until getKnownWidgetIds()!!.size) {
                if (getKnownWidgetIds()!!.get(index) == appWidgetId) {
                    return getKnownWidgetIds()!!.remove(getKnownWidgetIds()!!.get(index))
                }
            }
            return false
        }

        /**
         * Collects the stale ids first and removes them afterwards, so the indexed loop never
         * walks a list that is shrinking. It returns true if any id was removed.
         */
        @JvmStatic
        private fun removeStaleWidgetIds(activeWidgetIds: IntArray): Boolean {
            val staleWidgetIds = ArrayList<Int>()
            for (index in 0 until getKnownWidgetIds()!!.size) {
                var stillActive = false
                for (widgetId in activeWidgetIds) {
                    if (getKnownWidgetIds()!!.get(index) == widgetId) {
                        stillActive = true
                        break
                    }
                }
                if (!stillActive) {
                    staleWidgetIds.add(getKnownWidgetIds()!!.get(index))
                }
            }
            var removed = false
            for (appWidgetId in staleWidgetIds) {
                if (removeWidgetId(appWidgetId)) {
                    removed = true
                }
            }
            return removed
        }

        /**
         * Linear search of knownWidgetIds, which must already have been created by updateWidgets.
         */
        @JvmStatic
        private fun containsWidgetId(appWidgetId: Int): Boolean {
            for (index in 0 until getKnownWidgetIds()!!.size) {
                if (getKnownWidgetIds()!!.get(index) == appWidgetId) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        private fun toIntArray(appWidgetIds: ArrayList<Int>): IntArray {
            val values = IntArray(appWidgetIds.size)
            for (index in values.indices) {
                values[index] = appWidgetIds[index]
            }
            return values
        }

        /**
         * Drops each holder's bitmap reference before emptying the list.
         */
        @JvmStatic
        private fun clearBitmapHolders(): Unit {
            for (index in 0 until getBitmapHolders()!!.size) {
                getBitmapHolders()!!.get(index).setBitmap(null)
            }
            getBitmapHolders()!!.clear()
        }

        /**
         * Builds the broadcast sent when a widget view is tapped. The extras carry the tapped
         * view, all widget ids, and whether the button was the target.
         */
        @JvmStatic
        private fun createClickIntent(context: Context, viewId: Int, appWidgetId: Int, appWidgetIds: IntArray?, isButton: Boolean): PendingIntent {
            val clickIntent = Intent(context, ClockWidgetProviderValvazo::class.java)
            // Adding the widget id to the action makes each widget's intent distinct.
            // PendingIntent matching compares actions but not extras, so without it every widget
            // would share one PendingIntent.
            clickIntent.action = ("okopenthedoor" + appWidgetId)
            clickIntent.putExtra("viewId", viewId)
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            clickIntent.putExtra("bButton", isButton)
            // Using the view id as the request code keeps the layout tap and the button tap apart
            // within one widget. FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
            return PendingIntent.getBroadcast(context, viewId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /**
         * Looks up a resource id by name in this package. The result is 0 when nothing matches.
         */
        @JvmStatic
        private fun getDrawableId(context: Context, resourceName: String): Int {
            return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName())
        }

        @JvmStatic
        fun setCompactMode(compactMode: Boolean) {
            ClockWidgetProviderValvazo.setCompactMode(compactMode)
        }

        @JvmStatic
        fun setTwelveHourClock(twelveHourClock: Boolean) {
            ClockWidgetProviderValvazo.setTwelveHourClock(twelveHourClock)
        }

        @JvmStatic
        fun setStatusViews(statusViews: RemoteViews?) {
            ClockWidgetProviderValvazo.setStatusViews(statusViews)
        }

        @JvmStatic
        fun setNeedsRefresh(needsRefresh: Boolean) {
            ClockWidgetProviderValvazo.setNeedsRefresh(needsRefresh)
        }

        @JvmStatic
        fun setReady(ready: Boolean) {
            ClockWidgetProviderValvazo.setReady(ready)
        }
    }

    /**
     * Holds a bitmap reference so that clearBitmapHolders can drop it.
     */
    class BitmapHolder {
        private var bitmap: Bitmap? = null

        fun setBitmap(bitmap: Bitmap?) {
            this.bitmap = bitmap
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    }

    /**
     * Cancels both the PendingIntent and any alarm registered with it.
     */
    private fun cancelAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (getAlarmIntent() == null) {
            // After a restart of the process, the alarm set before it is found by its intent.
            setAlarmIntent(PendingIntent.getBroadcast(context, 0, Intent(context, ClockWidgetProviderValvazo::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE), PendingIntent.FLAG_NO_CREATE))
        }
        // FLAG_NO_CREATE gives null when no matching PendingIntent exists, and in that case there
        // is nothing to cancel.
        if (getAlarmIntent() != null) {
            getAlarmIntent()!!.cancel()
            alarmManager.cancel(getAlarmIntent()!!)
        }
    }

    /**
     * Handles the daily alarm, the removal of the last widget, and taps. Tap broadcasts are
     * recognized by the "okopenthedoor" prefix in their action.
     */
    override fun onReceive(context: Context, intent: Intent?): Unit {
        // The base class routes the standard widget actions, so an update broadcast reaches
        // onUpdate here before the alarm is scheduled again below.
        super.onReceive(context, intent)
        if (intent!!.action== AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            WidgetUpdater.scheduleDailyUpdate(context)
        } else if (intent.action== AppWidgetManager.ACTION_APPWIDGET_DISABLED) {
            cancelAlarm(context)
        } else{
            // Any tap marks the cached views as out of date.
            if (intent.action!!.contains("okopenthedoor", false)) {
                val buttonClicked = intent.extras!!.getBoolean("bButton")
                WidgetUpdater.setNeedsRefresh(true)

                // The button opens the app's activity. The flags let it start from a broadcast
                // context and reuse an instance that is already at the top.
                if (buttonClicked) {
                    val activityIntent = Intent()
                    activityIntent.setClass(context, valvazo::class.java)
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context.startActivity(activityIntent)
                } else {
                    // On API 23 and later, a tap on the widget body toggles nothing until overlay
                    // permission and the accessibility service are both granted. Until then it
                    // opens the activity instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) if (!Settings.canDrawOverlays(context) || !valvazo.isAccessibilityServiceEnabled(context)) {
                        val activityIntent = Intent()
                        activityIntent.setClass(context, valvazo::class.java)
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        context.startActivity(activityIntent)
                        return
                    }
                    if (!valvazo.isSettingsLoaded()) {
                        valvazo.loadSettings(context)
                    }
                    // Flips the enabled state, then stops or starts the service to match. Starting
                    // is forced, so a service that is already running still receives the new start
                    // command.
                    valvazo.settings.setServiceEnabled(!valvazo.settings.isServiceEnabled())
                    if (!valvazo.settings.isServiceEnabled()) {
                        WidgetUpdater.stopOnLockService(context)
                    } else {
                        WidgetUpdater.startOnLockService(context, true)
                    }
                    OnLock_ServiceValvazo.setRefreshPending(true)
                    OnLock_ServiceValvazo.refreshState()
                    // Redraws every widget of this provider directly, so the check image reflects
                    // the new state right away.
                    val appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, ClockWidgetProviderValvazo::class.java))
                    for (appWidgetId in appWidgetIds) {
                        WidgetUpdater.buildWidgetViews(context, AppWidgetManager.getInstance(context), appWidgetId, appWidgetIds)
                    }
                    // Persists the toggle, passing a count one higher than the current saveCount.
                    valvazo.saveSettings(valvazo.saveCount +1)
                }
            }
        }

    }


    /**
     * Lets the base class run first, then hands the ids to updateWidgets.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        WidgetUpdater.updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    /**
     * Pairs a built RemoteViews with the id it is pushed to. An id of -2 marks the status-bar
     * view.
     */
    class RemoteViewsHolder {
        private var views: RemoteViews? = null
        private var widgetId: Int = 0

        fun getViews(): RemoteViews? {
            return views
        }

        fun getWidgetId(): Int {
            return widgetId
        }

        fun setViews(views: RemoteViews?): Unit {
            this.views = views
        }

        fun setWidgetId(widgetId: Int): Unit {
            this.widgetId = widgetId
        }

    }
}
