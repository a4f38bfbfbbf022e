/*
 * Drives the home screen for a signed-in member. Once the view is built, onStart posts the member
 * id and device uuid to the server, and the reply reaches processHandler through the handler.
 * processHandler fills the id, tier badge and counts, and loads the profile picture on a
 * background thread. It then builds the address spinner together with the parallel addressList,
 * fetches the selected address's balance from the core node, and loads the reward figures. The
 * member id, core_server, the saved spinner index and the profile file name are shared through the
 * pref_login preferences.
 */
package com.brilero.app.brilero.prover.main;

import static android.content.Context.MODE_PRIVATE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.AppBase;
import com.brilero.app.brilero.base.NetworkTask;
import com.brilero.app.brilero.base.NetworkTaskGet;
import com.brilero.app.brilero.base.ProverBase;
import com.brilero.app.brilero.base.ProverFragment;
import com.brilero.app.brilero.base.UploadFile;
import com.brilero.app.brilero.common.FileManager;
import com.brilero.app.brilero.common.HttpUtil;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.prover.setting.ProverSettingAddressActivity;
import com.brilero.app.brilero.service.RunTimeDay;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own click listener, so one onClick switch serves the four buttons registered
 * in onCreateView. The appBase argument is required, because every server URL is built from its
 * domain, app_path and uuid.
 */
public class FragmentMain extends ProverFragment implements View.OnClickListener {
    private View view;
    Spinner spinnerProverMainAddress;
    LinearLayout layoutCreateAddress;
    LinearLayout layoutMain;
    LinearLayout layout_estimated;
    private Button btnMainCreateAddress, btnProverMainAddressCopy;

    private TextView textProverMainID, textProerMainTier, textProverMainTotal, textProverWalletXSC;
    private TextView tv_reward_estimated, tv_reward_join, tv_reward_event, tv_reward_month, tv_reward_my, tv_reward_pox;

    private ImageButton btnProfileChange;
    private ImageView imgProverMainTierImg;
    private TableRow rowJoinReward, rowEventReward, rowMonthReward;
    TableLayout tblRewardPer,tblRewardDetail;
    private CircleImageView imgProverMainProfile;
    private Button btn_rewardView;

    private AppBase appBase;
    /**
     * Holds one map per wallet address, with keys xsc_address and addressNM, in the same order as
     * the spinner items, so a spinner position indexes straight into it. It stays null until
     * processHandler handles a reply whose result is 1.
     */
    ArrayList<Map<String, Object>> addressList = null;

    int tblRewardFlag = 0;

    private long accessTime, currTime;

    ProgressBar prog_runtime_my, prog_runtime_pox;
    TextView tv_my_runTime;
    int timeTerm;

    /**
     * Request code passed to the gallery picker and matched in onActivityResult, so only results
     * from that picker lead to an upload.
     */
    private final int GALLERY_CODE = 1112;
    Bitmap bitmapImg;
    /**
     * URL of the profile picture as last returned by the server. profileImage() reads it from its
     * background thread, so it must be set before that call.
     */
    String mem_profileImg;

    public FragmentMain() {

    }

