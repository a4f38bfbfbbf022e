/*
 * Startup routing screen that pins the app to Chinese and records server addresses before sending
 * the user on. It saves "chn" as app_lang before calling initd, so initd reads that value and
 * picks the "cn" path. A view intent goes to JoinActivity with its refcode query parameter, and
 * any other launch goes to LoginActivity.
 */
package com.brilero.app.brilero;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.brilero.app.brilero.base.AppBase;
import com.brilero.app.brilero.common.LanguageUtil;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.join.JoinActivity;
import com.brilero.app.brilero.login.LoginActivity;

public class MainActivity extends AppBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        SharedPreferences.Editor pref = getSharedPreferences("pref_login",MODE_PRIVATE).edit();

        languageUtil = new LanguageUtil(this);
        languageUtil.setSystemLanguage("chn");

        // The language must be committed before super.initd runs, because initd reads app_lang
        // from pref_config to choose app_path.
        SharedPreferences.Editor config = getSharedPreferences("pref_config", MODE_PRIVATE).edit();
        config.putString("app_lang", "chn");
        config.commit();

        super.initd(this);

        // Each resource holds a comma-separated list, and Util.getIP receives it as an array.
        pref.putString("api_server", Util.getIP(getString(R.string.xsc_api).split(",")));
        pref.putString("core_server", Util.getIP(getString(R.string.xsc_core).split(",")));

        pref.putBoolean("runTimeFlag", false);
        pref.commit();

        Intent intent = getIntent();
        String action = intent.getAction();

        // A view intent whose data carries a refcode parameter opens joining, with Util.nvl
        // applied to the value.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            String refcode = uri.getQueryParameter("refcode");
            Intent JoinIntent = new Intent(MainActivity.this, JoinActivity.class);
            JoinIntent.putExtra("refcode", Util.nvl(refcode));
            startActivity(JoinIntent);
        } else {
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
        }
    }
}
