package com.brilero.app.brilero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brilero.app.brilero.common.FileManager;
import com.brilero.app.brilero.common.HttpUtil;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.common.seed.AES128;
import com.brilero.app.brilero.login.LoginActivity;
import com.brilero.app.brilero.prover.ProverMainActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * The host's part in the job tests: the stand-in servers, the main looper run while replies come
 * back from them, members joined at the stand-in and logged in through the real login screen, the
 * main screen opened and its lists scrolled, and fields and dialogs used as a user does.
 */
public final class TestHost {

    /** The app's native key (libkeys.so), which the stand-in also uses: the fields' AES key. */
    public static final String KEY = "Br1l3r0AppK3y16b";
    /** The secret key that createAddress encrypts the key files with. */
    public static final String SECRET = "my secret key 0123";
    private static final Map<String, JSONObject> ACCOUNTS = new HashMap<>();
    private static int seq;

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

    /** Lets replies come back, then runs the lists' one-second refresh. */
    public static void awaitList() {
        settle(700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        settle(50);
    }

    // ---- members at the stand-in ----

    /** A new unique id (letters and digits) starting with prefix. */
    public static String id(String prefix) {
        return prefix + Long.toString(System.currentTimeMillis() % 1000000000L, 36) + (++seq);
    }

    /** The phone number a member joined by join(parent, openProfile) has. */
    public static String phone(String id) {
        return String.format("010%08d", Math.abs(id.hashCode() % 100000000));
    }

    /** A new member (password id + "pw", email id@example.com, nation 82, phone phone(id)) under parent; returns its id. */
    public static String join(String parent, boolean openProfile) throws Exception {
        String id = id("m");
        return join(id, id + "pw", id + "@example.com", "82", phone(id), parent, openProfile);
    }

    /** Joins as the join screen does: the captcha, then each field encrypted; then opens the profile if asked. Returns id. */
    public static String join(String id, String password, String email, String nation, String phone, String parent,
            boolean openProfile) throws Exception {
        String reply = Util.base64dec(request("/kr/app/prover/proverJoinProcess.do", encrypted("mem_id", id,
                "mem_password", password, "mem_email", email, "mem_nation", nation, "mem_phone", phone,
                "mem_parentID", parent, "captcha", captcha())), KEY);
        assertEquals(reply, 1, new JSONObject(reply).getInt("result"));
        if (openProfile) {
            ContentValues v = encrypted("mem_id", id);
            v.put("mem_openInfo", 1);
            request("/kr/app/prover/proverConfigProfile.do", v);
        }
        return id;
    }

    /** Ends id's membership (password id + "pw"), as the leave screen does. */
    public static void leave(String id) throws Exception {
        request("/kr/app/prover/proverLeave.do", encrypted("mem_id", id, "mem_password", id + "pw", "captcha", captcha()));
    }

    /** id's gift as the donation screen sends it. */
    public static void donate(String id, String name, String org, int agree) {
        ContentValues v = encrypted("mem_id", id);
        v.put("d_org", org);
        v.put("d_position", "");
        v.put("d_name", name);
        v.put("d_msg", "for " + name);
        v.put("d_isAgree", agree);
        request("/kr/app/prover/donation_process.do", v);
    }

    /** The stand-in's login result (1 = accepted) for this id and password from this device. */
    public static int serverLogin(String id, String password) throws Exception {
        return serverLogin(id, password, Util.getStrUUID(RuntimeEnvironment.getApplication()));
    }

    /** The stand-in's login result (1 = accepted) for this id and password from the device named. */
    public static int serverLogin(String id, String password, String device) throws Exception {
        return new JSONObject(request("/kr/app/brilero/prover_LoginProcess.do",
                encrypted("mem_id", id, "mem_password", password, "mem_uuid", device))).getInt("result");
    }

    private static String captcha() throws Exception {
        servers();
        return new JSONObject(Util.base64dec(request("/app/prover/joinCaptcha.do", null), KEY)).getString("captcha");
    }

    /** The form of these names and values, each value encrypted as the app sends it. */
    private static ContentValues encrypted(String... namesAndValues) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < namesAndValues.length; i += 2) v.put(namesAndValues[i], Util.encrypt(namesAndValues[i + 1], KEY));
        return v;
    }

    private static String request(String path, ContentValues form) {
        return new HttpUtil().httpClientRequest(RuntimeEnvironment.getApplication().getString(R.string.domain) + path, form);
    }

    // ---- the coin node ----

    /** The node creates an address for the logged-in member; its key file is written as the app writes it. */
    public static String createAddress() throws Exception {
        JSONObject a = new JSONObject(new HttpUtil().httpRequestGet(api("createAccount/" + prefs().getString("mem_encid", ""))));
        String address = a.getString("address"), dir = keyDir(address);
        ACCOUNTS.put(address, a);
        AES128 aes = new AES128(SECRET);
        FileManager.createDir(dir);
        FileManager.makeFile(dir + "/" + address + ".json", new JSONObject()
                .put("privateKey", aes.encrypt(a.getString("privateKey")))
                .put("firstPassphrase", aes.encrypt(a.getString("firstPassphrase")))
                .put("secondPassphrase", aes.encrypt(a.getString("secondPassphrase"))).toString());
        return address;
    }

    /** Moves coins on the node as another wallet would; returns the node's answer. */
    public static JSONObject transfer(String from, String to, String amount) throws Exception {
        ContentValues v = new ContentValues();
        v.put("senderId", from);
        v.put("recipientId", to);
        v.put("amount", amount);
        v.put("firstPassphrase", ACCOUNTS.get(from).getString("firstPassphrase"));
        v.put("secondPassphrase", ACCOUNTS.get(from).getString("secondPassphrase"));
        return new JSONObject(new HttpUtil().httpClientRequest(api("transfer"), v));
    }

    private static String api(String path) {
        Context ctx = RuntimeEnvironment.getApplication();
        return String.format("%s://%s:%s/api/%s", ctx.getString(R.string.xsc_protocol), ctx.getString(R.string.xsc_api),
                ctx.getString(R.string.xsc_api_port), path);
    }

    public static String keyDir(String address) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/brilero/" + address;
    }

    // ---- the app's screens ----

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref_login", Context.MODE_PRIVATE);
    }

    /** Logs the member in on the login screen as a user does; returns the screen. */
    public static LoginActivity login(String id, String password) {
        servers();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editLoginID, id);
        type(login, R.id.editLoginPW, password);
        login.findViewById(R.id.btnLogin).performClick();
        for (int i = 0; i < 100 && !loggedIn(login); i++) {
            settle(50);
        }
        return login;
    }

    /** A new member under prover01, logged in by loginVerified; returns its id. */
    public static String joinAndLogin() throws Exception {
        String id = join("prover01", false);
        loginVerified(id);
        return id;
    }

    /** Launches as the app does (node hosts saved), logs id in (password id + "pw") and marks the phone verified. */
    public static void loginVerified(String id) {
        Robolectric.buildActivity(MainActivity.class).setup();
        prefs().edit().putBoolean("mem_login", false).commit();     // as a logout leaves it
        login(id, id + "pw");
        prefs().edit().putInt("mem_authPhone", 1).commit();
    }

    public static boolean loggedIn(Context context) {
        return context.getSharedPreferences("pref_login", Context.MODE_PRIVATE).getBoolean("mem_login", false);
    }

    /** The main screen opened with the goFragment extra (null: as without it), run until its requests are answered. */
    public static ProverMainActivity openProverMain(String goFragment) {
        servers();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProverMainActivity.class).putExtra("goFragment", goFragment);
        ProverMainActivity main = Robolectric.buildActivity(ProverMainActivity.class, intent).setup().get();
        settle(1500);
        return main;
    }

    /** Class name of the next activity the screen started, or null. */
    public static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** Forgets the screens started so far (login -> main), so a test reads only its own. */
    public static void forgetStartedScreens() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** Presses OK on the screen's closing dialog; returns the screen it starts. */
    public static Intent okStarts(Activity screen) {
        forgetStartedScreens();
        pressOk();
        settle(0);
        return shadowOf(screen).getNextStartedActivity();
    }

    // ---- fields, lists and dialogs ----

    public static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** The latest dialog's message, once the main looper has run. */
    public static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    public static void pressOk() {
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Presses the latest dialog's button and runs the main looper. */
    public static void pressDialogButton(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out on a 480 x 800 screen, so its rows exist as views. */
    public static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** Goes to the end of the list, drags it up a little as a finger does there and waits for the next page; returns the rows. */
    public static int scrollToEnd(ListView list) {
        layout(list);
        list.setSelection(list.getCount() - 1);
        layout(list);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 100, 370, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, 370, 0));
        awaitList();
        return list.getCount() - list.getHeaderViewsCount();
    }
}
