package com.brilero.app.brilero.prover.setting;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.brilero.app.brilero.MainActivity;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.common.HttpUtil;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.login.LoginActivity;
import com.brilero.app.brilero.prover.ProverMainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Members of the settings tests' own: joined at the stand-in, logged in as the app does. */
final class Members {

    private static int count;
    private static String key;
    static final String DOMAIN = "http://127.0.0.1";

    private Members() {
    }

    /** Joins a new member (under prover01) and logs it in through the launch and login screens; returns its id. */
    static String join(String password) {
        TestHost.servers();
        Robolectric.buildActivity(MainActivity.class).setup();
        String id = "h3m" + Long.toString(System.currentTimeMillis() % 100000000L, 36) + (count++);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        key = login.encKey;
        try {
            JSONObject captcha = new JSONObject(Util.base64dec(new HttpUtil().httpClientRequest(
                    DOMAIN + "/app/prover/joinCaptcha.do", null), key));
            ContentValues v = new ContentValues();
            v.put("mem_id", Util.encrypt(id, key));
            v.put("mem_password", Util.encrypt(password, key));
            v.put("mem_email", Util.encrypt(id + "@example.com", key));
            v.put("mem_nation", Util.encrypt("82", key));
            v.put("mem_phone", Util.encrypt(phone(id), key));
            v.put("mem_parentID", Util.encrypt("prover01", key));
            v.put("mem_uuid", login.uuid);
            v.put("captcha", Util.encrypt(captcha.getString("captcha"), key));
            JSONObject r = new JSONObject(Util.base64dec(new HttpUtil().httpClientRequest(
                    DOMAIN + "/cn/app/prover/proverJoinProcess.do", v), key));
            if (r.getInt("result") != 1) throw new IllegalStateException(r.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        TestHost.login(id, password);
        return id;
    }

    /** The stand-in's login result (1 = accepted) for this id and password. */
    static int serverLogin(String id, String password) {
        String key = Members.key;
        ContentValues v = new ContentValues();
        v.put("mem_id", Util.encrypt(id, key));
        v.put("mem_password", Util.encrypt(password, key));
        v.put("mem_uuid", Util.encrypt(Util.getStrUUID(RuntimeEnvironment.getApplication()), key));
        try {
            return new JSONObject(new HttpUtil().httpClientRequest(DOMAIN + "/cn/app/brilero/prover_LoginProcess.do", v)).getInt("result");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String phone(String id) {
        return String.format("010%08d", Math.abs(id.hashCode() % 100000000));
    }

    /** Creates an address for the logged-in member at the node. */
    static void createAddress() {
        String encid = RuntimeEnvironment.getApplication().getSharedPreferences("pref_login", Context.MODE_PRIVATE)
                .getString("mem_encid", "");
        new HttpUtil().httpRequestGet("http://127.0.0.1:7001/api/createAccount/" + encid);
    }

    /** Forgets the screens started so far (login -> main), so a test reads only its own. */
    static void forget() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** The main screen opened on settings, with the member's info loaded. */
    static ProverMainActivity settings() {
        forget();
        return open(new Intent(RuntimeEnvironment.getApplication(), ProverMainActivity.class).putExtra("goFragment", "setting"));
    }

    /** The main screen opened by this intent, its first fragment loaded. */
    static ProverMainActivity open(Intent i) {
        ProverMainActivity main = Robolectric.buildActivity(ProverMainActivity.class, i).setup().get();
        TestHost.settle(1500);
        return main;
    }
}
