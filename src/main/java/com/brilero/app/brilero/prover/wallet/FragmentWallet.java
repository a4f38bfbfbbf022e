/*
 * Shows the logged-in prover's wallet. It asks the app server for the member's address list, fills
 * a spinner with those addresses, and for the chosen address fetches its balance from the core
 * server and shows one of three sub-tabs below it. onCreateView wires the views and calls
 * getProverInfo. The reply comes back through handler into processHandler, which either
 * re-authenticates or builds addressList and the spinner. Picking a spinner item saves its
 * position in pref_login, loads the balance and reopens the tab held in selectButton through
 * callFragment.
 */
package com.brilero.app.brilero.prover.wallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.AppBase;
import com.brilero.app.brilero.base.NetworkTask;
import com.brilero.app.brilero.base.NetworkTaskGet;
import com.brilero.app.brilero.base.ProverBase;
import com.brilero.app.brilero.base.ProverFragment;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.prover.setting.ProverSettingAddressActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentWallet extends ProverFragment implements View.OnClickListener {
    private AppBase appBase;

    private View view;
    private Button btn_tabTran;
    private Button btn_tabSend;
    private Button btn_tabReceive;
    private Button btnWalletCreateAddress, btnWalletAddressCopy;

    /**
     * Kept parallel to the spinner items: entry i holds the raw xsc_address and the display text
     * addressNM of spinner row i, so spinner positions index straight into it. It stays null until
     * the first reply with result 1.
     */
    ArrayList<Map<String, Object>> addressList = null;

    Spinner spinnerWalletAddress;
    private TextView textWalletXSC;
    RelativeLayout layoutWalletTab;

    /**
     * Returns a bare instance; appBase reaches this fragment only through the "appBase" argument
     * read in onCreateView.
     */
    public static FragmentWallet newInstance(AppBase appBase) {
        return new FragmentWallet();
    }
    /**
     * Tab shown under the spinner: 1 for TabTransaction, 2 for TabSend, 3 for TabReceive, as
     * mapped in callFragment. It starts at 1, so the first address load opens the transaction tab.
     */
    int selectButton = 1;
    public FragmentWallet() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.string_menu_wallet));
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_wallet, container, false);

        String host = getString(R.string.host);
        Util.checkServer(getActivity(), host, 80);

        if (getArguments() != null) {
            // appBase supplies the domain, app path, uuid and encryption key used by getProverInfo
            // and the re-login in processHandler, and is passed on to every tab.
            appBase = getArguments().getParcelable("appBase");
        }

        // View Definition
        btnWalletCreateAddress = (Button) view.findViewById(R.id.btnWalletCreateAddress);
        btnWalletAddressCopy = (Button) view.findViewById(R.id.btnWalletAddressCopy);
        spinnerWalletAddress = (Spinner) view.findViewById(R.id.spinnerWalletAddress);
        // Runs when processHandler sets the adapter and a selection, and again whenever the user
        // picks another address. Each time it reloads the balance and the current tab for that
        // address.
        spinnerWalletAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                SharedPreferences pref = getActivity().getSharedPreferences("pref_login", Context.MODE_PRIVATE);

                String xsc_address = Util.nvl(addressList.get(position).get("xsc_address"));
                // Kept in a field so callFragment can pass the chosen address to the tab it opens.
                selectAddress = xsc_address;

                // The position is written only when it differs from the stored one, so the same
                // address is preselected the next time the list is loaded.
                if (pref.getInt("ProverMainAddress", -1) != position) {

                    spinnerWalletAddress.setSelection(position);

                    SharedPreferences.Editor edit = pref.edit();
                    edit.putInt("ProverMainAddress",  position);
                    edit.commit();
                }

                String xsc_core_server = pref.getString("core_server", "");
                // The balance request is made only when the core server stored at login passes
                // this check on the configured port; otherwise a toast is shown and the tab is not
                // reloaded.
                if(!Util.checkServer(xsc_core_server, Util.nvl(getString(R.string.xsc_core_port), 0))) {
                    Util.showToast(getActivity(), getString(R.string.string_error_server));
                } else {
                    String serverUrl = String.format("%s://%s:%s/api/accounts?address=%s",
                            getString(R.string.xsc_protocol),
                            xsc_core_server,
                            getString(R.string.xsc_core_port),
                            xsc_address);

                    NetworkTaskGet communication = new NetworkTaskGet(serverUrl);
                    try {
                        // get() waits for the request to finish, so the reply is parsed here as
                        // soon as it returns.
                        String result = communication.execute().get();
                        JSONObject jsonObj = new JSONObject(result);
                        JSONArray accounts = (JSONArray) jsonObj.get("data");
                        // Only the first account in data is used; an empty array leaves the
                        // previous balance text as it was.
                        if (accounts != null && accounts.length() > 0) {
                            JSONObject jsonObject = accounts.getJSONObject(0);
                            String sBalance = jsonObject.getString("balance");
                            // The balance string is divided by 100000000, an exact division. For
                            // example, 250000000 becomes 2.5, and the format below shows it as
                            // 2.500000 XSC, with thousands separators for larger values.
                            BigDecimal bdBalance = new BigDecimal(sBalance).divide(new BigDecimal(100000000));

                            textWalletXSC.setText(String.format("%,f XSC", bdBalance));
                        }
                    } catch (Exception e) {
                        // A failed request, malformed JSON or missing key is only logged, and the
                        // tab below is still reloaded.
                        Log.d("error", e.getMessage());
                    }

                    callFragment(selectButton);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        textWalletXSC = (TextView) view.findViewById(R.id.textWalletXSC);

        layoutWalletTab = (RelativeLayout) view.findViewById(R.id.layoutWalletTab);
        btn_tabTran = (Button) view.findViewById(R.id.btn_tabTran);
        btn_tabSend = (Button) view.findViewById(R.id.btn_tabSend);
        btn_tabReceive = (Button) view.findViewById(R.id.btn_tabReceive);

        // The three tab fragments are created once per view. Every callFragment call reuses them
        // and replaces their arguments.
        tabTransaction = new TabTransaction();
        tabSend = new TabSend();
        tabReceive = new TabReceive();

        // Event Listener
        btn_tabTran.setOnClickListener(this);
        btn_tabSend.setOnClickListener(this);
        btn_tabReceive.setOnClickListener(this);

        btnWalletCreateAddress.setOnClickListener(this);
        btnWalletAddressCopy.setOnClickListener(this);

        // The address list arrives later through handler, so the spinner is still empty when the
        // view is returned.
        getProverInfo();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Posts mem_id from pref_login and appBase's uuid to proverInfo.do. handler is passed along so
     * the reply can come back to processHandler.
     */
    private void getProverInfo() {
        SharedPreferences pref = getActivity().getSharedPreferences("pref_login", Context.MODE_PRIVATE);

        String mem_id = pref.getString("mem_id", "");
        String serverUrl =  appBase.domain + "/" + appBase.app_path + "/app/prover/proverInfo.do";

        ContentValues content = new ContentValues();
        content.put("mem_id", mem_id);
        content.put("mem_uuid", appBase.uuid);
        NetworkTask communication = new NetworkTask(serverUrl,content, getActivity(), handler);
        try {
            communication.execute();
        } catch(Exception e) {
            Log.d("error", e.getMessage());
        }
    }

    /**
     * A Handler built with no looper argument uses the looper of the thread that constructs the
     * fragment. It takes the server reply as a String from message.obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            String result = (String) message.obj;
            processHandler(result);
        }
    };

    /**
     * Any result other than 1 is handled by trying a re-login with appBase's credentials. If that
     * succeeds, the whole request is sent again; otherwise the user is logged out. With result 1,
     * mem_address is turned into addressList and the spinner items.
     */
    private void processHandler(String result) {
        try {
            JSONObject rootJson = new JSONObject(result);
            int resultCode = rootJson.getInt("result");

            if(resultCode != 1) {
                ProverBase proverBase = new ProverBase();
                Map<String, Object> requestMap = new HashMap<String, Object>();

                requestMap.put("activity", getActivity());
                requestMap.put("domain", appBase.domain);
                requestMap.put("app_path", appBase.app_path);
                requestMap.put("uuid", appBase.uuid);
                requestMap.put("encKey", appBase.encKey);

                boolean isReconnected = proverBase.getReAuthLogin(requestMap);

                if (!isReconnected) {
                    super.logoutNoUUID(getActivity());
                } else {
                    getProverInfo();
                }
            } else {
                List<String> spinnerArray = new ArrayList<String>();

                addressList = new ArrayList<>();
                JSONArray addressArray = rootJson.getJSONArray("mem_address");
                // With no addresses, the tabs and the copy button are hidden and only the
                // create-address button is offered. No adapter is set, so onItemSelected does not
                // run.
                if(addressArray.length() == 0) {
                    layoutWalletTab.setVisibility(View.GONE);
                    btnWalletCreateAddress.setVisibility(View.VISIBLE);;
                    btnWalletAddressCopy.setVisibility(View.GONE);;
                } else {
                    layoutWalletTab.setVisibility(View.VISIBLE);;
                    btnWalletCreateAddress.setVisibility(View.GONE);;
                    for(int i = 0; i < addressArray.length(); i++) {
                        // Each element is read as a string and parsed again, so an element may be
                        // a JSON object or a string holding one.
                        JSONObject addressJson = new JSONObject(addressArray.getString(i));
                        String xsc_address = addressJson.getString("xsc_address");
                        String addressNM = xsc_address;

                        // A missing xsc_isDefault counts as 0. Only 1 adds the default-account
                        // label to the shown name, while xsc_address stays the raw address.
                        int xsc_isDefault = addressJson.optInt("xsc_isDefault", 0);
                        if(xsc_isDefault == 1) {
                            addressNM += " (" + getString(R.string.string_reward_account_default) +")";
                        }

                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("xsc_address", xsc_address);
                        map.put("addressNM", addressNM);

                        addressList.add(map);
                        spinnerArray.add(addressNM);
                    }
                    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.view_spinner_item, spinnerArray);
                    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerWalletAddress.setAdapter(spinnerAdapter);

                    // 선택 계좌 세팅
                    SharedPreferences pref = getActivity().getSharedPreferences("pref_login", Context.MODE_PRIVATE);
                    // Setting the selection after the adapter is set triggers onItemSelected,
                    // which loads the balance and the tab. With no saved value, or one past the
                    // end of this list, the first address is used.
                    int position = pref.getInt("ProverMainAddress", 0);
                    spinnerWalletAddress.setSelection(position < addressList.size() ? position : 0);
                }

            }
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {

        // All three tab buttons are reset to the unselected colors first, and then the clicked tab
        // is highlighted.
        int colorSelect = Color.parseColor("#FF545454");
        int colorBasic = Color.parseColor("#FFf0f0f0");

        btn_tabTran.setBackgroundColor(colorBasic);
        btn_tabSend.setBackgroundColor(colorBasic);
        btn_tabReceive.setBackgroundColor(colorBasic);

        btn_tabTran.setTextColor(Color.parseColor("#FF9c9c9c"));
        btn_tabSend.setTextColor(Color.parseColor("#FF9c9c9c"));
        btn_tabReceive.setTextColor(Color.parseColor("#FF9c9c9c"));

        ClipboardManager clipboard = (ClipboardManager) this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);


        switch (v.getId()) {
            case R.id.btn_tabTran:
                // selectButton is remembered so that onItemSelected reopens this same tab after an
                // address change.
                selectButton = 1;
                btn_tabTran.setBackgroundColor(colorSelect);
                btn_tabTran.setTextColor(Color.parseColor("#FFFFFFFF"));
                callFragment(selectButton);
                break;
            case R.id.btn_tabSend:
                selectButton = 2;
                btn_tabSend.setBackgroundColor(colorSelect);
                btn_tabSend.setTextColor(Color.parseColor("#FFFFFFFF"));
                callFragment(selectButton);
                break;
            case R.id.btn_tabReceive:
                selectButton = 3;
                btn_tabReceive.setBackgroundColor(colorSelect);
                btn_tabReceive.setTextColor(Color.parseColor("#FFFFFFFF"));
                callFragment(selectButton);
                break;


            case R.id.btnWalletCreateAddress: {
                // Opens the address settings screen without waiting for a result. This fragment
                // reloads its list only when getProverInfo runs again from onCreateView.
                Intent intent = new Intent(getActivity(), ProverSettingAddressActivity.class);
                intent.putExtra("AddrReturn", "main");
                startActivity(intent);
            }
                break;

            case R.id.btnWalletAddressCopy: {
                // The spinner position indexes addressList directly, so the copied text is the raw
                // address without the default label.
                int index = spinnerWalletAddress.getSelectedItemPosition();
                String xsc_address = Util.nvl(addressList.get(index).get("xsc_address"));
                ClipData clip = ClipData.newPlainText("url", xsc_address);
                clipboard.setPrimaryClip(clip);

                Util.showToast(getActivity(), xsc_address + "\nAddress is copied");
            }
                break;

            default:
                break;
        }
    }

    private Fragment tabTransaction;
    private Fragment tabSend;
    private Fragment tabReceive;
    String selectAddress;
    /**
     * Builds arguments holding appBase and the current selectAddress, then shows tab index in
     * fragment_prover_main; any index other than 1 to 3 opens nothing. Detaching and re-attaching
     * the same instance makes a tab that is already shown rebuild its view with the new address.
     * commit() only schedules the transaction on the main thread.
     */
    private void callFragment(int index) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("appBase", appBase);
        bundle.putString("selectAddress", selectAddress);

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        switch(index) {
            case 1:
                tabTransaction.setArguments(bundle);
                fragmentTransaction.replace(R.id.fragment_prover_main, tabTransaction);
                fragmentTransaction.detach(tabTransaction);
                fragmentTransaction.attach(tabTransaction);
                fragmentTransaction.commit();
                break;
            case 2:
                tabSend.setArguments(bundle);
                fragmentTransaction.replace(R.id.fragment_prover_main, tabSend);
                fragmentTransaction.detach(tabSend);
                fragmentTransaction.attach(tabSend);
                fragmentTransaction.commit();
                break;
            case 3:
                tabReceive.setArguments(bundle);
                fragmentTransaction.replace(R.id.fragment_prover_main, tabReceive);
                fragmentTransaction.detach(tabReceive);
                fragmentTransaction.attach(tabReceive);
                fragmentTransaction.commit();
                break;

        }
    }

}
