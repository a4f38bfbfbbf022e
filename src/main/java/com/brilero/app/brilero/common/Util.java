package com.brilero.app.brilero.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.SocketTask;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers: null-safe values, the app/server cipher, server reachability checks, device id,
 * file names and small display helpers.
 */
public class Util {

    /** The value as text, "" for null. */
    public static String nvl(Object value) {
        return value == null ? "" : value.toString();
    }

    /** The value as text, or def when it is null or empty. */
    public static String nvl(Object value, String def) {
        String s = nvl(value);
        return s.length() == 0 ? def : s;
    }

    /** The value parsed as an int, or def when it is null or not a number. */
    public static int nvl(Object value, int def) {
        try {
            return Integer.parseInt(nvl(value).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * AES/CBC/PKCS5Padding with the key's UTF-8 bytes as key and IV, in URL-safe Base64. The same
     * value always gives the same text. null or "" gives "".
     */
    public static String encrypt(String value, String key) {
        if (value == null || value.length() == 0) return "";
        try {
            byte[] enc = cipher(Cipher.ENCRYPT_MODE, key).doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(enc, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d("error", "encrypt: " + e.getMessage());
            return "";
        }
    }

    /** Inverse of encrypt. null, "" or text that does not decrypt gives "". */
    public static String decrypt(String text, String key) {
        if (text == null || text.length() == 0) return "";
        try {
            byte[] dec = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.URL_SAFE));
            return new String(dec, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.d("error", "decrypt: " + e.getMessage());
            return "";
        }
    }

    /** Decrypts a reply body the server encrypted with the same key. */
    public static String base64dec(String reply, String key) {
        return decrypt(nvl(reply).trim(), key);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        return cipher;
    }

    /**
     * TCP reachability of host:port through SocketTask. It runs on the thread pool so that it does
     * not wait behind other tasks, and blocks until the answer.
     */
    public static boolean checkServer(String host, int port) {
        try {
            return "true".equals(new SocketTask(host, port).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get());
        } catch (Exception e) {
            Log.d("error", "checkServer: " + e.getMessage());
            return false;
        }
    }

    /** Same check; tells the user when the server can't be reached. */
    public static boolean checkServer(Context context, String host, int port) {
        boolean ok = checkServer(host, port);
        if (!ok) {
            showToast(context, context.getString(R.string.string_error_server));
        }
        return ok;
    }

    /** The first non-empty entry of the list, trimmed; "" when there is none. */
    public static String getIP(String[] list) {
        for (String s : list) {
            if (s != null && s.trim().length() > 0) return s.trim();
        }
        return "";
    }

    /** Device id: a random UUID made once and kept in preferences. */
    public static String getStrUUID(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref_device", Context.MODE_PRIVATE);
        String uuid = pref.getString("uuid", "");
        if (uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
            pref.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    /** e.g. "Android 9". */
    public static String getOSVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** File name without folder and extension: "/a/b/L123.json" gives "L123". */
    public static String getFileName(String path) {
        String name = nvl(path).substring(nvl(path).lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Extension without the dot, "" when there is none. */
    public static String getFileExt(String path) {
        String name = nvl(path).substring(nvl(path).lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /** Language code to URL path segment: kor kr, eng en, chn cn, jpn jp, esp es. */
    public static String getLangPath(String app_lang) {
        switch (nvl(app_lang)) {
            case "eng": return "en";
            case "chn": return "cn";
            case "jpn": return "jp";
            case "esp": return "es";
            default: return "kr";
        }
    }

    /** Seconds since 1970-01-01 UTC as "yyyy-MM-dd HH:mm:ss" in UTC. */
    public static String getUtcDateTime(long seconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(seconds * 1000L));
    }

    /** Turns the bitmap upright for its EXIF orientation; other values leave it as is. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setRotate(180); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
            default: return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** At most max characters; a cut text ends with "...". */
    public static String substring(String text, int max) {
        String s = nvl(text);
        return s.length() > max ? s.substring(0, max) + "..." : s;
    }
}
