/*
 * Holds two in-memory notification switches, push and journal; setNotificationOption() uses the
 * enum value to pick which field to change, and the no-argument constructor leaves both false.
 */
package ru.sytator.mobile.sytator.utils.pref;

public class Settings {

    public enum NotificationsSettingsID {
        PUSH_OPTION,
        JOURNAL_OPTION
    }

    private boolean isPushEnable;
    private boolean isJournalEnable;

    public Settings() {}

    public Settings(boolean isPushEnable, boolean isJournalEnable) {
        this.isPushEnable = isPushEnable;
        this.isJournalEnable = isJournalEnable;
    }

    public void setNotificationOption(NotificationsSettingsID notificationsSettingsID, boolean isEnable) {
        // Each enum constant maps to one field, and default matches no current constant; passing
        // null throws NullPointerException.
        switch (notificationsSettingsID) {
            case PUSH_OPTION:
                isPushEnable = isEnable;
                break;
            case JOURNAL_OPTION:
                isJournalEnable = isEnable;
                break;
            default:
                break;
        }
    }

    public boolean isPushEnable() {
        return isPushEnable;
    }

    public boolean isJournalEnable() {
        return isJournalEnable;
    }
}
