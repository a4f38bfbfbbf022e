/*
 * Fragment base for signed-in screens with its own native key access and a logout. It shares the
 * pref_login keys used by ProverBase, so a logout from either side resets the same flags.
 */
package com.brilero.app.brilero.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.brilero.app.brilero.common.LanguageUtil;
import com.brilero.app.brilero.login.LoginActivity;

public class ProverFragment extends Fragment {

    static {
        // Loads the same library as AppBase, so getNativeKey resolves here too.
        System.loadLibrary("keys");
    }
    public native String getNativeKey();

    protected AppBase appBase;
    public LanguageUtil languageUtil;
    public AlertDialog alertDialog;


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Getting reference to SharedPreferences
        SharedPreferences pref = getActivity().getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // profileImgName is cleared each time any such fragment is destroyed.
        editor.putString("profileImgName", null); // 값을 null로 초기화;
        // Saving string
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }



    /**
     * 로그아웃
     *
     * @param activity
     */
    public void logoutNoUUID(Activity activity) {
        // Writes the same keys and values as ProverBase.logoutNoUUID and keeps mem_id.
        SharedPreferences.Editor editor = activity.getSharedPreferences("pref_login", Context.MODE_PRIVATE).edit();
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

}
