/*
 * Lists the transactions sent from the address in the "selectAddress" argument, ten per page,
 * requested newest first, and shows each recipient. onStart resets the list, and when
 * Util.checkServer accepts the stored server, getItem locks loading and getSend issues the GET via
 * NetworkTaskGet. The Handler passes the reply to processHandler, which unlocks, appends ItemVo
 * rows and advances pageNo. onScroll and onScrollStateChanged together request further pages when
 * scrolling stops at the bottom of the list.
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
 * 메인 tab send
 */
public class TabSend extends ProverFragment implements AbsListView.OnScrollListener {

    // ++ 필수

    private View view;
    private ListView listView;
    /**
     * Rows backing listViewAdapter; it is recreated empty in each onStart, which resets paging to
     * page 1.
     */
    private ArrayList<ItemVo> list;
    private ListViewAdapter listViewAdapter;

    // --- 필수

    private boolean lastItemVisibleFlag = false;
    /**
     * Guards against overlapping requests: it stays true from getItem until the reply is handled.
     */
    private boolean mLockListView = false;
    /**
     * Page number starting at 1; getSend turns it into offset (pageNo - 1) * pageSize, so page 2
     * gives offset 10.
     */
    int pageNo = 1;
    int pageSize = 10;

    int listNum = 0;
    String xsc_address = "";

    // handler define
    private Handler handler = new Handler() {
        // Receives the result of NetworkTaskGet; msg.obj is cast to the response body String.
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
        // The "selectAddress" argument becomes the senderId filter; without arguments it stays
        // empty.
        if (getArguments() != null) {
            xsc_address = getArguments().getString("selectAddress");
            Log.d("selectAddress", xsc_address);
        }

        view = inflater.inflate(R.layout.prover_main_send, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        list = new ArrayList<ItemVo>();

        listView = (ListView) view.findViewById(R.id.list_prover_main_send);
        listViewAdapter = new ListViewAdapter(getContext(), list);
        listView.setAdapter(listViewAdapter);
        listView.setOnScrollListener(this);
        // The listener returns true, so the view does not run onTouchEvent on its own; the direct
        // call below is what scrolls the list.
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

        // Skips the first load unless Util.checkServer accepts the stored host and the port from
        // Util.nvl. With no first page, the list stays empty and scrolling never triggers a load.
        if (Util.checkServer(core_server, core_port)) {
            getItem();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // All three conditions are needed: scrolling has stopped, the last row was visible at the
        // last onScroll, and no request is pending.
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
        // False for an empty list; otherwise true once the rows shown reach the end, as with rows
        // 15 to 19 of 20.
        lastItemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
    }

    private void getItem() {
        // This guard is lifted when the reply is handled. The 1000 ms timer below refreshes the
        // adapter once more.
        mLockListView = true;
        getSend();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                listViewAdapter.notifyDataSetChanged();
            }
        }, 1000);
    }

    private void getSend() {

        pageNo = list.size() == 0 ? 1 : pageNo;

        String core_server = getActivity().getSharedPreferences("pref_login", Context.MODE_PRIVATE).getString("core_server", "");

        // Filtered by senderId with the selected address and sorted by timestamp, descending.
        final String url = String.format("%s://%s:%s/api/transactions?senderId=%s&limit=%d&offset=%d&sort=%s",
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
        // Unlocked first, so even a reply that fails to parse lets the next idle scroll try again.
        mLockListView = false;
        try {
            JSONObject jsonObject = new JSONObject(ret);

            JSONObject meta = (JSONObject) jsonObject.get("meta");
            JSONArray data = (JSONArray) jsonObject.get("data");

            meta.getInt("count");

            // No more entries: pageNo stays put, the flag is cleared until onScroll sets it again,
            // and the last-page toast is shown.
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
                // Incremented before the entries are parsed, so a page that fails midway is not
                // fetched again.
                pageNo++;

                for (int i = 0; i < data.length(); i++) {
                    JSONObject dataObject = data.getJSONObject(i);

                    ItemVo item = new ItemVo();
                    item.setItem_count(listNum++);
                    item.setItem_title(dataObject.getString("id"));
                    // The row's address is the counterparty, which here is the recipient.
                    item.setItem_address(dataObject.getString("recipientId"));
                    item.setItem_date(Util.getUtcDateTime(dataObject.getLong("timestamp")));
                    // Exact division, for example "2500000000" / 100000000 = 25, shown by %,f as
                    // "25.000000 XSC" in an English locale. Dividing by a power of ten cannot give
                    // a non-terminating result.
                    BigDecimal amount = new BigDecimal(dataObject.getString("amount")).divide(new BigDecimal(100000000));
                    // Every row in this list gets type 0.
                    item.setItem_type(0);
                    item.setItem_xsc(String.format("%,f XSC", amount));
                    list.add(item);
                }
                listViewAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Parse errors are only logged; rows already added remain and show up on the delayed
            // refresh from getItem.
            Log.d("error", e.getMessage());
        }
    }
}
