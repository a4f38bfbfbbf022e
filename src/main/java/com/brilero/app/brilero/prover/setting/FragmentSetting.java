/*
 * Builds the prover settings screen. It loads the member's profile and wallet addresses from the
 * server and fills an address spinner, reference link, phone and email. The user can copy values,
 * change the default address, toggle push and profile visibility, switch language, and open the
 * address, phone, email, password and leave screens. onCreateView wires the views and ends with
 * getProverInfo, whose asynchronous reply reaches processHandler through handler and rebuilds
 * addressList in the same order as the spinner entries. Two preference files are shared:
 * pref_config holds app_lang, app_push and appLocale, and pref_login holds mem_id and the saved
 * spinner position ProverMainAddress.
 */
package com.brilero.app.brilero.prover.setting;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.NetworkTask;
import com.brilero.app.brilero.base.ProverBase;
import com.brilero.app.brilero.base.ProverFragment;
import com.brilero.app.brilero.common.LanguageUtil;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.prover.ProverMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSetting extends ProverFragment implements View.OnClickListener {

    /**
     * Filled by processHandler with one entry per server address, in spinner order, each holding
     * the raw xsc_address and its display text addressNM. It stays null until the first successful
     * info reply, which the spinner listener and the copy and default actions depend on.
     */
    ArrayList<Map<String, Object>> addressList = null;

    Spinner spinnerProverSettingAddress;
    TextView textSettingRefLink,textSettingPhone,textSettingEmail,tv_setting_xsc_address;
    Button btnSettingAddressIssue,btnSettingAddressCopy,btnSettingAddressAdd
            ,btnSettingRefLinkCopy,btnSettingPhone
            ,btnSettingEmail,btnSettingChangePW,btnSettingLeave, btnDefaultAddress;
    RadioGroup radioGroupLang;
    RadioButton radioSettingLangKor,radioSettingLangEng,radioSettingLangChn;
    Switch switchSettingPush,switchSettingProfile;
    SharedPreferences config;
    /**
     * pref_login, read for mem_id and read and written for the saved spinner position
     * ProverMainAddress.
     */
    SharedPreferences pref;
    /**
     * Mirrors the server's mem_openInfo flag, 0 or 1. It is set from each info reply and flipped
     * as soon as a profile request is sent, and it lets the switch listener tell user toggles from
     * programmatic setChecked calls.
     */
    int memberOpenInfo;
    Intent intent;
    /**
     * Raw address flagged xsc_isDefault 1 in an info reply; it is only overwritten when some entry
     * is flagged.
     */
    String defaultAddress;


    public static FragmentSetting newInstance() {
        return new FragmentSetting();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.string_menu_setting));
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        String host = getString(R.string.host);
        Util.checkServer(getActivity(), host, 80);

        // The inherited appBase supplies domain, app_path, uuid, encKey and app_lang for every
        // request below, so the fragment needs an "appBase" parcelable argument.
        if(getArguments()!=null) appBase = getArguments().getParcelable("appBase");

        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        config = getActivity().getSharedPreferences("pref_config", Context.MODE_PRIVATE);
        pref = getActivity().getSharedPreferences("pref_login", Context.MODE_PRIVATE);

        tv_setting_xsc_address =(TextView)view.findViewById(R.id.tv_setting_xsc_address);
        spinnerProverSettingAddress = (Spinner) view.findViewById(R.id.spinnerProverSettingAddress);
        spinnerProverSettingAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinnerProverSettingAddress.getSelectedItem().toString();
                // position indexes addressList directly, which holds because processHandler fills
                // addressList and the adapter's list in the same loop.
                String xsc_address = Util.nvl(addressList.get(position).get("xsc_address"));

                // The default button is offered only when the chosen entry is not the current
                // default, and on every entry when none is flagged as default.
                if(!xsc_address.equals(defaultAddress)){
                    btnDefaultAddress.setVisibility(View.VISIBLE);
                }else{
                    btnDefaultAddress.setVisibility(View.GONE);
                }

                // The position is written only when it differs from the stored one. processHandler
                // reads it back on the next reload.
                if(pref.getInt("ProverMainAddress", -1) != position) {
                    spinnerProverSettingAddress.setSelection(position);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("ProverMainAddress", position);
                    editor.commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        textSettingRefLink = (TextView) view.findViewById(R.id.textSettingRefLink);
        textSettingPhone = (TextView) view.findViewById(R.id.textSettingPhone);
        textSettingEmail = (TextView) view.findViewById(R.id.textSettingEmail);

        btnSettingAddressIssue = (Button) view.findViewById(R.id.btnSettingAddressIssue);
        btnSettingAddressCopy = (Button) view.findViewById(R.id.btnSettingAddressCopy);
        btnSettingAddressAdd = (Button) view.findViewById(R.id.btnSettingAddressAdd);
        btnDefaultAddress = (Button) view.findViewById(R.id.btnDefaultAddress);
        btnSettingRefLinkCopy = (Button) view.findViewById(R.id.btnSettingRefLinkCopy);
        btnSettingPhone = (Button) view.findViewById(R.id.btnSettingPhone);
        btnSettingEmail = (Button) view.findViewById(R.id.btnSettingEmail);
        btnSettingChangePW = (Button) view.findViewById(R.id.btnSettingChangePW);

        radioGroupLang = (RadioGroup) view.findViewById(R.id.radioGroupLang);
        // The listener is attached before the saved language is checked below, so that check()
        // call also runs it when it changes the checked button, storing app_lang again and
        // applying the language.
        radioGroupLang.setOnCheckedChangeListener(radioGroupLangChangeListener);
        radioSettingLangKor = (RadioButton) view.findViewById(R.id.radioSettingLangKor);
        radioSettingLangEng = (RadioButton) view.findViewById(R.id.radioSettingLangEng);
        radioSettingLangChn = (RadioButton) view.findViewById(R.id.radioSettingLangChn);
        // A missing key defaults to "kor"; any value other than the three listed leaves no button
        // checked.
        String app_lang = config.getString("app_lang", "kor");
        switch(app_lang){
            case "kor": radioGroupLang.check(R.id.radioSettingLangKor);break;
            case "eng": radioGroupLang.check(R.id.radioSettingLangEng);break;
            case "chn": radioGroupLang.check(R.id.radioSettingLangChn);break;
        }

        boolean push = config.getBoolean("app_push", true);
        switchSettingPush = (Switch) view.findViewById(R.id.switchSettingPush);
        // The saved value is restored before the listener is attached, so restoring it writes
        // nothing back.
        switchSettingPush.setChecked(push);
        switchSettingPush.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            // One editor is created with the listener and reused for every toggle, and each toggle
            // commits app_push.
            SharedPreferences.Editor editor = config.edit();
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) editor.putBoolean("app_push", true);
                else editor.putBoolean("app_push", false);
                editor.commit();
            }
        });

        switchSettingProfile = (Switch) view.findViewById(R.id.switchSettingProfile);
        switchSettingProfile.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The memberOpenInfo guards keep processHandler's setChecked calls from sending a
                // request. A reply with mem_openInfo 1 sets the field to 1 first, so the resulting
                // isChecked true finds 1 and skips setConfigProfile. Only a change away from the
                // stored state sends one request, and the field flips at once, before the server
                // answers.
                if (isChecked) {
                    if(memberOpenInfo == 0){
                        setConfigProfile(true);
                        memberOpenInfo = 1;
                    }
                }
                else {
                    if(memberOpenInfo == 1) {
                        setConfigProfile(false);
                        memberOpenInfo = 0;
                    }
                }
            }
        });

        btnSettingLeave = (Button) view.findViewById(R.id.btnSettingLeave);


        btnSettingAddressIssue.setOnClickListener(this);
        btnDefaultAddress.setOnClickListener(this);
        btnSettingAddressAdd.setOnClickListener(this);
        btnSettingAddressCopy.setOnClickListener(this);
        btnSettingRefLinkCopy.setOnClickListener(this);
        btnSettingPhone.setOnClickListener(this);
        btnSettingChangePW.setOnClickListener(this);
        btnSettingEmail.setOnClickListener(this);
        btnSettingLeave.setOnClickListener(this);

        // Every view the reply fills is bound above, because processHandler touches them when the
        // response arrives.
        getProverInfo();

        return view;
    }
    @Override
    public void onClick(View view) {
        ClipboardManager manager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        switch (view.getId()) {
            // Both the first-issue and add buttons open the same address screen, tagged with
            // AddrReturn "setting".
            case R.id.btnSettingAddressIssue:
            case R.id.btnSettingAddressAdd:
                intent = new Intent(getActivity(), ProverSettingAddressActivity.class);
                intent.putExtra("AddrReturn", "setting"); //path
                startActivity(intent);
                break;

            case R.id.btnDefaultAddress:
                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(getContext());
                alert_confirm.setIcon(android.R.drawable.ic_dialog_alert);
                alert_confirm.setTitle(getActivity().getString(R.string.alert_title_notice));
                alert_confirm.setMessage(getActivity().getString(R.string.string_reward_account_change));
                alert_confirm.setPositiveButton(getActivity().getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // setDefaultAddress waits for its reply before returning, so the
                                // saved position is reset to 0 afterwards and a later reload
                                // selects the first entry.
                                setDefaultAddress();
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putInt("ProverMainAddress", 0);
                                editor.commit();
                            }
                        });
                alert_confirm.setNegativeButton(getActivity().getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 'No'
                                return;
                            }
                        });
                alertDialog = alert_confirm.create();
                alertDialog.show();

                break;

            case R.id.btnSettingAddressCopy:
                // The copy button is only visible when the address list is non-empty. The raw
                // address is copied, without the default label shown in the spinner.
                int addressPosition = spinnerProverSettingAddress.getSelectedItemPosition();
                String address = Util.nvl(addressList.get(addressPosition).get("xsc_address"));
                manager.setPrimaryClip(ClipData.newPlainText("url", address));
                Util.showToast(getActivity(),  address + "\n" + "Address is copied");
                break;

                case R.id.btnSettingRefLinkCopy:
                    manager.setPrimaryClip(ClipData.newPlainText("url", textSettingRefLink.getText()));
                    Util.showToast(getActivity(), "Link is copied");
                    break;

            case R.id.btnSettingPhone:
                intent = new Intent(getActivity(), ProverSettingPhoneActivity.class);
                startActivity(intent);
                break;
            case R.id.btnSettingEmail:
                intent = new Intent(getActivity(), ProverSettingMailActivity.class);
                startActivity(intent);
                break;
            case R.id.btnSettingChangePW:
                intent = new Intent(getActivity(), ProverSettingPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.btnSettingLeave:
                intent = new Intent(getActivity(), ProverSettingLeaveActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Sends the selected spinner address as the member's new default and waits for the reply
     * through get(). The reply is parsed as plain JSON, and its message is shown whatever the
     * result. Result 1 starts a full reload and hides the default button, and any exception shows
     * the generic server error instead.
     */
    private void setDefaultAddress(){
        SharedPreferences pref = getActivity().getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        String mem_id = pref.getString("mem_id", "");

        int addressPosition = spinnerProverSettingAddress.getSelectedItemPosition();
        String mem_address = Util.nvl(addressList.get(addressPosition).get("xsc_address"));

        String url = appBase.domain + "/" + appBase.app_path + "/app/prover/defaultAddress.do";
        ContentValues values = new ContentValues();
        values.put("mem_id", mem_id);
        values.put("mem_address", mem_address);
        values.put("mem_uuid", appBase.uuid);
        NetworkTask networkTask = new NetworkTask(url, values, getActivity());
        try {
            String result = networkTask.execute().get();
            JSONObject data = new JSONObject(result);
            int status = data.getInt("result");
            String message = data.optString("message", "");

            Util.showToast(getContext(), message);
            if(status == 1) {
                getProverInfo();
                btnDefaultAddress.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.d("error", String.valueOf(e.getMessage()));
            Util.showToast(getContext(), getString(R.string.string_error_server));
        }
    }

    /**
     * Sends the visibility flag as mem_openInfo 1 or 0 without waiting; the reply goes to
     * profileHandler. The caller updates memberOpenInfo, and this reply does not.
     */
    private void setConfigProfile(boolean flag){
        SharedPreferences pref = getActivity().getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        String mem_id = pref.getString("mem_id", "");

        String url = appBase.domain + "/" + appBase.app_path + "/app/prover/proverConfigProfile.do";
        ContentValues values = new ContentValues();
        values.put("mem_id", mem_id);
        values.put("mem_openInfo", (flag)?1:0);
        values.put("mem_uuid", appBase.uuid);
        NetworkTask networkTask = new NetworkTask(url, values, getActivity(),profileHandler);
        try {
            networkTask.execute();
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
    }
    /**
     * Receives the profile reply body as a String in msg.obj.
     */
    private Handler profileHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            String body = (String)msg.obj;
            profileProcessHandler(body);
        }
    };
    /**
     * Unlike the info reply, this body is decoded with Util.base64dec and appBase.encKey before
     * JSON parsing. The server message is shown, and any failure is only logged, so the switch
     * keeps its new state.
     */
    private void profileProcessHandler(String body){
        try{
            String result_profile = Util.base64dec(body, appBase.encKey);
            JSONObject data = new JSONObject(result_profile);
            data.getInt("result");
            String message = data.getString("message");

            Util.showToast(getActivity(), message);
        }catch(Exception e){
            Log.d("error",e.getMessage());
        }
    }

    /**
     * Asks for the member's info and returns at once; the reply arrives later through handler into
     * processHandler. It is called from onCreateView, after a successful default change, after
     * re-authentication and from getReAuthLogin.
     */
    private void getProverInfo(){
        SharedPreferences pref = getActivity().getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        String mem_id = pref.getString("mem_id", "");

        String url = appBase.domain + "/" + appBase.app_path +"/app/prover/proverInfo.do";
        ContentValues values = new ContentValues();
        values.put("mem_id", mem_id);
        values.put("mem_uuid", appBase.uuid);
        NetworkTask networkTask = new NetworkTask(url, values, getActivity(),handler);
        try {
            networkTask.execute();
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
    }
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            String body = (String)msg.obj;
            processHandler(body);
        }
    };

    /**
     * Parses the info reply as plain JSON. Required keys are read with getString or getJSONArray,
     * so a missing mem_id, mem_email, refer_link or mem_address throws and is logged, and every
     * step after it is left undone. Nation, phone and mem_openInfo fall back to "", "" and 0.
     */
    private void processHandler(String body) {
        try {
            JSONObject data = new JSONObject(body);
            int status = data.getInt("result");
            if(1 != status) { //정상 상태가 아닐 경우
                // Re-authentication receives the activity and the connection values from appBase
                // through param. A false result logs out through the base class.
                ProverBase proverBase = new ProverBase();
                Map<String, Object> param = new HashMap<>();
                param.put("activity", getActivity());
                param.put("domain", appBase.domain);
                param.put("app_path", appBase.app_path);
                param.put("uuid", appBase.uuid);
                param.put("encKey", appBase.encKey);

                boolean reAuth = proverBase.getReAuthLogin(param);
                if (!reAuth) {
                    super.logoutNoUUID(getActivity());
                } else {
                    //로그인 성공했을 경우, 원래 작업했던 부분으로 돌아감
                    getProverInfo();
                }
                return;
            }
            data.getString("mem_id");
            String mem_email = data.getString("mem_email");
            String mem_nation = data.optString("mem_nation","");
            String mem_phone = data.optString("mem_phone","");
            String mem_refLink = data.getString("refer_link");
            memberOpenInfo = data.optInt("mem_openInfo",0);

            // Setting the switch runs its listener, and the memberOpenInfo value just stored keeps
            // that listener from sending a request.
            if(memberOpenInfo == 1){
                switchSettingProfile.setChecked(true);
            }else{
                switchSettingProfile.setChecked(false);
            }

            List addressNM = new ArrayList();
            // Rebuilt on every reply. addressNM holds the adapter's display strings and
            // addressList the matching raw values, index for index.
            addressList = new ArrayList<Map<String, Object>>();
            JSONArray addressArray = data.getJSONArray("mem_address");

            // With no addresses only the issue button shows. Otherwise copy, add and default show,
            // and the spinner listener hides default again when the selected entry is the default.
            if(addressArray.length() == 0){
                btnSettingAddressIssue.setVisibility(View.VISIBLE);
                btnSettingAddressCopy.setVisibility(View.GONE);
                btnSettingAddressAdd.setVisibility(View.GONE);
                btnDefaultAddress.setVisibility(View.GONE);
            }else{
                btnSettingAddressIssue.setVisibility(View.GONE);
                btnSettingAddressCopy.setVisibility(View.VISIBLE);
                btnSettingAddressAdd.setVisibility(View.VISIBLE);
                btnDefaultAddress.setVisibility(View.VISIBLE);

                for(int i=0;i<addressArray.length();i++) {
                    // Each element is read as a string and parsed again, which accepts both nested
                    // objects and objects sent as JSON text.
                    JSONObject addressInfo = new JSONObject(addressArray.getString(i));
                    String addressNo = addressInfo.getString("xsc_address");
                    int isDefault = addressInfo.optInt("xsc_isDefault",0);
                    if(isDefault == 1) defaultAddress = addressNo;
                    String defaultNM = "";
                    // Only the display text gets the label. For example, entries A with isDefault
                    // 0 and B with isDefault 1 give spinner texts "A" and "B (label)", raw values
                    // A and B, and defaultAddress B.
                    if(isDefault == 1){ defaultNM = " (" + getString(R.string.string_reward_account_default) +")"; addressNo = addressNo+defaultNM;}
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put("xsc_address", addressInfo.getString("xsc_address"));
                    item.put("addressNM", addressNo);
                    addressList.add(item);

                    addressNM.add(addressNo);
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.view_spinner_item, addressNM);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerProverSettingAddress.setAdapter(adapter);
                // Restores the saved position, or the first entry when none is saved or it is
                // past the end of this list.
                int position = pref.getInt("ProverMainAddress",0);
                spinnerProverSettingAddress.setSelection(position < addressList.size() ? position : 0);
            }

            textSettingRefLink.setText(mem_refLink);
            // Nation and phone are joined by one space, so when both are missing the field shows a
            // single space.
            textSettingPhone.setText(String.format("%s %s", mem_nation, mem_phone));
            textSettingEmail.setText(mem_email);

        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
    }

    /**
     * Stores the checked language in appBase.app_lang and pref_config, applies it through
     * LanguageUtil, then compares it with the stored appLocale. For example, appLocale "kor" and a
     * new choice "eng" differ, so ProverMainActivity is started again. When appLocale was never
     * stored it defaults to the new value and nothing restarts.
     */
    RadioGroup.OnCheckedChangeListener radioGroupLangChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            SharedPreferences.Editor editor = config.edit();
            if (checkedId == R.id.radioSettingLangKor) { appBase.app_lang = "kor"; editor.putString("app_lang", "kor"); }
            else if (checkedId == R.id.radioSettingLangEng) { appBase.app_lang = "eng"; editor.putString("app_lang", "eng"); }
            else if (checkedId == R.id.radioSettingLangChn) { appBase.app_lang = "chn"; editor.putString("app_lang", "chn"); }

            editor.commit();

            String app_lang = config.getString("app_lang", "kor");
            String appLocale = config.getString("appLocale", app_lang);

            languageUtil = new LanguageUtil(getActivity());
            languageUtil.setSystemLanguage(appBase.app_lang);

            if(!appLocale.equals(appBase.app_lang)) {
                Intent i = new Intent(getActivity(), ProverMainActivity.class);
                startActivity(i);
            }
        }
    };

    /**
     * Requests a re-login for the stored mem_id and device uuid and waits for the reply through
     * get(). It decodes the reply with base64dec and appBase.encKey and reloads the info whenever
     * result is non-zero; failures are only logged.
     */
    private void getReAuthLogin() {

        SharedPreferences pref = getActivity().getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        String mem_id = pref.getString("mem_id", "");

        String url = appBase.domain + "/" + appBase.app_path +"/app/brilero/prover_ReLoginProcess.do";
        ContentValues values = new ContentValues();
        values.put("mem_id",mem_id);
        values.put("mem_uuid",appBase.uuid);

        Log.d("mem_id","mem_id");
        Log.d("mem_uuid",appBase.uuid);
        NetworkTask networkTask = new NetworkTask(url, values, getActivity());
        try {
            String result = networkTask.execute().get();
            result = Util.base64dec(result,appBase.encKey);
            JSONObject data = new JSONObject(result);
            int status = data.getInt("result");

            if ( status != 0 ) {
                getProverInfo();
            }
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
    }
}
