package com.brilero.app.brilero.prover;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.common.HttpUtil;
import com.brilero.app.brilero.common.Util;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Members joined on the stand-in for the prover screens' tests, and the main screen they open. */
public final class Members {

    static final String KEY = "Br1l3r0AppK3y16b";
    private static final String DOMAIN = "http://127.0.0.1";
    private static int seq;

    private Members() {
    }

    /** A new unique id (letters and digits) starting with prefix. */
    public static String id(String prefix) {
        return prefix + Long.toString(System.currentTimeMillis() % 1000000000L, 36) + (++seq);
    }

    /** Joins id (password id + "pw") under parent, with the profile open or closed. */
    public static void join(String id, String parent, boolean open) throws Exception {
        TestHost.servers();
        HttpUtil http = new HttpUtil();
        String captcha = new JSONObject(Util.base64dec(
                http.httpClientRequest(DOMAIN + "/app/prover/joinCaptcha.do", null), KEY)).getString("captcha");
        ContentValues v = new ContentValues();
        v.put("mem_id", Util.encrypt(id, KEY));
        v.put("mem_password", Util.encrypt(id + "pw", KEY));
        v.put("mem_email", Util.encrypt(id + "@example.com", KEY));
        v.put("mem_nation", Util.encrypt("82", KEY));
        v.put("mem_phone", Util.encrypt("010" + (10000000 + seq), KEY));
        v.put("mem_parentID", Util.encrypt(parent, KEY));
        v.put("mem_uuid", "test");
        v.put("captcha", Util.encrypt(captcha, KEY));
        String reply = Util.base64dec(http.httpClientRequest(DOMAIN + "/kr/app/prover/proverJoinProcess.do", v), KEY);
        if (new JSONObject(reply).getInt("result") != 1) throw new IllegalStateException(reply);
        v = new ContentValues();
        v.put("mem_id", Util.encrypt(id, KEY));
        v.put("mem_openInfo", open ? 1 : 0);
        http.httpClientRequest(DOMAIN + "/kr/app/prover/proverConfigProfile.do", v);
    }

    /** Ends id's membership, as the leave screen does. */
    public static void leave(String id) throws Exception {
        HttpUtil http = new HttpUtil();
        String captcha = new JSONObject(Util.base64dec(
                http.httpClientRequest(DOMAIN + "/app/prover/joinCaptcha.do", null), KEY)).getString("captcha");
        ContentValues v = new ContentValues();
        v.put("mem_id", Util.encrypt(id, KEY));
        v.put("mem_password", Util.encrypt(id + "pw", KEY));
        v.put("captcha", Util.encrypt(captcha, KEY));
        http.httpClientRequest(DOMAIN + "/kr/app/prover/proverLeave.do", v);
    }

    /** id's gift as the donation screen sends it. */
    public static void donate(String id, String name, String org, int agree) {
        ContentValues v = new ContentValues();
        v.put("mem_id", Util.encrypt(id, KEY));
        v.put("d_org", org);
        v.put("d_position", "");
        v.put("d_name", name);
        v.put("d_msg", "for " + name);
        v.put("d_isAgree", agree);
        new HttpUtil().httpClientRequest(DOMAIN + "/kr/app/prover/donation_process.do", v);
    }

    /** Logs id in and opens the main screen on the given goFragment. */
    public static ProverMainActivity open(String id, String goFragment) {
        TestHost.login(id, id + "pw");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProverMainActivity.class)
                .putExtra("goFragment", goFragment);
        ProverMainActivity main = Robolectric.buildActivity(ProverMainActivity.class, intent).setup().get();
        await();
        return main;
    }

    /** Lays the list out on a 480 x 800 screen, so its rows exist as views. */
    public static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** Goes to the end of the list and drags it up a little, as a finger does there. */
    public static void scroll(ListView list) {
        layout(list);
        list.setSelection(list.getCount() - 1);
        layout(list);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 100, 370, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, 370, 0));
        await();
    }

    /** Lets replies come back, then runs the lists' 1-second refresh. */
    public static void await() {
        TestHost.settle(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        TestHost.settle(50);
    }
}
