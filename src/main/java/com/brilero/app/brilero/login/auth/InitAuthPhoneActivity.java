/*
 * Verifies the member's phone number by SMS before opening the prover main screen. onCreate fills
 * the nation spinner from getAppInitNation, preselects an entry from app_lang, then asks the
 * server for the member's saved nation and phone. Sending an SMS locks the nation and phone
 * inputs. Once the dialog is confirmed, it starts a three-minute countdown and shows the code
 * entry area; when the countdown ends the inputs unlock again. Submitting the code sends the
 * encrypted nation, phone and code, and on success stores mem_authPhone = 1 in "pref_login" and
 * starts ProverMainActivity.
 */
package com.brilero.app.brilero.login.auth;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.AppBase;
import com.brilero.app.brilero.base.NetworkTask;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.common.vo.KeyValueVo;
import com.brilero.app.brilero.prover.ProverMainActivity;

import org.json.JSONObject;

/**
 * The views, the timer and the two constants belong to this activity. NationList, nationCode,
 * domain, app_path, uuid, encKey, app_lang and alertDialog are used here without being declared,
 * so they come from AppBase.
 */
public class InitAuthPhoneActivity extends AppBase {

    LinearLayout layoutAuthCode;
    EditText editInitAuthPhone, editInitAuthCode;
    TextView textInitAuthTime;
    Spinner spinnerInitAuthNation;
    Button btnInitAuthSms, btnInitAuthLogin, btnInitAuthCancel;

    /**
     * Assigned only in countDownTimer(), so it stays null until the first confirmed SMS send; the
     * login success path cancels it.
     */
    CountDownTimer countDownTimer;
    /**
     * Three minutes is 180,000 ms, which gives about 180 ticks at COUNT_DOWN_INTERVAL.
     */
    final int MILLISINFUTURE = 1000*60*3; // 총 카운트다운 시간
    final int COUNT_DOWN_INTERVAL = 1000; // onTick 메소드를 호출할 간격(1초)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_auth_phone);

        //Portrait 화면고정
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.initd(this);

        layoutAuthCode = findViewById(R.id.layoutAuthCode);
        editInitAuthPhone = findViewById(R.id.editInitAuthPhone);
        editInitAuthCode = findViewById(R.id.editInitAuthCode);
        textInitAuthTime = findViewById(R.id.textInitAuthTime);
        spinnerInitAuthNation = findViewById(R.id.spinnerInitAuthNation);
        btnInitAuthSms = findViewById(R.id.btnInitAuthSms);
        btnInitAuthLogin = findViewById(R.id.btnInitAuthLogin);
        btnInitAuthCancel = findViewById(R.id.btnInitAuthCancel);

        NationList = super.getAppInitNation();
        // nationCode starts at "82" and is replaced only for the four listed app_lang values; any
        // other language keeps "82".
        nationCode = "82";
        switch (app_lang) {
            case "eng": nationCode = "1"; break;
            case "chn": nationCode = "86"; break;
            case "jpn": nationCode = "81"; break;
            case "esp": nationCode = "34"; break;
        }
        Log.d(app_lang, Util.nvl(NationList.size()));
        ArrayAdapter<KeyValueVo> adapter = new ArrayAdapter<KeyValueVo>(this, android.R.layout.simple_spinner_dropdown_item, NationList);
        spinnerInitAuthNation.setAdapter(adapter);
        // Selects the position findIndexOf gives for the language-based code; getProverInfo may
        // move the selection again to the member's stored nation.
        spinnerInitAuthNation.setSelection(findIndexOf(NationList,nationCode));

