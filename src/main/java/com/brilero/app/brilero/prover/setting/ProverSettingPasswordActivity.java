/*
 * Changes a prover's password, with an SMS verification step built around a shared countdown
 * timer. onCreate hides the phone and auth-code layouts and shows the password form directly. On
 * the SMS path, a successful send locks the nation and phone inputs. Tapping OK on the notice then
 * starts a three-minute timer and reveals the code input. A confirmed code cancels that timer and
 * brings back the password form, while expiry re-enables the inputs. The password handler checks
 * the three fields, sends the current and new passwords encrypted with encKey, and calls the
 * inherited login() after a successful change is acknowledged.
 */
package com.brilero.app.brilero.prover.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.NetworkTask;
import com.brilero.app.brilero.base.ProverBase;
import com.brilero.app.brilero.common.Util;

import org.json.JSONObject;

public class ProverSettingPasswordActivity extends ProverBase {
    Button btnProverPasswordAuthSms;
    Button btnProverPasswordAuthComfirm;
    Button btnProverPasswordChange;
    Button btnProverPasswordCancel;
    LinearLayout layoutPhone;
    LinearLayout layoutAuthCode;
    LinearLayout layoutChangePW;
    Spinner spinnerProverPasswordNation;
    EditText editProverPasswordPhone;
    EditText editProverPasswordAuthCode;
    EditText editProverCurrPassword;
    EditText editProverNewPassword;
    EditText editProverNewPassword2;
    /**
     * Updated on each tick with the remaining time as "minutes : seconds".
     */
    TextView textInitAuthTime;

    final int MILLISINFUTURE = 180 * 1000; // 3분
    final int COUNT_DOWN_INTERVAL = 1000; // 1초

