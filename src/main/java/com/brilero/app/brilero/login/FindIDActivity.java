/*
 * Screen for recovering a member ID. onCreate binds the views, fills the nation spinner from
 * getAppInitNation() and preselects the entry matching a nationCode chosen from app_lang.
 * btnFindID_click checks that email, nation and phone are non-empty, maps the spinner selection
 * back through findValueOf, and sends the fields with the device uuid to proverFindID.do. It then
 * shows the server's "message" in an alert. Fields such as domain, app_path, app_lang, encKey,
 * uuid, NationList, nationCode, builder and alertDialog are not declared here; they are inherited
 * and read after initd(this).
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

public class FindIDActivity extends AppBase {
    EditText editFindIDEmail, editFindIDPhone;
    Spinner spinnerFindIDNation;
    Button btnFindID, btnFindIDLogin;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_id);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 세로고정
        super.initd(this);
        editFindIDEmail = (EditText) findViewById(R.id.editFindIDEmail);
        editFindIDPhone = (EditText) findViewById(R.id.editFindIDPhone);
        spinnerFindIDNation = (Spinner) findViewById(R.id.spinnerFindIDNation);
        btnFindID = (Button) findViewById(R.id.btnFindID);
        btnFindIDLogin = (Button) findViewById(R.id.btnFindIDLogin);

        // NationList is reloaded each time the screen is created, and the adapter, findIndexOf and
        // findValueOf below all work on this same list, so a spinner position and its looked-up
        // value stay in step.
        NationList = super.getAppInitNation();
        // Default nation code. The switch overrides it only for "eng", "chn", "jpn" and "esp", so
        // "kor" and any other app_lang value keep "82".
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
        // The items are KeyValueVo objects, shown with the white item layout when closed and the
        // platform's standard drop-down layout when open.
        SpinnerNation = new ArrayAdapter<KeyValueVo> (this, R.layout.view_spinner_item_white, NationList);
        SpinnerNation.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        spinnerFindIDNation.setAdapter (SpinnerNation);

        // The spinner starts at whatever position findIndexOf returns for nationCode. For example,
        // app_lang "jpn" sets nationCode to "81" and selects that entry.
        int listposition = findIndexOf(NationList, nationCode);
        spinnerFindIDNation.setSelection(listposition);
    }

    public void btnFindID_click (View view) {
        // The inputs are read once per click. The checks below run in the order email, nation,
        // phone and stop at the first empty one, showing its toast and moving focus to that view.
        String editEmail     = Util.nvl(editFindIDEmail.getText().toString(), "");
        String editNation    = Util.nvl(spinnerFindIDNation.getSelectedItem());
        String editPhone     = Util.nvl(editFindIDPhone.getText().toString(), "");

        if (editEmail.length() == 0) {
            Util.showToast(this, getString(R.string.join_alert_mem_email));
            editFindIDEmail.requestFocus();
            return;
        }

        if (editNation.length() == 0) {
            Util.showToast(this, getString(R.string.join_alert_mem_nation));
            spinnerFindIDNation.requestFocus();
            return;
        }

        if (editPhone.length() == 0) {
            Util.showToast (this, getString(R.string.join_alert_mem_phone));
            editFindIDPhone.requestFocus();
            return;
        }

        // The selected item's display string is replaced by the value findValueOf pairs with it in
        // NationList, and that value is what gets sent as mem_nation.
        editNation = super.findValueOf(NationList, editNation);

        String url = domain + "/" + app_path + "/app/prover/proverFindID.do";  // 서버로 값전송하는 jsp주소
        // Email, nation and phone each go through Util.encrypt with encKey, while mem_uuid is sent
        // unchanged.
        ContentValues values = new ContentValues();
        values.put("mem_email", Util.encrypt(editEmail, encKey));
        values.put("mem_nation", Util.encrypt(editNation, encKey));
        values.put("mem_phone", Util.encrypt(editPhone, encKey));
        values.put("mem_uuid", uuid);

        NetworkTask networkTask = new NetworkTask(url, values, this);
        try {
            // The string from execute().get() is parsed as JSON directly in this call, without the
            // Util.base64dec step that the password screen applies to its reply.
            String result = networkTask.execute().get();
            JSONObject json = new JSONObject(result);

            int result_cd = json.getInt("result");
            String result_msg = json.getString("message");

            // The inherited builder is reconfigured for every response. Its OK button only
            // dismisses the dialog, so the user stays on this screen.
            builder.setIcon (android.R.drawable.ic_dialog_alert);
            builder.setTitle (getString(R.string.alert_title_notice));
            builder.setMessage (result_msg);
            builder.setPositiveButton (getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick (DialogInterface dialog, int which) {
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            // Any failure (network, JSON, missing "result" or "message") is logged and shown as a
            // server error.
            Log.d("error", e.getMessage());
            Util.showToast(this, getString(R.string.string_error_server));
        }
    }

    public void btnLogin_click(View view) {
        // Returning to the login flow is left to the inherited login().
        super.login();
    }



}