    /**
     * 부모 액티비티에서 사용할 static 인스턴스 생성함수
     *
     * @param appBase App 의 주요 정보들을 담은 클래스
     */
    public static FragmentMain newInstance(AppBase appBase) {
        // The AppBase travels as a Parcelable in the arguments bundle, so it is still there when
        // the fragment is recreated; onCreateView reads it back under the same "appBase" key.
        FragmentMain fragment = new FragmentMain();
        Bundle args = new Bundle();
        args.putParcelable("appBase", appBase);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Sets the title and locks the screen to portrait, then checks that the configured host
        // answers on port 80 before the views are wired up.
        getActivity().setTitle(getString(R.string.string_menu_home));
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        view = inflater.inflate(R.layout.fragment_main, container, false);

        String checkUrl = getString(R.string.host);
        Util.checkServer(getActivity(), checkUrl, 80);

        // newInstance must be used to create the fragment so that appBase is set here, since every
        // request below builds its URL from it.
        if (getArguments() != null) {
            this.appBase = getArguments().getParcelable("appBase");
        }

        layoutCreateAddress = (LinearLayout) view.findViewById(R.id.layoutCreateAddress);
        layoutMain = (LinearLayout) view.findViewById(R.id.layoutMain);
        btnMainCreateAddress = (Button) view.findViewById(R.id.btnMainCreateAddress);
        textProverMainID = (TextView) view.findViewById(R.id.textProverMainID);
        textProerMainTier = (TextView) view.findViewById(R.id.textProerMainTier);
        textProverMainTotal = (TextView) view.findViewById(R.id.textProverMainTotal);

        imgProverMainTierImg = (ImageView) view.findViewById(R.id.imgProverMainTierImg);
        imgProverMainProfile = (CircleImageView) view.findViewById(R.id.imgProverMainProfile);
        btnProfileChange = (ImageButton) view.findViewById(R.id.btnProfileChange);

        SharedPreferences shared = getActivity().getSharedPreferences("pref_login", MODE_PRIVATE);
        // profileImgName is written by getProfileImageCopy, so a picture copied there earlier can
        // be shown before the server reply arrives.
        String profileImgName = shared.getString("profileImgName", "");

        // Local copy of the profile image: <external storage>/brilero/<saved name>. It is shown at
        // once, before the server answer arrives.
        String profilePath = String.format("%s/%s", String.format("%s/brilero", android.os.Environment.getExternalStorageDirectory().getAbsolutePath()), profileImgName);
        if(new File(profilePath).exists()) {
            setProfileImage(profilePath);
        }

        btnProverMainAddressCopy = (Button) view.findViewById(R.id.btnProverMainAddressCopy);
        spinnerProverMainAddress = (Spinner) view.findViewById(R.id.spinnerProverMainAddress);
        // Runs when an address is chosen in the spinner. It records the position and then reloads
        // the wallet balance for that address.
        spinnerProverMainAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences shared = getActivity().getSharedPreferences("pref_login", MODE_PRIVATE);
                SharedPreferences.Editor edit = null;

                String addressNM = spinnerProverMainAddress.getSelectedItem().toString();
                // addressList and the spinner items are built in the same loop in processHandler,
                // so the spinner position picks the matching address.
                String xsc_address = Util.nvl(addressList.get(position).get("xsc_address"));

                // The index is written only when it differs from the stored one, so choosing the
                // same address again does not rewrite pref_login. processHandler restores this
                // index on the next reply.
                if (shared.getInt("ProverMainAddress", -1) != position) {
                    spinnerProverMainAddress.setSelection(position);
                    edit = shared.edit();
                    edit.putInt("ProverMainAddress", position);
                    edit.commit();
                }

                getAccounnts(xsc_address);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        textProverWalletXSC = (TextView) view.findViewById(R.id.textProverWalletXSC);

        btn_rewardView = (Button) view.findViewById(R.id.btn_rewardView);
        rowJoinReward = (TableRow)view.findViewById(R.id.rowJoinReward);
        rowEventReward = (TableRow)view.findViewById(R.id.rowEventReward);
        rowMonthReward = (TableRow)view.findViewById(R.id.rowMonthReward);
        tblRewardPer = (TableLayout)view.findViewById(R.id.tblRewardPer);
        tblRewardDetail = (TableLayout)view.findViewById(R.id.tblRewardDetail);
        layout_estimated = (LinearLayout)view.findViewById(R.id.layout_estimated);
        tv_reward_estimated = (TextView)view.findViewById(R.id.tv_reward_estimated);
        tv_reward_join = (TextView)view.findViewById(R.id.tv_reward_join);
        tv_reward_event = (TextView)view.findViewById(R.id.tv_reward_event);
        tv_reward_month = (TextView)view.findViewById(R.id.tv_reward_month);

        tv_my_runTime     = (TextView)view.findViewById(R.id.tv_my_runTime);
        tv_reward_my    = (TextView)view.findViewById(R.id.tv_reward_my);
        tv_reward_pox   = (TextView)view.findViewById(R.id.tv_reward_pox);

        prog_runtime_my    = (ProgressBar)view.findViewById(R.id.prog_runtime_my);
        prog_runtime_pox   = (ProgressBar)view.findViewById(R.id.prog_runtime_pox);

        btnMainCreateAddress.setOnClickListener(this);
        btnProfileChange.setOnClickListener(this);
        btnProverMainAddressCopy.setOnClickListener(this);
        btn_rewardView.setOnClickListener(this);


        accessTime = System.currentTimeMillis();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, not only the first, so coming back from address creation or the
        // gallery reloads the whole screen from the server.
        getProverInfo();
    }

