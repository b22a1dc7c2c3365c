// Stand-in for Realm Java's io.realm.RealmChangeListener (realm-android-library; its core is
// native and can't run on the JVM): the callback a Realm calls after a write transaction was
// committed.
package io.realm;

public interface RealmChangeListener<T> {

    /**
     * Called on the looper thread that added the listener, after a commit.
     */
    void onChange(T t);
}
