/*
 * Runs one blocking GET per call and returns the whole body as UTF-8 text. Every failure, from a
 * bad URL to a status other than 200, yields null, so a caller can't tell these cases apart.
 * Because it blocks, it has to run off the main thread, where Android forbids network access.
 */
package com.qihoo.gamecenter.sdk.login.plugin.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {
    /** The header that carries the key under which the server encrypts its answer. */
    public static final String DES_KEY_HEADER = "X-Des-Key";

    /** A GET of url that sends desKey in a header; the body, or null when the request fails. */
    public static String request(Context context, String url, String desKey) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A null key sends no header at all.
            if (desKey != null) {
                connection.setRequestProperty(DES_KEY_HEADER, desKey);
            }
            // Any status but 200, including other 2xx codes, ends the request with null before the
            // body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the body in 4 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        }
    }
}
