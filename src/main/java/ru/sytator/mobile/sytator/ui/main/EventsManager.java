/*
 * Loads the alerts for one calendar day, either from the local alerts database or from the server.
 * The server is used when the 15-second timestamp in preferences is stale or the day has no stored
 * alerts. The server path gets cameras from CamerasRepository and requests each camera's alarms
 * with RxJava. It turns the edge-keyed event maps into Alert intervals, merges them by uuid with
 * stored alerts and writes them back. Every all-cameras path ends by reading the day from the
 * database and delivering it reversed to the listener saved by the last
 * getAlertsForDayByAllCameras call.
 */
package ru.sytator.mobile.sytator.ui.main;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.SytatorRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.AlarmResponse;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.db.AlertsDB;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.events.EventType;
import ru.sytator.mobile.sytator.utils.events.EventsFilter;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class EventsManager {

    private static EventsManager instance;
    private final PreferencesController prefController = PreferencesController.getInstance();
    /**
     * Replaced on each getAlertsForDayByAllCameras call and used by every later all-cameras
     * callback, including those triggered by refreshUnreadAlertsCount. When it is null, results
     * are dropped, but database writes still happen.
     */
    private OnGetEventsListener onGetEventsListener;
    /**
     * The same list object that CamerasRepository returned, not a copy. The cache path reuses
     * whatever was stored last, which is initially the empty list.
     */
    private List<CameraInfo> cameras = new ArrayList<>();
    /**
     * When set, createDataByTime reads the day through the filtered query instead of the plain
     * one.
     */
    private EventsFilter filter;

    /**
     * Filled by checkActiveTariffCameras without ever being cleared, so a devcode can repeat. It
     * is only read through contains().
     */
    private final List<String> activeTariffCamerasDevcodes = new ArrayList<>();
    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Kept apart from disposable so that one-camera and all-camera requests are tracked
     * separately; killAll clears both.
     */
    private final CompositeDisposable disposableByOneCam = new CompositeDisposable();
    private final AlertsDB alertsDB = Db.getAlertsDB();


    private static final long TWO_SEC = 2000;
    private static final long FIFTEEN_SEC = 15000;

    public static EventsManager getInstance(){
        if(instance == null){
            instance = new EventsManager();
        }
        return instance;
    }

    public interface OnGetEventsListener {
        void onGetCameras(List<CameraInfo> cameras);
        void onGetEvents(List<Alert> list);
        void onStopProcess();
        void onGetUnreadAlerts(int unreadAlerts);
    }

    public void setFilter(EventsFilter filter){
        this.filter = filter;
    }

    public void removeFilter(){
        this.filter = null;
    }

    public void getAlertsForDayByAllCameras(long time, boolean needCacheReset, OnGetEventsListener onGetEventsListener) {
        this.onGetEventsListener = onGetEventsListener;

        // With needCacheReset false, stored alerts are used whenever the day has any, however old
        // they are.
        checkCache(time, needCacheReset);
    }

    public void getAlertsForDayByOneCamera(CameraInfo cameraInfo, long time, OnGetEventsListener onGetEventsListener){
         // The fake alerts feed createAlarmsWithoutTariff when this camera has no active tariff.
         List<Alert> alertsFake = alertsDB.findAllFake();

        // Uses the camera's own time zone for the day boundaries and never touches the database or
        // the listener field. If the camera yields no list, only onStopProcess is called;
        // otherwise onGetEvents is called and then onStopProcess.
        disposableByOneCam.add(
                getAlerts(cameraInfo, time, alertsFake, false)
                        .reduce(accumulateRequests())
                        .toObservable()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(alerts -> onGetEventsListener.onGetEvents(alerts),
                                 throwable -> {
                                    onGetEventsListener.onStopProcess();
                                    Log.e("EventsManager", "getAlertsForDayByOneCamera() Rx onError: " + throwable.getMessage());
                                },
                                () -> {
                                    onGetEventsListener.onStopProcess();
                                    Log.e("EventsManager", "getAlertsForDayByOneCamera() Rx onComplete");
                                })
        );
    }


    private void checkCache(long time, boolean needCacheReset) {

        long lastTimeGetAlerts = prefController.getLastTimeForGetAlertsAllCameras();

        // The stale branch needs both conditions. Example: timestamp 100000, now 116000 and
        // needCacheReset true gives 116000 > 115000, so the server is asked.
        if(getNow() > (lastTimeGetAlerts+FIFTEEN_SEC) && needCacheReset){
            //кэш устарел - загружаем данные с сервера
            getCameras(time);
        }else {
            //возвращаем данные из локальной бд
            if(dbHasAlerts(time)){
                returnCacheData(time);
            }else {
                //если в бд нет нужных данных - вернем их с сервера
                getCameras(time);
            }
        }
    }

    private void getCameras(long time) {
        // CamerasRepository answers either synchronously from its in-memory list or later from the
        // network, so these callbacks can run at either time.
        CamerasRepository.getInstance().getCameras(new CamerasRepository.OnGetCamerasListener() {
            @Override
            public void onGetCameras(List<CameraInfo> list) {
                // An empty list ends the request without touching the database.
                if (list.isEmpty()) {
                    onStopProcess();
                } else {
                    cameras = list;

                    if(onGetEventsListener != null){
                        onGetEventsListener.onGetCameras(cameras);
                    }

                    getAlertsWithMerge(time);

                    // Runs after the alert chain has been subscribed. When onboarding is showing,
                    // createData only keeps alerts of cameras in the list filled here.
                    checkActiveTariffCameras();
                }
            }

            @Override
            public void onFailed() {
                onStopProcess();
                Log.e("EventsManager", "getCameras() error");
            }
        });
    }

    /**
     * Any stored alert inside the day, with the day taken in the all-events time zone, counts as
     * cached data for that day.
     */
    private boolean dbHasAlerts(long time) {
        long start = Utils.getStartOfDayTimestamp(time, Utils.getTimezoneForAllEvents());
        long end = Utils.getEndOfDayTimestamp(time, Utils.getTimezoneForAllEvents());

        List<Alert> alerts = alertsDB.findAllByRange(start, end);
        return alerts != null && !alerts.isEmpty();
    }

    private void returnCacheData(long time) {
        if(onGetEventsListener != null){
            // Events are delivered before cameras here. The cameras sent are whatever the field
            // last held, which may be the initial empty list.
            createDataByTime(time);
            onGetEventsListener.onGetCameras(cameras);
        }
    }

    private void getAlertsWithMerge(long time) {
        List<Alert> alertsFake = alertsDB.findAllFake();

        // The order is database write, then read-back, then timestamp. If the chain emits nothing,
        // for example because every camera is outside its DVR window or returned no event map,
        // reduce yields no item. Then only onStopProcess runs, and the timestamp stays old, so the
        // next call asks the server again.
        disposable.add(
                getServerAlertsObservable(time, alertsFake)
                        .reduce(accumulateRequests())
                        .toObservable()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(alerts -> {
                                    mergeServerAndDb(alerts, time);
                                    createDataByTime(time);
                                    prefController.setLastTimeForGetAlertsAllCameras(getNow());
                                },
                                throwable -> {
                                    // A failed request for any single camera errors the whole
                                    // flatMap chain, so no camera's results are merged.
                                    onStopProcess();
                                    Log.e("EventsManager", "getAlertsWithMerge() Rx onError: " + throwable.getMessage());
                                },
                                () -> {
                                    onStopProcess();
                                    Log.e("EventsManager", "getAlertsWithMerge() Rx onComplete");
                                })
        );
    }

    private void onStopProcess() {
        if(onGetEventsListener != null){
            onGetEventsListener.onStopProcess();
        }
    }

    private Observable<List<Alert>> getServerAlertsObservable(long time, List<Alert> alertsFake) {
        // flatMap requests all cameras concurrently, so lists arrive in completion order, and null
        // entries add nothing. All cameras use the all-events time zone, the same one
        // mergeServerAndDb uses for the range it writes.
        return Observable.fromIterable(cameras)
                .flatMap((Function<CameraInfo, ObservableSource<List<Alert>>>) cameraInfo -> {

                    if (cameraInfo == null) {
                        return Observable.empty();
                    }

                    return getAlerts(cameraInfo, time, alertsFake, true);
                })
                .reduce(accumulateRequests())
                .toObservable();
    }

    private Observable<List<Alert>> getAlerts(CameraInfo cam, long forDate, List<Alert> alertsFake, boolean useAllEventsTz) {
        TimeZone timeZone = useAllEventsTz ? Utils.getTimezoneForAllEvents() : Utils.getCameraTimeZone(cam);

        // Day boundaries come in milliseconds and are sent to the server in seconds.
        long start = Utils.getStartOfDayTimestamp(forDate, timeZone) / 1000;
        long end = Utils.getEndOfDayTimestamp(forDate, timeZone) / 1000;

        // A day outside the camera's DVR window, as judged by isInactiveDate, is skipped without
        // any request.
        if (isInactiveDate(cam, start)) {
            return Observable.empty();
        }
        String testDevcode = cam.getDevcode();
        return SytatorRetrofitService.getInstance()
                .getAlarmsObservable(testDevcode, start, end)
                .flatMap((Function<AlarmResponse, ObservableSource<List<Alert>>>) alarmResponse ->
                        createAlertsList(cam, alarmResponse, alertsFake));
    }

    private Observable<List<Alert>> createAlertsList(CameraInfo camera, AlarmResponse alarm, List<Alert> alertsFake) {
        List<Alert> alerts = new ArrayList<>();

        // A missing response or event map yields no list at all, so that camera adds nothing to
        // the reduce.
        if (alarm != null && alarm.alarmExternalV2 != null) {
            // Without an active tariff the server's events are ignored, and the stored fake alerts
            // for this devcode are used instead.
            HashMap<Long, AlarmResponse.AlarmExternalV2> events = camera.isTariffActive() ? alarm.alarmExternalV2 :
                    createAlarmsWithoutTariff(camera.getDevcode(), alertsFake);

            // Sorting the keys lets each event be paired with the one that follows it in time.
            TreeMap<Long, AlarmResponse.AlarmExternalV2> eventsTreeMap = new TreeMap<>(events);
            List<Long> keys = new ArrayList<>(eventsTreeMap.keySet());

            // Each key whose event has a nonzero alarmEdge opens an alert that ends at the next
            // key, whatever that next event is, and the last key never opens one. Example: keys
            // 10, 20, 30 with edges 1, 0, 1 give one alert from 10 to 20, and 30 is dropped.
            for (int i=0; i < keys.size() - 1; i++) {
                AlarmResponse.AlarmExternalV2 event = eventsTreeMap.get(keys.get(i));

                if(event != null) {
                    if (event.alarmEdge == 0) {
                        continue;
                    }

                    if(i + 1 < keys.size()) {
                        long startTime = keys.get(i);
                        // Falls back to the start key when the event carries no preTimestamp.
                        long preStartTime = event.preTimestamp != null ? event.preTimestamp.longValue() : keys.get(i);
                        long endTime = keys.get(i + 1);

                        Alert alert = new Alert(camera.getDevcode(), camera.getName(), startTime, preStartTime, endTime, false);

                        String who = "";

                        // Maps the raw kind to a localized label, and any other value gets the
                        // unknown label.
                        switch (event.getWhoString()) {
                            case "human":
                                who = SYTATORApplication.getAppContext().getString(R.string.human);
                                break;
                            case "motion":
                                who = SYTATORApplication.getAppContext().getString(R.string.motion);
                                break;
                            case "sound":
                                who = SYTATORApplication.getAppContext().getString(R.string.sound);
                                break;
                            default:
                                who = SYTATORApplication.getAppContext().getString(R.string.unknown);
                        }

                        alert.setWho(who);
                        // The stored tag comes from EventType, or "unknown" when it has no match,
                        // independently of the label above.
                        EventType eventType = EventType.Companion.fromDb(event.getWhoString());
                        String dbValue = eventType != null ? eventType.getDbValue() : "unknown";
                        alert.setWhoTag(dbValue);

                        alerts.add(alert);
                    }
                }
            }
            return Observable.just(alerts);
        }
        return Observable.empty();
    }

    /**
     * Each fake alert of this camera becomes an opening event at its start and a closing event
     * 30000 ms later, keyed in nanoseconds as the server's events are. Equal keys overwrite each other, and the later put wins.
     */
    private HashMap<Long, AlarmResponse.AlarmExternalV2> createAlarmsWithoutTariff(String devcode, List<Alert> alertsFake) {
        List<Alert> alerts = new ArrayList<>();

        for(Alert alert : alertsFake){
            if(alert.getDevcode().equals(devcode)){
                alerts.add(alert);
            }
        }

        HashMap<Long, AlarmResponse.AlarmExternalV2> alarms = new HashMap<>();

        for(Alert alert : alerts){

            long start = alert.getStartTime() * 1_000_000L;
            AlarmResponse.AlarmExternalV2 event = new AlarmResponse.AlarmExternalV2();
            event.alarmEdge = 1;
            event.who = 11;
            alarms.put(start, event);

            long end = (alert.getStartTime() + 30000) * 1_000_000L;

            event = new AlarmResponse.AlarmExternalV2();
            event.alarmEdge = 0;
            event.who = 11;
            alarms.put(end, event);
        }

        return alarms;
    }


    private BiFunction<List<Alert>, List<Alert>, List<Alert>> accumulateRequests() {
        // Returns a new list with alerts1 followed by alerts2, and neither input is changed.
        return (alerts1, alerts2) -> {
            List<Alert> alertList = new ArrayList<>();
            alertList.addAll(alerts1);
            alertList.addAll(alerts2);
            return alertList;
        };
    }


    private void mergeServerAndDb(List<Alert> serverAlerts, long dateForMerge) {
        // All stored alerts are read, not just this day's. Because merge drops stored non-fake
        // alerts the server did not return, the result holds the server's uuids plus every stored
        // fake alert.
        List<Alert> dbAlerts = alertsDB.findAll();
        List<Alert> result = merge(serverAlerts, dbAlerts);

        long start = Utils.getStartOfDayTimestamp(dateForMerge, Utils.getTimezoneForAllEvents());
        long end = Utils.getEndOfDayTimestamp(dateForMerge, Utils.getTimezoneForAllEvents());

        alertsDB.beginTransaction()
                .replaceAlertsByRange(result, start, end)
                .commit();

        // The unread count therefore covers that merged list, including fake alerts from any day.
        checkUnreadAlerts(result);
    }

    private void checkUnreadAlerts(List<Alert> list) {
        int discs = 0;

        for(Alert alert : list){
            if(!alert.isRead()) discs++;
        }

        if(onGetEventsListener != null){
            onGetEventsListener.onGetUnreadAlerts(discs);
        }
    }


    private List<Alert> merge(List<Alert> serverAlerts, List<Alert> dbAlerts) {
        HashMap<String, Alert> serverMap = new HashMap<>();

        // When a uuid repeats within one list, the later alert overwrites the earlier one.
        for (Alert alert : serverAlerts) {
            serverMap.put(alert.getUuid(), alert);
        }

        HashMap<String, Alert> dbMap = new HashMap<>();

        for (Alert alert : dbAlerts) {
            dbMap.put(alert.getUuid(), alert);
        }

        Map<String, Alert> nonExistingInDb = new HashMap<String, Alert>();

        for (Alert value : serverMap.values()) {
            boolean nonExisting = !dbMap.containsKey(value.getUuid());
            if (nonExisting) {
                nonExistingInDb.put(value.getUuid(), value);

            }
        }

        Map<String, Alert> nonExistingInServerButExistingInDb = new HashMap<String, Alert>();
        for (Alert value : dbMap.values()) {
            if (!serverMap.containsKey(value.getUuid()) && !value.isFakeMode()) {
                nonExistingInServerButExistingInDb.put(value.getUuid(), value);
            }
        }

        // Only uuids missing from the database are added, so a uuid present in both keeps its
        // stored copy rather than the server's.
        dbMap.putAll(nonExistingInDb);

        // Removing through keySet drops these entries from dbMap itself, while stored fake alerts
        // stay even when the server lacks them.
        dbMap.keySet().removeAll(nonExistingInServerButExistingInDb.keySet());

        ArrayList<Alert> result = new ArrayList<>(dbMap.values());
        // Sorted by start time, earliest first.
        Collections.sort(result,
                (alert1, alert2) -> Long.compare(alert1.getStartTime(), alert2.getStartTime()));

        return result;
    }


    public void createDataByTime(long time) {
        long start = Utils.getStartOfDayTimestamp(time, Utils.getTimezoneForAllEvents());
        long end = Utils.getEndOfDayTimestamp(time, Utils.getTimezoneForAllEvents());

        List<Alert> alerts;
        if(filter == null){
            alerts = alertsDB.findAllByRangeForStart(start, end);
            createData(alerts);
        }else{
            alerts = alertsDB.findAllByRangeForStartWithFilter(start, end, filter);
            createData(alerts);
        }
    }

    private void createData(List<Alert> alerts) {
        List<Alert> result = new ArrayList<>();

        // A null query result leads to an empty list being delivered.
        if (alerts != null) {
            int currentDay = 0;
            int currentMonth = 0;
            int currentYear = 0;

            for (Alert alert : alerts) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(alert.getStartTime()));

                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH);
                int year = calendar.get(Calendar.YEAR);

                if (day != currentDay || month != currentMonth || year != currentYear) {
                    currentDay = day;
                    currentMonth = month;
                    currentYear = year;
                }

                // While onboarding is showing, only alerts of active-tariff cameras pass. If that
                // list is still empty, for example on the cache path before any server fetch has
                // filled it, nothing passes.
                if (prefController.isSomeOnboardingShowingNow()) {
                    if (!activeTariffCamerasDevcodes.isEmpty() && activeTariffCamerasDevcodes.contains(alert.getDevcode())) {
                        result.add(alert);
                    }
                } else {
                    result.add(alert);
                }
            }
        }

        // Reverses the order that the database query returned.
        Collections.reverse(result);

        if(onGetEventsListener != null){
            onGetEventsListener.onGetEvents(result);
        }
    }


    private void checkActiveTariffCameras() {
        for (CameraInfo cameraInfo : cameras) {
            if (cameraInfo.isTariffActive()) {
                activeTariffCamerasDevcodes.add(cameraInfo.getDevcode());
            }
        }
    }

    private boolean isInactiveDate(CameraInfo camera, long currentDayStart) {
        // dvrLimit is read as minutes, since delta is 60 × dvrLimit seconds. Any parse failure,
        // including a null or non-numeric limit, ends in the catch, and the day then counts as
        // active.
        try {
            long dvrLimit = Long.parseLong(camera.getDvrLimit());
            long delta = 60L * dvrLimit;   // seconds

            Calendar calendar = Calendar.getInstance();
            long timeInSec = calendar.getTimeInMillis() / 1000;

            // The day start is moved to the current time of day before the comparison. Example:
            // dvrLimit 1440 gives 86400 s, so yesterday lands exactly at now − 86400, which is not
            // less and so is active, while two days back is inactive.
            currentDayStart = getRealStartTime(currentDayStart, timeInSec);

            return (currentDayStart < (timeInSec - delta));
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Keeps the date of fakeMidnight and takes the hour, minute and second from now, with both
     * read in the device's default time zone.
     */
    private long getRealStartTime(long fakeMidnight, long nowTimestamp) {
        Calendar selectedCalendar = Calendar.getInstance();
        selectedCalendar.setTimeInMillis(fakeMidnight * 1000L);

        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(nowTimestamp * 1000L);

        selectedCalendar.set(Calendar.HOUR_OF_DAY, nowCalendar.get(Calendar.HOUR_OF_DAY));
        selectedCalendar.set(Calendar.MINUTE, nowCalendar.get(Calendar.MINUTE));
        selectedCalendar.set(Calendar.SECOND, nowCalendar.get(Calendar.SECOND));

        return selectedCalendar.getTimeInMillis() / 1000;
    }

    public void refreshUnreadAlertsCount() {
        // An unread count reaches the listener only if the server path runs, that is when the
        // timestamp is older than 15 s or today has no stored alerts, because the cache path
        // reports no count.
        long selectedTime = Utils.getStartOfDayTimestamp(System.currentTimeMillis(), Utils.getTimezoneForAllEvents());

        checkCache(selectedTime, true);
    }

    public void killAll() {
        // clear() disposes the current subscriptions but leaves both containers usable for later
        // requests.
        disposable.clear();
        disposableByOneCam.clear();
        alertsDB.cancelTransaction();
    }

    public void resetCacheTime() {
        // Sets the timestamp 17000 ms back, 2 s past the window, so the next checkCache with
        // needCacheReset true goes to the server.
        prefController.setLastTimeForGetAlertsAllCameras(getNow()-(FIFTEEN_SEC+TWO_SEC));
    }

    private Long getNow(){
        return System.currentTimeMillis();
    }
}
