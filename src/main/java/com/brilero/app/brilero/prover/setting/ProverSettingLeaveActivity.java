/*
 * Lets a signed-in prover end their membership. A non-empty password is required, a confirmation
 * dialog comes before the request, and proverLeave posts the member id, the password and a captcha
 * to the proverLeave endpoint, with the password and captcha encrypted with encKey. The reply
 * comes back through handler, is decoded with Util.base64dec and parsed as JSON. A result of 1
 * clears the pref_login and pref_config preferences. The server's message is then shown in a
 * dialog whose OK calls login only after that success. domain, app_path, encKey, builder,
 * alertDialog, getCaptcha and login are inherited.
 */
package com.brilero.app.brilero.prover.setting;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.ProverBase;
import com.brilero.app.brilero.common.Util;

import org.json.JSONObject;

public class ProverSettingLeaveActivity extends ProverBase {

    EditText editProverLeavePassword;
    Button btnProverLeave;
    Button btnProverLeaveCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prover_setting_leave);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.leave_title));
        editProverLeavePassword = (EditText)findViewById(R.id.editProverLeavePassword);
        btnProverLeave = (Button)findViewById(R.id.btnProverLeave);
        btnProverLeaveCancel = (Button)findViewById(R.id.btnProverLeaveCancel);

       super.initd(this);
    }

    public void btnProverLeaveCancel_click(View v) {
        finish();
    }

    /**
     * The password is checked before the dialog is shown; cancel in the dialog finishes this
     * screen rather than only closing the dialog.
     */
    public void btnProverLeave_click(View v) {
        if ( Util.nvl(editProverLeavePassword.getText().toString()).length() == 0 ) {
            Util.showToast(this, getString(R.string.join_alert_mem_password));
            editProverLeavePassword.requestFocus();
        } else {
            android.app.AlertDialog.Builder alt_bld = new android.app.AlertDialog.Builder(this);
            alt_bld.setIcon(android.R.drawable.ic_dialog_alert);
            alt_bld.setTitle(getString(R.string.alert_title_notice));
            alt_bld.setMessage(getString(R.string.leave_message));
            alt_bld.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ProverSettingLeaveActivity.this.finish();
                }
            });
            alt_bld.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    proverLeave();
                }
            });
            alertDialog = alt_bld.create();
            alertDialog.show();
        }
    }

    /**
     * Checks the password again because it runs after the dialog; memId comes from pref_login, and
     * nothing is sent when it is empty.
     */
    private void proverLeave() {
        SharedPreferences spfLogin = getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        String memId = spfLogin.getString("mem_id", "");
        String memPassword = Util.nvl(editProverLeavePassword.getText().toString());

        if (memPassword.length() == 0) {
            Util.showToast(this, getString(R.string.join_alert_mem_password));
            editProverLeavePassword.requestFocus();
            return;
        }

        String captcha = super.getCaptcha(this);

        if (!memId.equals("") && !memPassword.equals("")) {

            // The endpoint is domain/app_path/app/prover/proverLeave.do, built from the inherited
            // values.
            String urlstring = String.format("%s/%s/app/prover/proverLeave.do", domain, app_path) ;

            ContentValues values = new ContentValues();
            values.put("mem_id", memId);
            // The password and captcha are encrypted with encKey, and the member id is sent as
            // plain text.
            values.put("mem_password", Util.encrypt(memPassword, encKey));
            values.put("captcha", Util.encrypt(captcha, encKey));

            // The task posts values in the background and replies through handler; a failure to
            // start is only logged.
            com.brilero.app.brilero.base.NetworkTask networkTask = new com.brilero.app.brilero.base.NetworkTask(urlstring, values, this, handler);
            try {
                networkTask.execute();
            } catch (Exception ex) {
                Log.d("error", ex.getMessage());
            }
        }
    }

    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            // Util.nvl turns msg.obj into the string that processHandler compares with the empty
            // string.
            String res = Util.nvl(msg.obj);
            processHandler(res);
        }
    };

    private void processHandler(String res) {
        try {
            // An empty reply shows the server error toast and no dialog.
            if (res.equals("") ) {
                Util.showToast(this, getString(R.string.string_error_server));
            }else {
                // The body is decoded with encKey before parsing; a decode or parse failure, or a
                // missing result or message, is only logged and shows nothing.
                String jsonString = Util.base64dec(res, encKey);
                JSONObject obj = new JSONObject(jsonString);

                final int result = obj.getInt("result");
                final String message = obj.getString("message");

                // Only result 1 clears both preference files, which removes the stored login data
                // and the configuration; commit writes them before the dialog appears.
                if ( result == 1 ) {
                    SharedPreferences spfLogin = getSharedPreferences("pref_login", Context.MODE_PRIVATE);
                    SharedPreferences.Editor loginEditor = spfLogin.edit();
                    loginEditor.clear();
                    loginEditor.commit();

                    SharedPreferences spfVersion = getSharedPreferences("pref_config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor configEditor = spfVersion.edit();
                    configEditor.clear();
                    configEditor.commit();
                }

                // The dialog with the server's message is shown for every parsed reply, whether it
                // succeeded or not.
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(getString(R.string.alert_title_notice));
                builder.setMessage(message);
                builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // result is final so the listener can capture it; login runs only after a
                        // successful leave.
                        if (result == 1) {
                            login();
                        }
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();


            }
        }catch(Exception ex) {
            Log.d("error", ex.getMessage());
        }
    }

}
