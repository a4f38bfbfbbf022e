/*
 * Shows a tree of provers one level at a time. Each load posts root_id, a member id, the device
 * uuid and a level to the server. A reply with rows replaces the contents of a static list that
 * ListViewAdapter draws. Tapping a row's id goes through reciveListData to load that member's
 * level, and the Up button reloads the parent id and level the last reply reported. Fragment,
 * list, adapter, views and ids are static, and onCreateView must run before any load because it
 * sets appBase, root_id, mem_uuid and the views. Requests go through NetworkTask and return on
 * handler; processHandler parses the reply and updates the count labels after a one-second delay.
 */
package com.brilero.app.brilero.prover.pox;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.AppBase;
import com.brilero.app.brilero.base.NetworkTask;
import com.brilero.app.brilero.base.ProverFragment;
import com.brilero.app.brilero.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPox extends ProverFragment {

    private View view;
    private static FragmentPox thisObject;
    private static AppBase appBase;
    private boolean lastItemVisibleFlag = true;
    private boolean mLockListView = true;
    /**
     * Shared by reference with poxViewAdapter, so rows change by clearing or filling this list and
     * then calling notifyDataSetChanged. onCreateView makes a new empty list each time the view is
     * created, which makes onStart load the root level.
     */
    private static ArrayList<Map<String, Object>> poxList;
    private static ListViewAdapter poxViewAdapter;
    private static Button btnPoxUp;
    static TextView tv_pox_totalCnt;
    static TextView tv_pox_validCnt;
    static TextView tv_pox_addrCnt;
    private static ListView poxListView;

    String url;
    int pageNo = 1;
    int pageSize = 10;
    int listNum = 0;
    int level = 1;
    static Context context;
    /**
     * Member id read from the pref_login preferences, "" when absent. It is sent with every
     * request and is the fallback for both mem_id and parentID.
     */
    static String root_id;
    private static String mem_uuid;
    /**
     * Encrypted id and level of the last row the user drilled into through reciveListData.
     */
    private static String list_id;
    private static int list_level = 1;
    /**
     * Parent id and level from the last reply (parentID, parentLevel), which the Up button loads;
     * up_level is 0 when parentLevel is missing.
     */
    private static String up_id;
    private static int up_level;

    /**
     * Localised label texts set in onCreateView, plus the three totals from the last reply, which
     * are combined into the header labels.
     */
    static String txtValidCnt;
    static String txtChildAddrCnt;
    static String totalCnt;
    static String validCnt;
    static String childAddrCnt;

    /**
     * The fragment on screen (onCreateView sets it). The adapter and reciveListData reach the
     * fragment through here, and most state is static, so all callers share one list, one label
     * set and one id set.
     */
    public static FragmentPox newInstance() {
        if (thisObject == null) {
            thisObject = new FragmentPox();
        }
        return thisObject;
    }

    public FragmentPox() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setTitle(getString(R.string.string_menu_pox));
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Without arguments, appBase keeps whatever an earlier creation stored. The lines below
        // read its uuid, domain and app_path, so it must have been set at least once.
        if (getArguments() != null) {
            appBase = getArguments().getParcelable("appBase");
        }

        context = getContext();
        // Rebinds the static handle to this instance, since the system can recreate a fragment
        // through its no-argument constructor without going through newInstance.
        thisObject = this;
        view = inflater.inflate(R.layout.fragment_pox, container, false);

        // 1. 레이아웃 구성
        tv_pox_totalCnt = view.findViewById(R.id.tv_pox_totalCnt);
        tv_pox_validCnt = view.findViewById(R.id.tv_pox_validCnt);
        tv_pox_addrCnt = view.findViewById(R.id.tv_pox_addrCnt);

        // 2. 기타 설정
        btnPoxUp = (Button) view.findViewById(R.id.btnPoxUp);
        poxList = new ArrayList<Map<String, Object>>();//리스트 생성
        root_id = getActivity().getSharedPreferences("pref_login", Context.MODE_PRIVATE).getString("mem_id", "");
        mem_uuid = appBase.uuid;
        url = appBase.domain + "/" + appBase.app_path + "/app/prover/proverPoxListNew.do";

        // 3.2 리스트 아이템
        poxListView = view.findViewById(R.id.list_prover_poxList);
        ViewGroup listview_header = (ViewGroup) inflater.inflate(R.layout.listview_pox_header, poxListView, false);
        ViewGroup listview_footer = (ViewGroup) inflater.inflate(R.layout.listview_pox_footer, poxListView, false);

        // Header and footer are added before setAdapter, which older Android versions require.
        // They sit outside the adapter, so the positions getView receives count only data rows.
        poxViewAdapter = new ListViewAdapter(getActivity(), poxList);
        poxListView.addHeaderView(listview_header);
        poxListView.addFooterView(listview_footer);
        poxListView.setAdapter(poxViewAdapter);

        btnPoxUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // up_id goes through Util.encrypt with appBase.encKey, the same step
                // reciveListData applies to an id before a request.
                String enc_up_id = Util.encrypt(up_id, appBase.encKey);

                FragmentPox fragment = FragmentPox.newInstance();
                fragment.getProverPoxList(enc_up_id, up_level);

                Util.showToast(context, "Data Loding");

                // Hides Up once the target equals root_id, the top of the tree.
                if (enc_up_id.equals(root_id)) btnPoxUp.setVisibility(View.GONE);

            }
        });

        txtValidCnt = getActivity().getString(R.string.string_pox_valid_prover);
        txtChildAddrCnt = getActivity().getString(R.string.string_address_child_cnt);

        return view;
    }

    /**
     * Static entry point the adapter calls when a row's id is tapped. It stores the encrypted id
     * and the level in list_id and list_level and requests that level through the registered
     * fragment. It then shows Up unless the id matches root_id. It relies on appBase, context and
     * btnPoxUp having been set by onCreateView.
     */
    public static void reciveListData(String memId, int list_level) {

        FragmentPox fragment = FragmentPox.newInstance();
        list_id = Util.encrypt(memId, appBase.encKey);
        FragmentPox.list_level = list_level;

        fragment.getProverPoxList(list_id, FragmentPox.list_level);

        Util.showToast(context, "Data Loding");
        if(!list_id.equals(root_id)) {
            btnPoxUp.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // List Scroll Event Handler Start
        // 터치 이벤트 중에 스크롤 제어를 위한 Touch 리스너
        poxListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                view.onTouchEvent(event);
                return true;
            }
        });

        String host = getString(R.string.host);
        int remoteport = 80;
        // Checks the host from resources on port 80 before the first load.
        Util.checkServer(getActivity(), host, remoteport);

        // Loads the root level only when the list is empty, so restarting a fragment whose view
        // was kept does not refetch.
        if(poxList.size()==0) {
            getItem();
        }

    }

    /**
     * Loads the top level: a null member id makes getProverPoxList send root_id as mem_id, at
     * level 1.
     */
    private void getItem()
    {
        getProverPoxList(null, 1);
    }

    // Data Get
    private void getProverPoxList(String memId, int level) {

        String url = appBase.domain + "/" + appBase.app_path + "/app/prover/proverPoxListNew.do";

        ContentValues postdata = new ContentValues();
        postdata.put("root_id", root_id);
        postdata.put("mem_id", Util.nvl(memId, root_id));
        postdata.put("mem_uuid", mem_uuid);
        postdata.put("level", Util.nvl(level, 1));

        NetworkTask networkTask = new NetworkTask(url, postdata, getActivity(), handler);

        try {
            networkTask.execute();
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }

    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // msg.obj is taken as the reply string. A null or non-JSON reply makes the JSONObject
            // constructor throw, and processHandler's catch logs it.
            String requestResult = (String) msg.obj;

            processHandler(requestResult);
        }
    };

    /**
     * Parses the reply in a fixed order: totals first, then listCnt and result, then the parent id
     * and level for Up. listCnt and result are required, so a missing one aborts everything
     * through the catch. A result other than 1 shows the server message and leaves the list as it
     * was. A result of 1 with listCnt above 0 rebuilds the list, while listCnt 0 only toasts, so
     * the previous rows stay on screen.
     */
    private void processHandler(String result) {

        Map<String, Object> poxMap ;//리스트에 데이터를 담을 맵을 생성
        JSONObject json = null;

        try {
            json = new JSONObject(result);

            totalCnt = json.optString("totalCnt", "");                  // 전체 프로버 수
            validCnt = json.optString("validCnt", "");                  // 유효 프로버 수
            childAddrCnt = json.optString("childAddrCnt", "");          // 하위 가입 어드레스 수

            int listCnt = json.getInt("listCnt");                       // 전체 화면 표시 프로버 수
            int ret = json.getInt("result");
            // parentID falls back to root_id, so Up returns to the top when the reply names no
            // parent.
            up_id = json.optString("parentID", root_id);   // 상위 화면 리스트 건의 parent id
            up_level = json.optInt("parentLevel");

            if (ret != 1) {

                lastItemVisibleFlag = false;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(getString(R.string.alert_title_notice));
                builder.setMessage(json.getString("message"));
                builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
            } else {

                if (listCnt > 0) {

                    // 화면 리셋
                    poxList.clear();

                    // Each row needs mem_openInfo, memid, mem_id and mem_totalCnt. If one is
                    // missing the loop throws, the list keeps only the rows added so far, and
                    // neither refresh below runs.
                    JSONArray jsonArr = (JSONArray) json.get("proverList");

                    for (int i = 0; i < jsonArr.length(); i++) {

                        JSONObject jsonObject = jsonArr.getJSONObject(i);

                        int isOpenInfo = jsonObject.getInt("mem_openInfo");

                        poxMap = new HashMap<String, Object>();
                        poxMap.put("proverMemid", jsonObject.getString("memid"));         // 회원계정 id
                        poxMap.put("mem_id", jsonObject.getString("mem_id"));             // 다음 조회를 위한 id
                        poxMap.put("proverCount", jsonObject.getString("mem_totalCnt"));  // 프로버 개수

                        poxMap.put("openInfo", isOpenInfo);             // 개인정보 공개여부
                        poxMap.put("isAddress", jsonObject.getInt("mem_isAddress"));
                        // Rows without a level get 2; the adapter passes this value to
                        // reciveListData when the row's id is tapped.
                        poxMap.put("level", jsonObject.optInt("level", 2));

                        // Contact and date fields are stored only for openInfo 1, the only rows on
                        // which the adapter shows the buttons that read them.
                        if(isOpenInfo == 1) {
                            poxMap.put("nation", jsonObject.optString("mem_nation", ""));   // 국적코드
                            poxMap.put("phone", jsonObject.optString("mem_phone", ""));     // 연락처
                            poxMap.put("email", jsonObject.optString("mem_email", ""));     // 이메일
                            poxMap.put("rgstDate", jsonObject.optString("mem_rgstDateTime", "")); // 계정생성일시
                            poxMap.put("addrDate", jsonObject.optString("xsc_addrCreateDate", ""));   // 어드레스 생성일
                        }

                        poxList.add(poxMap);
                    }
                    poxViewAdapter.notifyDataSetChanged();

                } else {

                    Util.showToast(context, "No Data");

                }
            }

            // Runs one second later on this thread's looper, in both result branches, and redraws
            // the list and labels. With totalCnt "12", validCnt "5" and childAddrCnt "3", the
            // labels read PROVER (12), the valid label followed by (5), and the address label
            // followed by : 3.
            Handler mHandler = new Handler();

            mHandler.postDelayed(new Runnable() {
                public void run() {
                    poxViewAdapter.notifyDataSetChanged();

                    tv_pox_totalCnt.setText(String.format("PROVER (%s)", totalCnt));
                    tv_pox_validCnt.setText(String.format("%s (%s)", txtValidCnt, validCnt));
                    tv_pox_addrCnt.setText(String.format("%s : %s", txtChildAddrCnt, childAddrCnt));
                }

            }, 1000);

        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }


    }



}
