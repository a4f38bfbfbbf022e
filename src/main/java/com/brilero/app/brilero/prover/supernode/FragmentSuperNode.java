/*
 * Shows a paged list of delegates fetched from the core server and loads the next page when the
 * user stops scrolling with the last row in view. onStart wires the scroll and touch listeners
 * and, when the saved server passes Util.checkServer, requests the first page through getItem.
 * getItem sets a lock, builds the request in getDelegates and hands a NetworkTaskGet the handler.
 * The handler passes the response string to processHandler, which appends rows to the list shared
 * with ListViewAdapter and advances pageNo. A runnable posted one second after each request
 * refreshes the adapter and releases the lock, so onScrollStateChanged cannot start another
 * request within that second.
 */
package com.brilero.app.brilero.prover.supernode;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.NetworkTaskGet;
import com.brilero.app.brilero.base.ProverFragment;
import com.brilero.app.brilero.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSuperNode extends ProverFragment  implements AbsListView.OnScrollListener {
    private View view;

    private ListView listView;
    private ListViewAdapter listViewAdapter;
    private ArrayList<Map<String, Object>> list;
    /**
     * Set by onScroll when the end of the list is on screen. processHandler clears it when a page
     * comes back empty, so no further load starts until the list scrolls again.
     */
    private boolean lastItemVisibleFlag = false;
    /**
     * True from the start of getItem until its delayed runnable runs, and onScrollStateChanged
     * skips loading while it is set.
     */
    private boolean mLockListView = false;

    /**
     * pageNo is the 1-based page the next request fetches, and getDelegates turns it into the
     * offset (pageNo - 1) * pageSize.
     */
    int pageNo = 1, pageSize = 10;
    int listNum = 0;

    public static FragmentSuperNode newInstance() {
        return new FragmentSuperNode();
    }

    public FragmentSuperNode() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().setTitle("Super Node");
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        view = inflater.inflate(R.layout.fragment_supernode, container, false);

        // The same list instance is handed to the adapter, so rows that processHandler appends
        // show up once notifyDataSetChanged runs.
        list = new ArrayList<Map<String, Object>>();
        listView = (ListView) view.findViewById(R.id.list_prover_supernode);
        ViewGroup listHeader = (ViewGroup) inflater.inflate(R.layout.listview_supernode_header, listView, false);
        // 커스텀 ListView Adapter 생성
        listViewAdapter = new ListViewAdapter(getContext(), list);
        // The header counts as one extra item in the totalItemCount that onScroll receives. With
        // 10 rows loaded, the total is 11.
        listView.addHeaderView(listHeader);
        listView.setAdapter(listViewAdapter);
        return view;
    }

    public void onStart() {
        super.onStart();

        listView.setOnScrollListener(this);
        // Holding the parent back from intercepting between ACTION_DOWN and ACTION_UP keeps a
        // scrolling ancestor from taking the gesture, so the list itself scrolls.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // The event still goes through the list's own touch handling and is then reported
                // as consumed.
                view.onTouchEvent( motionEvent );
                return true;
            }
        });
        // SharedPreferences load
        SharedPreferences pref = getActivity().getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        // The first page is requested only when Util.checkServer accepts the saved core server and
        // the core port; otherwise no request is made here.
        if(Util.checkServer(pref.getString("core_server", ""), Util.nvl(getString(R.string.xsc_core_port), 0)))
            getItem();
    }

    /**
     * 스크롤 상태가 바뀔 때 호출되는 콜백 메서드
     * @param view
     * @param scrollState
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 스크롤이 멈추었고 마지막 아이템이 보이면 다음 페이지를 불러온다.
        if (scrollState == SCROLL_STATE_IDLE && lastItemVisibleFlag) {
            // The lock keeps a second idle event from firing another request while the previous
            // request is still inside its one-second window.
            if(mLockListView == false ){
                getItem();
            }
        }
    }

    /*
         * 스크롤 중일 때 호출되는 콜백 메서드
         * @param view
         * @param firstVisibleItem
         * @param visibleItemCount
         * @param totalItemCount
         */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 전체 아이템 개수가 0보다 크고, 현재 보이는 아이템의 위치와 그 개수의 합이 총 아이템 개수보다 크거나 같다.
        lastItemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
    }

    private void getItem(){
        mLockListView = true;

        getDelegates();

        // The refresh and unlock happen one second after the request whether or not a response has
        // arrived, because processHandler itself never notifies the adapter.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listViewAdapter.notifyDataSetChanged();
                mLockListView = false;
            }
        }, 1000);
    }

    private void getDelegates(){
        // An empty list restarts paging at page 1; otherwise pageNo keeps the value processHandler
        // advanced it to. Example: after two full pages pageNo is 3, which gives
        // offset=(3-1)*10=20 and limit=10.
        pageNo = (list.size() == 0)? 1: pageNo;
        // SharedPreferences load
        SharedPreferences pref = getActivity().getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        String url = String.format("%s://%s:%s/api/delegates?offset=%d&limit=%d&sort=username:asc",
                getString(R.string.xsc_protocol),
                pref.getString("core_server", ""),
                getString(R.string.xsc_core_port),
                ((pageNo -1) * pageSize),
                pageSize);

        // The handler field is passed in so the response comes back through handleMessage.
        NetworkTaskGet networkTaskGet = new NetworkTaskGet(url, getActivity(), handler);

        try {
            networkTaskGet.execute();
        }catch (Exception e){
            // A failure to start the task is only logged, and the lock still clears when the
            // delayed runnable runs.
            Log.d("error", e.getMessage());
        }
    }

    // Handler Operation
    private Handler handler = new Handler(){
        // msg.obj is expected to hold the response body as a String.
        public void handleMessage(Message msg){
            String data = (String)msg.obj;

            processHandler(data);
        }
    };

    private void processHandler(String data){
        try{
            JSONObject jsonResult = new JSONObject(data);

            JSONObject jsonMeta = (JSONObject) jsonResult.get("meta");

            JSONArray jsonData = (JSONArray) jsonResult.get("data");
            int arrLen = jsonData.length();
            // An empty data array means paging has passed the end. A toast reports this, and
            // pageNo is left unchanged, so the next load asks for the same offset again.
            if(arrLen == 0)
            {
                lastItemVisibleFlag = false;
                Util.showToast(getActivity(), getString(R.string.alert_list_last));
            }
            else {
                if (jsonData.length() > 0) {
                    // pageNo advances once per non-empty page, even when that page holds fewer
                    // than pageSize rows.
                    pageNo++;
                    for (int i = 0; i < jsonData.length(); i++) {
                        JSONObject jsonObject = jsonData.getJSONObject(i);

                        // getString throws JSONException when a key is missing, so a row without
                        // username, rank or productivity stops parsing at that point. Rows already
                        // added stay in the list.
                        String sNodeName = jsonObject.getString("username");
                        String sRank = jsonObject.getString("rank");
                        String sProductivity = jsonObject.getString("productivity");

                        // 리스트 안에 들어가는 아이템 각각을 만든다.
                        Map<String, Object> item = new HashMap<String, Object>();
                        // These keys must match the ones ListViewAdapter.getView reads.
                        item.put("supernode", sNodeName);
                        item.put("prod", sProductivity);

                        // 리스트 추가.
                        list.add(item);
                    }
                }
            }
        }catch (Exception e){
            Log.d("error", e.getMessage());
        }
    }
}
