// Stand-in for the OneSignal push SDK v5 (com.onesignal:OneSignal), which no registry here serves.
// A plain push stand-in: starting it registers nothing and sends nothing.
package com.onesignal;

import android.content.Context;

public final class OneSignal {

    private OneSignal() {
    }

    /**
     * Starts the push service for the given app id. The stand-in has nothing to start.
     */
    public static void initWithContext(Context context, String appId) {
    }
}
