// Stand-in for the maker's core module (outside code): holder of the application context.
package com.dralatec;

import android.content.Context;

public class DralatecApp {

    private static volatile Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    static void setAppContext(Context context) {
        appContext = context;
    }
}
