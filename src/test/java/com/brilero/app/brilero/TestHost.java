package com.brilero.app.brilero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.brilero.app.brilero.login.LoginActivity;

import org.robolectric.Robolectric;

import standin.StandInServer;

/**
 * The host's part in the job tests: the stand-in servers, the main looper run while replies come
 * back from them, and a member logged in through the real login screen.
 */
public final class TestHost {

    private TestHost() {
    }

    public static void servers() {
        StandInServer.start();
    }

    /** Runs the main looper for about ms of real time, so background requests and their replies finish. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs the member in on the login screen as a user does; returns the screen. */
    public static LoginActivity login(String id, String password) {
        servers();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editLoginID)).setText(id);
        ((EditText) login.findViewById(R.id.editLoginPW)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        for (int i = 0; i < 100 && !loggedIn(login); i++) {
            settle(50);
        }
        return login;
    }

    public static boolean loggedIn(Context context) {
        return context.getSharedPreferences("pref_login", Context.MODE_PRIVATE).getBoolean("mem_login", false);
    }

    /** Class name of the next activity the screen started, or null. */
    public static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }
}
