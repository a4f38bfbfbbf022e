/*
 * Keeps the RunTimeDay alarm cycle going from a foreground service. Each start command arms the
 * alarm through setRunTime, which may also send a report, and then posts a notification whose tap
 * opens ProverMainActivity. onDestroy cancels the alarm again.
 */
package com.brilero.app.brilero.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.prover.ProverMainActivity;

public class ProverTimeService extends Service {
    private static final int NOTI_ID = 1001;
    ProverTimer proverTimer;
    RunTimeDay runTimeDay;

    public ProverTimeService() {
        runTimeDay = new RunTimeDay();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("LOG", "onBind()");
        return null;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        Log.d("test", "서비스의 onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        Log.d("test", "서비스의 onStartCommand");
        SharedPreferences pref = getApplication().getSharedPreferences("pref_login", MODE_PRIVATE);
        String mem_id = pref.getString("mem_id", "");

        // Repeated start commands do not stack alarms. setRunTime builds an equal PendingIntent
        // each time, so the new alarm replaces the pending one.
        runTimeDay.setRunTime(getApplicationContext());
        startForegroundService();

        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundService(){
        Intent intent = new Intent(ProverTimeService.this, ProverMainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(ProverTimeService.this, 0, intent, 0);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentIntent(pendingIntent);

        startForeground(NOTI_ID, builder.getNotification());
        startForeground(1, builder.build());
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Cancelling uses an equal PendingIntent. The static alarmCheck total is kept for the next
        // start.
        runTimeDay.cancelRunTime(getApplicationContext());
    }

}
