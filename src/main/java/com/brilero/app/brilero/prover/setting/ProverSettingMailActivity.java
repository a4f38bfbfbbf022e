/*
 * Lets a logged-in prover change their e-mail address through two button handlers that call the
 * server. The auth handler posts the typed address, encrypted with encKey, with the stored mem_id
 * and the inherited uuid. On result 1 it swaps its own button for the auth input layout. The
 * change handler posts the same three fields to the update endpoint and opens ProverMainActivity
 * on its setting fragment once the success notice is dismissed. Both handlers read mem_id from
 * "pref_login" and wait for the reply before parsing it as JSON.
 */
package com.brilero.app.brilero.prover.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.NetworkTask;
import com.brilero.app.brilero.base.ProverBase;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.prover.ProverMainActivity;

import org.json.JSONObject;

public class ProverSettingMailActivity extends ProverBase {
    EditText editProverChangeMail;
    EditText editProverMailAuthCode;
    Button btnProverMailAuthComfirm;
    Button btnProverMailChange;
    LinearLayout layoutAuthInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prover_setting_mail);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.change_mail_title));

        super.initd(ProverSettingMailActivity.this);

        editProverChangeMail = findViewById(R.id.editProverChangeMail);
        btnProverMailChange = findViewById(R.id.btnProverMailChange);
        btnProverMailAuthComfirm = findViewById(R.id.btnProverMailAuthComfirm);
        layoutAuthInput = findViewById(R.id.layoutAuthInput);
    }

    /**
     * Sends the auth request only when the address field is not empty. It uses "result" only to
     * decide whether to reveal the auth input, and shows the dialog with the server's message for
     * every parsed reply, success or not.
     */
    public void btnProverMailAuthComfirm_click(View view) {
        SharedPreferences spPF = getSharedPreferences("pref_login", Activity.MODE_PRIVATE);
        String mem_id = spPF.getString("mem_id", "");

        String newEmail = Util.nvl(editProverChangeMail.getText().toString());

        // An empty address shows a prompt, moves focus back to the field and returns before any
        // request is built.
        if(newEmail.length() == 0){
            Util.showToast(ProverSettingMailActivity.this, getString(R.string.string_change_mail_desc));
            editProverChangeMail.requestFocus();
            return;
        }

        // The inherited domain and app_path are joined with single slashes, so a trailing slash on
        // either would give a double slash in the path.
        String url = domain +"/"+app_path+"/app/prover/proverChangeMailAuth.do";

        ContentValues values = new ContentValues();
        values.put("mem_id", mem_id);
        values.put("new_email", Util.encrypt(newEmail, encKey));
        values.put("mem_uuid", uuid);

        NetworkTask networkTask = new NetworkTask(url, values, ProverSettingMailActivity.this);
        try{
            // get() waits for the task's response, so the parsing below runs only once the reply
            // string is available.
            String return_string = networkTask.execute().get();
            // The reply is decoded with encKey before parsing; anything that does not yield JSON
            // with an int "result" and a "message" throws and ends in the catch block.
            String decode = Util.base64dec(return_string, encKey);

            JSONObject jsonObject = new JSONObject(decode);
            int result = jsonObject.getInt("result");

            if(result == 1){
                // Hiding the button on success keeps a second auth request from being sent from
                // this screen.
                btnProverMailAuthComfirm.setVisibility(View.GONE);
                layoutAuthInput.setVisibility(View.VISIBLE);
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(ProverSettingMailActivity.this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(getString(R.string.alert_title_notice));
            builder.setMessage(jsonObject.getString("message"));
            builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){}
            });
            alertDialog = builder.create();
            alertDialog.show();

        }catch (Exception e){
            // String.valueOf turns a null exception message into the text "null" for the log.
            Log.d("error", String.valueOf(e.getMessage()));
            Util.showToast(ProverSettingMailActivity.this, getString(R.string.string_error_server));
        }
    }

    /**
     * Posts the same fields as the auth request, but to the update endpoint; on success the dialog
     * text is replaced by a local string and its OK button navigates away.
     */
    public void btnProverMailChange_click(View view) {
        SharedPreferences spPF = getSharedPreferences("pref_login", Activity.MODE_PRIVATE);
        String mem_id = spPF.getString("mem_id", "");

        String newEmail = Util.nvl(editProverChangeMail.getText().toString());

        if(newEmail.length() == 0){
            Util.showToast(ProverSettingMailActivity.this, getString(R.string.string_change_mail_desc));
            editProverChangeMail.requestFocus();
            return;
        }

        if(!newEmail.equals("")){
            String url = domain +"/"+app_path+"/app/prover/proverEmailUpdate.do";

            ContentValues values = new ContentValues();
            values.put("mem_id", mem_id);
            values.put("new_email", Util.encrypt(newEmail, encKey));
            values.put("mem_uuid", uuid);

            NetworkTask networkTask = new NetworkTask(url, values, ProverSettingMailActivity.this);

            try{
                String return_string = networkTask.execute().get();

                // Unlike the auth reply, this response is parsed as JSON directly, without
                // base64dec.
                JSONObject jsonObject = new JSONObject(return_string);

                // Declared final so the anonymous click listener below can read it.
                final int result = jsonObject.getInt("result");
                String message = jsonObject.getString("message");
                if(result == 1){
                    // On success the server's message is dropped in favour of the localized
                    // change_mail_end_message.
                    message = getString(R.string.change_mail_end_message);
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(ProverSettingMailActivity.this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(getString(R.string.alert_title_notice));
                builder.setMessage(message);
                builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        // Navigation happens only for result 1 and only after OK is tapped; for
                        // any other result the dialog just closes.
                        if(result == 1){
                            Intent intent = new Intent(ProverSettingMailActivity.this, ProverMainActivity.class);
                            intent.putExtra("goFragment","setting");
                            startActivity(intent);
                        }
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();

            }catch (Exception e){
                Log.d("error", String.valueOf(e.getMessage()));
                Util.showToast(ProverSettingMailActivity.this, getString(R.string.string_error_server));
            }
        }
    }
}
