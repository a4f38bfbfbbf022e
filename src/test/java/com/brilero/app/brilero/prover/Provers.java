package com.brilero.app.brilero.prover;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.ListView;

import com.brilero.app.brilero.MainActivity;
import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.base.AppBase;
import com.brilero.app.brilero.common.FileManager;
import com.brilero.app.brilero.common.HttpUtil;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.common.seed.AES128;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper for the main-frame jobs: a fresh member, logged in, and the main screen opened. */
public final class Provers {

    public static final String SECRET = "my secret key 0123";
    private static int seq;
    private static final java.util.Map<String, JSONObject> ACCOUNTS = new java.util.HashMap<>();

    private Provers() {
    }

    public static String join() throws Exception {
        return join("prover01");
    }

    /** Joins a new member under parent through the server's captcha and join calls; returns its id. */
    public static String join(String parent) throws Exception {
        TestHost.servers();
        Context ctx = RuntimeEnvironment.getApplication();
        String key = new AppBase().getNativeKey(), domain = ctx.getString(R.string.domain);
        String id = "mf" + (System.nanoTime() % 100000000L) + (seq++);
        String captcha = new JSONObject(Util.base64dec(new HttpUtil().httpClientRequest(
                domain + "/app/prover/joinCaptcha.do", null), key)).getString("captcha");
        ContentValues v = new ContentValues();
        String[][] f = {{"mem_id", id}, {"mem_password", id + "pw"}, {"mem_email", id + "@example.com"},
                {"mem_nation", "82"}, {"mem_phone", "0109" + (1000000 + seq)}, {"mem_parentID", parent},
                {"mem_authType", "mail"}, {"mem_authYn", "0"}, {"captcha", captcha}};
        for (String[] kv : f) v.put(kv[0], Util.encrypt(kv[1], key));
        new HttpUtil().httpClientRequest(domain + "/kr/app/prover/proverJoinProcess.do", v);
        return id;
    }

    /** Launches as the app does (node hosts saved), logs the member in and marks the phone verified. */
    public static void login(String id) {
        Robolectric.buildActivity(MainActivity.class).setup();
        prefs().edit().putBoolean("mem_login", false).commit();     // as a logout leaves it
        TestHost.login(id, id + "pw");
        prefs().edit().putInt("mem_authPhone", 1).commit();
    }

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

    /** The main screen opened with the goFragment extra (null: none), run until its requests are answered. */
    public static ProverMainActivity open(String goFragment) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ProverMainActivity.class);
        if (goFragment != null) it.putExtra("goFragment", goFragment);
        ProverMainActivity main = Robolectric.buildActivity(ProverMainActivity.class, it).setup().get();
        TestHost.settle(1500);
        return main;
    }

    /** Runs the requests and a list's one-second refresh. */
    public static void load() {
        TestHost.settle(700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** Scrolls the fragment's list to its end as a user does and waits for the next page; returns the rows. */
    public static int scrollToEnd(Fragment tab, int list) {
        ListView l = tab.getView().findViewById(list);
        l.setSelection(l.getCount() - 1);
        l.measure(0, 0);
        l.layout(0, 0, 480, 800);
        ((AbsListView.OnScrollListener) tab).onScroll(l, l.getFirstVisiblePosition(), l.getChildCount(), l.getCount());
        ((AbsListView.OnScrollListener) tab).onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        load();
        return l.getCount() - l.getHeaderViewsCount();
    }

    public static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref_login", Context.MODE_PRIVATE);
    }
}
