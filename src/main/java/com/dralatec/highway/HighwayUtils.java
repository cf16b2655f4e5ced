package com.dralatec.highway;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dralatec.highway.core.KeyValueStorage;
import com.dralatec.highway.network.ConnectivityChecker;
import com.dralatec.highway.network.HttpRequestSender;
import com.dralatec.keeva.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HighwayUtils is a simple class most methods are general-purpose, for internal library use, meaning,
 * use only if you know what you are doing.
 */
public class HighwayUtils {

    private static final String TAG = "DRALATEC HighwayUtils";

    private static String cachedPlatform = null;
    private static String cachedDeviceId = null;
    private static String cachedReferrer = null;
    private static String cachedCountryCode = null;

    private final static String hashKeyPrefix = new String(new char[]{ 'P', 'R', 'E', 'F', 'I', 'X', '_' });

    /**
     * Attempts to fetch the Advertising Id without Google's SDK.
     * Returns null if it fails.
     *
     * @param context context to use.
     * @param e error/exception to print.
     * @return advertising id or null.
     */
    private static String fetchAdvertisingIdWithoutSdk(Context context, Throwable e) {
        String adId = null;
        HighwayLogUtils.LogWarning(TAG, "Trying to fetch advertising id without GPS integrated...");
        try {
            adId = AdvertisingIdProvider.getAdvertisingIdInfo(context).getId();
        } catch (Exception ee) {
            HighwayLogUtils.LogWarning(TAG, "Couldn't fetch Advertising Id. Falling back to ANDROID_ID.");
            Log.w(TAG, e);
        }
        return adId;
    }

