/*
 * Shows the activity_prover_info layout on top of the ProverBase setup and adds no behavior of its
 * own.
 */
package com.brilero.app.brilero.prover.setting;

import android.os.Bundle;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.ProverBase;

public class ProverInfoActivity extends ProverBase{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prover_info);
    }
}
