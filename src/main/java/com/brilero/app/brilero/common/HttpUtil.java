package com.brilero.app.brilero.common;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Blocking HTTP calls for the network tasks. Text calls return the reply body, or "" on any
 * failure or non-2xx status. Timeouts are 10 seconds.
 */
public class HttpUtil {

    private static final int TIMEOUT = 10000;

    /** POSTs values as an application/x-www-form-urlencoded UTF-8 form. */
    public String httpClientRequest(String url, ContentValues values) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            if (values != null) {
                for (Map.Entry<String, Object> e : values.valueSet()) {
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(Util.nvl(e.getValue()), "UTF-8"));
                }
            }
            conn = open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            return readBody(conn);
        } catch (Exception e) {
            Log.d("error", "httpClientRequest: " + e.getMessage());
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** GETs url. */
    public String httpRequestGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            return readBody(conn);
        } catch (Exception e) {
            Log.d("error", "httpRequestGet: " + e.getMessage());
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Downloads and decodes an image; null when it fails. */
    public Bitmap getImageBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            if (conn.getResponseCode() / 100 != 2) return null;
            InputStream in = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            Log.d("error", "getImageBitmap: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    /** The body as UTF-8 text, "" for a non-2xx status. */
    private static String readBody(HttpURLConnection conn) throws Exception {
        if (conn.getResponseCode() / 100 != 2) return "";
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        in.close();
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
