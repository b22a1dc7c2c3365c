/*
 * Lets the shown fragment handle the multi-select bar's select-all, delete and read actions.
 */
package ru.sytator.mobile.sytator.utils.events;

/**
 * Actions of MainActivity's multi-select bar, passed on to the fragment shown in it.
 */
public interface MultiActionFragmentCallback {
    void onSelectAllAction();
    void onDeleteAction();
    void onReadAction();
}
