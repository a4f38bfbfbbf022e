/*
 * Shows the PIN code layout locked to portrait; onCreate only sets the content view and
 * orientation, and this class attaches no input handling.
 */
package com.brilero.app.brilero.login.auth;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.AppBase;

public class InitPinCodeActivity extends AppBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_pincode);

        //Portrait 화면고정
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
