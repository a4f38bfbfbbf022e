package com.brilero.app.brilero.prover.donation;

import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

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

/**
 * Paged list of donations, 20 per page. The next page loads when scrolling stops with the last row
 * visible.
 */
public class TabDonationStatus extends ProverFragment
    implements AbsListView.OnScrollListener, View.OnClickListener {
  /** Context Variable */
  private AppBase appBase;

  private View view;

  /**
   * These are static, so all instances share them; onStart replaces them each time.
   */
  private static ArrayList<Map<String, Object>> donationList;

  private static ListView donationListView;
  private static ListViewAdapter listViewAdapter;

  private boolean lastItemVisibleFlag = false;
  /**
   * True while a page load is pending, blocking further scroll-triggered loads.
   */
  private boolean mLockListView = false;

  /**
   * pageNo is the next page to request. It starts at 1 and advances only when a non-empty page
   * arrives.
   */
  int pageNo = 1, pageSize = 20;

  /**
   * description : get Instance
   *
   * @return TabDonationStatus
   */
  public static TabDonationStatus newInstance() {
    return new TabDonationStatus();
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // 타이틀바
    this.getActivity().setTitle(
        this.getString(R.string.string_menu_donation_status));
    // 세로 화면
    this.getActivity().setRequestedOrientation(
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    view = inflater.inflate(R.layout.fragment_donation_status, container, false);

    if (getArguments() != null) {
      appBase = getArguments().getParcelable("appBase");
    }

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Each start rebuilds the list and adapter and reloads from page 1, discarding pages loaded
    // before.
    donationList = new ArrayList<Map<String, Object>>();

    donationListView = (ListView) view.findViewById(R.id.list_donation);
    listViewAdapter = new ListViewAdapter(getActivity(), donationList);
    donationListView.setAdapter(listViewAdapter);
    donationListView.setOnScrollListener(this);

    // ScrollView 터치시 아래 ScrollView Locked방지
    donationListView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            // Disallow ScrollView to intercept touch events.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            break;

          case MotionEvent.ACTION_UP:
            // Allow ScrollView to intercept touch events.
            v.getParent().requestDisallowInterceptTouchEvent(false);
            break;
        }

        // Handle ListView touch events.
        v.onTouchEvent(event);
        // Every touch is consumed after the list handles it. The parent cannot intercept from
        // ACTION_DOWN until ACTION_UP.
        return true;
      }
    });

    // 리스트 뷰 호출
    getDonation();
  }

  /**
   * description : 기부 현황 목록 가져오기
   */
  private void getDonation() {
    pageNo = 1;
    donationList.clear();
    getItem();
  }

  /**
   * description : 기부 현황 스크롤 상태 변경(setOnScrollListener Override
   * Function)
   *
   * @param view
   * @param scrollState
   */
  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    if (scrollState == SCROLL_STATE_IDLE) { // 스크롤이 정지되었을 때
      if (lastItemVisibleFlag && !mLockListView) {
        getItem();
      }
    }
  }

  /**
   * description : 기부 현황 스크롤 보여짐(setOnScrollListener Override Function)
   *
   * @param view
   * @param firstVisibleItem
   * @param visibleItemCount
   * @param totalItemCount
   */
  @Override
  public void onScroll(
      AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // True when the last row is on screen. An empty list never counts, so only onStart loads
    // without scrolling.
    lastItemVisibleFlag =
        (totalItemCount > 0) && firstVisibleItem + visibleItemCount >=
        totalItemCount;
  }

  /**
   * description : listView item
   */
  private void getItem() {
    mLockListView = true;

    getDonationList();

    // The adapter is refreshed again after a fixed 1000 ms. The lock is released when the reply
    // is handled.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        listViewAdapter.notifyDataSetChanged();
      }
    }, 1000);
  }

  /**
   * description : 기부 현황 내역 가져오기
   */
  private void getDonationList() {
    // An empty list always restarts at page 1.
    pageNo = donationList.size() == 0 ? 1 : pageNo;

    // API Domain URL 호출
    String url = appBase.domain + "/app/prover/donationList.do";

    // API에 보내는 Parameters(key, value)
    ContentValues values = new ContentValues();
    values.put("pageNo", Util.nvl(pageNo, 1));
    values.put("pageSize", pageSize);

    NetworkTask networkTask =
        new NetworkTask(url, values, this.getActivity(), handler);

    try {
      // 아래 execute() 호출 시, doInBackground() 실행
      networkTask.execute();
    } catch (Exception e) {
      Log.d("error", e.getMessage());
    }
  }

  /**
   * description : handler for network
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // A reply that is not a JSON array ends in the catch below and adds no rows.
      String s = (String) msg.obj;

      processHandler(s);
    }
  };

  /**
   * description : 기부 현황 내역 가져오기 Process Handler
   *
   * @param s from network
   */
  private void processHandler(final String s) {
    mLockListView = false;
    try {
      // object 배열
      JSONArray jsonArray = new JSONArray(s);

      // An empty page marks the end of the list. The flag is cleared so the same scroll stop does
      // not request again, and pageNo stays put.
      if (jsonArray.length() == 0) {
        lastItemVisibleFlag = false;

        Util.showToast(getActivity(), this.getString(R.string.alert_list_last));

        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        return;
      }

      // 다음 페이지 번호로 증가
      pageNo++;

      // 받아온 기부 내용들 하나씩
      for (int i = 0; i < jsonArray.length(); i++) {
        // object
        JSONObject jsonObject = jsonArray.getJSONObject(i);

        // 리스트 뷰에 넣기위한 데이터
        Map<String, Object> item = new HashMap<>();

        // Each object needs all five keys. A missing key stops the loop, keeping the rows already
        // added and the incremented pageNo.
        item.put("item_org", jsonObject.getString("d_org"));
        item.put("item_position", jsonObject.getString("d_position"));
        item.put("item_name", jsonObject.getString("d_name"));
        item.put("item_msg", jsonObject.getString("d_msg"));
        item.put("item_isAgree", jsonObject.getString("d_isAgree"));

        donationList.add(item);
      }
      listViewAdapter.notifyDataSetChanged();
    } catch (Exception e) {
      Log.d("error", e.getMessage());
    }
  }

  @Override
  public void onClick(View v) {}
}
