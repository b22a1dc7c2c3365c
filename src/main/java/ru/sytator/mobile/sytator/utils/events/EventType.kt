/*
 * Maps one event kind between stored alert tags, server strings and the events filter. Stored tags
 * and server strings go through dbValue, while the filter keeps the enum name.
 */
package ru.sytator.mobile.sytator.utils.events

/**
 * Kind of a camera event. dbValue is the tag stored with an alert (Alert.setWhoTag) and the
 * server's "who" string ("motion", "human", "sound"); name is what the events filter saves.
 */
enum class EventType(val dbValue: String) {
    MOTION("motion"),
    HUMAN("human"),
    SOUND("sound");

    companion object {
        /**
         * The type of a stored or server tag, or null for an unknown one (e.g. "unknown").
         */
        fun fromDb(value: String?): EventType? {
            if (value == null) return null
            // Case is ignored, so "Human" gives HUMAN; a tag with no match gives null.
            return values().firstOrNull { it.dbValue.equals(value, ignoreCase = true) }
        }
    }
}
