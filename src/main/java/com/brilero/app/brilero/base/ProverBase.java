/*
 * Activity base for signed-in screens that checks login and phone verification flags in pref_login
 * and handles logout and re-login. The check methods send the user to the login or
 * phone-verification screen and return false when a flag is unset, so callers should stop on
 * false. The up button finishes the screen instead of navigating up.
 */
package com.brilero.app.brilero.base;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.MenuItem;

import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.login.LoginActivity;
import com.brilero.app.brilero.login.auth.InitAuthPhoneActivity;

import java.util.Map;

import org.json.JSONObject;

public class ProverBase extends AppBase {

    /**
     * Delegates to checkMember, which reads only preferences and ignores the context.
     */
    public boolean checkLoginMember(Context context){ return checkMember(context); }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A missing mem_login flag counts as logged out; login() is started and false returned.
     */
    public boolean checkMember(Context context) {
        SharedPreferences pref = getSharedPreferences("pref_login", MODE_PRIVATE);
        boolean memLogin = pref.getBoolean("mem_login", false);
        if(!memLogin) {
            login();
            return false;
        }
        return true;
    }

    public boolean checkAuthPhone(Context context) {
        // 회원 정보 조회
        SharedPreferences pref = getSharedPreferences("pref_login", MODE_PRIVATE);
        int mem_authPhone =  pref.getInt("mem_authPhone", 0);
        // Zero, which is also the value when the key is absent, opens phone verification from the
        // given context.
        if(mem_authPhone == 0) {
            context.startActivity(new Intent(context, InitAuthPhoneActivity.class));
            return false;
        }
        return true;
    }

    /**
     * 로그아웃
     *
     * @param activity
     */
    public void logoutNoUUID(Activity activity) {
        // Clears the auth, PIN, address and login flags but leaves mem_id in place, then opens the
        // login screen without finishing this one.
        SharedPreferences.Editor editor = activity.getSharedPreferences("pref_login", MODE_PRIVATE).edit();
        editor.putInt("mem_authYn", 0);
        editor.putInt("mem_authPhone", 0);
        editor.putInt("mem_pincode", 0);
        editor.putInt("pin_isEnabled", 0);
        editor.putString("xsc_address", null);
        editor.putInt("ProverMainAddress", 0);
        editor.putBoolean("mem_loginPincode", false);
        editor.putBoolean("mem_login", false);
        editor.commit();
        startActivity(new Intent(activity, LoginActivity.class));
    }

    /**
     * 재로그인
     *
     * @param object
     * @return true, false (로그인 결과)
     */
    public boolean getReAuthLogin(Map<String, Object> object) {
        // The map must hold an Activity under "activity", since the cast and the preference read
        // need it. The string values pass through Util.nvl.
        Activity activity = (Activity) object.get("activity");
        String domain = Util.nvl(object.get("domain"));
        String app_path = Util.nvl(object.get("app_path"));
        String uuid = Util.nvl(object.get("uuid"));
        String encKey = Util.nvl(object.get("encKey"));
        String mem_id = activity.getSharedPreferences("pref_login", MODE_PRIVATE).getString("mem_id", "");
        String url = domain + "/" + app_path + "/app/brilero/proverReLoginProcess.do";
        ContentValues values = new ContentValues();
        values.put("mem_id", mem_id);
        values.put("mem_uuid", uuid);
        values.put("mem_os", Util.getOSVersion());
        // The activity as context shows a loading dialog while get() waits for the reply.
        NetworkTask networkTask = new NetworkTask(url, values, activity);
        try {
            String aesJson = networkTask.execute().get();
            JSONObject jsonObject = new JSONObject(aesJson);
            int result = jsonObject.getInt("result");
            // Any nonzero result counts as a successful re-login. A parse or network exception
            // falls through to false.
            return result != 0;
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences.Editor editor = getSharedPreferences("pref_login", MODE_PRIVATE).edit();
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
