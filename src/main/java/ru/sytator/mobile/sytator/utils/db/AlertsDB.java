/*
 * Keeps a uuid-keyed LinkedHashMap of StoredAlert wrappers, each pairing an Alert with a bookmark
 * flag. Every query goes through find, which copies the matching alerts under the map's lock and
 * sorts them by start time. Every write is a Transaction that only records Runnable steps until
 * commit runs them in order under that same lock. A thread may hold at most one open transaction,
 * tracked in a ThreadLocal, and the Realm write begun alongside it is what keeps writers on
 * different threads apart. store carries read and bookmark status over when an alert is replaced.
 */
package ru.sytator.mobile.sytator.utils.db;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

import io.realm.Realm;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.events.EventType;
import ru.sytator.mobile.sytator.utils.events.EventsFilter;

/**
 * Local store of the alerts the events tab and the camera screen show: the server's alerts of the
 * loaded days with their read status, the bookmarked ones, and the fake alerts of cameras without
 * a tariff (made from pushes). Alerts are kept by uuid, in memory.
 *
 * Reads return the stored alerts, ordered by start time (oldest first). Writes go through
 * beginTransaction()...commit(): the steps are applied together on commit, under the alerts
 * Realm's write lock, and then every listener of Db.getAlertsRealm() is told. Times are epoch
 * milliseconds unless a method says otherwise.
 */
public class AlertsDB {

    /**
     * Today plus the six days before it make up the week range.
     */
    private static final int DAYS_IN_WEEK = 7;

    /**
     * The order of insertion does not matter to readers, because find sorts its result; every
     * access runs either in find or in commit, both under this map's lock.
     */
    private final Map<String, StoredAlert> alerts = new LinkedHashMap<>();
    /**
     * Per thread, so the nested-begin check and cancelTransaction see only the write begun on the
     * calling thread.
     */
    private final ThreadLocal<Transaction> openTransaction = new ThreadLocal<>();

    private static class StoredAlert {
        final Alert alert;
        /**
         * Kept apart from the Alert object; only addAlert sets it directly, and put with null
         * keeps the previous value.
         */
        final boolean bookmarked;

        StoredAlert(Alert alert, boolean bookmarked) {
            this.alert = alert;
            this.bookmarked = bookmarked;
        }
    }

    /**
     * Package-private, so only code in this package can create a store.
     */
    AlertsDB() {
    }

    public List<Alert> findAll() {
        return find(stored -> true);
    }

    /**
     * Alerts made up for cameras without a tariff.
     */
    public List<Alert> findAllFake() {
        return find(stored -> stored.alert.isFakeMode());
    }

    /**
     * Alerts that overlap start..end (inclusive).
     */
    public List<Alert> findAllByRange(long start, long end) {
        // An overlap test. Example: an alert from 09:58 to 10:02 matches the range 10:00 to 11:00,
        // because it starts before the end and ends after the start.
        return find(stored -> stored.alert.getStartTime() <= end && stored.alert.getEndTime() >= start);
    }

    /**
     * Alerts that start within start..end (inclusive).
     */
    public List<Alert> findAllByRangeForStart(long start, long end) {
        return find(stored -> startsWithin(stored.alert, start, end));
    }

    /**
     * As findAllByRangeForStart, narrowed by the events filter: with types chosen, only alerts of
     * those types; with bookmarks on, only bookmarked alerts. A filter with neither passes all.
     */
    public List<Alert> findAllByRangeForStartWithFilter(long start, long end, EventsFilter filter) {
        return find(stored -> startsWithin(stored.alert, start, end) && matches(stored, filter));
    }

    /**
     * Unread alerts that start today or in the six days before it, in the events time zone.
     */
    public List<Alert> findAllUnreadAlertsInWeekRange() {
        TimeZone timeZone = Utils.getTimezoneForAllEvents();
        Calendar weekStart = Calendar.getInstance(timeZone);
        // Example: at 15:00 on a Wednesday, this gives the previous Thursday 00:00 as the start
        // and Wednesday 23:59:59.999 as the end, both in the events zone.
        weekStart.add(Calendar.DAY_OF_YEAR, -(DAYS_IN_WEEK - 1));
        long start = Utils.getStartOfDayTimestamp(weekStart.getTimeInMillis(), timeZone);
        long end = Utils.getEndOfDayTimestamp(System.currentTimeMillis(), timeZone);
        return find(stored -> !stored.alert.isRead() && startsWithin(stored.alert, start, end));
    }

