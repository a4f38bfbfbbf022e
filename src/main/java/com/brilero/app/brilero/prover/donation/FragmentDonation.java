/*
 * Hosts the donation screen as two tabs: a button bar whose clicks swap TabDonationInfo or
 * TabDonationStatus into the fragment_doantion_main container. onCreateView builds fresh tab
 * fragments, wires both buttons to onClick and selects the first tab, and onStart then reselects
 * whichever tab selectButton remembers. onClick recolours the buttons, records the choice and
 * calls callFragment, which hands the chosen tab this fragment's appBase under the "appBase" key.
 * The status button is also published in the static sbtn_tabDonationStatus, so TabDonationInfo can
 * switch tabs after a successful send.
 */
package com.brilero.app.brilero.prover.donation;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.AppBase;
import com.brilero.app.brilero.base.ProverFragment;
import com.brilero.app.brilero.common.Util;

public class FragmentDonation extends ProverFragment
    implements View.OnClickListener {
  /** Tab Fragment */
  private Fragment tabDonation, tabDonationStatus;

  /** 탭 버튼 객체 */
  private Button btn_tabDonationInfo, btn_tabDonationStatus;
  /**
   * Static so other classes can open the status tab without a reference to this fragment; it holds
   * whichever button the most recent onCreateView found.
   */
  public static Button sbtn_tabDonationStatus;

  /** Context Variable */
  private AppBase appBase;
  /**
   * Tab to show: 1 for the info tab, 2 for the status tab. onClick writes it and onStart reads it;
   * any other value makes onStart select nothing.
   */
  int selectButton = 1;

  /** static FragmentDonation Object */
  private static FragmentDonation thisObject;

  private View view;

  /**
   * description : get Instance
   *
   * @return FragmentDonation
   */
  public static FragmentDonation newInstance() {
    // Created on the first call and reused on every later call; instances made with new elsewhere
    // do not go through this cache.
    if (thisObject == null) {
      thisObject = new FragmentDonation();
    }

    return thisObject;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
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

    view = inflater.inflate(R.layout.fragment_donation, container, false);

    // 서버 연결 확인
    String host = this.getString(R.string.host);
    // The host comes from the host string resource, and the port is fixed at 80.
    Util.checkServer(this.getActivity(), host, 80);

    // Without arguments appBase stays null and is forwarded as null to both tabs.
    if (getArguments() != null) {
      appBase = getArguments().getParcelable("appBase");
    }

    // Each view creation makes new tab instances, so the tabs always receive the appBase that is
    // current at that time.
    tabDonation = new TabDonationInfo();
    tabDonationStatus = new TabDonationStatus();

    btn_tabDonationInfo = view.findViewById(R.id.btn_tabDonationInfo);
    btn_tabDonationStatus = view.findViewById(R.id.btn_tabDonationStatus);
    // The same button is stored in both the instance field and the static field.
    sbtn_tabDonationStatus = view.findViewById(R.id.btn_tabDonationStatus);

    // 탭버튼 리스너 부착
    btn_tabDonationInfo.setOnClickListener(this);
    btn_tabDonationStatus.setOnClickListener(this);

    // 버튼 클릭(프래그먼트 첫화면 =tabDonation)
    btn_tabDonationInfo.callOnClick();

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    // selectButton에 따라 프래그먼트 초기 화면 설정
    if (selectButton == 1) {
      // On first display onCreateView has already clicked this button, so tab 1 is committed
      // twice. After a return from the background, the last chosen tab is restored.
      btn_tabDonationInfo.callOnClick();

    } else if (selectButton == 2) {
      btn_tabDonationStatus.callOnClick();
    }
  }

  /**
   * description : 탭버튼 클릭 리스너
   *
   * @param v
   */
  public void onClick(View v) {
    // 색상 지정
    // btn_tabDonationInfo, btn_tabDonationStatus 기본 색상
    int btnNormalColor = Color.parseColor("#FFBCBCBC");
    // btn_tabDonationInfo, btn_tabDonationStatus 눌렀을 때 색상
    int btnClickColor = Color.parseColor("#ff64429d");

    // 기본 색상으로 탭 버튼 색상 변경
    btn_tabDonationInfo.setBackgroundColor(btnNormalColor);
    // Both buttons go back to grey first, so only the one matched below ends up highlighted.
    btn_tabDonationStatus.setBackgroundColor(btnNormalColor);

    switch (v.getId()) {
      case R.id.btn_tabDonationInfo:
        selectButton = 1;

        btn_tabDonationInfo.setBackgroundColor(btnClickColor);
        btn_tabDonationInfo.setTextColor(Color.parseColor("#FFFFFFFF"));
        callFragment(1);
        break;
      case R.id.btn_tabDonationStatus:
        selectButton = 2;

        btn_tabDonationStatus.setBackgroundColor(btnClickColor);
        btn_tabDonationStatus.setTextColor(Color.parseColor("#FFFFFFFF"));
        callFragment(2);
        break;
      default:
        break;
    }
  }

  /**
   * description : 프래그먼트 호출
   *
   * @param pos 버튼 순번
   */
  private void callFragment(int pos) {
    Bundle b = new Bundle();
    // The chosen tab receives a Bundle with the same content whichever tab it is.
    b.putParcelable("appBase", appBase);

    FragmentManager fm = this.getActivity().getSupportFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    // Positions other than 1 and 2 match no case, so the transaction is never committed.
    switch (pos) {
      case 1:
        tabDonation.setArguments(b);
        transaction.replace(R.id.fragment_doantion_main, tabDonation);
        // Detaching and then attaching in one transaction destroys and recreates the tab's view,
        // so its onCreateView and onStart run again.
        transaction.detach(tabDonation);
        transaction.attach(tabDonation);
        transaction.commit();
        break;
      case 2:
        tabDonationStatus.setArguments(b);
        transaction.replace(R.id.fragment_doantion_main, tabDonationStatus);
        transaction.detach(tabDonationStatus);
        transaction.attach(tabDonationStatus);
        transaction.commit();
        break;
    }
  }
}
