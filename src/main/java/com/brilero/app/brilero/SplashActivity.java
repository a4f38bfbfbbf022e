package com.brilero.app.brilero;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.brilero.app.brilero.base.AppBase;
import com.brilero.app.brilero.common.LanguageUtil;

/**
 * Entry screen. It applies the saved language and asks for storage read and write permission, and
 * moves to MainActivity when both are granted, or when a denial can't be asked again.
 */
public class SplashActivity extends AppBase {

    boolean fileWritePermission = false;
    boolean fileReadPermission = false;

    /**
     * Callback received when a permissions request has been completed
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            // 200 is the request code used both in onCreate and in the repeat request below.
            case 200:
                if ( grantResults.length > 0 ) {
                    // The result indexes follow the array order given to requestPermissions: index
                    // 0 is read, index 1 is write.
                    if ( grantResults[0] == PackageManager.PERMISSION_GRANTED) fileReadPermission = true;
                    if ( grantResults[1] == PackageManager.PERMISSION_GRANTED) fileWritePermission = true;

                    // While either permission is denied and may still be asked for, the same
                    // request is made again. A denial that can't be asked again (never ask again,
                    // or a platform that always denies) goes on, so the screen is not stuck here.
                    boolean askAgain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if ( (!fileReadPermission || !fileWritePermission) && askAgain) {
                        ActivityCompat.requestPermissions(SplashActivity.this,
                                new String[] {
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, 200);
                    }

                    if( fileReadPermission && fileWritePermission || !askAgain) {
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        // finish() removes the splash from the back stack once MainActivity
                        // starts.
                        finish();
                    }
                }
                return;
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        SharedPreferences config = getSharedPreferences("pref_config", MODE_PRIVATE);
        String lang = config.getString("app_lang", "");
        languageUtil = new LanguageUtil(this);
        languageUtil.getSystemLanguage();
        // An empty app_lang means none is saved yet, so the current system language is left as is.
        if(lang.length() > 0) {
            languageUtil.setSystemLanguage(lang);
        }

        if(ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            fileReadPermission = true;
        }
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            fileWritePermission = true;
        }
        // If either is missing, moving on waits for onRequestPermissionsResult.
        if ( !fileReadPermission || !fileWritePermission) {
            ActivityCompat.requestPermissions(SplashActivity.this,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 200);
        }

        // When both are already granted, MainActivity starts at once with no permission prompt.
        if( fileReadPermission && fileWritePermission) {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
