package com.braravia.rspohcv.helpers.util;

import android.content.Context;

import io.sentry.Sentry;
import io.sentry.protocol.User;

/**
 * Reports to Sentry, which RSPOApplication starts. With Sentry off these calls do nothing.
 */
public class SentryUtils {

    public static void capture(Throwable throwable) {
        Sentry.captureException(throwable);
    }

    public static void capture(String message) {
        Sentry.captureMessage(message);
    }

    public static void addBreadcrumb(String message) {
        Sentry.addBreadcrumb(message);
    }

    /**
     * Names the data collector on the events that follow.
     */
    public static void setupUser(Context context, String fullName, String email) {
        User user = new User();
        user.setName(fullName);
        user.setEmail(email);
        Sentry.setUser(user);
    }
}
