/*
 * Sends signed JSON POST requests, gzip-compressed when large enough, through SslHttpClient and
 * reads responses back as strings. postJson stamps the body with elapsed time, signs the
 * serialized text, appends the signature and passes the result to setCompressedBody.
 * readResponseBody undoes gzip if present and uses readStream to collect the bytes.
 */
package com.dralatec.highway.network;

import android.net.http.AndroidHttpClient;

import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.HighwayLogUtils;
import com.dralatec.highway.HighwayUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class HttpRequestSender {

    /**
     * A small utility method that sends requests with body to remote URL.
     */
    public static HttpResponse postJson(JSONObject bodyJson, String url) throws Exception {
        // A new client, and with it a new connection manager and trust setup, is built for every
        // request.
        HttpClient client = new SslHttpClient();
        HttpPost request = new HttpPost(url);
        request.addHeader("Content-type", "application/json; charset=utf-8");
        request.addHeader("Accept-Encoding", "gzip");

        long appStartTime = HighwayCore.getInstance().getAppStartTime();
        long currentTime = Calendar.getInstance().getTimeInMillis();

        // Adds ts, the milliseconds since the app started, to the caller's own object before
        // signing. For example, a start of 1000 and a current time of 4500 give ts 3500.
        bodyJson.put("ts", currentTime - appStartTime);

        String json = bodyJson.toString();
        String signature = HighwayUtils.computeSignature(json);

        // The signature covers the JSON without hs and is then spliced in before the final brace,
        // so {"a":1,"ts":3500} becomes {"a":1,"ts":3500,"hs":"<sig>"}. The leading comma is valid
        // because ts guarantees at least one key.
        String signedJson = json.substring(0, json.lastIndexOf('}')) + ",\"hs\":\"" + signature + "\"}";
        setCompressedBody(request, signedJson);

        return client.execute(request);
    }

    /**
     * Returns null when the response is null or reading fails.
     */
    public static String readResponseBody(HttpResponse response) {
        String responseBody = null;
        InputStream is = null;
        try {
            if (response != null) {
                is = AndroidHttpClient.getUngzippedContent(response.getEntity());
                responseBody = readStream(is);
            }
        } catch (IOException e) {
            HighwayLogUtils.LogError("DRALATEC NetUtils","There were problems when getting compressed entity. error: " + e.getLocalizedMessage());
        }

        return responseBody;
    }

    public static void setCompressedBody(HttpPost httpPost, String json) {
        try {
            byte[] body;
            body = json.getBytes("UTF-8");

            // Sets the gzip header only for bodies larger than the platform's minimum gzip size.
            // getCompressedEntity consults the same minimum when deciding whether to compress.
            if (body.length > AndroidHttpClient.getMinGzipSize(HighwayCore.getInstance().getContext().getContentResolver())) {
                httpPost.setHeader("Content-Encoding", "gzip");
            }

            httpPost.setEntity(AndroidHttpClient.getCompressedEntity(body, HighwayCore.getInstance().getContext().getContentResolver()));
        } catch (UnsupportedEncodingException e) {
            HighwayLogUtils.LogError("DRALATEC NetUtils","There were problems when setting compressed entity. error: " + e.getLocalizedMessage());
        } catch (IOException e) {
            HighwayLogUtils.LogError("DRALATEC NetUtils","There were problems when setting compressed entity. error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Copies the stream in 1 KB chunks until end of stream and closes it even if a read throws.
     * The bytes are decoded with the platform default charset.
     */
    public static String readStream(InputStream is) throws IOException {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        try {
            while (true) {
                int read = is.read(buf);
                if (read == -1) {
                    break;
                }

                bao.write(buf, 0, read);
            }
        } finally {
            // lets try not to leak the is
            is.close();
        }

        return new String(bao.toByteArray());
    }
}
