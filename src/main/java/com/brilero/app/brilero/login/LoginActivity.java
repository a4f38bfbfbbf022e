/*
 * Login screen and entry point to ProverMainActivity. onCreate fills the ID box from the
 * "pref_login" preferences, passing the stored mem_id through Util.decrypt, and opens the main
 * screen at once when mem_login is true. btnLogin_click sends ID, password, uuid and OS version to
 * prover_LoginProcess.do through a NetworkTask that is given the handler. The reply comes back as
 * a String in msg.obj and goes to processHandler. processHandler records the outcome in the same
 * preferences: on success it writes mem_login true along with the ids and poi_cd, and on result 0
 * it writes mem_login false and shows an alert.
 */
package com.brilero.app.brilero.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.AppBase;
import com.brilero.app.brilero.base.NetworkTask;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.join.JoinActivity;
import com.brilero.app.brilero.prover.ProverMainActivity;
import com.brilero.app.brilero.service.RunTimeDay;

import org.json.JSONObject;

@SuppressLint("ParcelCreator")
public class LoginActivity extends AppBase {
    EditText editLoginID, editLoginPW;
    Button btnLogin, btnFindID, btnFindPW, btnLoginJoin;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 세로고정
        super.initd(this);
        editLoginID = (EditText) findViewById(R.id.editLoginID);
        editLoginPW = (EditText) findViewById(R.id.editLoginPW);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnFindID = (Button) findViewById(R.id.btnFindID);
        btnFindPW = (Button) findViewById(R.id.btnFindPW);
        btnLoginJoin = (Button) findViewById(R.id.btnLoginJoin);

        // The "pref_login" file is shared with processHandler, which writes mem_id, mem_encid,
        // mem_login and poi_cd into it.
        SharedPreferences prefs = getSharedPreferences("pref_login", MODE_PRIVATE);
        String loginid = prefs.getString("mem_id", "");
        boolean loginflag = prefs.getBoolean("mem_login", false);

        // 복호화하여 아이디 셋팅하고 로그인 처리되어 있다면 자동로그인
        loginid = Util.decrypt(loginid, encKey);
        editLoginID.setText(loginid);

        // This activity is not finished before ProverMainActivity starts, so it stays beneath the
        // main screen.
        if (loginflag)
        {
            startActivity(new Intent(this, ProverMainActivity.class));
        }
    }

    public void btnLogin_click (View view) {
        // An empty ID returns before the password is looked at. A request is built only when both
        // fields are non-empty.
        String id = Util.nvl(editLoginID.getText().toString());
        String password = Util.nvl(editLoginPW.getText().toString());

        if (id.length() == 0) {
            Util.showToast(this, getString(R.string.join_alert_mem_id));
            editLoginID.requestFocus();
            return;
        } else if(password.equals("")) {
            Util.showToast(this, getString(R.string.join_alert_mem_password));
            editLoginPW.requestFocus();
            return;
        }

        if(!id.equals("") && !password.equals("")) {
            // 서버로 로그인값 전송 url
            String url = domain + "/" + app_path + "/app/brilero/prover_LoginProcess.do";
            ContentValues values = new ContentValues();
            values.put("mem_id", Util.encrypt(id, encKey));
            values.put("mem_password", Util.encrypt(password, encKey));
            values.put("mem_uuid", uuid);
            values.put("mem_os", Util.getOSVersion());

            // Unlike the find screens, no get() is called on the task. The reply is taken from
            // handler, whose handleMessage passes msg.obj on to processHandler.
            NetworkTask networkTask = new NetworkTask(url, values, this, handler);
            try {
                networkTask.execute();
            }  catch (Exception e) {
                Log.d("error", e.getMessage());
            }
        }
    }

    /**
     * Created with the no-argument constructor inside an activity field, so it uses the looper of
     * the thread that builds the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final String obj = (String)msg.obj;
            // 로그인 처리 함수 호출
            processHandler(obj);
        }
    };

    // 이거 서버에서 response 보내는걸 받는 부분임
    private void processHandler(String obj) {
        // The editor is opened before parsing and committed after the try, so any puts made before
        // an exception are still saved. On result 0, mem_login false is written.
        SharedPreferences.Editor editor = getSharedPreferences("pref_login", MODE_PRIVATE).edit();
        try {
            JSONObject json = new JSONObject(obj);
            final int result_cd = json.getInt("result");

            // Only 0 counts as failure. Any other value, not just 1, takes the success branch.
            if(result_cd == 0) {
                editor.putBoolean("mem_login", false);

                AlertDialog.Builder builder_login = new AlertDialog.Builder (this);
                builder_login.setIcon (android.R.drawable.ic_dialog_alert);
                builder_login.setTitle (getString(R.string.alert_title_notice));
                builder_login.setMessage (json.getString("message"));
                builder_login.setPositiveButton (getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                    }
                });
                alertDialog = builder_login.create();
                alertDialog.show();
            } else //로그인성공시
            {
                // getString throws if mem_id, mem_encid or poi_cd is missing, before any put in
                // this branch, so such a reply leaves the saved login untouched. If mem_encid or
                // poi_cd is missing, the inherited mem_id already holds the new encrypted value.
                mem_id = json.getString("mem_id");
                // The saved and passed-on mem_id is the Util.encrypt result with encKey. onCreate
                // later passes it to Util.decrypt to fill the ID box.
                mem_id = Util.encrypt(mem_id, encKey);
                String mem_encid = json.getString("mem_encid");
                String poiCd = Util.nvl(json.getString("poi_cd"));
                Boolean runTimeFlag = json.optBoolean("runTimeFlag", false);
                // 셋팅
                editor.putString("mem_id", mem_id);
                editor.putString("mem_encid", mem_encid);
                editor.putString("mem_encid", mem_encid);
                editor.putBoolean("mem_login", true);
                editor.putString("poi_cd", poiCd);

                // UUID 저장
                RunTimeDay runTimeDay = new RunTimeDay();
                runTimeDay.saveRunTime(this, 0, mem_id, Util.getStrUUID(this));

                startActivity(new Intent(this, ProverMainActivity.class));
            }
        } catch (Exception e)	{
            Log.d("error", e.getMessage());
            Util.showToast(this, getString(R.string.string_error_server));
        }
        // commit() writes synchronously and runs on every path through this method: success,
        // result 0 or a caught exception.
        editor.commit();
    }

    /**
     * These three buttons each open their screen on top of this one without finishing it.
     */
    public void btnFindID_click(View view) {
        Intent it = new Intent(this, FindIDActivity.class);
        startActivity(it);
    }

    public void btnFindPW_click(View view) {
        Intent it = new Intent(this, FindPWActivity.class);
        startActivity(it);
    }

    public void btnLoginJoin_click(View view) {
        Intent it = new Intent(this, JoinActivity.class);
        startActivity(it);
    }

    @Override
    public void onBackPressed() {
        // 뒤로가기 비활성화
    }
}
