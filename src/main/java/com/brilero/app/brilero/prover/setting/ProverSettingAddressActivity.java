/*
 * Lets a signed-in prover create a wallet address and save its keys to storage. onCreate asks for
 * storage read and write permission. createAddress checks a secret key that is typed twice, then
 * sends a GET to the API server's createAccount endpoint, and the handler passes the reply to
 * processHandler. On success the returned address, private key and two passphrases are shown, the
 * form is swapped for the download panel, and createFile writes a plain text file and an
 * AES128-encrypted JSON file into a folder named after the address. The secretKey field links the
 * two steps, because createAddress stores it and createFile uses it as the encryption key;
 * AddrReturn decides where the finish button goes.
 */
package com.brilero.app.brilero.prover.setting;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.common.FileManager;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.common.seed.AES128;
import com.brilero.app.brilero.prover.ProverMainActivity;

import java.io.File;

import org.json.JSONObject;

public class ProverSettingAddressActivity extends com.brilero.app.brilero.base.ProverBase {

    /**
     * Secret key and its confirmation; createAddress requires both to be non-empty and equal, and
     * the key to have at least 16 characters.
     */
    EditText addressSecretKey;
    EditText addressConfirm;
    /**
     * Display of the server's reply; createFile reads its values back from these views, so
     * whatever they show is what gets saved.
     */
    TextView editTextAddress;
    TextView editTextPrivateKey;
    TextView editTextPassphrase;
    TextView editTextSecondPassphrase;

    Button btnCreateAddress;
    Button btnCancelAddress;
    Button btnGuideAddress;
    Button btnDownloadAddress;

    /**
     * The create and download panels are swapped by processHandler after a successful reply,
     * hiding the form and showing the result.
     */
    ScrollView scrollViewAddress;
    LinearLayout layoutCreateAddress;
    LinearLayout layoutDownloadAddress;
    LinearLayout layoutGuideAddress;

    /**
     * Set from the checks in onCreate and updated from the grant results in
     * onRequestPermissionsResult.
     */
    boolean fileWritePermission = false;
    boolean fileReadPermission = false;

    /**
     * Full paths of the saved text and JSON files, assigned in createFile and handed to the reader
     * screen by the read buttons.
     */
    String addressTxtFile;
    String addressJsonFile;


    private String AccountJsonCode;
    private int createCode;
    /**
     * Launch extra read in onCreate; btnFinishAddress_click compares it with main and send to pick
     * the fragment to reopen.
     */
    private String AddrReturn;