    /**
     * Looks up one address's balance on the core node, whose host comes from core_server in
     * pref_login and whose protocol and port come from string resources. If the node does not
     * answer on that port, a toast is shown and the balance text is left as it was.
     */
    private void getAccounnts(String xsc_address) {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("pref_login", MODE_PRIVATE);
        String core_server = sharedPref.getString("core_server", "");

        boolean serverOk = Util.checkServer(core_server, Util.nvl(getString(R.string.xsc_core_port), 0));

        if(!serverOk) {
            Util.showToast(getActivity(), getString(R.string.string_error_server));
        } else {
            // The request has the form
            // <protocol>://<core_server>:<port>/api/accounts?address=<address>. get() makes this
            // method wait for the task's JSON reply before parsing.
            String sURL = String.format("%s://%s:%s/api/accounts?address=%s", getString(R.string.xsc_protocol), core_server, getString(R.string.xsc_core_port), xsc_address);

            NetworkTaskGet networkTask = new NetworkTaskGet(sURL);
            try {
                String json = networkTask.execute().get();

                JSONObject obj = new JSONObject(json);
                JSONArray jsonArray = (JSONArray) obj.get("data");

                if (jsonArray != null && jsonArray.length() > 0) {
                    obj = jsonArray.getJSONObject(0);

                    String balance = obj.getString("balance");

                    // balance is a count of the smallest unit, and dividing by 10^8 gives XSC. For
                    // example, "250000000" becomes 2.5, which %,f prints as "2.500000 XSC". An
                    // empty data array leaves the text unchanged.
                    BigDecimal xscBalance = new BigDecimal(balance).divide(new BigDecimal(100000000));
                    textProverWalletXSC.setText(String.format("%,f XSC", xscBalance));
                }
            } catch (Exception e) {
                // Any network or JSON error is only logged, and the balance text keeps its
                // previous value.
                Log.d("error", e.getMessage());
            }
        }
    }

