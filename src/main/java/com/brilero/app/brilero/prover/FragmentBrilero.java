/*
 * Shows the prover count and the number of countries fetched from the server. onCreateView
 * inflates the layout, takes the AppBase passed in the arguments under "appBase", looks up the two
 * text views and then calls getCount, which fills them from the JSON reply.
 */
package com.brilero.app.brilero.prover;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.AppBase;
import com.brilero.app.brilero.base.NetworkTask;
import com.brilero.app.brilero.base.ProverFragment;

import org.json.JSONObject;

public class FragmentBrilero extends ProverFragment {

    /**
     * Set only from the "appBase" argument. getCount reads its domain, so the caller must supply
     * that argument, as ProverMainActivity does through setArguments.
     */
    private AppBase appBase;

    //필드형 변수 생성
    private TextView tv_brilero_count;
    private TextView tv_brilero_country;

    /**
     * Returns a fragment with no arguments; appBase is filled only if the caller then sets an
     * "appBase" parcelable through setArguments.
     */
    public static FragmentBrilero newInstance() {
        return new FragmentBrilero();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //페이지 타이틀 (AcitonBar title)
        getActivity().setTitle(getString(R.string.string_menu_brilero));

        //Portrait 화면고정
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        View view = inflater.inflate(R.layout.fragment_brilero, container, false);
        if (getArguments() != null) {
            appBase = this.getArguments().getParcelable("appBase");
        }

        //프로버수, 국가수 불러오기
        tv_brilero_count = (TextView) view.findViewById(R.id.tv_brilero_count);
        tv_brilero_country = (TextView) view.findViewById(R.id.tv_brilero_country);

        // Runs after both text views are looked up, since getCount writes into them.
        getCount();

        return view;
    }

    //프로버수 국가수 가져오기
    private void getCount() {
        // The URL is built from domain alone, and the NetworkTask is given no parameters.
        String url = appBase.domain + "/app/init/proverCount.do";
        NetworkTask networkTask = new NetworkTask(url, null);
        try {
            //값을 변수에 담기
            String rtnVal = networkTask.execute().get();
            JSONObject rtnObject = new JSONObject(rtnVal);
            // optInt returns 0 for a missing or non-numeric key, so an incomplete reply shows
            // zeros instead of throwing.
            int rtnValue = rtnObject.optInt("result", 0);
            int rtnCountrys = rtnObject.optInt("countrys", 0);

            //변수값을 각 필드에 전달
            tv_brilero_count.setText(String.format("%,d", rtnValue));
            // %,d groups digits by the default locale, so 12345 becomes "12,345" in an English
            // locale; the country count is followed by the string_brilero_countries text.
            tv_brilero_country.setText(String.format("%,d%s", rtnCountrys, getString(R.string.string_brilero_countries)));

        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
    }


}