    private static String getCountryFromLocation(Location location) {
        String country = null;
        if (location != null) {
            Geocoder gcd = new Geocoder(HighwayCore.getInstance().getContext());
            List<Address> addresses;
            try {
                addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    country = addresses.get(0).getCountryCode();
                }
            } catch (IOException e) {
                HighwayLogUtils.LogError(TAG, "Exception occurs when getting country from location: " + e.getMessage());
            }
        }
        return country;
    }

    public static String hashWithAlgorithm(String data, String algorithm) {
        try {
            MessageDigest md = java.security.MessageDigest.getInstance(algorithm);
            md.update(data.getBytes());
            return  Base64.encode(md.digest());
        } catch (NoSuchAlgorithmException ex) {
            HighwayLogUtils.LogError(TAG, "Error calculating " + algorithm + ": " + ex.getLocalizedMessage());
            return "";
        }
    }
    /**
     * Creates a default JSON request from the configuration values. This implementation uses default UID,
     * the result of {@link HighwayCore#getUid()}
     * <p> If the the UID is not null or empty.
     *
     * @return a JSON ready for backend service.
     * @throws org.json.JSONException in case of a JSON error
     */
    public static JSONObject buildDefaultRequest() throws JSONException {
        return buildRequestForUid(null);
    }

    /**
     * Creates a default JSON request from the configuration values
     * <p> If the the UID is not null or empty.
     * If the uid parameter is not null or empty it will be used.
     * Otherwise {@link HighwayCore#getUid()} will be used.
     * </p>
     *
     * @param config configuration to build request from.
     * @param uid    a custom uid.
     * @return a JSON ready for backend service.
     * @throws org.json.JSONException in case of a JSON error.
     */
    public static JSONObject buildRequest(HighwayConfig config, String uid) throws JSONException {
        if (config == null || !config.isInitialized()) {
            HighwayLogUtils.LogError(TAG, "The service has not been configured");
            return null;
        }

        final JSONObject json = new JSONObject();

        // game key and environment key
        json.put("gameKey", config.getGameKey());
        json.put("envKey", config.getEnvKey());

        // timezone
        final double timezone = Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis()) / (1000.0 * 60 * 60);
        json.put("clientTimeZone", timezone);

        // local mills
        final long millis = Calendar.getInstance().getTimeInMillis();
        json.put("clientTime", millis);

        // version
        json.put("hwVersion", GrowHighway.ServiceVersion);

        // unique user id
        if (uid == null) {
            uid = HighwayCore.getInstance().getUid();
        }
        if (!TextUtils.isEmpty(uid)) {
            json.put("uid", uid);
        }

        // device id
        final String deviceId = getDeviceId();
        json.put("deviceId", deviceId);

        // platform: manufacturer + model
        final String platform = getPlatform();
        json.put("platform", platform);

        // device family "android"
        json.put("deviceFamily", "android");

        // Android version
        final String androidVersion = getAndroidVersion();
        json.put("dv", androidVersion);

        String countryCode = getCountryCode();
        json.put("countryCode", countryCode);

        return json;
    }


    /**
     * This is a convenience method which invokes {@link #buildRequest(HighwayConfig, String)}
     * with {@link HighwayConfig#getInstance()}
     * configuration.
     *
     * @param uid unique user id to use, if null the result of {@link HighwayCore#getUid()}
     *            will be used.
     * @return a ready for backend service request.
     * @throws org.json.JSONException in case of a JSON error.
     */
    public static JSONObject buildRequestForUid(String uid) throws JSONException {
        return buildRequest(HighwayConfig.getInstance(), uid);
    }

    /**
     * Execute a backgrond task and take responsibility over synchronized/non synchronized behavior.
     *
     * @param task AyncTask to execute
     * @param args arguments to pass to async task
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void executeTask(AsyncTask<Object, Object, Object> task, Object... args){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        } else {
            task.execute(args);
        }
    }

    /**
     * Populates <code>gameKey</code>, <code>envKey</code> and <code>uid</code> values to a given event.
     * <code>uid</code> will only be set if it has not set by the event
     *
     * @param event
     */
    public static void addCommonData(HighwayEvent event) {
        addCommonDataWithOverride(event, false);
    }

    /**
     * Populates <code>gameKey</code>, <code>envKey</code> and <code>uid</code> values give an event.
     * This method allows the caller to choose whether to override an existing uid
     *
     * @param event
     * @param override <code>true</code> to override existing uid,
     *                 <code>false</code> to set uid only if it is not already set
     */
    public static void addCommonDataWithOverride(HighwayEvent event, boolean override) {
        if (event == null) {
            return;
        }

        try {
            final JSONObject json = event.getPostData();

            if (json != null) {
                // an existing uid is only replaced when override is requested
                String existingUid = json.optString("uid");
                String uid = HighwayCore.getInstance().getUid();
                if ((TextUtils.isEmpty(existingUid) || override) && !TextUtils.isEmpty(uid)) {
                    json.put("uid", uid);
                }

                json.put("gameKey", HighwayConfig.getInstance().getGameKey());
                json.put("envKey", HighwayConfig.getInstance().getEnvKey());
            }
        } catch (JSONException exp) {
            HighwayLogUtils.LogError(TAG, "Can't change values on given event. error: " + exp.getLocalizedMessage());
        }
    }

    /**
     * Sends a custom request to the server. All data including event specific payload is up to
     * the provider of the {@link ICustomRequestHandler} .
     * Requests will be made with the default UID retrieved using {@link com.dralatec.highway.HighwayCore#getUid()}
     *
     * @param url       path that will be added to <code>services.url</code>
     * @param handler   custom request handler
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void postCustomRequest(String url, ICustomRequestHandler handler) {
        postCustomRequestForUid(url, null, handler);
    }

    /**
     * Sends a custom request to the server. All data including event specific payload is up to
     * the provider of the {@link ICustomRequestHandler} .
     *
     * @param url       path that will be added to <code>services.url</code>
     * @param handler   custom request handler
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void postCustomRequestForUid(String url, String uid, ICustomRequestHandler handler) {
        String fullUrl = HighwayConfig.getInstance().getFullServicesUrl(url);
        performCustomRequest(fullUrl, uid, handler);
    }

    /**
     * Returns the device id which is {@link HighwayUtils#getAdvertisingId()}
     * if you have google play services or {@link HighwayUtils#getAndroidId()} if you don't.
     * The result gets cached, meaning only the first call might be "expensive".
     * You can use it as you wish, its thread safe.
     *
     * @return a unique device id.
     */
    public static synchronized String getDeviceId() {
        if (cachedDeviceId == null) {
            cachedDeviceId = getAdvertisingId();
            if (cachedDeviceId == null) {
                cachedDeviceId = getAndroidId();
            }
        }
        return cachedDeviceId;
    }

    /**
     * Encrypts a string using SHA1.
     *
     * @param s string to encrypt
     * @return encrypted string, using Base64.
     */
    public static String sha1(String s) {
        return hashWithAlgorithm(s, "SHA1");
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private static void performCustomRequest(final String url, final String uid, final ICustomRequestHandler handler) {
        // there is no point if the url or the handler were not provided
        if (TextUtils.isEmpty(url) || handler == null) {
            HighwayLogUtils.LogError(TAG, "Unable to post custom request either URL or requester were not provided");
            return;
        }

        final AsyncTask<Object, Object, Object> postCustomRequestTask = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                String url = (String) params[0];
                ICustomRequestHandler handler = (ICustomRequestHandler) params[1];
                runRequest(url, handler);

                return null;
            }

            private void runRequest(String url, ICustomRequestHandler handler) {
                // there is no point to send a custom if there is no network access
                if (!ConnectivityChecker.isNetworkAvailable()) {
                    handler.onFail("Unable to perform custom request since network is unavailable", null);
                    return;
                }

                try {
                    // step 1: build the request
                    JSONObject json = HighwayUtils.buildRequestForUid(uid);
                    handler.addCustomJSONData(json);

                    // step 2: perform the request to the server
                    HttpResponse response = HttpRequestSender.postJson(json, url);

                    // fingers crossed, everything is good
                    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String responseBody = HttpRequestSender.readResponseBody(response);
                        HighwayLogUtils.LogDebug(TAG, "Got a success response from server with data: " + responseBody);
                        handler.onSuccess(new JSONObject(responseBody));
                        return;
                    }

                    // a server error or no response at all
                    int statusCode = response == null ? -1 : response.getStatusLine().getStatusCode();
                    handler.onFail("Got a server error or status code different than " +
                                    HttpStatus.SC_OK + " or no response: " + statusCode,
                            response
                    );
                }

                // is something went wrong
                catch (Exception exp) {
                    handler.onFail("Unable to send custom request " + exp.getLocalizedMessage(), null);
                }
            }
        };

        executeTask(postCustomRequestTask, url, handler);
    }

    /**
     * Retrieves the ANDROID_ID.
     *
     * @return android id if succeeded to fetch it, otherwise a generated id.
     */
    public static String getAndroidId() {
        String deviceId = Settings.Secure.getString(HighwayCore.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
            HighwayLogUtils.LogError("DRALATEC ObscuredSharedPreferences", "Couldn't fetch ANDROID_ID. Using generated DRALATEC id.");
            deviceId = generateDralatecId();
        }
        return deviceId;
    }


    /**
     * Encrypts a string using MD5.
     *
     * @param s string to encrypt
     * @return encrypted string, using Base64.
     */
    public static String md5(String s) {
        return hashWithAlgorithm(s, "MD5");
    }

    /**
     * Retrieves the Android version.
     *
     * @return android version.
     */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Encrypts a string using SHA256.
     *
     * @param s string to encrypt
     * @return encrypted string, using Base64.
     */
    public static String sha256(String s) {
        return hashWithAlgorithm(s, "SHA256");
    }

    /**
     * Retrieves Advertising Id using Google's SDK.
     *
     * @return the result or null if everything went wrong.
     */
    public static String getAdvertisingId() {
        String adId;
        try {
            adId = AdvertisingIdClient.getAdvertisingIdInfo(HighwayCore.getInstance().getContext()).getId();
        } catch(Error e) {
            adId = fetchAdvertisingIdWithoutSdk(HighwayCore.getInstance().getContext(), e);
        } catch (Exception e) {
            adId = fetchAdvertisingIdWithoutSdk(HighwayCore.getInstance().getContext(), e);
        }
        return adId;
    }

    /**
     * Computes the signature of the given data using the configured hKey.
     *
     * @param data data to sign.
     * @return signature of the given data. This function returns null if anything went wrong.
     */
    public static String computeSignature(String data) {
        String sig = null;

        int[] m = {40, 3, 5, 1, 9, 10, 12, 22, 18, 37, 1, 13, 34, 15, 11, 27, 17, 6, 33, 57, 4, 42};

        char[] c2 = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '_', 'T', 'W', 'O', '_', '_'};
        for (int i = 0; i < c2.length && c2[i] % 2 != 0; i++) {
            // do nothing
        }
        String ss = data.substring(1, 2);

        String hkpwS = new String(c2);

        for (int i = 0; i < c2.length && c2[i] % 3 != 0; i++) {
            // do nothing
        }
        String hKey = HighwayConfig.getInstance().getHKey();
        String prefix = hashKeyPrefix;
        char[] keyChars = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '_', 'O', 'N', 'E'};
        String ee = (new String(keyChars)) + hkpwS;
        String aa = (prefix + hKey);

        // the signing key is assembled from fixed slices of both strings
        String signingKey = ee.substring(m[m[3]], m[m[3]] + m[2]) +
                ee.substring(m[m[14]], m[m[14]] + m[m[16]]) +
                ee.substring(m[5] +  m[m[17]] , m[5] +  m[m[17]] + 4) +
                ee.substring(m[m[13]], m[m[13]] + m[2]) +
                ee.substring(m[m[4]], m[m[4]] + m[10]) + "-" +
                aa.substring(m[7] - (m[5] +  m[m[17]]), m[7] - (m[5] +  m[m[17]])  + m[2] - m[1]) +
                aa.substring(m[m[7] - 2], m[m[7] - 2] + m[6] - m[5]) +
                aa.substring(m[m[7] - 2] * 2, m[m[7] - 2] * 2 + m[16] - m[13]) +
                aa.substring(m[12] - (m[7] - 2) , m[12] - (m[7] - 2) + 1) +
                aa.substring(m[12] - (m[7] - m[6] / 2) - 2, m[12] - (m[7] - m[6] / 2) - 2 + m[2]);

        try {
            String algorithm = new String(new char[] {'H', 'm', 'a', 'c', 'S', 'H', 'A', '1'});
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(signingKey.getBytes("UTF-8"), mac.getAlgorithm()));

            data = data.replaceAll(" ", "");
            data = data.replaceAll("\n", "");
            byte[] signData = mac.doFinal(data.getBytes("UTF-8"));

            sig = Base64.encode(signData);
        } catch (Exception e) {
            HighwayLogUtils.LogError(TAG, "Error: " + e.getLocalizedMessage());
        }

        return sig;
    }

    public static String getReferrer() {

        if (TextUtils.isEmpty(cachedReferrer)) {
            cachedReferrer = KeyValueStorage.getValue("dralatec.referrer");
        }

        return cachedReferrer;
    }

    private static String generateDralatecId() {
        String deviceId = KeyValueStorage.getValue("dralatec.generatedid");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "DRALATEC_ID_a" +
                    String.format("%05d", new Random().nextInt(100000)) +
                    String.format("%05d", new Random().nextInt(100000));
            KeyValueStorage.setValue("dralatec.generatedid", deviceId);
        }

        return deviceId;
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    private static synchronized String getPlatform() {
        if (cachedPlatform == null) {
            final String manufacturer = Build.MANUFACTURER;
            final String model = Build.MODEL;
            String platform = manufacturer + " " + model;

            if (model.startsWith(manufacturer)) {
                platform = model;
            }

            cachedPlatform = platform.toLowerCase();

            String[] replacements = new String[]{" ", ";", ".", "/", "$"};

            for (String toReplace : replacements) {
                cachedPlatform = cachedPlatform.replace(toReplace, "_");
            }
        }
        return cachedPlatform;
    }

    private static synchronized String getCountryCode() {
        if (cachedCountryCode == null) {
            cachedCountryCode = HighwayCore.getInstance().getContext().getResources().getConfiguration().locale.getCountry();
            if (TextUtils.isEmpty(cachedCountryCode)) {
                cachedCountryCode = getCountryFromLocation(getLastKnownLocation());
                if (TextUtils.isEmpty(cachedCountryCode)) {
                    cachedCountryCode = null;
                    HighwayLogUtils.LogWarning(TAG, "Cannot get country code.");
                    return "";
                }
            }
       }

       return cachedCountryCode;
    }

    private static Location getLastKnownLocation() {
        Location bestLocation = null;
        try {
            LocationManager locationManager = (LocationManager) HighwayCore.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getAllProviders();
            for (String provider : providers) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                if (bestLocation == null || bestLocation.getTime() < l.getTime()) {
                    bestLocation = l;
                }
            }
        } catch (Exception ignored) {
        }
        return bestLocation;
    }
}
