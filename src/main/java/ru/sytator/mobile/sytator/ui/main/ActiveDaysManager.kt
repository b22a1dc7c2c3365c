/*
 * Keeps a per-camera cache of days that have recorded hours, fetched from the alarm-times service,
 * and answers calendar queries from it. A single lookup runs getAvailableDaysWithRecord, then
 * checkCache, which either reads the cache or calls getDays; getDays refetches and then reports
 * the day matching the selected time to the last registered listener. getDaysForAllCameras
 * bulk-loads many cameras in the background through getAlarmsTimeAsync. Responses are regrouped by
 * camera-local date when the camera zone differs from the service zone, then flattened into
 * ActiveDay entries. One lazily created instance holds the cache and flags shared by all callers.
 */
package ru.sytator.mobile.sytator.ui.main

import com.prolificinteractive.materialcalendarview.CalendarDay

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

import ru.sytator.mobile.sytator.ClientBuildConfig
import ru.sytator.mobile.sytator.api.SytatorRetrofitServiceKotlin
import ru.sytator.mobile.sytator.api.pojo.AlarmTimeResponse
import ru.sytator.mobile.sytator.api.pojo.CameraInfo
import ru.sytator.mobile.sytator.api.pojo.HourData
import ru.sytator.mobile.sytator.api.pojo.MonthData
import ru.sytator.mobile.sytator.api.pojo.YearData
import ru.sytator.mobile.sytator.utils.Utils
import ru.sytator.mobile.sytator.utils.pref.PreferencesController

class ActiveDaysManager {

    private val prefController = PreferencesController.getInstance()
    /**
     * Keyed by camera devcode. The lists are mutable because getFirstActiveCalendarDay and
     * getLastActiveCalendarDay sort them in place, so their order depends on which of those ran
     * last.
     */
    internal val activeDaysCache: MutableMap<String, MutableList<ActiveDay>> = mutableMapOf()
    /**
     * Set only after a bulk load has written its results. It is cleared by clearActiveDaysCache,
     * so a repeated getDaysForAllCameras call is skipped until then.
     */
    internal var isDaysForAllCamerasAlreadyLoaded = false

    /**
     * Only the most recent listener is kept. A call made while a lookup is pending replaces it, so
     * the pending result goes to the newer listener.
     */
    private var listener: OnGetActiveDayListener? = null
    /**
     * True from the start of a lookup until its result or failure is delivered. Every finishing
     * path in checkCache and getDays resets it.
     */
    private var isWaiting: Boolean = false

    fun getAvailableDaysWithRecord(
        camera: CameraInfo,
        selectedTime: Long,
        listener: OnGetActiveDayListener
    ) {
        this.listener = listener
        checkCache(camera, selectedTime)
    }

    private fun checkCache(camera: CameraInfo, selectedTime: Long) {
        // Overlapping calls are dropped rather than queued; they only swap the listener.
        if (isWaiting) return
        isWaiting = true

        val lastTimeForGetActiveDays = prefController.getLastTimeForGetActiveDays(camera.devcode)

        // The cache is trusted for 120_000 ms after the last fetch for this camera. If the last
        // fetch ended at 10:00:00, a call at 10:01:59 reads the cache and a call at 10:02:01
        // refetches.
        if (getNow() > lastTimeForGetActiveDays + TWO_MINUTES) {
            getDays(camera, selectedTime)
        } else {
            if (activeDaysCache.isEmpty()) {
                getDays(camera, selectedTime)
            } else {
                val activeDays = activeDaysCache[camera.devcode]
                // This camera has no entry while others do, so it is fetched. The early return
                // leaves isWaiting set until the callback arrives.
                activeDays ?: let {
                    getDays(camera, selectedTime)
                    return
                }
                val currentActiveDay = findCurrentActiveDay(camera, activeDays, selectedTime)
                listener?.onGetCurrentActiveDay(currentActiveDay)
                isWaiting = false
            }
        }
    }

