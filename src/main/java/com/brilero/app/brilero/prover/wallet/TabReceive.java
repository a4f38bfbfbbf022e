/*
 * Lists the transactions received by the address from the "selectAddress" argument, ten per page,
 * requested newest first. onStart builds a fresh list and adapter and, if Util.checkServer accepts
 * the stored server, calls getItem. getItem locks loading, sends a GET through NetworkTaskGet and
 * schedules an adapter refresh. The reply reaches processHandler through the Handler; it unlocks,
 * turns each JSON entry into an ItemVo and advances pageNo. An idle scroll with the last row
 * visible and no request pending fetches the next page.
 */
package com.brilero.app.brilero.prover.wallet;

import android.content.Context;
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
import com.brilero.app.brilero.common.vo.ItemVo;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 메인 tab receive
 */
public class TabReceive extends ProverFragment implements AbsListView.OnScrollListener {

    // ++ 필수

    private View view;
    private ListView listView;
    /**
     * Shared with listViewAdapter, and processHandler appends to it. onStart swaps in an empty
     * list, which makes getReceive restart at page 1.
     */
    private ArrayList<ItemVo> list;
    private ListViewAdapter listViewAdapter;

    // --- 필수

    private boolean lastItemVisibleFlag = false;
    /**
     * Set by getItem and cleared by processHandler, so idle scrolls in between send no second
     * request.
     */
    private boolean mLockListView = false;
    /**
     * 1-based page to fetch next; page 3 with a size of 10 sends offset (3 - 1) * 10 = 20.
     */
    int pageNo = 1;
    int pageSize = 10;

    int listNum = 0;
    String xsc_address = "";

    // handler define
    private Handler handler = new Handler() {
        // Created with the no-argument constructor, so it runs on the looper of the thread that
        // builds the fragment.
        @Override
        public void handleMessage(Message msg) {
            String ret = (String) msg.obj;

            processHandler(ret);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            xsc_address = getArguments().getString("selectAddress");
            Log.d("selectAddress", xsc_address);
        }

        view = inflater.inflate(R.layout.prover_main_receive, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        list = new ArrayList<ItemVo>();

        listView = (ListView) view.findViewById(R.id.list_prover_main_receive);
        listViewAdapter = new ListViewAdapter(getContext(), list);
        listView.setAdapter(listViewAdapter);
        listView.setOnScrollListener(this);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {

                    case MotionEvent.ACTION_DOWN :
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP :
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Handle ListView touch events.
                v.onTouchEvent(event);
                return true;
            }
        });

        String core_server = getActivity().getSharedPreferences("pref_login", Context.MODE_PRIVATE).getString("core_server", "");
        int core_port = Util.nvl(getString(R.string.xsc_core_port), 0);

        // The first page is requested only when Util.checkServer accepts the host and port.
        // Otherwise the list stays empty, and onScroll, which needs a non-zero total, never sets
        // the load flag.
        if (Util.checkServer(core_server, core_port)) {
            getItem();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (lastItemVisibleFlag) {
                if (mLockListView == false) {
                    getItem();
                }
            }
        }
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
        // Example: first visible 5 plus 5 visible reaches the total of 10, so the flag is set.
        lastItemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
    }

    private void getItem() {
        // The lock is released when the reply is handled. The adapter is refreshed there and
        // again on a 1000 ms timer.
        mLockListView = true;
        getReceive();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                listViewAdapter.notifyDataSetChanged();
            }
        }, 1000);
    }

    private void getReceive() {

        // An empty list forces page 1; otherwise the page advanced by the last reply is kept.
        pageNo = list.size() == 0 ? 1 : pageNo;

        String core_server = getActivity().getSharedPreferences("pref_login", Context.MODE_PRIVATE).getString("core_server", "");

        // Fetches pageSize entries received by xsc_address after skipping earlier pages; the sort
        // value is already percent-encoded for the query string.
        final String url = String.format("%s://%s:%s/api/transactions?recipientId=%s&limit=%d&offset=%d&sort=%s",
                getString(R.string.xsc_protocol),
                core_server,
                getString(R.string.xsc_core_port),
                xsc_address,
                pageSize,
                (pageNo - 1) * pageSize,
                "timestamp%3Adesc"
        );
        Log.d("url", url);

        NetworkTaskGet networkTaskGet = new NetworkTaskGet(url, getActivity(), handler);

        try {
            networkTaskGet.execute();
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
    }

    private void processHandler(String ret) {
        // Released before parsing, so a malformed reply that falls into the catch still unlocks
        // loading.
        mLockListView = false;
        try {
            JSONObject jsonObject = new JSONObject(ret);

            JSONObject meta = (JSONObject) jsonObject.get("meta");
            JSONArray data = (JSONArray) jsonObject.get("data");

            meta.getInt("count");

            // An empty page leaves pageNo alone, so a later load repeats the same offset.
            if (data.length() == 0) {
                lastItemVisibleFlag = false;

                Util.showToast(getActivity(), getString(R.string.alert_list_last));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }

            if (data.length() > 0) {
                // Advanced before the entries are read, so a failure partway through still moves
                // on to the next page.
                pageNo++;

                for (int i = 0; i < data.length(); i++) {
                    JSONObject dataObject = data.getJSONObject(i);

                    ItemVo item = new ItemVo();
                    item.setItem_count(listNum++);
                    item.setItem_title(dataObject.getString("id"));
                    item.setItem_address(dataObject.getString("senderId"));
                    item.setItem_date(Util.getUtcDateTime(dataObject.getLong("timestamp")));
                    // Exact division by 100000000 always terminates because the divisor is a power
                    // of ten. For example, "150000000" gives 1.5, which %,f prints with grouping
                    // and six decimals as "1.500000 XSC" in an English locale.
                    item.setItem_xsc(String.format("%,f XSC", new BigDecimal(dataObject.getString("amount")).divide(new BigDecimal(100000000))));
                    // Type 8 entries show an empty title and the reward label instead of the
                    // sender.
                    if (dataObject.getInt("type") == 8) {
                        item.setItem_title("");
                        item.setItem_address(getString(R.string.string_list_reward));
                    }
                    list.add(item);
                }
                listViewAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Failures such as a missing key are only logged. Items added before the failure stay
            // in list and appear on the refresh that getItem scheduled.
            Log.d("error", e.getMessage());
        }
    }

}
