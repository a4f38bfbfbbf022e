/*
 * Shows the contents of a file whose path arrives as the filePath intent extra: onCreate reads it
 * line by line into the addressReadFile view, and the close button finishes the activity.
 */
package com.brilero.app.brilero.prover.setting;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.common.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ProverSettingAddressReadActivity extends com.brilero.app.brilero.base.ProverBase {

    TextView addressReadFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prover_setting_address_read);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setTitle(getString(R.string.address_create_title));
        super.initd(this);

        addressReadFile = (TextView)findViewById(R.id.addressReadFile);

        String filePath = Util.nvl(getIntent().getStringExtra("filePath"));
        readFile(filePath);
    }

    // 파일 읽기
    private void readFile(String filePath){
        File fileText = new File(filePath);
        try {
            BufferedReader buf = new BufferedReader(new FileReader(fileText));
            String readString = new String();
            StringBuffer strBuffer = new StringBuffer(); // 스트링 버퍼

            // readLine strips each line ending, CRLF included, and a newline is added back after
            // every line, so the shown text always ends with a newline even when the file does
            // not.
            while ((readString = buf.readLine()) != null) {
                strBuffer.append(readString + "\n");
            }
            buf.close();

            addressReadFile.setText(strBuffer.toString());

        } catch (Exception ex) {
            // A missing or unreadable file is only logged, and the view keeps its layout text.
            Log.d("error", ex.getMessage());
        }
    }

    public void btnReadFileClose_click(View v) {
        finish();
    }

}
