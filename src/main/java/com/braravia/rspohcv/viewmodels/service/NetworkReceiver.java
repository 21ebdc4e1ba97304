/*
 * Listens for connectivity broadcasts and passes a simple online or offline flag to one static
 * listener. Screens register with setListener and unregister with removeListener. onReceive acts
 * only on CONNECTIVITY_ACTION and reports true for CONNECTED and false for DISCONNECTED, leaving
 * intermediate states such as CONNECTING unreported.
 */
package com.braravia.rspohcv.viewmodels.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver {

    /**
     * Static, so a single listener serves the whole process and each setListener call replaces the
     * last.
     */
    private static InternetChange mCallback;

    public static void setListener(InternetChange listener) {
        mCallback = listener;
    }

    /**
     * Clears the listener only while it is the given one, so a screen destroyed after the next
     * screen has started leaves that screen's listener in place.
     */
    public static void removeListener(InternetChange listener) {
        if (mCallback == listener) {
            mCallback = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener registered the broadcast is dropped without reading its contents.
        if (mCallback != null){
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                // A broadcast without network info is ignored.
                if (info != null) {
                    if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        mCallback.networkChange(true);
                    }else if (info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                        mCallback.networkChange(false);
                    }
                }
            }
        }
    }

    public interface InternetChange {
        void networkChange(boolean status);
    }
}