    private fun getDays(
        camera: CameraInfo,
        selectedTime: Long
    ) {
        SytatorRetrofitServiceKotlin.getInstance().getAlarmsTime(
            camera.devcode,
            object : SytatorRetrofitServiceKotlin.SytatorServiceKotlinCallbacks.OnAlarmsTime {
                override fun onAlarmsTime(alarmTimeResponse: AlarmTimeResponse?) {
                    // The fetch time is stored even for a null response. It only matters for
                    // cameras that already have a cache entry, because a missing entry forces a
                    // fetch anyway.
                    prefController.setLastTimeForGetActiveDays(camera.devcode, getNow())

                    alarmTimeResponse ?: let {
                        isWaiting = false
                        listener?.onFailed()

                        return
                    }

                    // When the camera zone differs from the service zone, hours are first
                    // regrouped by the camera-local date and hour before being flattened.
                    val activeDays = if (Utils.getCameraTimeZone(camera) != ClientBuildConfig.SERVICE_TIMEZONE) {
                        val alarmTimeResponseWithTimeZoneOffset = createAlarmTimeResponseWithTimeZoneOffset(alarmTimeResponse, camera)
                        extractActiveDays(camera, alarmTimeResponseWithTimeZoneOffset).toMutableList()
                    } else {
                        extractActiveDays(camera, alarmTimeResponse).toMutableList()
                    }

                    // Replaces any earlier list for this camera.
                    activeDaysCache[camera.devcode] = activeDays

                    val currentActiveDay = findCurrentActiveDay(camera, activeDays, selectedTime)
                    listener?.onGetCurrentActiveDay(currentActiveDay)
                    isWaiting = false
                }

                override fun onError() {
                    isWaiting = false
                    prefController.setLastTimeForGetActiveDays(camera.devcode, getNow())
                    listener?.onFailed()
                }
            }
        )
    }

    /**
     * Produces one ActiveDay per day key, keeping the 1-based month from the response keys. The
     * keys are parsed with toInt, so a non-numeric key throws NumberFormatException, and an hour
     * key "03" becomes 3.
     */
    internal fun extractActiveDays(
        camera: CameraInfo,
        alarmTimeResponse: AlarmTimeResponse,
    ): List<ActiveDay> {
        val activeDays = mutableListOf<ActiveDay>()

        for ((year, yearData) in alarmTimeResponse.years) {
            for ((month, monthData) in yearData.months) {
                for ((day, hours) in monthData.days) {
                    // The hours are only sorted; repeated hour values stay in the list.
                    val uniqueSortedHours = hours
                        .map { it.hour.toInt() }
                        .sorted()
                    val youngHoursIfNeeded = filterCurrentHourIfNeeded(
                        uniqueSortedHours,
                        year.toInt(),
                        month.toInt(),
                        day.toInt()
                    )

                    activeDays.add(ActiveDay(
                        camera,
                        year.toInt(),
                        month.toInt(),
                        day.toInt(),
                        youngHoursIfNeeded)
                    )
                }
            }
        }

        return activeDays
    }

    // For today, drops the current hour from the recorded hours
    private fun filterCurrentHourIfNeeded(
        uniqueSortedHours: List<Int>,
        year: Int,
        month: Int,
        day: Int
    ): List<Int> {
        // The current time is read in the device default zone, not the camera zone.
        val nowActiveDay = getActiveDayWithCurrentTime()

        if (isToday(year, month, day, nowActiveDay)) {
            // The last element of nowActiveDay.hours is the current hour. At 14:20, today's hours
            // [9, 14] become [9].
            return uniqueSortedHours.filter { it != nowActiveDay.hours.lastOrNull() }
        }

        return uniqueSortedHours
    }

    private fun isToday(year: Int, month: Int, day: Int, today: ActiveDay): Boolean {
        return year == today.year && month == today.month && day == today.day
    }

    private fun getActiveDayWithCurrentTime(): ActiveDay {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        // Only the last element, the current hour, is read by filterCurrentHourIfNeeded.
        val hours = (0..currentHour).toList()

        // A blank CameraInfo is enough here, because only the date fields and hours are read.
        return ActiveDay(CameraInfo(), year, month, day, hours)
    }

