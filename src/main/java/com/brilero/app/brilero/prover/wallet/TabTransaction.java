/*
 * Lists every transaction sent or received by the address in the "selectAddress" argument, ten per
 * page, requested newest first, and marks each row's direction. onStart resets the list, and if
 * Util.checkServer accepts the stored server, getItem locks loading and getTransaction issues the
 * GET through NetworkTaskGet. The Handler hands the reply to processHandler, which unlocks, maps
 * each JSON entry to an ItemVo and advances pageNo. An idle scroll at the bottom with no request
 * pending loads the next page.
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
 * 메인 tab all transction
 */
public class TabTransaction extends ProverFragment implements AbsListView.OnScrollListener {

    // ++ 필수

    private View view;
    private ListView listView;
    /**
     * Shared with the adapter; the new empty list from onStart restarts paging at page 1.
     */
    private ArrayList<ItemVo> list;
    private ListViewAdapter listViewAdapter;

    // --- 필수

    private boolean lastItemVisibleFlag = false;
    /**
     * Prevents a second request while one is pending; only processHandler clears it.
     */
    private boolean mLockListView = false;
    /**
     * Page 1 maps to offset 0 and page 4 to offset 30 with the page size of 10.
     */
    int pageNo = 1;
    int pageSize = 10;

    int listNum = 0;
    String xsc_address = "";

    // handler define
    private Handler handler = new Handler() {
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
        // The address is both the query filter and the value each sender is compared with to pick
        // a row's direction.
        if (getArguments() != null) {
            xsc_address = getArguments().getString("selectAddress");
        }

        view = inflater.inflate(R.layout.prover_main_transaction, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        list = new ArrayList<ItemVo>();

        listView = (ListView) view.findViewById(R.id.list_prover_main_transaction);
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

        // No first request is made unless Util.checkServer accepts the host and port; an empty
        // list then never sets the flag that loads more.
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
        lastItemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
    }

    private void getItem() {
        // Blocks repeat loads until the reply is handled. The refresh below also runs on a
        // 1000 ms timer.
        mLockListView = true;
        getTransaction();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                listViewAdapter.notifyDataSetChanged();
            }
        }, 1000);
    }

    private void getTransaction() {

        // Page 1 whenever the list is empty, as right after onStart.
        pageNo = list.size() == 0 ? 1 : pageNo;

        String core_server = getActivity().getSharedPreferences("pref_login", Context.MODE_PRIVATE).getString("core_server", "");

        // Queries by senderIdOrRecipientId, so processHandler works out the direction of each
        // entry itself.
        final String url = String.format("%s://%s:%s/api/transactions?senderIdOrRecipientId=%s&limit=%d&offset=%d&sort=%s",
                getString(R.string.xsc_protocol),
                core_server,
                getString(R.string.xsc_core_port),
                xsc_address,
                pageSize,
                (pageNo - 1) * pageSize,
                "timestamp%3Adesc"
        );

        NetworkTaskGet networkTaskGet = new NetworkTaskGet(url, getActivity(), handler);

        try {
            networkTaskGet.execute();
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
    }

    private void processHandler(String ret) {
        // Unlocked before parsing, so a bad reply cannot keep loading blocked.
        mLockListView = false;
        try {
            JSONObject jsonObject = new JSONObject(ret);

            JSONObject meta = (JSONObject) jsonObject.get("meta");
            JSONArray data = (JSONArray) jsonObject.get("data");

            meta.getInt("count");

            // An empty page shows the last-page toast and returns without touching pageNo, so the
            // next load asks for the same offset.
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
                // Moved forward before the loop, so a page with a bad entry is not requested
                // again.
                pageNo++;

                for (int i = 0; i < data.length(); i++) {
                    JSONObject dataObject = data.getJSONObject(i);

                    // Both addresses are read up front; a missing key throws here and ends the
                    // whole page in the catch.
                    String sender_address = dataObject.getString("senderId");
                    String recipient_address = dataObject.getString("recipientId");

                    ItemVo item = new ItemVo();
                    item.setItem_count(listNum++);
                    item.setItem_title(dataObject.getString("id"));
                    item.setItem_address(sender_address);
                    item.setItem_date(Util.getUtcDateTime(dataObject.getLong("timestamp")));
                    // Dividing by 100000000 is exact: "12345" becomes 0.00012345, which %,f rounds
                    // to six decimals and prints as "0.000123 XSC" in an English locale.
                    BigDecimal amount = new BigDecimal(dataObject.getString("amount")).divide(new BigDecimal(100000000));
                    // Type 1 by default, switched to 0 when the selected address is the sender,
                    // the same value TabSend gives its rows.
                    item.setItem_type(1);
                    // An outgoing entry shows the recipient, and any other keeps the sender. For
                    // example, a sender equal to xsc_address gives type 0 and the recipient's
                    // address.
                    if (sender_address.equals(xsc_address)) {
                        item.setItem_type(0);
                        item.setItem_address(recipient_address);
                    }
                    item.setItem_xsc(String.format("%,f XSC", amount));
                    // Checked after the direction, so a type 8 entry keeps its type but shows an
                    // empty title and the reward label as address.
                    if (dataObject.getInt("type") == 8) {
                        item.setItem_title("");
                        item.setItem_address(getString(R.string.string_list_reward));
                    }
                    list.add(item);
                }
                listViewAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Errors are only logged; rows added before the failure stay in list for the delayed
            // refresh from getItem to show.
            Log.d("error", e.getMessage());
        }
    }
}
