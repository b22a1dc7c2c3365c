/*
 * Holds fixed values for the onboarding screens: string keys for tutorial, feedback and widget
 * states, and integers for prompt steps, timings, onboarding type ids, trigger thresholds and
 * highlight shapes. It contains no logic, and each value is read where it is used.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

public class OnboardingConstants {

    // widget in camera list
    public static final String USER_HAVE_FIRST_CAMERA_ONLINE = "first_camera_is_online_on_cameras_list";

    // App feedback
    public static final String APP_FEEDBACK_LAST_SHOW_TIME = "app_feedback_last_show_time";
    /**
     * Each key string differs from every other one here. Two constants with the same text would
     * refer to the same entry.
     */
    public static final String APP_FEEDBACK_READY_TO_SHOW = "app_feedback_ready_to_show";
    public static final String APP_FEEDBACK_ALREADY_SHOWN = "app_feedback_already_shown";
    public static final String APP_FEEDBACK_SHOW_LATER_CLICKED = "app_feedback_show_later_clicked";
    
    // Main tutorial
    public static final String USER_FIRST_ENTRY = "user_first_entry";
    /**
     * The constant's name and its text differ here. Anything matching on the key sees the text,
     * "user_have_active_tariff_camera".
     */
    public static final String USER_HAVE_ACTIVE_CAMERA = "user_have_active_tariff_camera";
    public static final String USER_HAVE_ACTIVE_ALERT = "user_have_active_alert";
    public static final String UNREAD_ALERTS_ON_START = "unread_alerts_on_start";

    // Welcome tutorial
    public static final String READY_SHOW_WELCOME_ONBOARDING = "ready_to_show_welcome_onboarding";

    // TV translation tutorial
    public static final String TV_ONBOARDING_NEVER_SHOWED = "tv_onboarding_never_showed";
    /**
     * As with the other keys, the text is longer than the constant's name suggests. Code comparing
     * keys must use the constant, not a typed-out string.
     */
    public static final String READY_SHOW_TV_ONBOARDING = "ready_to_show_tv_translation_onboarding";

    // MVP tutorials
    public static final String SOME_ONBOARDING_IS_SHOWN_NOW = "some_onboarding_is_shown_now";

    public static final String PACKSHOT_ONBOARDING_READY_TO_SHOW = "packshot_onboarding_ready_to_show";

    public static final String NOTIFICATION_SCHEDULE_READY_TO_SHOW = "notifications_schedule_onboarding_ready_to_show";
    /**
     * This text starts with "notification_" while its neighbours start with "notifications_". The
     * keys are compared character by character, so the constant should be used.
     */
    public static final String NOTIFICATION_SCHEDULE_DONE = "notification_schedule_onboarding_done";
    public static final String NOTIFICATION_SCHEDULE_SHOW_LATER_CLICKED = "notifications_schedule_show_later_clicked";

    public static final String DETECTION_ZONES_DONE = "detection_zones_onboarding_done";
    public static final String DETECTION_ZONES_READY_TO_SHOW = "detection_zones_onboarding_ready_to_show";
    public static final String DETECTION_ZONES_SHOW_LATER_CLICKED = "detection_zones_show_later_clicked";

    public static final String SAVE_VIDEO_EVENT_DONE = "save_video_event_onboarding_done";
    public static final String SAVE_VIDEO_EVENT_SHOW_LATER_CLICKED = "save_video_event_show_later_clicked";


    // Prompting
    public static final int PROMPTING_STEP_ONE = 1;
    /**
     * Steps count from 1, whereas FIRST_PROMPT_POSITION below counts positions from 0.
     */
    public static final int PROMPTING_STEP_TWO = 2;
    /**
     * Passed to ValueAnimator.setDuration in HighlightedRectangleView, so the highlight grows over
     * 500 milliseconds.
     */
    public static final int HIGHLIGHTING_ANIMATION_TIME = 500;
    public static final int MARGIN_VERT_PROMPT_ARROW = 12;

    /**
     * The short delay equals HIGHLIGHTING_ANIMATION_TIME, and the long delay is twice that.
     */
    public static final int ONBOARDING_DELAY_LONG = 1000;
    public static final int ONBOARDING_DELAY_SHORT = 500;
    /**
     * Zero is not one of the four type ids below, so "not set" can never be confused with a real
     * type.
     */
    public static final int ONBOARDING_TYPE_NOT_SET = 0;

    // type of onboarding
    public static final int PACKSHOT_TYPE = 3388;
    /**
     * These ids differ from each other and from PACKSHOT_TYPE, so a stored type matches exactly
     * one of them.
     */
    public static final int NOTIFICATION_SCHEDULE_TYPE = 6871;
    public static final int DETECTION_ZONE_TYPE = 6872;
    public static final int SAVE_VIDEO_EVENT_TYPE = 6873;

    // Triggers to show onboarding for MVP
    public static final int TRIGGER_NOTIFICATION_SCHEDULE = 15;
    public static final int TRIGGER_DETECTION_ZONES = 30;
    public static final int TRIGGER_SAVE_EVENTS_VIDEOS = 5;

    /**
     * A zero-based index, unlike PROMPTING_STEP_ONE.
     */
    public final static int FIRST_PROMPT_POSITION = 0;

    /**
     * Two distinct values, 0 and 1, used only to tell the two shape kinds apart.
     */
    public static final int TYPE_CIRCLE = 0;
    public static final int TYPE_RECT = 1;
}
