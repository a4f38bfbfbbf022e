package com.brilero.app.brilero.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.NetworkTaskGet;
import com.brilero.app.brilero.common.Util;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Process-wide singleton. Almost all state is static, so every reference shares one counter, one
 * failure count and one set of ids.
 */
public class ProverTimer {
    static ProverTimer proverTimer=null;
    static Timer timer;
    static Context context;
    static int counter = 0;
    TimerTask tt = null;
    static boolean flag=true;
    static boolean runTimeFlag = true;
    static int failCnt;
    /** The count of the save in flight, 0 when none is; its reply takes that much off the counter. */
    static volatile int sending = 0;
    static String mem_id = "";
    static String uuid = "";

    public static ProverTimer getProverTimer() {
        if(proverTimer == null) {
            proverTimer = new ProverTimer();
        }
        return proverTimer;
    }

    /**
     * The context and ids are stored only when the singleton is first created. Later calls with
     * other values keep the first ones.
     */
    public static ProverTimer getProverTimer(Context _context, String _mem_id, String _uuid) {
        if(proverTimer == null) {
            proverTimer = new ProverTimer();
            context = _context;
            mem_id = _mem_id;
            uuid = _uuid;
        }
        return proverTimer;
    }

    public void initProverTimer() {
        if(tt == null) {
            runTimeFlag = true;
            tt = new TimerTask() {
                @Override
                public void run() {
                    if (runTimeFlag) {
                        Log.d("/////////// timer", String.valueOf(counter));
                        synchronized (ProverTimer.class) { counter++; }
                        checkSave(counter);
                    }
                }
            };
            timer = new Timer();
            // Ticks once per second, starting immediately. The counter counts seconds while
            // runTimeFlag is true.
            timer.schedule(tt, 0, 1 * 1000);
        }
    }

    private void checkSave(int counter) {
        // The threshold in seconds comes from the runTimeLimit string resource, with 180 passed as
        // the fallback. Once reached, a save is attempted on each tick with no save in flight,
        // until a successful reply takes the saved count off the counter.
        if(sending == 0 && counter >= Util.nvl(context.getString(R.string.runTimeLimit), 180)) {
            saveRunTime();
        }
    }

    public void saveRunTime(int countedTime) {
        this.counter = countedTime;
        saveRunTime();
    }

    public void saveRunTime() {
        // If the server is unreachable, nothing is sent and the counter keeps growing, so the next
        // tick retries.
        if(!Util.checkServer(context.getString(R.string.host), 80)) {
            failCnt++;
        } else {
            if(failCnt > 0) {
                // The counter already holds every second since the last saved report, so the
                // failures so far are only cleared.
                failCnt = 0;
            }
            sending = counter;
            String strUri = String.format("%s/statcro/runtime/%s/%s/%d/saveRuntime.do", context.getString(R.string.domain), mem_id, uuid, counter);
            NetworkTaskGet networkTask = new NetworkTaskGet(strUri, null, handler);
            try {
                networkTask.execute();
            } catch (Exception e) {
                Log.d("error", e.getMessage());
            }
        }

    }

    private void processHandler(String result_str) {
        int result = 0;
        try {
            JSONObject json = new JSONObject(result_str);
            result = json.getInt("result");
            Log.d("result", result_str);
            // Any result other than 1 counts as a failure. The counter is kept, so the next tick
            // resends. Parse errors are only logged. Seconds counted while the save was in flight
            // stay on the counter.
            if (result != 1) {
                failCnt++;
            } else {
                Log.d("checkSave", "////////////////// OK //////////////////////");
                synchronized (ProverTimer.class) { counter -= sending; }
            }
        } catch(Exception e) {
            Log.d("error", e.getMessage());
        }
        sending = 0;
    }

    /**
     * A Handler built with no Looper binds to the constructing thread, so the first getProverTimer
     * call must happen on a thread that has a Looper.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String result_str = (String) msg.obj;
            processHandler(result_str);
        }
    };

    /**
     * Clearing runTimeFlag makes a tick that is already running skip counting.
     */
    public void stopProverTimer() {
        if(tt != null) {
            tt.cancel();
            timer.cancel();
        }
        tt = null;
        runTimeFlag = false;
        counter = 0;
        sending = 0;
    }
}
