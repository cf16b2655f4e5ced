/*
 * Fetches the advertising id by binding to Google Play services' identifier service and making a
 * raw Binder call. The calling thread blocks for up to five seconds while the connection arrives.
 * The connection callback hands the binder to the waiting thread through a one-slot queue. Once
 * bound, the service is unbound in a finally block, whether the call succeeds or throws. Every
 * failure comes back as an exception, never as a null AdInfo.
 */
package com.dralatec.highway;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' identifier service over a bound service,
 * without Google's SDK. Throws when the service can't be reached, so the caller falls back to ANDROID_ID.
 */
public class AdvertisingIdProvider {

    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final long BIND_TIMEOUT_SECONDS = 5;

    /**
     * Holds the string read from the service's reply, which can be null if the service wrote none.
     */
    public static final class AdInfo {
        private final String id;

        private AdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Throws IllegalStateException on the main thread, when the service isn't installed, when the
     * bind fails, or when no binder arrives within five seconds. It also passes on whatever
     * transact or readException throw.
     */
    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // the connection is delivered on the main thread, so waiting there would never end
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Can't fetch the advertising id on the main thread");
        }
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            throw new IllegalStateException("Google Play services' advertising id service is not installed");
        }

        // Capacity one, and offer never blocks, so the main-thread callback can't stall; only the
        // first binder is kept.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A null binder is not queued, so the wait below times out instead.
                if (service != null) {
                    binders.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("Couldn't bind to Google Play services' advertising id service");
        }
        try {
            IBinder binder = binders.poll(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IllegalStateException("Google Play services' advertising id service didn't answer");
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The token must match the descriptor the remote side checks.
                // FIRST_CALL_TRANSACTION selects the interface's first method, whose reply is an
                // exception header followed by the id.
                data.writeInterfaceToken(SERVICE_DESCRIPTOR);
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                // Rethrows an exception the service wrote into the reply, before the id is read.
                reply.readException();
                return new AdInfo(reply.readString());
            } finally {
                reply.recycle();
                data.recycle();
            }
        } finally {
            // Unbinding here means a timeout or a failed call doesn't leave the service bound.
            context.unbindService(connection);
        }
    }
}
