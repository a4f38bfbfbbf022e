/*
 * Shows the price, USD and KRW figures for three coin pairs fetched from the URL in
 * R.string.rates_url. onCreateView binds the nine TextViews and starts the request at once through
 * getCurrData. The response comes back to the handler, which passes the string to processHandler
 * to fill the views.
 */
package com.brilero.app.brilero.prover.wallet;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.NetworkTaskGet;
import com.brilero.app.brilero.base.ProverFragment;
import com.brilero.app.brilero.common.Util;

import org.json.JSONObject;

public class FragmentRates extends ProverFragment {
    View view;

    TextView txtBTCPrice;
    TextView txtBTCKRW;
    TextView txtBTCUSD;
    TextView txtETHPrice;
    TextView txtETHKRW;
    TextView txtETHUSD;
    TextView txtUSDTPrice;
    TextView txtUSDTKRW;
    TextView txtUSDTUSD;

    RadioGroup radioGroupCoin;
    RadioButton radioBTC;
    RadioButton radioETH;
    RadioButton radioUSDT;

    public static FragmentRates newInstance() {
        return new FragmentRates();
    }

    public FragmentRates() {
        // Required empty public constructor
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.string_menu_rates));
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_rates, container, false);

        txtBTCPrice = (TextView)view.findViewById(R.id.txtBTCPrice);
        txtBTCUSD = (TextView)view.findViewById(R.id.txtBTCUSD);
        txtBTCKRW = (TextView)view.findViewById(R.id.txtBTCKRW);

        txtETHPrice = (TextView)view.findViewById(R.id.txtETHPrice);
        txtETHUSD = (TextView)view.findViewById(R.id.txtETHUSD);
        txtETHKRW = (TextView)view.findViewById(R.id.txtETHKRW);

        txtUSDTPrice = (TextView)view.findViewById(R.id.txtUSDTPrice);
        txtUSDTUSD = (TextView)view.findViewById(R.id.txtUSDTUSD);
        txtUSDTKRW = (TextView)view.findViewById(R.id.txtUSDTKRW);
        // The TextViews must be bound before the request starts, because processHandler writes to
        // them when the response arrives.
        getCurrData();
        return view;
    }

    private void getCurrData(){
        String url = getString(R.string.rates_url);

        // The handler field is passed in so the response body returns through handleMessage.
        NetworkTaskGet networkTaskGet = new NetworkTaskGet(url, getActivity(), handler);

        try {
            networkTaskGet.execute();
        }catch (Exception e){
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

    private void createWebView(String data) {

    }

    private void processHandler(String data){
        try{
            JSONObject jsonResult = new JSONObject(data);
            // The payload sits under resultData, with one object per pair under xscbtc, xsceth and
            // xscusdt, each holding price, us and krw.
            JSONObject jsonResultData = (JSONObject) jsonResult.get("resultData");
            Log.d("result", jsonResultData.toString());

            // JSONObject.get throws when a key is absent, and the cast throws if the value is not
            // an object. Because all three lookups run before any setText, one missing pair leaves
            // every view unchanged and only writes a log entry.
            JSONObject jsonBTC = (JSONObject) jsonResultData.get("xscbtc");
            JSONObject jsonETH = (JSONObject) jsonResultData.get("xsceth");
            JSONObject jsonUSDT = (JSONObject) jsonResultData.get("xscusdt");

            if(jsonBTC != null) {
                txtBTCPrice.setText(Util.nvl(jsonBTC.get("price")));
                // The us value goes to the USD view and krw to the KRW view, and the same mapping
                // repeats for each pair.
                txtBTCUSD.setText(Util.nvl(jsonBTC.get("us")));
                txtBTCKRW.setText(Util.nvl(jsonBTC.get("krw")));
            }
            if(jsonETH != null) {
                txtETHPrice.setText(Util.nvl(jsonETH.get("price")));
                txtETHUSD.setText(Util.nvl(jsonETH.get("us")));
                txtETHKRW.setText(Util.nvl(jsonETH.get("krw")));
            }
            if(jsonUSDT != null) {
                txtUSDTPrice.setText(Util.nvl(jsonUSDT.get("price")));
                txtUSDTUSD.setText(Util.nvl(jsonUSDT.get("us")));
                txtUSDTKRW.setText(Util.nvl(jsonUSDT.get("krw")));
            }
        }catch (Exception e){
            // Parsing and cast errors end up here, and the views keep whatever text they had
            // before.
            Log.d("error", e.getMessage());
        }
    }
}
