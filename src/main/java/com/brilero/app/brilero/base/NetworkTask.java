package com.brilero.app.brilero.base;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.brilero.app.brilero.common.HttpUtil;

/**
 * AsyncTask that posts values to url through HttpUtil.httpClientRequest. A context adds a
 * non-cancelable spinner, and a handler receives the result in msg.obj.
 */
public class NetworkTask extends AsyncTask<Void, Void, String> {

    // 로딩창을 만들어 줄 프로그레스 대화상자
    @SuppressLint("StaticFieldLeak")
    private ProgressDialog asyncDialog;
    // 백그라운드 작업이 진행될 Context
    @SuppressLint("StaticFieldLeak")
    private Context context;
    // 입력 파라메터값
    private String url;
    // 입력 파라메터값
    private ContentValues values;
    private Handler handler;


    /**
     * This annotation applies to the two-argument constructor below.
     */
    @SuppressLint("StaticFieldLeak")

    // 생성자
    public NetworkTask(String url, ContentValues values) {
        this.url = url;
        this.values = values;
    }

    // 생성자
    public NetworkTask(String url, ContentValues values, Context context) {
        this.url = url;
        this.values = values;
        this.context = context;
    }


    // 생성자
    public NetworkTask(String url, ContentValues values, Context context , Handler handler) {
        this.url = url;
        this.values = values;
        this.context = context;
        this.handler = handler;
    }



    // AsyncTask 클래스를 상속받은 서브 클래스에서는 반드시 구현해야하는 메소드
    // 백그라운드에서 실질적으로 수행될 작업들을 기술
    @Override
    protected String doInBackground(Void... params) {
        HttpUtil httpUtil = new HttpUtil();
        return httpUtil.httpClientRequest(url, values);
    }

    // Background 클래스에서 초기 작업상태를 Setup 하는 함수
    // doInBackground 메소드 실행 전에 작업되는 메소드
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog exists only when a context was given. onPostExecute dismisses it under the
        // same condition, so the two checks must stay in step.
        if(context != null) {
            asyncDialog = new ProgressDialog(context);
            asyncDialog.setIndeterminate(false);
            asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            asyncDialog.setMessage("Loading...");
            asyncDialog.setCancelable(false);

            // show dialog
            asyncDialog.show();
        }
    }

    // doInBackground의 리턴값을 매개변수로 받으며 doInBack- ground 실행이 끝난 후 호출되는 메소드
    @Override
    protected void onPostExecute(String result) {
        // When the caller blocks on get(), this runs only after the caller returns control to the
        // main looper, so the spinner closes then.
        super.onPostExecute(result);
        if(context != null) {
            asyncDialog.dismiss();
        }
        // The result is delivered on the handler's looper thread and may arrive after get() has
        // already returned the same string.
        if(handler != null) {
            Message msg = handler.obtainMessage();
            msg.obj = result;
            handler.sendMessage(msg);
        }
    }

}
