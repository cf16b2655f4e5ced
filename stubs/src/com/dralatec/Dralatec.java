// Stand-in for the maker's core module (outside code): the core's entry point that a game calls first.
package com.dralatec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dralatec.events.AppToBackgroundEvent;

public class Dralatec {

    public static String VERSION = "1.0.0";

    private static final String TAG = "DRALATEC Dralatec";

    private static boolean lifecycleRegistered = false;

    /**
     * Keeps the application context for the core and its modules. When the context leads to an
     * Application, the core also watches the activities and posts AppToBackgroundEvent on the core bus
     * when the last started activity stops.
     */
    public static synchronized boolean initialize(Context context) {
        if (context == null) {
            DralatecUtils.LogError(TAG, "Can't initialize without a context");
            return false;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DralatecApp.setAppContext(appContext);

        if (!lifecycleRegistered && appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(new ForegroundWatcher());
            lifecycleRegistered = true;
        }
        DralatecUtils.LogDebug(TAG, "Core initialized");
        return true;
    }

    private static class ForegroundWatcher implements Application.ActivityLifecycleCallbacks {
        private int started = 0;

        @Override
        public void onActivityStarted(Activity activity) {
            started++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (started > 0) {
                started--;
                if (started == 0) {
                    BusProvider.getInstance().post(new AppToBackgroundEvent());
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
