/*
 * Hosts the wallet screen's top menu, where three buttons switch the container
 * fragment_wallet_main between FragmentWallet, FragmentSend and FragmentRates. onCreateView reads
 * appBase from the arguments, creates the three child fragments and wires the buttons. onStart
 * then replays a click on the button recorded in selectButton, so the last chosen section is shown
 * again each time the fragment starts. Each click recolors the buttons and calls callFragment,
 * which hands appBase to the chosen fragment.
 */
package com.brilero.app.brilero.prover.wallet;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.AppBase;
import com.brilero.app.brilero.base.ProverFragment;
import com.brilero.app.brilero.common.Util;

public class FragmentWalletMain extends ProverFragment implements View.OnClickListener {
    private View view;

    private Button btn_menuTabWallet;
    private Button btn_menuTabSend;
    private Button btn_menuTabRates;

    private Fragment fragmentWallet;
    private Fragment fragmentSend;
    private Fragment fragmentRates;

    /**
     * Returns a bare instance; appBase must be supplied as the "appBase" argument to reach
     * onCreateView.
     */
    public static FragmentWalletMain newInstance(AppBase appBase) {
        return new FragmentWalletMain();
    }

    /**
     * Section to show: 1 for wallet, 2 for send, 3 for rates. It survives view recreation on the
     * same instance, and it starts at 1, so the wallet opens first.
     */
    int selectButton = 1;

    public FragmentWalletMain() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.string_menu_wallet));
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_wallet_main, container, false);

        String host = getString(R.string.host);
        Util.checkServer(getActivity(), host, 80);

        if (getArguments() != null) {
            appBase = getArguments().getParcelable("appBase");
        }

        // View Definition
        fragmentWallet = new FragmentWallet();
        fragmentSend = new FragmentSend();
        fragmentRates = new FragmentRates();

        btn_menuTabWallet = (Button) view.findViewById(R.id.btn_menuTabWallet);
        btn_menuTabSend = (Button) view.findViewById(R.id.btn_menuTabSend);
        btn_menuTabRates = (Button) view.findViewById(R.id.btn_menuTabRates);

        // Event Listener
        btn_menuTabWallet.setOnClickListener(this);
        btn_menuTabSend.setOnClickListener(this);
        btn_menuTabRates.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The simulated click runs the same coloring and callFragment path as a user tap; a value
        // outside 1 to 3 shows nothing.
        switch(selectButton) {
            case 1:
                btn_menuTabWallet.callOnClick();
                break;
            case 2:
                btn_menuTabSend.callOnClick();
                break;
            case 3:
                btn_menuTabRates.callOnClick();
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // Every button is reset to the basic colors before the clicked one is highlighted, so
        // after a tap on any of the three, only that one stands out.
        int colorSelect = Color.parseColor("#ff64429d");
        int colorBasic = Color.parseColor("#FFBCBCBC");

        btn_menuTabWallet.setBackgroundColor(colorBasic);
        btn_menuTabSend.setBackgroundColor(colorBasic);
        btn_menuTabRates.setBackgroundColor(colorBasic);

        btn_menuTabWallet.setTextColor(Color.parseColor("#FFEEEEEE"));
        btn_menuTabSend.setTextColor(Color.parseColor("#FFEEEEEE"));
        btn_menuTabRates.setTextColor(Color.parseColor("#FFEEEEEE"));

        switch (v.getId()) {

            case R.id.btn_menuTabWallet:
                selectButton = 1;
                btn_menuTabWallet.setBackgroundColor(colorSelect);
                btn_menuTabWallet.setTextColor(Color.parseColor("#FFFFFFFF"));
                callFragment(selectButton);
                break;
            case R.id.btn_menuTabSend:
                selectButton = 2;
                btn_menuTabSend.setBackgroundColor(colorSelect);
                btn_menuTabSend.setTextColor(Color.parseColor("#FFFFFFFF"));
                callFragment(selectButton);
                break;
            case R.id.btn_menuTabRates:
                selectButton = 3;
                btn_menuTabRates.setBackgroundColor(colorSelect);
                btn_menuTabRates.setTextColor(Color.parseColor("#FFFFFFFF"));
                callFragment(selectButton);
                break;

            default:
                break;
        }
    }

    /**
     * Only appBase is passed on; FragmentWallet reads it in onCreateView and forwards it to its
     * own tabs. Detaching and re-attaching the same instance after replace makes a section that is
     * already shown rebuild its view.
     */
    private void callFragment(int index) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("appBase", appBase);

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        switch(index) {
            case 1:
                fragmentWallet.setArguments(bundle);
                fragmentTransaction.replace(R.id.fragment_wallet_main, fragmentWallet);
                fragmentTransaction.detach(fragmentWallet);
                fragmentTransaction.attach(fragmentWallet);
                fragmentTransaction.commit();
                break;
            case 2:
                fragmentSend.setArguments(bundle);
                fragmentTransaction.replace(R.id.fragment_wallet_main, fragmentSend);
                fragmentTransaction.detach(fragmentSend);
                fragmentTransaction.attach(fragmentSend);
                fragmentTransaction.commit();
                break;
            case 3:
                fragmentRates.setArguments(bundle);
                fragmentTransaction.replace(R.id.fragment_wallet_main, fragmentRates);
                fragmentTransaction.detach(fragmentRates);
                fragmentTransaction.attach(fragmentRates);
                fragmentTransaction.commit();
                break;

        }
    }

}
