package com.brilero.app.brilero.service;

import android.app.Activity;
import android.os.Bundle;

/**
 * Blank activity with no layout, started by IdleChangeReceiver. It finishes at once.
 */
public class MaskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
