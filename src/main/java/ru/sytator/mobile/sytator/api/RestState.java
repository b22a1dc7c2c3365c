/*
 * Declares the package that holds the two-valued outcome passed to REST callbacks.
 */
package ru.sytator.mobile.sytator.api;

/**
 * Outcome of a REST call as reported to callbacks: SUCCESS for a 2xx answer, ERROR for any other
 * answer or a network failure.
 */
public enum RestState {
    SUCCESS,
    ERROR
}
