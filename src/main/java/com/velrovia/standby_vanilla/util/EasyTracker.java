/*
 * Sends analytics events through Firebase Analytics, always under the event name standby, with
 * custom parameters telling them apart. getTracker builds a fresh wrapper on each call, and each
 * send method builds a Bundle holding only its non-null arguments.
 */
package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class EasyTracker {
    private FirebaseAnalytics mFirebaseAnalytics;

    private EasyTracker(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static EasyTracker getTracker(Context context) {
        return new EasyTracker(context);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Bundle bundle = new Bundle();
        if (category != null) {
            bundle.putString("sb_category", category);
        }
        if (action != null) {
            bundle.putString("sb_action", action);
        }
        if (label != null) {
            bundle.putString("sb_label", label);
        }
        if (value != null) {
            bundle.putLong("sb_value", value);
        }
        mFirebaseAnalytics.logEvent("standby", bundle);
    }

    public void sendView(String screenName) {
        Bundle bundle = new Bundle();
        if (screenName != null) {
            // A view differs from a sendEvent call only by carrying a tag parameter instead of the
            // sb_ keys.
            bundle.putString("tag", screenName);
        }
        mFirebaseAnalytics.logEvent("standby", bundle);
    }
}
