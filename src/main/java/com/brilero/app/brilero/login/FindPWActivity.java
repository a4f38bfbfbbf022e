/*
 * Password-recovery screen following the same pattern as the ID screen, with the member ID as an
 * extra required field. onCreate binds views, loads the nation list and preselects the entry for a
 * nationCode picked from app_lang. btnFindPW_click validates ID, email, nation and phone in that
 * order and sends them with uuid to proverFindPass.do. It passes the reply through Util.base64dec
 * with encKey before parsing it as JSON. The server's message appears in an alert whose OK button
 * calls login() only when result is 1.
 */
package com.brilero.app.brilero.login;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.AppBase;
import com.brilero.app.brilero.base.NetworkTask;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.common.vo.KeyValueVo;

import org.json.JSONObject;

public class FindPWActivity extends AppBase {
    EditText editFindPWID, editFindPWEmail, editFindPWPhone;
    Spinner spinnerFindPWNation;
    Button btnFindPW, btnFindPWLogin;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pw);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 세로고정
        super.initd(this);
        editFindPWID = (EditText) findViewById(R.id.editFindPWID);
        editFindPWEmail = (EditText) findViewById(R.id.editFindPWEmail);
        editFindPWPhone = (EditText) findViewById(R.id.editFindPWPhone);
        spinnerFindPWNation = (Spinner) findViewById(R.id.spinnerFindPWNation);
        btnFindPW = (Button) findViewById(R.id.btnFindPW);
        btnFindPWLogin = (Button) findViewById(R.id.btnFindPWLogin);

        NationList = super.getAppInitNation();
        // Default nation code. Only "eng", "chn", "jpn" and "esp" override it, so "kor" and
        // unlisted languages keep "82".
        nationCode = "82";
        switch (app_lang) {
            case "kor":
                break;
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

        ArrayAdapter<KeyValueVo> SpinnerNation;
        // The adapter wraps the same NationList that findIndexOf and findValueOf search, so
        // positions and values match.
        SpinnerNation = new ArrayAdapter<KeyValueVo> (this, R.layout.view_spinner_item_white, NationList);
        SpinnerNation.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        spinnerFindPWNation.setAdapter (SpinnerNation);

        // Preselects the position findIndexOf gives for nationCode. For example, app_lang "eng"
        // yields "1".
        int listposition = findIndexOf(NationList, nationCode);
        spinnerFindPWNation.setSelection(listposition);
    }

    public void btnFindPW_click (View view) {
        // The else-if chain below stops at the first empty field. If the ID is filled but the
        // email is empty, it shows join_alert_mem_email and focuses editFindPWEmail without
        // checking nation or phone.
        String editID       = Util.nvl(editFindPWID.getText().toString(), "");
        String editEmail    = Util.nvl(editFindPWEmail.getText().toString(), "");
        String editNation   = Util.nvl(spinnerFindPWNation.getSelectedItem());
        String editPhone    = Util.nvl(editFindPWPhone.getText().toString(), "");

        if (editID.length() == 0) {
            Util.showToast(this, getString(R.string.join_alert_mem_id));
            editFindPWID.requestFocus();
            return;
        } else if (editEmail.length() == 0) {
            Util.showToast(this, getString(R.string.join_alert_mem_email));
            editFindPWEmail.requestFocus();
            return;
        } else if (editNation.length() == 0) {
            Util.showToast(this, getString(R.string.join_alert_mem_nation));
            spinnerFindPWNation.requestFocus();
            return;
        } else if (editPhone.length() == 0) {
            Util.showToast (this, getString(R.string.join_alert_mem_phone));
            editFindPWPhone.requestFocus();
            return;
        }

        // The spinner's display string is swapped for its paired value from NationList, which is
        // what the server receives as mem_nation.
        editNation = super.findValueOf(NationList, editNation);

        String url = domain + "/" + app_path + "/app/prover/proverFindPass.do";  // 서버로 값전송하는 jsp주소
        // ID, email, nation and phone are each passed through Util.encrypt with encKey, while
        // mem_uuid is sent as is.
        ContentValues values = new ContentValues();
        values.put("mem_id", Util.encrypt(editID, encKey));
        values.put("mem_email", Util.encrypt(editEmail, encKey));
        values.put("mem_nation", Util.encrypt(editNation, encKey));
        values.put("mem_phone", Util.encrypt(editPhone, encKey));
        values.put("mem_uuid", uuid);

        NetworkTask networkTask = new NetworkTask(url, values, this);
        try {
            String result = networkTask.execute().get();
            // The reply is decoded with Util.base64dec and encKey before parsing. A failure in the
            // request, decoding or parsing skips the dialog and falls to the catch below.
            result = Util.base64dec(result, encKey);
            final JSONObject json = new JSONObject(result);

            // result_cd is final so the anonymous OK listener can still read it when the button is
            // pressed later.
            final int result_cd = json.getInt("result");
            String result_msg = json.getString("message");

            builder.setIcon (android.R.drawable.ic_dialog_alert);
            builder.setTitle (getString(R.string.alert_title_notice));
            builder.setMessage (result_msg);
            builder.setPositiveButton (getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick (DialogInterface dialog, int which) {
                    // Only a result of 1 moves on to login(). Any other code just closes the
                    // dialog and leaves the user here to correct the inputs.
                    if (result_cd == 1)
                    {
                        login();
                    }
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            // Decoding, JSON or network failures are logged and shown as a server error.
            Log.d("error", e.getMessage());
            Util.showToast(this, getString(R.string.string_error_server));
        }
    }

    public void btnLogin_click(View view) {
        // Returning to login is delegated to the inherited login().
        super.login();
    }


}
