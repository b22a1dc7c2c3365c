// Stand-in for Realm Java's io.realm.Realm (realm-android-library; its core is native and can't
// run on the JVM). Only what the app calls: Realm.init(Context), the default instance, write
// transactions (begin, commit, cancel) and change listeners. The stand-in holds no objects itself;
// the app's store keeps its data in memory and uses this instance for the write lock and the change
// notifications, as a Realm file would give them.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    private static Context applicationContext;
    private static Realm defaultInstance;

    /**
     * One writer at a time, as Realm's write lock: a second thread's beginTransaction waits for
     * the first one's commit or cancel.
     */
    private final ReentrantLock writeLock = new ReentrantLock();
    private final List<ListenerEntry> listeners = new ArrayList<>();

    private static class ListenerEntry {
        final RealmChangeListener<Realm> listener;
        final Handler handler;

        ListenerEntry(RealmChangeListener<Realm> listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }
    }

    private Realm() {
    }

    /**
     * Must run before the first getDefaultInstance(), normally in Application.onCreate.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized Realm getDefaultInstance() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // One instance is shared by every thread and never closed or checked for its thread. Realm
        // itself gives each thread its own reference-counted instance, which must be closed and
        // throws when used from another thread.
        if (defaultInstance == null) {
            defaultInstance = new Realm();
        }
        return defaultInstance;
    }

    /**
     * The listener is called on the thread that adds it, which must have a looper.
     */
    public void addChangeListener(RealmChangeListener<Realm> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        }
        synchronized (listeners) {
            listeners.add(new ListenerEntry(listener, new Handler(looper)));
        }
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        synchronized (listeners) {
            listeners.removeIf(entry -> entry.listener == listener);
        }
    }

    public void beginTransaction() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writeLock.lock();
    }

    public boolean isInTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    /**
     * Ends the write and tells every listener, each on its own looper.
     */
    public void commitTransaction() {
        checkInTransaction();
        writeLock.unlock();
        notifyListeners();
    }

    /**
     * Ends the write; nothing changed, so no listener is told.
     */
    public void cancelTransaction() {
        // Only the lock is released: nothing is rolled back here, whereas Realm discards every
        // change made in the cancelled transaction.
        checkInTransaction();
        writeLock.unlock();
    }

    private void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private void notifyListeners() {
        List<ListenerEntry> entries;
        synchronized (listeners) {
            entries = new ArrayList<>(listeners);
        }
        for (ListenerEntry entry : entries) {
            entry.handler.post(() -> entry.listener.onChange(Realm.this));
        }
    }
}
