/*
 * Runs as a started, unbound service whose only job is to notice when the user removes the app's
 * task. onTaskRemoved tells the one static listener, if any, and then stops the service.
 * START_NOT_STICKY means the system does not restart it after killing it.
 */
package com.braravia.rspohcv.viewmodels.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FinalizingOperationsService extends Service {

    /**
     * Static, so only one listener exists per process and each setListener call replaces the last.
     */
    private static AppKilled mCallback;

    public static void setListener(AppKilled listener) {
        mCallback = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("FOService", "Service Started");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("FOService", "Service Destroyed");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("FOService", "Service Ends");
        // Skipped when no listener is set; the service still stops.
        if (mCallback != null) {
            mCallback.appIsKilled(true);
        }
        stopSelf();
    }

    public interface AppKilled {
        void appIsKilled(boolean status);
    }
}
