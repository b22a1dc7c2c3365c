/*
 * Wraps the platform NotificationChannel constructor, passing id, name and importance unchanged;
 * that constructor exists only from API 26.
 */
package ru.sytator.mobile.sytator.ui;

import android.app.NotificationChannel;

import androidx.annotation.NonNull;

/**
 * Фабрика для создания NotificationChannel.
 */
public final class NotificationChannelFactory {
    public static NotificationChannel create(@NonNull final String id, @NonNull final CharSequence name, final int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
