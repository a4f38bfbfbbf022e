package com.brilero.app.brilero.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Common AppCompat parent of every activity. AppBase builds on it; subclasses use the support
 * action bar and fragment manager it brings.
 */
public class OverrideBase extends AppCompatActivity {
}
