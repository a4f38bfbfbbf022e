package com.brilero.app.brilero.common;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * File helpers for the app folder on external storage: logs, wallet files and the profile copy.
 */
public class FileManager {

    /** Appends the line to today's log file (yyyyMMdd.log) in dir, making dir when needed. */
    public static void writeLog(String dir, String line) {
        if (!createDir(dir)) return;
        String name = new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";
        try (OutputStream out = new FileOutputStream(new File(dir, name), true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.d("error", "writeLog: " + e.getMessage());
        }
    }

    public static void copyFile(String src, String dst) throws IOException {
        createDir(new File(dst).getParent());
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        }
    }

    /** True when the folder exists or was made. */
    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Writes text to path, replacing the file; true on success. */
    public static boolean makeFile(String path, String text) {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.d("error", "makeFile: " + e.getMessage());
            return false;
        }
    }

    /** The file's text, "" when it can't be read. */
    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            byte[] b = new byte[(int) new File(path).length()];
            int off = 0, n;
            while (off < b.length && (n = in.read(b, off, b.length - off)) > 0) off += n;
            return new String(b, 0, off, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.d("error", "readFile: " + e.getMessage());
            return "";
        }
    }
}
