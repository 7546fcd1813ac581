package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for Firebase Analytics, which is not served here: the app only obtains the instance,
 * and nothing is recorded.
 */
public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    /**
     * The context is ignored here; Firebase uses it to create its shared instance.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }
}