    /**
     * Null until countDownTimer() first runs; each call replaces it with a new, already started
     * timer.
     */
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prover_setting_password);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.change_pass_title));

        super.initd(ProverSettingPasswordActivity.this);

        layoutPhone = findViewById(R.id.layoutPhone);
        layoutAuthCode = findViewById(R.id.layoutAuthCode);
        textInitAuthTime = findViewById(R.id.textInitAuthTime);
        layoutChangePW = findViewById(R.id.layoutChangePW);

        editProverPasswordPhone = findViewById(R.id.editProverPasswordPhone);
        editProverPasswordAuthCode = findViewById(R.id.editProverPasswordAuthCode);
        editProverCurrPassword = findViewById(R.id.editProverCurrPassword);
        editProverNewPassword = findViewById(R.id.editProverNewPassword);
        editProverNewPassword2 = findViewById(R.id.editProverNewPassword2);

        spinnerProverPasswordNation = findViewById(R.id.spinnerProverPasswordNation);
        btnProverPasswordAuthSms = findViewById(R.id.btnProverPasswordAuthSms);
        btnProverPasswordAuthComfirm = findViewById(R.id.btnProverPasswordAuthComfirm);
        btnProverPasswordChange = findViewById(R.id.btnProverPasswordChange);
        btnProverPasswordCancel = findViewById(R.id.btnProverPasswordCancel);

        layoutPhone.setVisibility(View.GONE);
        layoutAuthCode.setVisibility(View.GONE);
        layoutChangePW.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the stored nation and phone for mem_id and pre-fills the SMS inputs; a result of 0
     * calls logoutNoUUID instead. The reply is parsed without base64dec, and any exception is only
     * logged, with no toast.
     */
    private void getProverInfo(){
        SharedPreferences spPF = getSharedPreferences("pref_login", Activity.MODE_PRIVATE);
        String mem_id = spPF.getString("mem_id", "");

        String url = domain +"/"+app_path+"/app/prover/proverInfo.do";

        ContentValues values = new ContentValues();
        values.put("mem_id", mem_id);
        values.put("mem_uuid", uuid);

        NetworkTask networkTask = new NetworkTask(url, values, ProverSettingPasswordActivity.this);

        try{
            String return_string = networkTask.execute().get();

            JSONObject jsonObject = new JSONObject(return_string);

            int result = jsonObject.getInt("result");

            if(result == 0){
                super.logoutNoUUID(ProverSettingPasswordActivity.this);
            }else{
                String mem_nation = jsonObject.getString("mem_nation");
                String mem_phone = jsonObject.getString("mem_phone");

                // Requires NationList to be filled and the spinner to hold an adapter over it,
                // since the position from findIndexOf is applied directly as the selection.
                spinnerProverPasswordNation.setSelection(findIndexOf(NationList, mem_nation));

                editProverPasswordPhone.setText(mem_phone);
            }

        }catch (Exception e){
            Log.d("error", e.getMessage());
        }
    }

    /**
     * Checks nation and phone, asks the server to send an SMS code, and on result 1 freezes those
     * inputs; the timer and code input wait until the notice dialog's OK is tapped.
     */
    public void btnProverPasswordAuthSms_click(View view) {
        SharedPreferences spPF = getSharedPreferences("pref_login", Activity.MODE_PRIVATE);
        String mem_id = spPF.getString("mem_id", "");

        String mem_nation = Util.nvl(spinnerProverPasswordNation.getSelectedItem());
        String mem_phone = Util.nvl(editProverPasswordPhone.getText().toString());

        // The selected label is mapped back through NationList with findValueOf; an empty value
        // means no match, so the handler stops with a nation prompt.
        if(findValueOf(NationList, mem_nation).length() == 0){
            Util.showToast(ProverSettingPasswordActivity.this, getString(R.string.join_alert_mem_nation));
            spinnerProverPasswordNation.requestFocus();
            return;
        }
        if(mem_phone.length() == 0){
            Util.showToast(ProverSettingPasswordActivity.this, getString(R.string.join_alert_mem_phone));
            editProverPasswordPhone.requestFocus();
            return;
        }

        String url = domain +"/"+app_path+"/app/auth/authPhoneSmsSend.do";

        ContentValues values = new ContentValues();
        values.put("mem_id", mem_id);
        values.put("mem_uuid", uuid);

        NetworkTask networkTask = new NetworkTask(url, values, ProverSettingPasswordActivity.this);
        try{
            String return_string = networkTask.execute().get();
            String decode = Util.base64dec(return_string, encKey);

            JSONObject jsonObject = new JSONObject(decode);
            // Declared final so the OK listener below can read it.
            final int result = jsonObject.getInt("result");

            if(result == 1){
                // Disabling the nation and phone inputs while a code is pending keeps the number
                // fixed until the timer's onFinish enables them again.
                spinnerProverPasswordNation.setEnabled(false);
                editProverPasswordPhone.setEnabled(false);
                btnProverPasswordAuthSms.setVisibility(View.GONE);
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(ProverSettingPasswordActivity.this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(getString(R.string.alert_title_notice));
            builder.setMessage(jsonObject.getString("message"));
            builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){
                    // Because the timer starts inside the OK handler, the three minutes begin when
                    // the user dismisses the notice, not when the reply arrives.
                    if(result == 1){
                        countDownTimer();
                        layoutAuthCode.setVisibility(View.VISIBLE);
                    }
                }
            });
            alertDialog = builder.create();
            alertDialog.show();

        }catch (Exception e){
            Log.d("error", String.valueOf(e.getMessage()));
            Util.showToast(ProverSettingPasswordActivity.this, getString(R.string.string_error_server));
        }
    }

    /**
     * Creates and starts a timer of 180000 ms that ticks about once a second, then calls onFinish
     * once at the end.
     */
    public void countDownTimer(){
        countDownTimer = new CountDownTimer(MILLISINFUTURE, COUNT_DOWN_INTERVAL){
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates. For example, 125000 ms gives 125 s, which is 2 min
                // and 5 s, shown as "2 : 05". 179990 ms gives 179 s, shown as "2 : 59".
                long emailAuthCount = millisUntilFinished / 1000;
                long emailAuthMinute = (emailAuthCount) / 60;
                long emailAuthSecond = emailAuthCount - 60 * emailAuthMinute;

                if(emailAuthSecond >= 10){
                    //인증 타이머
                    textInitAuthTime.setText(emailAuthMinute+" : "+emailAuthSecond);
                }else{
                    //인증 타이머 sec가 10보다 작으면 숫자 앞에 0을 붙임 ex) 10:09
                    textInitAuthTime.setText(emailAuthMinute+" : 0"+emailAuthSecond);
                }
            }

            @Override
            public void onFinish() {
                layoutAuthCode.setVisibility(View.GONE);
                spinnerProverPasswordNation.setEnabled(true);
                editProverPasswordPhone.setEnabled(true);
                btnProverPasswordAuthSms.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * Sends the entered SMS code, encrypted with encKey, to the password-auth endpoint. On result
     * 1 it stops the timer and moves to the password form; otherwise it shows the server's message
     * and leaves the timer running.
     */
    public void btnProverPasswordAuthComfirm_click(View view) {
        SharedPreferences spPF = getSharedPreferences("pref_login", Activity.MODE_PRIVATE);
        String mem_id = spPF.getString("mem_id", "");

        String jAuthPhoneSmsCode = Util.nvl(editProverPasswordAuthCode.getText().toString());

        // The check uses the EditText's own length, so an empty field stops here before any
        // request; the nvl'd copy above is what gets sent.
        if(editProverPasswordAuthCode.length() == 0){
            Util.showToast(ProverSettingPasswordActivity.this, "SMS 인증코드를 입력하세요");
            editProverPasswordAuthCode.requestFocus();
            return;
        }

        String url = domain +"/"+app_path+"/app/prover/proverChangePasswordAuth.do";

        ContentValues values = new ContentValues();
        values.put("mem_id", mem_id);
        values.put("authPhoneSmsCode", Util.encrypt(jAuthPhoneSmsCode, encKey));
        values.put("mem_uuid", uuid);

        NetworkTask networkTask = new NetworkTask(url, values, this);

        try{
            String return_string = networkTask.execute().get();
            String decode = Util.base64dec(return_string, encKey);

            JSONObject jsonObject = new JSONObject(decode);
            int result = jsonObject.getInt("result");

            if(result == 1){
                // Precondition: countDownTimer() must have run first, since cancel is called on
                // the field; with no timer this throws and the catch shows the server-error toast.
                countDownTimer.cancel();
                layoutPhone.setVisibility(View.GONE);
                layoutAuthCode.setVisibility(View.GONE);
                layoutChangePW.setVisibility(View.VISIBLE);
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(ProverSettingPasswordActivity.this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(getString(R.string.alert_title_notice));
                builder.setMessage(jsonObject.getString("message"));
                builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){}
                });
                alertDialog = builder.create();
                alertDialog.show();
            }

        }catch (Exception e){
            Log.d("error", String.valueOf(e.getMessage()));
            Util.showToast(ProverSettingPasswordActivity.this, getString(R.string.string_error_server));
        }
    }

    /**
     * Checks the fields in a fixed order (current, new, confirmation, match) and stops at the
     * first failure with a toast and focus on the field concerned. For example, new "abc1" with
     * confirmation "abc2" passes the first three checks and focuses the confirmation field.
     */
    public void btnProverPasswordChange_click(View view) {
        SharedPreferences spPF = getSharedPreferences("pref_login", Activity.MODE_PRIVATE);
        String mem_id = spPF.getString("mem_id", "");

        String currPassword = Util.nvl(editProverCurrPassword.getText().toString());
        String newPassword = Util.nvl(editProverNewPassword.getText().toString());
        String newPassword2 = Util.nvl(editProverNewPassword2.getText().toString());

        if(currPassword.length() == 0){
            Util.showToast(ProverSettingPasswordActivity.this, getString(R.string.change_pass_curr));
            editProverCurrPassword.requestFocus();
            return;
        }
        if(newPassword.equals("")){
            Util.showToast(ProverSettingPasswordActivity.this, getString(R.string.change_pass_new));
            editProverNewPassword.requestFocus();
            return;
        }
        if(newPassword2.equals("")){
            Util.showToast(ProverSettingPasswordActivity.this, getString(R.string.change_pass_new2));
            editProverNewPassword2.requestFocus();
            return;
        }
        if(!newPassword.equals(newPassword2)){
            Util.showToast(ProverSettingPasswordActivity.this, getString(R.string.change_pass_new_equals));
            editProverNewPassword2.requestFocus();
            return;
        }
        // With no mem_id saved in "pref_login", the handler ends here with no request and no
        // message.
        if(!mem_id.equals("") && !newPassword.equals("")){
            String url = domain +"/"+app_path+"/app/prover/proverUpdate.do";
            ContentValues values = new ContentValues();
            values.put("mem_id", mem_id);
            // The current password goes as mem_password and the new one as new_password, both
            // encrypted with encKey.
            values.put("mem_password", Util.encrypt(currPassword, encKey));
            values.put("new_password", Util.encrypt(newPassword, encKey));
            values.put("mem_uuid", uuid);

            NetworkTask networkTask = new NetworkTask(url, values, ProverSettingPasswordActivity.this);
            try{
                String return_string = networkTask.execute().get();
                // Like the auth replies, this response is decoded with encKey before parsing; a
                // body that does not yield JSON lands in the catch.
                String decode = Util.base64dec(return_string, encKey);
                JSONObject jsonObject = new JSONObject(decode);
                final int result = jsonObject.getInt("result");
                String message = jsonObject.getString("message");
                if(result == 1){
                    // On success the server's message is replaced by change_pass_end_message.
                    message = getString(R.string.change_pass_end_message);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ProverSettingPasswordActivity.this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(getString(R.string.alert_title_notice));
                builder.setMessage(message);
                builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){

                        if(result == 1){
                            // login() is inherited from ProverBase and runs only for result 1,
                            // after OK is tapped.
                            login();
                        }
                    }
                });

                alertDialog = builder.create();
                alertDialog.show();

            }catch (Exception e){
                Log.d("error", String.valueOf(e.getMessage()));
                Util.showToast(ProverSettingPasswordActivity.this, getString(R.string.string_error_server));
            }
        }
    }

    public void btnProverPasswordCancel_click(View view) {
        // Closes the screen without contacting the server.
        finish();
    }
}
