/*
 * Counts seconds in a foreground service with a one-second Timer and reports the count once it
 * passes runTimeLimit. Only the first start command, guarded by isRunning, creates the timer and
 * the notification, and on API 23 and up it also registers the idle receiver. Later starts only
 * reread the limit. The timer thread increments counter and calls saveRunTime, which sends a GET
 * and records the sent amount in sending. processHandler runs on the handler's thread, subtracts
 * that amount after a reply of 1 and clears sending. onDestroy stops the timer, zeroes the counter
 * and unregisters the receiver.
 */
package com.brilero.app.brilero.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.NetworkTaskGet;
import com.brilero.app.brilero.common.FileManager;
import com.brilero.app.brilero.common.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RunTimeService extends Service {
    private static final int NOTI_ID = 1001;
    private static final String TAG = "MyNetworkService";

    Timer timer;
    private boolean isRunning = false;
    TimerTask tt = null;
    /**
     * Overwritten on each start command by the runTimeLimit resource, with 300 passed as the
     * fallback.
     */
    int runTimeLimit = 60;
    int counter=0;
    // The count of the report in flight, 0 when none is; its reply takes that much off the counter.
    volatile int sending=0;
    /**
     * Registered and unregistered under the same API 23 check, so the two calls stay paired.
     */
    private BroadcastReceiver receiver = new IdleReceiver();

    /**
     * Created with the service, so replies are processed on the looper of the thread that built
     * the service, not on the Timer thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String result_str = (String) msg.obj;
            processHandler(result_str);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        runTimeLimit = Util.nvl(getApplication().getString(R.string.runTimeLimit), 300);

        // Keeps repeated start commands from creating a second timer or registering the receiver
        // twice.
        if (!isRunning) {
            isRunning = true;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {    //23
                registerReceiver(receiver, IdleReceiver.Filter);
            }

            if(tt == null) {
                tt = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread. The counter is also lowered by processHandler on
                        // the handler's thread, so both change it holding the service.
                        if (isRunning) {
                            Log.d("/////////// timer", String.valueOf(counter));
                            synchronized (RunTimeService.this) { counter++; }
                            writeLog(counter);
                            // Past the limit, a save is attempted on each tick with no report in
                            // flight, until a reply of 1 takes the saved count off the counter.
                            // With a limit of 300 and the server down, tries go out at 300, 301,
                            // 302 and so on.
                            if(sending == 0 && runTimeLimit <= counter) {
                                saveRunTime(counter);
                                dumpProcessPriority();
                            }
                        }
                    }
                };
                timer = new Timer();
                timer.schedule(tt, 0, 1 * 1000);
            }

            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            startForeground(NOTI_ID, builder.getNotification());
        }

        // If the process is killed, the service is not recreated until it is started again, and a
        // new instance counts from zero.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        stopForeground(true);
        if(tt != null) {
            tt.cancel();
            timer.cancel();
        }
        tt = null;
        isRunning = false;
        // Unsaved seconds below the limit are dropped here without a final report.
        counter = 0;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {    //23
            unregisterReceiver(receiver);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void writeLog(int counter) {
        // Only every tenth second is written, as at 10, 20 and 30. At 60, a separator line follows
        // the entry.
        if(counter % 10 == 0) {
            String strLogsPath = String.format("%s/brilero/logs", Environment.getExternalStorageDirectory().getAbsolutePath());
            java.util.Date curDate = new java.util.Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = sdf.format(curDate);
            FileManager.writeLog(strLogsPath, String.format("%s : %s%s", dateStr, counter, (counter==60?"\n////////////////////////////////////////////////////":"")));
        }
    }

    public void saveRunTime(int countedTime) {
        String mem_id;
        String mem_uuid;

        SharedPreferences pref = getApplication().getSharedPreferences("pref_login", MODE_PRIVATE);
        mem_id = pref.getString("mem_id", "");
        mem_uuid = Util.getStrUUID(getApplication());
        // When the host does not answer on port 80, the method returns before sending is set, so
        // the next tick may try again.
        boolean isConnected = Util.checkServer(getApplication().getString(R.string.host), 80);
        if (!isConnected) {
            return;
        }

        String strUri = String.format("%s/statcro/runtime/%s/%s/%d/saveRuntime.do", getApplication().getString(R.string.domain), mem_id, mem_uuid, countedTime);
        NetworkTaskGet networkTask = new NetworkTaskGet(strUri, null, handler);
        // Set before execute, so the timer's sending == 0 check holds back further reports until
        // processHandler clears it.
        sending = countedTime;
        try {
            networkTask.execute();
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
    }

    private void processHandler(String result_str) {
        int result = 0;
        try {
            JSONObject json = new JSONObject(result_str);
            result = json.getInt("result");
            // With 300 in flight and the counter at 304 when the reply arrives, a result of 1
            // leaves 4 seconds toward the next report. Any other result, or a parse error, leaves
            // the counter whole, and sending is cleared either way.
            if (result == 1) {
                synchronized (this) { counter -= sending; }
            }
        } catch(Exception e) {
            Log.d("error", e.getMessage());
        }
        sending = 0;
    }


    /**
     * Logs every running app process with an importance band, each time a save is attempted.
     */
    private void dumpProcessPriority() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for ( ActivityManager.RunningAppProcessInfo procInfo : activityManager.getRunningAppProcesses()) {
            Log.d(TAG,"Process Name:"+procInfo.processName+"["+getPriorityDesc(procInfo.importance)+"]");
        }
    }

    /**
     * The checks run in order, and the first bound the value does not exceed names it. A value
     * above all four checks gives IMPORTANCE_ETC.
     */
    private String getPriorityDesc(int importance) {
        if (importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return "IMPORTANCE_FOREGROUND";
        } else if (importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE) {
            return "IMPORTANCE_FOREGROUND_SERVICE";
        } else if (importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING) {
            return "IMPORTANCE_TOP_SLEEPING";
        } else if (importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            return "IMPORTANCE_VISIBLE";
        }
        return "IMPORTANCE_ETC";
    }


    /**
     * Reacts only when the device is in idle mode, and then calls launchMaskActivtiy. Broadcasts
     * received outside idle mode do nothing.
     */
    public static class IdleReceiver extends IdleChangeReceiver {
        @Override
        @TargetApi(Build.VERSION_CODES.M)   //23
        public void onReceive(Context context, Intent intent) {
            PowerManager powerManager = (PowerManager) context.getSystemService(context.POWER_SERVICE);
            if (powerManager.isDeviceIdleMode()) {
                launchMaskActivtiy(context);
            }
        }
    }
}
