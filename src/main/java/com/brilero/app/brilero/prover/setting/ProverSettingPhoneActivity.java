/*
 * Changes a prover's phone number and country code. onCreate fills the spinner with the inherited
 * NationList and preselects the entry whose code matches app_lang, defaulting to "82". The change
 * handler maps the selected label back to its value with findValueOf and encrypts nation and
 * number with encKey. It posts them with mem_id and uuid, and after a successful change is
 * acknowledged it opens ProverMainActivity on its setting fragment.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.NetworkTask;
import com.brilero.app.brilero.base.ProverBase;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.prover.ProverMainActivity;

import org.json.JSONObject;

public class ProverSettingPhoneActivity extends ProverBase {
    Spinner spinnerSettingNation;
    EditText editProverChangePhone;
    Button btnProverPhoneChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prover_setting_phone);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.change_phone_title));

        super.initd(ProverSettingPhoneActivity.this);

        spinnerSettingNation = findViewById(R.id.spinnerSettingNation);
        editProverChangePhone = findViewById(R.id.editProverChangePhone);
        btnProverPhoneChange = findViewById(R.id.btnProverPhoneChange);

        // NationList must be assigned before the adapter below is built, since the adapter and
        // findIndexOf both read it.
        NationList = super.getAppInitNation();

        // "82" is the fallback: "eng", "chn", "jpn" and "esp" overwrite it with their own code, so
        // "jpn" gives "81", while any other app_lang value leaves "82".
        nationCode = "82";
        switch (app_lang){
            case "eng":
                nationCode = "1";
                break;
            case "chn":
                nationCode = "86";
                break;
            case "jpn":
                nationCode = "81";
                break;
            case "esp":
                nationCode = "34";
                break;
        }

        ArrayAdapter aa = new ArrayAdapter(this, R.layout.view_spinner_item, NationList);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerSettingNation.setAdapter(aa);
        // findIndexOf turns the code into a list position, which setSelection uses directly.
        int nationIdx = findIndexOf(NationList, nationCode);
        spinnerSettingNation.setSelection(nationIdx);
    }

    public void btnProverPhoneChange_click(View view) {
        SharedPreferences spPF = getSharedPreferences("pref_login", Activity.MODE_PRIVATE);
        String mem_id = spPF.getString("mem_id", "");

        // The selected item is the display label; it is turned back into the value sent to the
        // server by findValueOf below.
        String nation = Util.nvl(spinnerSettingNation.getSelectedItem());
        String newPhone = Util.nvl(editProverChangePhone.getText().toString());

        // An empty selection shows a nation prompt and moves focus to the spinner before any
        // request.
        if(nation.length() == 0){
            Util.showToast(ProverSettingPhoneActivity.this, getString(R.string.join_alert_mem_nation));
            spinnerSettingNation.requestFocus();
            return;
        }
        if(newPhone.length() == 0){
            Util.showToast(ProverSettingPhoneActivity.this, getString(R.string.join_alert_mem_phone));
            editProverChangePhone.requestFocus();
            return;
        }

        // The mapped value, not the label, is what gets encrypted and sent as mem_nation.
        String nationValue = super.findValueOf(NationList, nation);

        String url = domain +"/"+app_path+"/app/prover/proverPhoneUpdate.do";
        ContentValues values = new ContentValues();
        values.put("mem_id", mem_id);
        values.put("mem_uuid", uuid);
        values.put("mem_nation", Util.encrypt(nationValue, encKey));
        values.put("mem_phone", Util.encrypt(newPhone, encKey));

        NetworkTask networkTask = new NetworkTask(url, values, ProverSettingPhoneActivity.this);

        try{
            String return_string = networkTask.execute().get();

            // The reply is parsed as JSON directly, without base64dec; a body that is not JSON
            // ends in the catch with the server-error toast.
            JSONObject jsonObject = new JSONObject(return_string);

            // Declared final so the OK listener below can read it.
            final int result = jsonObject.getInt("result");
            String message = jsonObject.getString("message");
            if(result == 1){
                // On success the server's message is replaced by change_phone_end_message.
                message = getString(R.string.change_phone_end_message);
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(ProverSettingPhoneActivity.this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(getString(R.string.alert_title_notice));
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){
                    // Only result 1 navigates, and only once OK is tapped; any other result just
                    // closes the dialog.
                    if(result == 1){
                        Intent intent = new Intent(ProverSettingPhoneActivity.this, ProverMainActivity.class);
                        intent.putExtra("goFragment","setting");
                        startActivity(intent);
                    }
                }
            });
            alertDialog = builder.create();
            alertDialog.show();

        }catch (Exception e){
            Log.d("error", String.valueOf(e.getMessage()));
            Util.showToast(ProverSettingPhoneActivity.this, getString(R.string.string_error_server));
        }
    }
}