    /**
     * Resolves the timestamp to a date in the camera zone. If no cached day matches, it returns an
     * entry with no hours, so the listener always receives a value.
     */
    private fun findCurrentActiveDay(
        camera: CameraInfo,
        activeDays: List<ActiveDay>,
        currentTimestamp: Long
    ): ActiveDay {
        val calendar = Calendar.getInstance(Utils.getCameraTimeZone(camera)).apply {
            this.timeInMillis = currentTimestamp
        }

        val currentYear = calendar.get(Calendar.YEAR)
        val currentMonth = calendar.get(Calendar.MONTH) + 1
        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)

        return activeDays.find { it.year == currentYear && it.month == currentMonth && it.day == currentDay }
            ?: ActiveDay(camera, currentYear, currentMonth, currentDay, listOf())
    }

    /**
     * When the list is missing or empty, it falls back to the same day one year before today.
     * CalendarDay months are 0-based here, hence month - 1.
     */
    fun getFirstActiveCalendarDay(camera: CameraInfo): CalendarDay {
        val activeDays = activeDaysCache[camera.devcode]

        // A one-element list needs no sorting.
        if (activeDays != null && activeDays.size > 1) {
            // Date as a yyyymmdd number
            activeDays.sortBy { it.year * 10000 + it.month * 100 + it.day }
        }

        return if (activeDays != null && activeDays.isNotEmpty()) {
            val day = activeDays[0]
            CalendarDay.from(day.year, day.month - 1, day.day)
        } else {
            CalendarDay.from(CalendarDay.today().year - 1, CalendarDay.today().month, CalendarDay.today().day)
        }
    }

    /**
     * Sorts the cached list newest first, in place, and returns its head. It falls back to today
     * when the list is missing or empty.
     */
    fun getLastActiveCalendarDay(camera: CameraInfo): CalendarDay {
        val activeDays = activeDaysCache[camera.devcode]

        if (activeDays != null && activeDays.size > 1) {
            // Date as a yyyymmdd number
            activeDays.sortByDescending { it.year * 10000 + it.month * 100 + it.day }
        }

        return if (activeDays != null && activeDays.isNotEmpty()) {
            val day = activeDays[0]
            CalendarDay.from(day.year, day.month - 1, day.day)
        } else {
            CalendarDay.today()
        }
    }

    /**
     * CalendarDay months are 0-based and cached months are 1-based, hence + 1. A camera with no
     * entry reports no available days.
     */
    fun isSelectDayAvailable(camera: CameraInfo, date: CalendarDay): Boolean {
        val activeDays = activeDaysCache[camera.devcode] ?: return false
        return activeDays.any { it.year == date.year && it.month == date.month + 1 && it.day == date.day }
    }

    /**
     * Builds a new list on every call, converting each 1-based month to CalendarDay's 0-based
     * month.
     */
    fun getActiveDays(camera: CameraInfo): ArrayList<CalendarDay> {
        val activeDays = activeDaysCache[camera.devcode]

        return if (activeDays != null && activeDays.isNotEmpty()) {
            activeDays.mapTo(ArrayList()) { CalendarDay.from(it.year, it.month - 1, it.day) }
        } else {
            ArrayList()
        }
    }

    // Marks the cached days of every camera as expired
    fun resetCacheTime() {
        for (camera in activeDaysCache.keys) {
            // Backdates the stamp by 122_000 ms. The check getNow() > last + 120_000 is then
            // already true, so the next lookup for that camera refetches. Only cameras currently
            // present as cache keys are affected.
            prefController.setLastTimeForGetActiveDays(camera, getNow() - (TWO_MINUTES + TWO_SEC))
        }
    }

    fun clearActiveDaysCache() {
        // Also drops the bulk-loaded flag so getDaysForAllCameras can run again.
        activeDaysCache.clear()
        isDaysForAllCamerasAlreadyLoaded = false
    }

    private fun getNow(): Long {
        return System.currentTimeMillis()
    }

    /**
     * Rebuilds the response from each hour's timestamp and ignores the original keys. It uses the
     * camera zone, or the user's zone when the camera has none. An hour at 22:00 UTC in a UTC+3
     * zone lands in the next day's bucket under hour key "01".
     */
    fun createAlarmTimeResponseWithTimeZoneOffset(
        inputResponse: AlarmTimeResponse,
        camera: CameraInfo
    ): AlarmTimeResponse {
        val userZone = prefController.userTimeZoneId
        val cameraZone = ZoneId.of(camera.timezone ?: userZone)
        val inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd' 'HH:mm:ss")

        val groupedByDay = mutableMapOf<String, MutableMap<String, MutableMap<String, MutableList<HourData>>>>()

        inputResponse.years.forEach { (_, yearData) ->
            yearData.months.forEach { (_, monthData) ->
                monthData.days.forEach { (_, hourDataList) ->
                    hourDataList.forEach { hourData ->
                        val instant = Instant.ofEpochMilli(hourData.timestamp)
                        // The instant is unchanged, so the stored timestamp equals the input
                        // timestamp; only the grouping keys move to camera-local time.
                        val cameraDateTime = ZonedDateTime.ofInstant(instant, cameraZone)

                        val localFormatted = cameraDateTime.format(inputFormatter)
                        // The format-and-parse round trip yields the camera-local wall-clock time,
                        // which is used only to build the keys.
                        val localDateTime = LocalDateTime.parse(localFormatted, inputFormatter)

                        val yearKey = localDateTime.year.toString()
                        // Zero-padded keys such as "03" keep the same shape as the response keys.
                        // extractActiveDays parses them back with toInt.
                        val monthKey = localDateTime.monthValue.toString().padStart(2, '0')
                        val dayKey = localDateTime.dayOfMonth.toString().padStart(2, '0')
                        val hourKey = localDateTime.hour.toString().padStart(2, '0')

                        val newHourData = HourData(
                            hour = hourKey,
                            timestamp = cameraDateTime.toInstant().toEpochMilli()
                        )

                        // Groups are created on first use, and hours are appended in input order.
                        // extractActiveDays sorts them later.
                        groupedByDay
                            .getOrPut(yearKey) { mutableMapOf() }
                            .getOrPut(monthKey) { mutableMapOf() }
                            .getOrPut(dayKey) { mutableListOf() }
                            .add(newHourData)
                    }
                }
            }
        }

        val yearsMap = groupedByDay.mapValues { (_, months) ->
            YearData(
                months = months.mapValues { (_, days) -> MonthData(days) }
            )
        }

        return AlarmTimeResponse(yearsMap)
    }

    /**
     * Sorts a copy by year, month and day, so the cache order is untouched. It returns false when
     * the camera has no entry or no days.
     */
    fun isFirstActiveDay(day: ActiveDay, camera: CameraInfo): Boolean {
        val activeDays = activeDaysCache[camera.devcode] ?: return false
        if (activeDays.isEmpty()) return false
        val firstActiveDay = activeDays
            .sortedWith(compareBy(ActiveDay::year, ActiveDay::month, ActiveDay::day))
            .first()

        return day.year == firstActiveDay.year &&
                day.month == firstActiveDay.month &&
                day.day == firstActiveDay.day
    }

    fun getDaysForAllCameras(cameras: List<CameraInfo>) {
        // A second call is a no-op until clearActiveDaysCache resets the flag.
        if (isDaysForAllCamerasAlreadyLoaded) return

        clearActiveDaysCache()
        resetCacheTime()

        // At most 5 requests at once
        val semaphore = Semaphore(5)

        // Returns at once; the cache is filled on the main thread only after every request
        // finishes, and the loaded flag is set last.
        CoroutineScope(Dispatchers.IO).launch {
            // getAlarmsTimeAsync turns failures into empty lists and does not throw, so awaitAll
            // completes even when some cameras fail.
            val results = cameras.map { camera ->
                async {
                    semaphore.withPermit {
                        camera.devcode to getAlarmsTimeAsync(camera)
                    }
                }
            }.awaitAll()

            withContext(Dispatchers.Main) {
                // Cameras without data still get an empty list entry. If two cameras share a
                // devcode, the later result overwrites the earlier one.
                results.forEach { (devcode, activeDays) ->
                    activeDaysCache[devcode] = activeDays.toMutableList()
                }
                isDaysForAllCamerasAlreadyLoaded = true
            }
        }
    }

    /**
     * Wraps the callback API as a suspend call. Null responses and errors both resume with an
     * empty list, so callers cannot tell a failure from a camera with no recordings. It does not
     * touch the fetch stamp, isWaiting or the listener.
     */
    internal suspend fun getAlarmsTimeAsync(camera: CameraInfo): List<ActiveDay> =
        suspendCancellableCoroutine { continuation ->
            SytatorRetrofitServiceKotlin.getInstance().getAlarmsTime(
                camera.devcode,
                object : SytatorRetrofitServiceKotlin.SytatorServiceKotlinCallbacks.OnAlarmsTime {
                    override fun onAlarmsTime(alarmTimeResponse: AlarmTimeResponse?) {
                        if (alarmTimeResponse == null) {
                            continuation.resume(emptyList())
                            return
                        }

                        val response = if (Utils.getCameraTimeZone(camera) == ClientBuildConfig.SERVICE_TIMEZONE) {
                            alarmTimeResponse
                        } else {
                            createAlarmTimeResponseWithTimeZoneOffset(alarmTimeResponse, camera)
                        }

                        continuation.resume(extractActiveDays(camera, response))
                    }

                    override fun onError() {
                        continuation.resume(emptyList())
                    }
                }
            )

            continuation.invokeOnCancellation { }
        }

    /**
     * Returns the earliest first-recorded-hour timestamp across all cached days, or 0 when the
     * cache is empty. The search starts from now, so the result is never later than the current
     * time.
     */
    fun getEarliestActiveDayTimestamp(): Long {
        if (activeDaysCache.isEmpty()) return 0L

        var earliestTimestamp = System.currentTimeMillis()

        for (activeDays in activeDaysCache.values) {
            for (activeDay in activeDays) {
                // A base of 0 has no effect, because every date and time field is overwritten. The
                // result is midnight plus the earliest hour on that date in the camera zone.
                val firstActiveTimestamp = activeDay.getFirstActiveTimestamp(0L)
                if (firstActiveTimestamp < earliestTimestamp) {
                    earliestTimestamp = firstActiveTimestamp
                }
            }
        }

        // Nothing earlier than the current hour
        if (earliestTimestamp / ONE_HOUR == System.currentTimeMillis() / ONE_HOUR) {
            return 0L
        }

        return earliestTimestamp
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so one instance is created even under concurrent
         * first access.
         */
        private val lazyInstance: ActiveDaysManager by lazy {
            ActiveDaysManager()
        }

        fun getInstance(): ActiveDaysManager = lazyInstance

        private const val TWO_MINUTES: Long = 120_000
        private const val TWO_SEC: Long = 2000
        private const val ONE_HOUR: Long = 3_600_000
    }

    /**
     * Each lookup that completes calls exactly one of these methods.
     */
    interface OnGetActiveDayListener {
        fun onGetCurrentActiveDay(currentActiveDay: ActiveDay)
        fun onFailed()
    }

    /**
     * Month is 1-based, and hours are local hours in the zone used to build the day keys.
     */
    data class ActiveDay(
        val camera: CameraInfo = CameraInfo(),
        val year: Int = 0,
        val month: Int = 0,
        val day: Int = 0,
        val hours: List<Int> = emptyList()
    ) {
        /**
         * Overwrites every date and time field, so selectedTime only matters as the value returned
         * for a default entry. A day with hours [7, 15] yields 07:00:00.000 on that date in the
         * camera zone, and a day without hours yields midnight.
         */
        fun getFirstActiveTimestamp(selectedTime: Long): Long {
            if (this.isDefault()) {
                return selectedTime
            }

            val calendar = Calendar.getInstance(Utils.getCameraTimeZone(camera))
            calendar.timeInMillis = selectedTime

            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month - 1) // MONTH is 0-based
            calendar.set(Calendar.DAY_OF_MONTH, day)
            calendar.set(Calendar.HOUR_OF_DAY, hours.minOrNull() ?: 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            return calendar.timeInMillis
        }

        /**
         * A zero date marks an entry built from the default constructor values rather than from
         * response data.
         */
        fun isDefault(): Boolean {
            return year == 0 && month == 0 && day == 0
        }
    }
}