    /**
     * Unlike the other requests here, this one is not waited on. The task is given the handler,
     * and the reply text reaches processHandler through handleMessage.
     */
    private void getProverInfo () {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("pref_login", MODE_PRIVATE);
        String mem_id = sharedPref.getString("mem_id", "");

        String sURL = appBase.domain + "/" + appBase.app_path + "/app/prover/proverInfo.do";

        ContentValues values = new ContentValues();
        values.put("mem_id", mem_id);
        values.put("mem_uuid", appBase.uuid);

        NetworkTask networkTask = new NetworkTask(sURL, values, getActivity(), handler);

        try {
            networkTask.execute();
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
    }

    private void processHandler(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);

            /**
             * result 값이 1이 아니면 재인증 후 다시 조회한다.
             */
            int nResult = jsonObject.getInt("result");
            // Any result other than 1 starts a re-login with the stored domain, app_path, uuid and
            // encKey. If the re-login succeeds, getProverInfo runs again; if it fails, the member
            // is logged out.
            if (nResult != 1) {
                ProverBase proverBase = new ProverBase();

                Map<String, Object> params = new HashMap<>();
                params.put("activity", getActivity());

                params.put("domain", appBase.domain);
                params.put("app_path", appBase.app_path);
                params.put("uuid", appBase.uuid);
                params.put("encKey", appBase.encKey);

                if(!proverBase.getReAuthLogin(params)){
                    super.logoutNoUUID(getActivity());
                }
                else                            // uuid 발급 성공 재처리
                {
                    getProverInfo();
                }
            } else {
                String mem_id = jsonObject.getString("mem_id");
                String mem_tier = jsonObject.getString("mem_tier");
                int mem_totalCnt = jsonObject.getInt("mem_totalCnt");
                // The totals line prints mem_totalCnt2 first and mem_totalCnt in brackets. For
                // example, 1234 and 5678 give "Pox(Prover) : 1,234(5,678)".
                int mem_totalCnt_prover = jsonObject.getInt("mem_totalCnt2");
                // Kept in the field because profileImage() reads it from its own thread.
                mem_profileImg = jsonObject.getString("mem_profileImg");

                textProverMainID.setText(mem_id);
                textProerMainTier.setText(mem_tier);

                int id;
                // The badge is chosen in two steps: the tier name maps to an index, then the index
                // maps to a drawable, from Cronus (level_06) down to Star (level_02). A name not
                // listed gives -1 and keeps the default level_01 badge.
                switch (mem_tier) {
                    case "Cronus": id=0;
                        break;
                    case "Universe": id=1;
                        break;
                    case "Glaxy": id=2;
                        break;
                    case "Planet": id=3;
                        break;
                    case "Star": id=4;
                        break;
                    default:
                        id = -1;
                        break;
                }
                int tier=R.drawable.level_01;
                switch(id){
                    case 0: {tier=R.drawable.level_06;
                        break;}
                    case 1: {tier=R.drawable.level_05;
                        break;}
                    case 2: {tier=R.drawable.level_04;
                        break;}
                    case 3: {tier=R.drawable.level_03;
                        break;}
                    case 4: {tier=R.drawable.level_02;
                        break;}
                    case -1:break;
                }
                imgProverMainTierImg.setImageResource(tier);

                // An empty URL skips the download, so the local copy shown by onCreateView stays
                // in place.
                if(!mem_profileImg.equals("")){
                    profileImage();
                }
                // Pox (Prover) : **(#**)
                textProverMainTotal.setText(String.format("Pox(Prover) : %,d(%,d)", mem_totalCnt_prover, mem_totalCnt));

        /*===== 지갑정보 ======================*/
                List addressListTemp = new ArrayList();
                // addressList is replaced on every reply rather than appended to. addressListTemp
                // receives only the labels, in the same order, for the spinner adapter.
                this.addressList = new ArrayList<Map<String, Object>>();

                JSONArray mem_address = jsonObject.getJSONArray("mem_address");

                // With no wallet address, the main panel is swapped for the create-address panel
                // and RunTimeDay.cancelRunTime is called for this context. getMyReward still runs
                // after this branch.
                if (mem_address.length() == 0) {
                    layoutMain.setVisibility(View.GONE);
                    layoutCreateAddress.setVisibility(View.VISIBLE);
                    new RunTimeDay().cancelRunTime(getContext());

                } else {
                    layoutCreateAddress.setVisibility(View.GONE);
                    layoutMain.setVisibility(View.VISIBLE);

                    for (int i = 0; i < mem_address.length(); i++) {
                        // Each element is read as a string and parsed again; with org.json this
                        // accepts an element stored either as an object or as JSON text.
                        JSONObject obj = new JSONObject(mem_address.getString(i));

                        String xsc_address = obj.getString("xsc_address");
                        int xsc_isDefault = obj.optInt("xsc_isDefault", 0);

                        String addressNM = "";

                        // Only the label of the default address (xsc_isDefault 1, where a missing
                        // flag counts as 0) gets the localized suffix. addressList also keeps the
                        // bare address for balance lookups and copying.
                        if (xsc_isDefault == 1) {
                            addressNM = xsc_address + " (" + getString(R.string.string_reward_account_default) + ")";
                        } else {
                            addressNM = xsc_address;
                        }
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("xsc_address", xsc_address);
                        map.put("addressNM", addressNM);

                        addressList.add(map);
                        addressListTemp.add(addressNM);
                    }

                    ArrayAdapter<String> adapterPoints = new ArrayAdapter<String>(getActivity(), R.layout.view_spinner_item, addressListTemp);
                    adapterPoints.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerProverMainAddress.setAdapter(adapterPoints);

                    SharedPreferences shared = getActivity().getSharedPreferences("pref_login", MODE_PRIVATE);
                    // A saved index past the current address count (an address removed since)
                    // falls back to the first address.
                    int nCurrIdx = shared.getInt("ProverMainAddress", 0);
                    if (nCurrIdx >= addressList.size()) nCurrIdx = 0;
                    spinnerProverMainAddress.setSelection(nCurrIdx);

                    // The restored address's balance is requested here directly, using the
                    // corrected index, so the screen does not depend on a spinner selection event
                    // to show it.
                    String xsc_address = Util.nvl(addressList.get(nCurrIdx).get("xsc_address"));

                    getAccounnts(xsc_address);
                }

                // The reward panel loads after the address part, in both the no-address and the
                // address case.
                getMyReward();
            }
        } catch (Exception e) {
            // A malformed reply or a missing key stops processing at that point. Views filled
            // before the error keep their new values.
            Log.d("error", e.getMessage());
        }
    }

    /**
     * Built in a field initializer, so it is tied to the looper of the thread that constructs the
     * fragment. handleMessage and the Runnables posted by profileImage run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj carries the raw JSON reply as a String, which processHandler parses.
            String result = (String) msg.obj;
            processHandler(result);
        }
    };

    /**
     * Asks the server to sync the runtime record and waits for the answer. A result of 0, or a
     * missing result, shows the server's message as a toast; any other value shows a notice dialog
     * whose OK button only closes it.
     */
    private void setRunTimeSyncButton() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("pref_login", MODE_PRIVATE);
        String mem_id = sharedPref.getString("mem_id", "");

        String sURL = appBase.domain + "/" + appBase.app_path + "/" + "statcro/runtime/runtimeSync.do";
        ContentValues values = new ContentValues();
        values.put("mem_id", mem_id);
        values.put("mem_uuid", appBase.uuid);

        NetworkTask networkTask = new NetworkTask(sURL, values, getActivity());
        try {
            String json = networkTask.execute().get();

            JSONObject jsonObject = new JSONObject(json);
            int result = jsonObject.optInt("result", 0);
            if (result == 0) {
                String message = jsonObject.getString("message");
                Util.showToast(getActivity(), message);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(getString(R.string.alert_title_notice));
                builder.setMessage(R.string.string_runtime_sync_end);
                builder.setPositiveButton(getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                alertDialog = builder.create();
                alertDialog.show();
            }
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
    }

    /**
     * Fetches the reward figures and waits for them. A result of 0, or a missing result, hides the
     * estimate panel and the detail table and shows the server message.
     */
    private void getMyReward() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("pref_login", MODE_PRIVATE);
        String mem_id = sharedPref.getString("mem_id", "");

        String sURL = appBase.domain + "/" + appBase.app_path + "/" + "app/prover/getMyRewardNew.do";
        ContentValues values = new ContentValues();
        values.put("mem_id", mem_id);
        values.put("mem_uuid", appBase.uuid);

        NetworkTask networkTask = new NetworkTask(sURL, values, getActivity());
        try {
            String json = networkTask.execute().get();

            JSONObject jsonObject = new JSONObject(json);
            int result = jsonObject.optInt("result", 0);
            String message  = jsonObject.optString("message", "");
            if (result == 0) {
                layout_estimated.setVisibility(View.GONE);                       // 리워드 정보를 표시하는 뷰를 숨김
                tblRewardDetail.setVisibility(View.GONE);                 // 예상 리워드 정보 표시되는 테이블을 숨김
                Util.showToast(getActivity(), jsonObject.getString("message"));
            } else {
                // Missing amounts and times default to 0, which also hides the matching reward
                // rows below.
                double joinReward   = jsonObject.optDouble("joinReward", 0);
                double eventReward  = jsonObject.optDouble("eventReward", 0);
                double monthReward  = jsonObject.optDouble("monthReward", 0);

                int loginTime       = jsonObject.optInt("loginTime"         , 0);
                int proverTime      = jsonObject.optInt("proverTime"         , 0);

                // 가입 리워드
                rowJoinReward.setVisibility(joinReward == 0 ? View.GONE : View.VISIBLE);
                // 이벤트 리워드
                rowEventReward.setVisibility(eventReward == 0 ? View.GONE : View.VISIBLE);
                // 한달 주기 리워드
                rowMonthReward.setVisibility(monthReward == 0 ? View.GONE : View.VISIBLE);

                // Rows and views hidden on an earlier call are shown again once they have figures.
                layout_estimated.setVisibility(View.VISIBLE);
                // The detail table is hidden only when all three rewards are zero. For example,
                // join 0, event 5 and month 0 keep the table with just the event row showing.
                tblRewardDetail.setVisibility(joinReward == 0 && eventReward == 0 && monthReward == 0 ? View.GONE : View.VISIBLE);

                // 나의 접속율
                double myRate = jsonObject.optDouble("myRate", 0);
                // Rates above 100 are capped, so the text never exceeds "100.0 %". The bar gets
                // the truncated value: 87.6 shows "87.6 %" and sets progress to 87.
                if (myRate > 100)
                    myRate = 100;
                tv_reward_my.setText(String.format("%.1f %s", myRate, "%"));
                prog_runtime_my.setProgress((int) myRate);
                // 나의 전체 프로버율
                double proverRate = jsonObject.optDouble("proverRate", 0);
                if (proverRate > 100)
                    proverRate = 100;
                tv_reward_pox.setText(String.format("%.1f %s", proverRate, "%"));
                prog_runtime_pox.setProgress((int) proverRate);

                // 예상 리워드
                tv_reward_join.setText(String.format("%s XSC", joinReward));                   // 가입 리워드
                tv_reward_event.setText(String.format("%s XSC", eventReward));                 // 이벤트 리워드
                // Join and event amounts use %s, so 5.0 prints as "5.0 XSC". The monthly amount
                // and the total use eight decimals, so 0.0123 becomes "0.01230000 XSC".
                tv_reward_month.setText(String.format("%.8f XSC", monthReward));                  // 한달 주기 리워드

                // 예상 리워드 합계
                double estimated = 0;
                // The estimate is the plain sum of the three amounts. For example, 5 + 0 + 0.0123
                // is shown as "5.01230000 XSC".
                estimated = joinReward + eventReward + monthReward;
                tv_reward_estimated.setText(String.format("%.8f XSC", estimated));

                // 리워드 Max 시간 설정 및 적용
                if(loginTime > 1080000) loginTime = 1080000;

                // loginTime is in seconds and is capped at 1080000 just above, which prints as
                // 300:00:00. For example, 3725 gives 1 hour, 125 / 60 = 2 minutes and 125 % 60 = 5
                // seconds, shown as 01:02:05.
                int loginHour = loginTime / 3600;                                                                         //접속 시간 시간 설정
                int loginMinutes = (loginTime % 3600) / 60;                                                              //접속 시간 분 설정
                int loginSeconds = (loginTime % 3600) % 60;                                                              //접속 시간 초 설정
                tv_my_runTime.setText(String.format("%s : %02d:%02d:%02d", getString(R.string.string_running_time), loginHour, loginMinutes, loginSeconds));
            }
        } catch (Exception e) {
            // An error leaves the panel as the previous call left it.
            Log.d("error", e.getMessage());
        }
    }

    private void profileImage(){
        // Downloads mem_profileImg through HttpUtil on a new thread, keeping the transfer off the
        // thread that owns the views. The bitmap is passed to handler.post to be set on the
        // handler's thread; any download error is swallowed and the current picture stays.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                 try{
                     HttpUtil httpUtil =new HttpUtil();
                     final Bitmap bitmap = httpUtil.getImageBitmap(mem_profileImg);
                     handler.post(new Runnable() {
                         @Override
                         public void run() {
                             imgProverMainProfile.setImageBitmap(bitmap);
                         }
                     });
                     imgProverMainProfile.setImageBitmap(bitmap);
                 }catch(Exception e){}
            }
        });
        thread.start();
    }

    @Override
    public void onClick(View view) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Cases are keyed by the ids of the four buttons registered in onCreateView, and any other
        // id does nothing.
        switch (view.getId()) {
            case R.id.btnMainCreateAddress: {
                Intent intent = new Intent(getActivity(), ProverSettingAddressActivity.class);
                // AddrReturn "main" marks this screen as the caller. When it becomes visible
                // again, onStart reloads everything, including any newly created address.
                intent.putExtra("AddrReturn", "main");
                startActivity(intent);
                break;
            }
            case R.id.btnProfileChange: {
                getProfileImageChange();
                break;
            }
            case R.id.btnProverMainAddressCopy: {
                // The spinner position indexes addressList because both were filled in the same
                // order. The copied text is the bare address, without the default-address suffix.
                int currMainAddressIdx = spinnerProverMainAddress.getSelectedItemPosition();
                String xsc_address = Util.nvl(addressList.get(currMainAddressIdx).get("xsc_address"));

                ClipData clip = ClipData.newPlainText("url", xsc_address);
                clipboard.setPrimaryClip(clip);
                Util.showToast(getActivity(), xsc_address + "\nAddress is copied");
                break;
            }
            case R.id.btn_rewardView: {
                // The language saved in pref_config selects the folder of the reward rules
                // document through Util.getLangPath. The document opens in whatever app handles
                // ACTION_VIEW for that Uri.
                SharedPreferences _prefs = getActivity().getSharedPreferences("pref_config", MODE_PRIVATE);
                String app_lang = _prefs.getString("app_lang", "");

                Uri rewardView = Uri.parse("https://www.downloads.example/app/down/"+Util.getLangPath(app_lang)+"/RewardRules.pdf");
                Intent intent = new Intent(Intent.ACTION_VIEW, rewardView);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    /*********************************
     * profileImageChange     : 프로필 이미지 선택
     **********************************/
    private void getProfileImageChange(){
        // Opens an image picker. The chosen image's Uri returns to onActivityResult under
        // GALLERY_CODE.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, GALLERY_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, meaning any result other than RESULT_OK, and other request codes are
        // ignored.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == GALLERY_CODE){
                Uri selectImgUri = data.getData();
                uploadProfileImage(selectImgUri);
            }
        }
    }

    /**
     * Resolves the picked Uri to a file path and posts it with mem_id and the device uuid to the
     * upload endpoint, then waits for the reply. On result 1 the returned picture URL is
     * downloaded by profileImage(); otherwise the server message is shown.
     */
    private void uploadProfileImage(Uri selectImgUri){
        SharedPreferences shared = getActivity().getSharedPreferences("pref_login", MODE_PRIVATE);
        String mem_id = shared.getString("mem_id","");

        String currentImgPath = getRealPathFromURI(selectImgUri);
        String fileName = Util.getFileName(currentImgPath);

        String url = appBase.domain + "/" + appBase.app_path + "/" + "app/prover/proverProfileUpload.do";
        ContentValues values = new ContentValues();
        values.put("mem_id", mem_id);
        values.put("mem_uuid", appBase.uuid);
        // The value sent under fileName is the full path from getRealPathFromURI, not just the
        // file name.
        values.put("fileName", currentImgPath);

        UploadFile uploadFile = new UploadFile(getContext(), url, values);
        try{
            String json = uploadFile.execute().get();
            JSONObject object = new JSONObject(json);
            int result = object.getInt("result");
            if(result == 1){
                mem_profileImg = object.getString("mem_profileImg");
                profileImage();
            }else{
                Util.showToast(getActivity(), object.getString("message"));
            }

        }catch (Exception e ){Log.d("uploadProfile error",e.getMessage());}
    }

    /*********************************
     * getProfileImageCopy     : 선택된 프로필 이미지 카피(app 폴더)
     **********************************/
    private void getProfileImageCopy(Uri selectImgUri) {
        // Copies the picked image into the brilero folder on external storage as
        // <mem_id>.<extension> and shows it. Only after the copy succeeds is that name saved as
        // profileImgName, the key onCreateView reads to show the local picture at start. A failed
        // copy is logged and leaves the stored name unchanged.
        SharedPreferences shared = getActivity().getSharedPreferences("pref_login", MODE_PRIVATE);
        String mem_id = shared.getString("mem_id", "");

        String currentImgPath = getRealPathFromURI(selectImgUri);

        String fileName = String.format("%s.%s", mem_id, Util.getFileExt(currentImgPath));
        String profilePath = String.format("%s/%s", String.format("%s/brilero", android.os.Environment.getExternalStorageDirectory().getAbsolutePath()), fileName);

        try {
            FileManager.copyFile(currentImgPath, profilePath);
            setProfileImage(profilePath);

            SharedPreferences.Editor edit = shared.edit();
            edit.putString("profileImgName", fileName);
            edit.commit();

        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
    }

    /*********************************
     * setProfileImage    : 프로필 이미지 화면에 표시
     * @param path : 이미지 경로
     **********************************/
    private void setProfileImage(String path) {
        // Decodes the file, then passes its EXIF orientation (0 when the tag is absent) to
        // Util.rotateBitmap. setImageURI(null) clears any Uri source on the view before the
        // rotated bitmap is set; any error is only logged.
        try {
            File f = new File(path);
            Bitmap profileImg = BitmapFactory.decodeFile(f.getAbsolutePath());

            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            profileImg = Util.rotateBitmap(profileImg, orientation);
            imgProverMainProfile.setImageURI(null);
            imgProverMainProfile.setImageBitmap(profileImg);

        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
    }

    /**
     * Asks the content resolver for the MediaStore DATA column of the picked item and returns the
     * value from the first row. The cursor is closed before returning.
     */
    private String getRealPathFromURI(Uri selectImgUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContext().getContentResolver().query(selectImgUri, proj, null, null, null);
        int column_index = cursor.moveToFirst() ? cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA) : 0;
        String result = cursor.getString(column_index);
        cursor.close();
        return result;
    }
}