    /**
     * The stored alert of this camera that starts at startTime, or null.
     */
    public Alert findAlert(String devcode, long startTime) {
        // When several alerts of the camera share this start time, the first of the sorted result
        // is returned; the sort is stable, so ties keep their map order.
        List<Alert> found = find(stored -> isOfCamera(stored.alert, devcode) && stored.alert.getStartTime() == startTime);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Whether an alert of this camera was detected or starts at timestampSeconds (seconds, as a
     * push gives the event time).
     */
    public boolean isAlertExists(String devcode, long timestampSeconds) {
        // The stored millisecond times are cut to whole seconds, so an alert detected at 1 234 567
        // 890 999 ms matches the push second 1 234 567 890.
        return !find(stored -> isOfCamera(stored.alert, devcode)
                && (stored.alert.getDetectTime() / 1000 == timestampSeconds
                || stored.alert.getStartTime() / 1000 == timestampSeconds)).isEmpty();
    }

    /**
     * Adds the alert, or replaces the stored one with the same uuid, and commits at once.
     */
    public void insertOrUpdate(Alert alert) {
        // put is given a null bookmark, so a replaced alert keeps its bookmark, and store keeps
        // its read status.
        beginTransaction().put(alert, null).commit();
    }

    public void removeAll() {
        // Goes through a transaction like every other write, so the Realm listeners are told of
        // the clearing too.
        beginTransaction().clear().commit();
    }

    /**
     * Drops the write this thread has begun and not committed, if any. Nothing changes and no
     * listener is told.
     */
    public void cancelTransaction() {
        Transaction transaction = openTransaction.get();
        if (transaction != null) {
            transaction.cancel();
        }
    }

    /**
     * Begins a write on this thread (waits while another thread writes). The returned steps are
     * applied by commit(), or dropped by cancelTransaction().
     */
    public Transaction beginTransaction() {
        // A second begin on the same thread is refused before Realm is touched, so the Realm write
        // is never begun twice.
        if (openTransaction.get() != null) {
            throw new IllegalStateException("An alerts transaction is already open on this thread.");
        }
        // Realm's beginTransaction blocks while another thread holds the write lock, so a second
        // writer waits here until the first one commits or cancels.
        Db.getAlertsRealm().beginTransaction();
        Transaction transaction = new Transaction();
        openTransaction.set(transaction);
        return transaction;
    }

    public class Transaction {

        private final List<Runnable> steps = new ArrayList<>();
        /**
         * Captured when the transaction is built, which is on the thread that called
         * beginTransaction.
         */
        private final Thread owner = Thread.currentThread();
        private boolean open = true;

        private Transaction() {
        }

        /**
         * Stores the alert; bookmarked marks it as saved to the user's bookmarks.
         */
        public Transaction addAlert(Alert alert, boolean bookmarked) {
            return put(alert, bookmarked);
        }

        /**
         * Sets the read status of the stored alert with the same uuid (and of the given object).
         * A null alert changes nothing.
         */
        public Transaction updateReadAlertStatus(Alert alert, boolean read) {
            if (alert == null) return this;
            // The step runs at commit, so the given Alert object is changed only then, not at this
            // call.
            steps.add(() -> setRead(alert, read));
            return this;
        }

        public Transaction updateReadAlertsStatus(List<Alert> list, boolean read) {
            if (list == null) return this;
            // Copied now, so changes the caller makes to its list after this call do not alter the
            // step.
            List<Alert> copy = new ArrayList<>(list);
            steps.add(() -> {
                for (Alert alert : copy) {
                    if (alert != null) setRead(alert, read);
                }
            });
            return this;
        }

        public Transaction removeAlertByUUID(String uuid) {
            // An unknown uuid removes nothing.
            steps.add(() -> alerts.remove(uuid));
            return this;
        }

        public Transaction removeAlertsByUUID(List<String> uuids) {
            if (uuids == null) return this;
            List<String> copy = new ArrayList<>(uuids);
            steps.add(() -> alerts.keySet().removeAll(copy));
            return this;
        }

        public Transaction removeAllAlertsByDevcode(String devcode) {
            steps.add(() -> removeWhere(stored -> isOfCamera(stored.alert, devcode)));
            return this;
        }

        /**
         * Replaces the alerts that start within start..end by the alerts of the list that start
         * there; alerts of other days stay as stored. An alert that was stored before keeps its
         * bookmark and read status.
         */
        public Transaction replaceAlertsByRange(List<Alert> list, long start, long end) {
            List<Alert> copy = list != null ? new ArrayList<>(list) : new ArrayList<>();
            steps.add(() -> {
                // The snapshot is taken when the step runs, after any earlier steps, so removed
                // alerts can still hand their bookmark and read status to their replacements.
                // Example: A is stored bookmarked and read, and B is stored unread; the list holds
                // a new A object and C. B is dropped, C is added, and the new A stays bookmarked
                // and is marked read.
                Map<String, StoredAlert> before = new LinkedHashMap<>(alerts);
                removeWhere(stored -> startsWithin(stored.alert, start, end));
                for (Alert alert : copy) {
                    // List entries that start outside the range are skipped, so one call never
                    // adds alerts to other days.
                    if (alert == null || !startsWithin(alert, start, end)) continue;
                    store(alert, null, before.get(alert.getUuid()));
                }
            });
            return this;
        }

        /**
         * Applies the steps and ends the write; the alerts Realm's listeners are then told.
         */
        public void commit() {
            checkOpen();
            // Closed and cleared from the ThreadLocal before the steps run, so even a throwing
            // step leaves the thread free to begin again; steps that ran before it stay applied,
            // and finally still ends the Realm write so waiting writers are released.
            open = false;
            openTransaction.remove();
            try {
                synchronized (alerts) {
                    for (Runnable step : steps) {
                        step.run();
                    }
                }
            } finally {
                Db.getAlertsRealm().commitTransaction();
            }
        }

        /**
         * bookmarked null keeps the stored alert's bookmark.
         */
        private Transaction put(Alert alert, Boolean bookmarked) {
            if (alert == null) return this;
            // The previous entry is looked up when the step runs, so an earlier step of the same
            // transaction, such as a clear, changes what is carried over.
            steps.add(() -> store(alert, bookmarked, alerts.get(alert.getUuid())));
            return this;
        }

        private Transaction clear() {
            steps.add(alerts::clear);
            return this;
        }

        private void cancel() {
            checkOpen();
            open = false;
            openTransaction.remove();
            Realm realm = Db.getAlertsRealm();
            // Only a Realm write that is still open is cancelled.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }

        private void checkOpen() {
            if (!open) {
                throw new IllegalStateException("The alerts transaction is already committed or cancelled.");
            }
            // Commit and cancel must run on the thread that began the write, the thread that holds
            // the ThreadLocal entry and the Realm write.
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException("The alerts transaction belongs to another thread.");
            }
        }
    }

    /**
     * Must run under the alerts lock. A stored alert that was read stays read when another object
     * of the same uuid replaces it.
     */
    private void store(Alert alert, Boolean bookmarked, StoredAlert previous) {
        // An explicit value always wins; with null, a previous bookmarked entry gives true and no
        // previous entry gives false.
        boolean isBookmarked = bookmarked != null ? bookmarked : previous != null && previous.bookmarked;
        // Only read=true is carried forward: an unread previous entry never clears the new
        // object's flag, and the same object stored again is left as is.
        if (previous != null && previous.alert != alert && previous.alert.isRead()) {
            alert.setRead(true);
        }
        alerts.put(alert.getUuid(), new StoredAlert(alert, isBookmarked));
    }

    private void setRead(Alert alert, boolean read) {
        StoredAlert stored = alerts.get(alert.getUuid());
        if (stored != null) {
            // Both objects are set, because the stored alert and the caller's may be different
            // instances with the same uuid.
            stored.alert.setRead(read);
        }
        alert.setRead(read);
    }

    private void removeWhere(Predicate<StoredAlert> condition) {
        // Removal goes through the iterator, so entries are deleted during the walk without a
        // ConcurrentModificationException.
        Iterator<StoredAlert> iterator = alerts.values().iterator();
        while (iterator.hasNext()) {
            if (condition.test(iterator.next())) {
                iterator.remove();
            }
        }
    }

    private List<Alert> find(Predicate<StoredAlert> condition) {
        List<Alert> result = new ArrayList<>();
        // The map is locked only while matches are copied; sorting the private result list needs
        // no lock.
        synchronized (alerts) {
            for (StoredAlert stored : alerts.values()) {
                if (condition.test(stored)) {
                    result.add(stored.alert);
                }
            }
        }
        Collections.sort(result, Comparator.comparingLong(Alert::getStartTime));
        return result;
    }

    private static boolean startsWithin(Alert alert, long start, long end) {
        return alert.getStartTime() >= start && alert.getStartTime() <= end;
    }

    private static boolean isOfCamera(Alert alert, String devcode) {
        // An alert without a devcode never matches, and neither does a null devcode argument.
        return alert.getDevcode() != null && alert.getDevcode().equals(devcode);
    }

    private static boolean matches(StoredAlert stored, EventsFilter filter) {
        if (filter == null) return true;
        // Both conditions can apply: the bookmark check comes first, then the types. Example: with
        // one type chosen and bookmarks on, only bookmarked alerts of that type pass.
        if (filter.isBookmarked() && !stored.bookmarked) return false;
        if (!filter.getTypes().isEmpty()) {
            EventType type = EventType.Companion.fromDb(stored.alert.getWhoTag());
            // A whoTag that maps to no EventType gives null and is left out whenever types are
            // chosen.
            return type != null && filter.getTypes().contains(type);
        }
        return true;
    }
}
