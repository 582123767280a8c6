package com.galtenor.game.collection.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galtenor.game.collection.R;
import com.galtenor.kxqp.threadpool.SerialThreadPool;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the collection server (address: string collection_server_url) over HTTP with JSON.
 * Requests run one after another on the app's serial worker; answers come back on the main thread.
 */
public class CollectionApi {

    /**
     * Built on the main looper once, so every callback runs on the main thread whatever thread
     * made the request.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Callback {
        /**
         * @param ok   the server answered with code 0
         * @param code the server's code, or -1 when it could not be reached
         * @param data the answer's data, or null
         */
        void onResult(boolean ok, int code, Object data);
    }

    /** A GET; params are name, value pairs. */
    public static void get(Context context, String path, Callback callback, Object... params) {
        request(context, "GET", path, callback, params);
    }

    /** A POST of a url-encoded form; params are name, value pairs. */
    public static void post(Context context, String path, Callback callback, Object... params) {
        request(context, "POST", path, callback, params);
    }

    private static void request(Context context, final String method, String path, final Callback callback, Object... params) {
        // The path is appended as given, so each caller's path starts with "/".
        final String url = context.getString(R.string.collection_server_url) + path;
        // The form is built on the calling thread before the request is queued, from the params as
        // they are at call time.
        final String form = encode(params);
        SerialThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Any exception (no network, a body that is not JSON) leaves code -1 and data
                // null. The callback still runs once, with ok false.
                int code = -1;
                Object data = null;
                try {
                    JSONObject answer = new JSONObject(exchange(method, url, form));
                    // An answer without "code" counts as -1. Only 0 makes ok true.
                    code = answer.optInt("code", -1);
                    // JSON null becomes Java null, so callers' instanceof checks fail instead of
                    // seeing JSONObject.NULL.
                    data = answer.isNull("data") ? null : answer.get("data");
                } catch (Exception e) {
                    Log.e("CollectionApi", method + " " + url + " failed: " + e);
                }
                final int resultCode = code;
                final Object resultData = data;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(resultCode == 0, resultCode, resultData);
                    }
                });
            }
        });
    }

    private static String exchange(String method, String url, String form) throws Exception {
        boolean get = "GET".equals(method);
        // A GET carries the form in the query string, and an empty form adds no "?".
        HttpURLConnection connection = (HttpURLConnection) new URL(get && !form.isEmpty() ? url + "?" + form : url).openConnection();
        try {
            // Connecting and reading each wait at most 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            if (!get) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // Status 400 and above reads the error stream, so a JSON body sent with an error
            // status can still yield a code.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(Object... params) {
        StringBuilder sb = new StringBuilder();
        try {
            // The values are URL-encoded and the names are not. ("cid", 5, "kw", "a b") gives
            // cid=5&kw=a+b. A last name without a value is dropped, and a null value is sent as
            // "null".
            for (int i = 0; i + 1 < params.length; i += 2) {
                sb.append(sb.length() > 0 ? "&" : "").append(params[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
