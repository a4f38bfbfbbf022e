/*
 * Counts run time in 10-second steps by chaining exact one-shot alarms to this receiver.
 * setRunTime schedules the next broadcast and then lets initTimer decide whether to report. Each
 * onReceive adds alarmTime to alarmCheck and calls setRunTime again, so the chain keeps itself
 * alive until cancelRunTime removes the alarm. Once connected, with alarmCheck at the limit and
 * sending false, saveRunTime sends the total as a GET path, and a reply of 1 zeroes it. alarmCheck
 * and sending are static, so every instance sees the same totals.
 */
package com.brilero.app.brilero.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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

public class RunTimeDay extends BroadcastReceiver {
    static Timer timer;
    static boolean runTimeFlag = true;
    static TimerTask tt;
    static int counter = 0;
    String mem_id = "";
    String mem_uuid = "";
    static int alarmCheck = 0;
    // True while a report is in flight; the alarms meanwhile only add to alarmCheck.
    static boolean sending = false;
    int alarmTime = 10;
    int runTimeLimit = 60;

    @Override
    @SuppressLint("InvalidWakeLockTag")
    public void onReceive(Context context, Intent intent) {
        // With alarmTime at 10 and a limit of 300, the 30th alarm brings alarmCheck to 300 and
        // triggers the first report.
        alarmCheck = alarmCheck + alarmTime;
        setRunTime(context);
    }

    public void setRunTime(Context context) {
        // The limit is reread on every alarm from the runTimeLimit resource, with 300 passed as
        // the fallback. This replaces the field's initial 60.
        runTimeLimit = Util.nvl(context.getString(R.string.runTimeLimit), 300);

        Intent intentAlarm = new Intent(context, RunTimeDay.class);
        // Request code 0 and an equal intent yield the same PendingIntent, so scheduling replaces
        // any pending alarm and cancelRunTime can rebuild it to cancel.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This alarm fires once, which is why onReceive must call setRunTime to arm the next one.
        alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + alarmTime * 1000,
                pendingIntent
        );

        SharedPreferences pref = context.getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        // saveRunTime builds its path from these instance fields, so they are refreshed before
        // initTimer runs.
        mem_id = pref.getString("mem_id", "");
        mem_uuid = Util.getStrUUID(context);

        initTimer(context);
    }

    public void initTimer(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = false;
        if (networkInfo != null) {
            isConnected = networkInfo.isConnected();
        }

        // Without a network nothing is sent and alarmCheck keeps growing, so the next connected
        // alarm with no report in flight sends the larger total.
        if(isConnected) {
            if(!sending && alarmCheck >= runTimeLimit) {
                saveRunTime(context, alarmCheck);
            }
        }

    }

    private void writeLog(int counter) {
        String strLogsPath = String.format("%s/brilero/logs", Environment.getExternalStorageDirectory().getAbsolutePath());
        java.util.Date curDate = new java.util.Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = sdf.format(curDate);
        FileManager.writeLog(strLogsPath, String.format("%s : %s", dateStr, counter));
    }

    public void saveRunTime(Context context, int countedTime, String _mem_id, String _mem_uuid) {
        runTimeFlag = true;
        this.mem_id = _mem_id;
        this.mem_uuid = _mem_uuid;
        saveRunTime(context, countedTime);
    }
    public void saveRunTime(Context context, int countedTime) {
        // If the host does not answer on port 80, nothing is sent and sending stays false, so a
        // later alarm retries with the grown total.
        if (!Util.checkServer(context.getString(R.string.host), 80)) {
        } else {
            String strUri = String.format("%s/statcro/runtime/%s/%s/%d/saveRuntime.do", context.getString(R.string.domain), mem_id, mem_uuid, countedTime);
            NetworkTaskGet networkTask = new NetworkTaskGet(strUri, null, handler);
            // Set before execute so that alarms arriving meanwhile only add to alarmCheck.
            // processHandler clears it after any reply, parsed or not.
            sending = true;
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
            // Any other result, or a reply that fails to parse, keeps alarmCheck, so the next
            // eligible alarm resends it.
            if (result == 1) {
                alarmCheck = 0;
                counter = 0;
            }
        } catch(Exception e) {
            Log.d("error", e.getMessage());
        }
        sending = false;
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String result_str = (String) msg.obj;
            processHandler(result_str);
        }
    };

    public void cancelRunTime(Context context) {
        runTimeFlag = false;
        Intent intentAlarm = new Intent(context, RunTimeDay.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

}
