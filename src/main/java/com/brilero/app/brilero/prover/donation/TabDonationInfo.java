/*
 * Collects a donor's organisation, position, name, message and a disclosure checkbox, confirms
 * them in a dialog and sends them to the server. onClick builds the confirmation text, naming the
 * donor or falling back to the decrypted login id, and its positive button calls sendDonation.
 * sendDonation runs a NetworkTask whose reply reaches sendHandler. sendProcessHandler parses the
 * JSON result and shows an outcome dialog; on success it clears the form and switches to the
 * status tab through FragmentDonation's static button. appBase must have arrived in the arguments
 * before any click, because domain, uuid and encKey are all read from it.
 */
package com.brilero.app.brilero.prover.donation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.AppBase;
import com.brilero.app.brilero.base.NetworkTask;
import com.brilero.app.brilero.base.ProverFragment;
import com.brilero.app.brilero.common.Util;

import org.json.JSONObject;

public class TabDonationInfo extends ProverFragment implements View.OnClickListener {
    /** Context Variable */
    private AppBase appBase;

    private View view;

    /**
     * These fields are assigned in onCreateView, and onClick and sendDonation read them, so they
     * are only usable once the view exists.
     */
    EditText editDonationOrg, editDonationPosition, editDonationName, editDonationMsg;
    CheckBox chkDonationAgree;

    Button btnDonation;

    /**
     * description : get Instance
     *
     * @return TabDonationInfo
     */
    public static TabDonationInfo newInstance() {
        // Unlike FragmentDonation.newInstance, this returns a new instance on every call.
        return new TabDonationInfo();
    }


    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // 타이틀바
        this.getActivity().setTitle(this.getString(R.string.string_menu_donation));
        // 세로 화면
        this.getActivity()
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        view = inflater.inflate(R.layout.fragment_donation_info, container, false);

        // Without arguments appBase stays null, and the later reads of domain, uuid and encKey
        // depend on it.
        if (getArguments() != null) {
            appBase = getArguments().getParcelable("appBase");
        }

        // 입력 EditText
        editDonationOrg = view.findViewById(R.id.editDonationOrg);
        editDonationPosition = view.findViewById(R.id.editDonationPosition);
        editDonationName = view.findViewById(R.id.editDonationName);
        editDonationMsg = view.findViewById(R.id.editDonationMsg);
        chkDonationAgree = view.findViewById(R.id.chkDonationAgree);

        // 버튼 Button and Button Click Listener
        btnDonation = view.findViewById(R.id.btnDonation);
        btnDonation.setOnClickListener(this);

        return view;
    }

    /**
     * description : 클릭 리스너
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDonation:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(this.getString(R.string.alert_title_notice));

                // PreLogin에서 현재 로그인한 사용자 id 가져오기
                SharedPreferences pref1 = getActivity().getSharedPreferences("pref_login", Activity.MODE_PRIVATE);
                // The stored id is decrypted with appBase.encKey here only to show it in the
                // dialog.
                String getMemId = Util.decrypt(pref1.getString("mem_id", ""), appBase.encKey);

                // 보내기 기부자 EditText에 값이 없을 경우=로그인 아이디
                String donationName = Util.nvl(editDonationName.getText().toString(), getMemId);

                // The chosen name fills the placeholder of string_donation_ok_msg. Nothing is sent
                // until the positive button is pressed.
                String msg = String.format(this.getString(R.string.string_donation_ok_msg), donationName);

                builder.setMessage(msg);

                builder.setPositiveButton(this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // This is the only path that reaches sendDonation.
                        sendDonation();
                    }
                });

                builder.setNegativeButton(this.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                alertDialog = builder.create();
                alertDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * description : send donation message to server
     */
    private void sendDonation() {

        // PreLogin에서 현재 로그인한 사용자 id 가져오기
        SharedPreferences pref1 = getActivity().getSharedPreferences("pref_login", Activity.MODE_PRIVATE);
        // Here mem_id is sent exactly as stored, without the Util.decrypt applied for the dialog.
        String getMemId = pref1.getString("mem_id", "");

        int d_isAgree;

        String d_org = Util.nvl(editDonationOrg.getText().toString());
        String d_position = Util.nvl(editDonationPosition.getText().toString());
        String d_name = Util.nvl(editDonationName.getText().toString());
        String d_msg = Util.nvl(editDonationMsg.getText().toString());
        // ListViewAdapter hides the organisation, position and name of any entry whose
        // item_isAgree reads as 0.
        d_isAgree = chkDonationAgree.isChecked() ? 1 : 0;

        // API Domain URL 호출
        String url = appBase.domain +
                "/" + this.getString(R.string.app_path) + "/app/prover/donation_process.do";

        // API에 보내는 Parameters(key, value)
        ContentValues values = new ContentValues();
        // Seven fields go to NetworkTask. d_isAgree is put as an Integer and the others as
        // strings.
        values.put("mem_id", getMemId);
        values.put("d_org", d_org);
        values.put("d_position", d_position);
        values.put("d_name", d_name);
        values.put("d_msg", d_msg);
        values.put("d_isAgree", d_isAgree);
        values.put("mem_uuid", appBase.uuid);

        NetworkTask networkTask =
                new NetworkTask(url, values, this.getActivity(), sendHandler);

        // A failure while starting the task is only logged; no reply then reaches sendHandler, and
        // the user sees nothing further.
        try {
            networkTask.execute();
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
    }

    /**
     * description : handler for network
     */
    private Handler sendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The reply text is taken from msg.obj through Util.nvl. sendProcessHandler treats an
            // empty string as a server error.
            String s = Util.nvl(msg.obj);

            sendProcessHandler(s);
        }
    };

    /**
     * description : Donation Message Process Handler
     *
     * @param s from network
     */
    private void sendProcessHandler(final String s) {
        try {
            // An empty reply shows a server-error toast and no dialog.
            if (s.equals("")) {
                Util.showToast(this.getActivity(), this.getString(R.string.string_error_server));
                return;
            }

            // 기부 결과
            JSONObject jsonObject = new JSONObject(s);

            int result = jsonObject.getInt("result");
            // The message key must be present even when result is 1; otherwise getString throws
            // and the catch below only logs.
            String message = jsonObject.getString("message");

            // Example: a result of 1 shows string_donation_ok, and -2 shows
            // prover_donation_already. Any other value, such as 0, shows the server's own message
            // text.
            if (result == 1) {
                message = this.getString(R.string.string_donation_ok);
            } else if (result == -2) {
                message = this.getString(R.string.prover_donation_already);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(this.getString(R.string.alert_title_notice));
            builder.setMessage(message);

            builder.setPositiveButton(this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // result is captured from the enclosing method. Only a success clears the four
                    // text fields, and the checkbox keeps its state.
                    if (result == 1) {
                        editDonationOrg.setText("");
                        editDonationPosition.setText("");
                        editDonationName.setText("");
                        editDonationMsg.setText("");

                        // 성공 시 기부사항  현황 화면으로 넘어가기
                        FragmentDonation fragmentDonation = new FragmentDonation();
                        // sbtn_tabDonationStatus is static, so the new FragmentDonation serves
                        // only to reach it. The click goes to the button from the most recently
                        // created FragmentDonation view, whose onClick swaps in the status tab.
                        fragmentDonation.sbtn_tabDonationStatus.callOnClick();
                    }
                }
            });

            alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            // JSON parse errors and missing keys end here with only a log line, and no dialog is
            // shown.
            Log.d("error", e.getMessage());
        }
    }
}
