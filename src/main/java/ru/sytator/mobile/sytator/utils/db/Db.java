/*
 * Hands out one AlertsDB, built lazily under the class lock and shared by all callers, and returns
 * the default Realm instance on every call; Realm expects each instance to be closed.
 */
package ru.sytator.mobile.sytator.utils.db;

import io.realm.Realm;

/**
 * Access to the local alerts store and to the Realm that signals its changes.
 */
public class Db {

    private static AlertsDB alertsDB;

    public static synchronized AlertsDB getAlertsDB() {
        if (alertsDB == null) {
            alertsDB = new AlertsDB();
        }
        return alertsDB;
    }

    /**
     * Every committed change of the alerts calls this Realm's change listeners.
     */
    public static Realm getAlertsRealm() {
        return Realm.getDefaultInstance();
    }
}