        //프로버 정보 불러오기
        getProverInfo();

    }

    //프로버 정보 불러오기
    private void getProverInfo() {
        // Every handler here reads the same "pref_login" file.
        SharedPreferences sharedPreferences = getSharedPreferences("pref_login", MODE_PRIVATE);
        // When nothing is stored, mem_id falls back to an empty string, and that empty value is
        // still sent.
        String memId = sharedPreferences.getString("mem_id", "");
        Log.d("mem_id", memId);
        // Requests the stored prover profile for this member and device. The reply is parsed as
        // plain JSON here, while the SMS handlers first pass their replies through Util.base64dec.
        String url = domain +"/"+ app_path +"/app/prover/proverInfo.do";
        ContentValues values = new ContentValues();
        values.put("mem_id", memId);
        values.put("mem_uuid", uuid);
        NetworkTask networkTask = new NetworkTask(url, values, this);
        try {
            // get() waits for the task's result, so the spinner and phone field are filled before
            // onCreate returns.
            String rtnval = networkTask.execute().get();
            Log.d("rtnval", rtnval);
            JSONObject jsonObject = new JSONObject(rtnval);
            int result = jsonObject.getInt("result");

            // Any nonzero result counts as a found profile. Both values are read before either is
            // applied, so a missing key makes getString throw a JSONException, which is only
            // logged, and the defaults stay in place.
            if(result != 0) {
                String mem_nation = jsonObject.getString("mem_nation");
                String mem_phone = jsonObject.getString("mem_phone");
                spinnerInitAuthNation.setSelection(findIndexOf(NationList, mem_nation));
                editInitAuthPhone.setText(mem_phone);
            }
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
    }

    //SmsSend Button Click
    public void btnInitAuthSms_click(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("pref_login", MODE_PRIVATE);
        String memId = sharedPreferences.getString("mem_id", "");

        String nation = Util.nvl(spinnerInitAuthNation.getSelectedItem());
        String phone = Util.nvl(editInitAuthPhone.getText().toString());
        // The selected item's text is passed to findValueOf; an empty rtnCode stops the send with
        // a toast before any request is made.
        String rtnCode = super.findValueOf(NationList, nation);

        if(rtnCode.length() == 0) {
            Util.showToast(this, "국가번호를 선택하세요");
            spinnerInitAuthNation.requestFocus();
            return;
        }

        if(phone.length() == 0) {
            Util.showToast(this, "휴대전화번호를 입력하세요");
            editInitAuthPhone.requestFocus();
            return;
        }

        String url = domain +"/"+ app_path +"/app/auth/authPhoneSmsSend.do";
        ContentValues values = new ContentValues();
        values.put("mem_id", memId);
        values.put("mem_uuid", uuid);
        NetworkTask networkTask = new NetworkTask(url, values, this);
        try {
            // The handler waits on get() for the reply, then decodes it with Util.base64dec and
            // encKey before parsing.
            String rtnval = networkTask.execute().get();
            rtnval = Util.base64dec(rtnval, encKey);
            Log.d("rtnval", rtnval);
            JSONObject jsonObject = new JSONObject(rtnval);

            // Declared final so the dialog listener below can still read it after this method has
            // returned.
            final int result = jsonObject.getInt("result");
            // On result 1 the nation and phone are locked and the send button is hidden until the
            // countdown's onFinish restores them, so this button cannot start a second timer while
            // one is running.
            if(result == 1) {
                spinnerInitAuthNation.setEnabled(false);
                editInitAuthPhone.setEnabled(false);
                btnInitAuthSms.setVisibility(View.GONE);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            //다이얼로그 아이콘 동일 설정
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            //다이얼로그 타이틀 생성시 동일
            builder.setTitle("알림");
            //다이얼로그 메시지
            builder.setMessage(jsonObject.getString("message"));
            // The countdown and code area start only when the user confirms the dialog, not when
            // the reply arrives; any other result just shows the server message.
            builder.setPositiveButton("확인",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(result == 1) {
                        countDownTimer();
                        layoutAuthCode.setVisibility(View.VISIBLE);
                    }
                }
            });
            //다이얼로그가 보여지자
            alertDialog = builder.create();
            alertDialog.show();

        } catch(Exception e) {
            Log.d("error", e.getMessage());
        }
    }

    //타이머 실행
    public void countDownTimer() {
        countDownTimer = new CountDownTimer(MILLISINFUTURE, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Converts the remaining milliseconds to whole seconds, then splits them into
                // minutes and seconds. For example, 125,000 ms gives 125 s, mm = 2 and ss = 5,
                // which the zero-padding branch shows as "2 : 05".
                long emmsTO = millisUntilFinished / COUNT_DOWN_INTERVAL;
                Log.d("Alex", emmsTO + "");

                long mm = emmsTO / 60;
                long ss = (emmsTO - (mm * 60));
                if(ss >= 10)
                    textInitAuthTime.setText(mm + " : " + ss);
                else
                    textInitAuthTime.setText(mm + " : 0" + ss);
            }
            @Override
            public void onFinish() {
                Log.d("timer", "Timer End");
                // When time runs out, the code area hides and the inputs and send button come
                // back, so the user must request a new SMS.
                layoutAuthCode.setVisibility(View.GONE);
                spinnerInitAuthNation.setEnabled(true);
                editInitAuthPhone.setEnabled(true);
                btnInitAuthSms.setVisibility(View.VISIBLE);
            }
        }.start();
    }
    
    //핸드폰 인증
    public void btnInitAuthLogin_click(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("pref_login", MODE_PRIVATE);
        String memId = sharedPreferences.getString("mem_id", "");
        String nation = Util.nvl(spinnerInitAuthNation.getSelectedItem());
        String phone = Util.nvl(editInitAuthPhone.getText().toString());
        String code = Util.nvl(editInitAuthCode.getText().toString());
        String rtnCode = super.findValueOf(NationList, nation);
        Log.d("aaa", rtnCode + ":" + phone);

        // Only the SMS code is checked for emptiness here; an empty code stops with a toast before
        // any request.
        if(code.length() == 0) {
            Util.showToast(this, "SMS 인증코드를 입력하세요");
            editInitAuthCode.requestFocus();
            return;
        }

        String url = domain +"/"+ app_path +"/app/auth/authPhoneSmsProcess.do";
        ContentValues values = new ContentValues();
        values.put("mem_id", memId);
        // The nation code, phone and SMS code each go through Util.encrypt with encKey, while
        // mem_id and mem_uuid are sent as they are.
        values.put("mem_nation", Util.encrypt(rtnCode, encKey));
        values.put("mem_phone", Util.encrypt(phone, encKey));
        values.put("authPhoneSmsCode", Util.encrypt(code, encKey));
        values.put("mem_uuid", uuid);
        NetworkTask networkTask = new NetworkTask(url, values, this);
        try {
            String rtnval = networkTask.execute().get();
            rtnval = Util.base64dec(rtnval, encKey);
            Log.d("rtnval", rtnval);
            JSONObject jsonObject = new JSONObject(rtnval);

            // Declared final so the dialog listener can capture it, as in the send handler.
            final int result = jsonObject.getInt("result");
            // Success hides the code area and keeps the inputs locked; the countdown keeps running
            // until the dialog is confirmed.
            if(result == 1) {
                spinnerInitAuthNation.setEnabled(false);
                editInitAuthPhone.setEnabled(false);
                btnInitAuthSms.setVisibility(View.GONE);
                layoutAuthCode.setVisibility(View.GONE);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            //다이얼로그 아이콘 동일 설정
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            //다이얼로그 타이틀 생성시 동일
            builder.setTitle("알림");
            //다이얼로그 메시지
            builder.setMessage(jsonObject.getString("message"));
            builder.setPositiveButton("확인",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(result == 1) {
                        // Stopping the countdown here keeps its onFinish from later re-enabling
                        // the inputs on this screen.
                        countDownTimer.cancel();
                        SharedPreferences sharedPreferences = getSharedPreferences("pref_login", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("mem_authPhone", 1);
                        // commit() writes synchronously, so the mem_authPhone flag is stored
                        // before ProverMainActivity is started.
                        editor.commit();
                        Intent intent = new Intent(InitAuthPhoneActivity.this, ProverMainActivity.class);
                        startActivity(intent);
                    }
                }
            });
            //다이얼로그가 보여지자
            alertDialog = builder.create();
            alertDialog.show();

        } catch(Exception e) {
            Log.d("error", e.getMessage());
        }
    }

    public void btnInitAuthCancel_click(View view) {
        // Cancel hands control to AppBase.login() without sending anything to the server.
        super.login();
    }

}