    /**
     * Key accepted by createAddress, later passed to AES128 in createFile to encrypt the private
     * key and both passphrases.
     */
    private String secretKey;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prover_setting_address);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setTitle(getString(R.string.address_create_title));
        super.initd(this);

        // btnFinishAddress_click switches on this value, and a switch on a null String throws, so
        // the extra goes through Util.nvl before it is stored.
        AddrReturn = Util.nvl(getIntent().getStringExtra("AddrReturn"));

        scrollViewAddress = (ScrollView)findViewById(R.id.scrollViewAddress);
        layoutCreateAddress = (LinearLayout)findViewById(R.id.layoutCreateAddress);
        layoutDownloadAddress = (LinearLayout)findViewById(R.id.layoutDownloadAddress);

        addressSecretKey = (EditText)findViewById(R.id.addressSecretKey);
        addressConfirm = (EditText)findViewById(R.id.addressConfirm);
        editTextAddress = (TextView)findViewById(R.id.editTextAddress);
        editTextPrivateKey = (TextView)findViewById(R.id.editTextPrivateKey);
        editTextPassphrase = (TextView)findViewById(R.id.editTextPassphrase);
        editTextSecondPassphrase = (TextView)findViewById(R.id.editTextSecondPassphrase);

        btnCreateAddress = (Button)findViewById(R.id.btnCreateAddress);

        // Each permission is checked on its own; if either is missing, both are requested together
        // under request code 200, and the answer is handled in onRequestPermissionsResult.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED) {
            fileReadPermission = true;
        }
        if ( ContextCompat.checkSelfPermission( this,  Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED) {
            fileWritePermission = true;
        }


        if (!fileReadPermission || !fileWritePermission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        }

    }


    /**
     * Handles the answer to the request made in onCreate. Grant results come in the order the
     * permissions were requested, so index 0 is read and index 1 is write.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 200:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    fileReadPermission = true;
                if (grantResults.length > 0
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    fileWritePermission = true;

                // An empty result array means the request was interrupted, so no dialog is shown.
                // Otherwise a still-denied permission brings up a dialog asking for storage
                // permission: cancel reopens the main screen's setting fragment, and confirm opens
                // this app's page in system settings.
                if (grantResults.length > 0 && (!fileReadPermission || !fileWritePermission)) {
                    android.app.AlertDialog.Builder alt_bld = new android.app.AlertDialog.Builder(this);
                    alt_bld.setIcon(android.R.drawable.ic_dialog_alert);
                    alt_bld.setTitle("알림");
                    alt_bld.setMessage("지갑생성 파일 권한이 필요합니다.\n\n설정화면\n(설정 > 애플리케이션 > 앱이름 > 권한)\n저장공간 권한이 활성 되어 있어야 합니다.");
                    alt_bld.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ProverSettingAddressActivity.this, ProverMainActivity.class);
                            intent.putExtra("goFragment", "setting");
                            startActivity(intent);
                        }
                    });
                    alt_bld.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Open this app's system settings page
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        }
                    });
                    alertDialog = alt_bld.create();
                    alertDialog.show();
                }

                break;
            default:
                break;
        }
    }


    /**
     * Success notice: OK reopens the setting fragment of the main screen, and cancel only closes
     * the dialog.
     */
    private void addressEnd() {

        android.app.AlertDialog.Builder alt_bld = new android.app.AlertDialog.Builder(this);
        alt_bld.setIcon(android.R.drawable.ic_dialog_alert);
        alt_bld.setTitle(getString(R.string.alert_title_notice));
        alt_bld.setMessage(getString(R.string.address_create_ok_message));
        alt_bld.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        alt_bld.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ProverSettingAddressActivity.this, ProverMainActivity.class);
                intent.putExtra("goFragment", "setting");
                startActivity(intent);
            }
        });
        alertDialog = alt_bld.create();
        alertDialog.show();
    }

    /**
     * Calls the superclass back handling, so nothing is sent or written.
     */
    public void btnCancelAddress_click(View v) {
        super.onBackPressed();
    }

    public void btnCreateAddress_click(View v) {
        createAddress();
    }


    /**
     * Checks run in this order: key not empty, key at least 16 characters, confirmation not empty,
     * confirmation equal to the key. The first check that fails shows a toast, focuses the field
     * involved and stops. For example, a 15-character key fails at the length check even when the
     * confirmation matches it.
     */
    private void createAddress(){
        String sKey = Util.nvl(addressSecretKey.getText().toString() );
        String sConfirm = Util.nvl(addressConfirm.getText().toString() );

        if ( sKey.equals("")) {
            Util.showToast(this, getString(R.string.send_alert_secretkey));
            addressSecretKey.requestFocus();
            return;
        }
        if ( sKey.length() < 16) {
            Util.showToast(this, getString(R.string.send_alert_secretkey_limit));
            addressSecretKey.requestFocus();
            return;
        }

        if ( sConfirm.equals("") ) {
            Util.showToast(this, getString(R.string.send_alert_secretkey2));
            addressConfirm.requestFocus();
            return;
        }

        if ( !sKey.equals(sConfirm) ) {
            Util.showToast(this, getString(R.string.send_alert_secretkey_wrong));
            addressConfirm.requestFocus();
            return;
        }

        // mem_id is inherited; with an empty mem_id nothing is sent. The sKey test is always true
        // at this point because the empty case returned above.
        if (!mem_id.equals("")  && !sKey.equals("")) {

            SharedPreferences spfLogin = getSharedPreferences("pref_login", Context.MODE_PRIVATE);
            String memId = spfLogin.getString("mem_id", "");
            String encid = spfLogin.getString("mem_encid", "");


            // Stored before the request so that createFile, reached later through the handler, has
            // the key to encrypt with.
            secretKey = sKey;

            String server = spfLogin.getString("api_server", "");

            String url = String.format("%s://%s:%s/api/createAccount/%s", getString(R.string.xsc_protocol), server, getString(R.string.xsc_api_port), encid);
            // The server is probed on the same port first; if the probe fails, only an error
            // dialog appears and no request is made.
            boolean serverCheck = Util.checkServer(server, Util.nvl(getString(R.string.xsc_api_port), 0));

            if ( !serverCheck) {
                android.app.AlertDialog.Builder alert_confirm = new android.app.AlertDialog.Builder(this);
                alert_confirm.setIcon(android.R.drawable.ic_dialog_alert);
                alert_confirm.setMessage(getString(R.string.string_error_server));
                alert_confirm.setPositiveButton("확인",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                // 화면에 Dialog 보여주기
                alert_confirm.create().show();
            }else {
                // The task runs in the background and delivers its reply through handler; a
                // failure to start is only logged.
                com.brilero.app.brilero.base.NetworkTaskGet taskGet = new com.brilero.app.brilero.base.NetworkTaskGet(url, this, handler);
                try {
                    taskGet.execute();
                } catch (Exception ex) {
                    Log.d("error", ex.getMessage());
                }
            }
        }
    }

    /**
     * Built with no looper argument, so it runs on the thread that created the activity; it takes
     * the response string from msg.obj and passes it to processHandler.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            String res = (String)msg.obj;
            processHandler(res);
        }
    };


    /**
     * An empty reply shows the server error toast. Otherwise result, context and code must all be
     * present, or getString or getInt throws and the catch shows the same toast. A result of the
     * string false shows context as the message. Any other value counts as success, and the reply
     * must then also hold address, privateKey, firstPassphrase and secondPassphrase.
     */
    private void processHandler(String res) {
        try {
            if (res.equals("") ) {
                Util.showToast(this, getString(R.string.string_error_server));
            }else {
                JSONObject obj = new JSONObject(res);

                String result = obj.getString("result");
                String context = obj.getString("context");
                int code = obj.getInt("code");

                if ( result.equals("false") ) {
                    Util.showToast(this, context);
                } else {
                    String address = obj.getString("address");
                    String privateKey = obj.getString("privateKey");
                    String firstPassphrase = obj.getString("firstPassphrase");
                    String secondPassphrase = obj.getString("secondPassphrase");

                    // The views must be filled before createFile runs, because it reads the values
                    // back from them rather than from this JSON.
                    editTextAddress.setText(address);
                    editTextPrivateKey.setText(privateKey);
                    editTextPassphrase.setText(firstPassphrase);
                    editTextSecondPassphrase.setText(secondPassphrase);

                    layoutCreateAddress.setVisibility(View.GONE);
                    layoutDownloadAddress.setVisibility(View.VISIBLE);

                    createFile();
                }
            }
        }catch(Exception ex) {
            Log.d("error", String.valueOf(ex.getMessage()));
            Util.showToast(this, getString(R.string.string_error_server));

        }
    }


    /**
     * Writes the files again from what the views show now, using the secretKey stored by the last
     * createAddress.
     */
    public void btnReCreateAddress_click(View v) {
        createFile();
    }

    /**
     * Builds the folder external storage/brilero/address. It writes address.txt with both
     * passphrases in plain text, and address.json with privateKey, firstPassphrase and
     * secondPassphrase, each encrypted with AES128. For address A1 the files are brilero/A1/A1.txt
     * and brilero/A1/A1.json.
     */
    private void createFile(){
        try {
            String address = editTextAddress.getText().toString();
            String private_key = editTextPrivateKey.getText().toString();
            String passphrase = editTextPassphrase.getText().toString();
            String second_passphrase = editTextSecondPassphrase.getText().toString();

            String path = String.format("%s/brilero", Environment.getExternalStorageDirectory().getAbsolutePath());
            String filePath = String.format("%s/%s", path, address);
            Log.d("addressDir", filePath);

            File file = new File(filePath);


            // If the folder cannot be created, nothing is written and a notice is shown instead.
            if (!FileManager.createDir(filePath)) {

                android.app.AlertDialog.Builder alt_bld = new android.app.AlertDialog.Builder(this);
                alt_bld.setIcon(android.R.drawable.ic_dialog_alert);
                alt_bld.setTitle(getString(R.string.alert_title_notice));
                alt_bld.setMessage(getString(R.string.address_create_mkdir));
                alt_bld.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog = alt_bld.create();
                alertDialog.show();

            }else{
                AES128 aes = new AES128(secretKey);


                String fileTxt = filePath + "/";
                String fileTxtName = address + ".txt";
                String fileJsonName = address + ".json";

                // The text is the first passphrase line, then a CRLF, tab, CRLF separator, then
                // the second passphrase line.
                String jTxt = String.format("firstPassphrase : %s\r\n\t\r\nsecondPassphrase : %s", passphrase, second_passphrase);
                addressTxtFile = fileTxt + fileTxtName;

                boolean writeTxt = FileManager.makeFile(fileTxt + fileTxtName, jTxt);



                JSONObject jAcc = new JSONObject();

                jAcc.put("privateKey", aes.encrypt(private_key));
                jAcc.put("firstPassphrase", aes.encrypt(passphrase));
                jAcc.put("secondPassphrase", aes.encrypt(second_passphrase));

                addressJsonFile = fileTxt + fileJsonName;

                boolean writeJson = FileManager.makeFile(fileTxt + fileJsonName, jAcc.toString());

                // The notice showing the folder path appears only when both writes succeed; if
                // only one write succeeds, no notice is shown.
                if ( writeTxt && writeJson ) {
                    android.app.AlertDialog.Builder alt_bld = new android.app.AlertDialog.Builder(this);
                    alt_bld.setIcon(android.R.drawable.ic_dialog_alert);
                    alt_bld.setTitle(getString(R.string.alert_title_notice));
                    alt_bld.setMessage(getString(R.string.address_create_path) + fileTxt);
                    alt_bld.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog = alt_bld.create();
                    alertDialog.show();
                }
            }



        } catch (Exception ex) {
            // Errors from encryption, JSON building or file writing are only logged.
            Log.d("error", ex.getMessage());
        }

    }

    public void btnReadTxtAddress_click(View v) {
        addressFileRead(addressTxtFile);
    }

    public void btnReadJsonAddress_click(View v) {
        addressFileRead(addressJsonFile);
    }

    /**
     * Passes the path as the filePath extra, which the reader activity loads into its text view.
     */
    private void addressFileRead(String _filepath){
        Intent i = new Intent(this, ProverSettingAddressReadActivity.class);
        i.putExtra("filePath", _filepath);
        startActivity(i);
    }



    /**
     * main and send reopen those fragments of the main screen; any other AddrReturn value,
     * including the empty string, reopens setting.
     */
    public void btnFinishAddress_click(View v) {
        switch (AddrReturn) {
            case "main": {
                Intent intent = new Intent(ProverSettingAddressActivity.this, ProverMainActivity.class);
                intent.putExtra("goFragment", "main");
                startActivity(intent);
                break;
            }

            case "send": {
                Intent intent = new Intent(ProverSettingAddressActivity.this, ProverMainActivity.class);
                intent.putExtra("goFragment", "send");
                startActivity(intent);
                break;
            }

            default: {
                Intent intent = new Intent(ProverSettingAddressActivity.this, ProverMainActivity.class);
                intent.putExtra("goFragment", "setting");
                startActivity(intent);
                break;
            }
        }

    }



}
