/*
 * Immutable filter value: a set of event types and a bookmarked flag.
 */
package ru.sytator.mobile.sytator.utils.events

data class EventsFilter(
    val types: Set<EventType> = emptySet(),
    val isBookmarked: Boolean = false
)
