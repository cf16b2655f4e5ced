package com.dralatec.highway.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.HighwayLogUtils;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectivityChecker extends BroadcastReceiver {
    /** LOG TAG */
    private static String LOG_TAG = "DRALATEC NetworkStateReceiver";

    /**
     * A quick function for checking whether or not there's an internet connection.
     * It makes a network request to verify that there really is an internet connecction.
     *
     * @return true if there is an internet connection or false otherwise
     */
    public static boolean isNetworkAvailable() {
        boolean networkConnected = false;
        NetworkInfo activeNetwork;

        activeNetwork = currentNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            HighwayLogUtils.LogDebug(LOG_TAG, "Network "+activeNetwork.getTypeName()+" connected." +
                    " Checking actual internet connectivity.");

            networkConnected = checkInternetConnection();
        }

        return networkConnected;
    }

    /**
     * A utility that checks whether or not there is connectivity to a given URL
     *
     * @param urlStr the URL to check for connectivity
     * @return true if there is connectivity to the given URL or false otherwise
     */
    private static boolean checkUrlReachable(String urlStr) throws IOException {
        URL url = new URL(urlStr);

        HttpURLConnection urlc;
        urlc = (HttpURLConnection)url.openConnection();
        urlc.setRequestProperty("User-Agent", "Test");
        urlc.setRequestProperty("Connection", "close");
        urlc.setConnectTimeout(1500);
        try {
            urlc.connect();

            HighwayLogUtils.LogDebug(LOG_TAG, "Connectivity checked. checking status code.");
            if (urlc.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
        } finally {
            urlc.disconnect();
        }

        HighwayLogUtils.LogDebug(LOG_TAG, "Connectivity success (" + urlStr + ")!");

        return true;
    }

    /**
     * A utility function to check whether or not there is internet connectivity.
     * It checks whether the Highway test URL is reachable.
     *
     * @return true if there's connecivity to the internet or false otherwise
     */
    private static boolean checkInternetConnection() {
        try {

            if (checkUrlReachable(HighwayConfig.getInstance().getHighwayUrl() + "/test")) {
                return true;
            }

            HighwayLogUtils.LogError(LOG_TAG, "Tried to check for internet connection on " +
                    "multiple sites. Failing!");
        }
        catch (IOException ex) {
            HighwayLogUtils.LogError(LOG_TAG, "Error checking internet connection. error: " + ex.getMessage());
        }

        return false;
    }

    private static NetworkInfo currentNetworkInfo() {
        ConnectivityManager cm =
                (ConnectivityManager) HighwayCore.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            HighwayLogUtils.LogDebug(LOG_TAG, "Network connectivity change");
            if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                HighwayLogUtils.LogDebug(LOG_TAG, "There's no network connectivity");
                HighwayBusProvider.getInstance().post(new HighwayNetworkDisconnectedEvent());
            } else {

                new Thread() {
                    @Override
                    public void run() {
                        if (isNetworkAvailable()) {
                            HighwayBusProvider.getInstance().post(new HighwayNetworkConnectedEvent());
                        } else {
                            HighwayBusProvider.getInstance().post(new HighwayNetworkDisconnectedEvent());
                        }
                    }
                }.start();
            }
        }
    }
}
