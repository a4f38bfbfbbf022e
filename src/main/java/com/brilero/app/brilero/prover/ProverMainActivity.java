/*
 * Hosts the prover section: a drawer menu that swaps fragments in the container, and a floating
 * button that shows a set of share buttons. onCreate returns early with finish() when
 * checkAuthPhone fails; otherwise it registers the run time through RunTimeDay and builds the
 * screen in initMain. initMain creates one Bundle holding an AppBase copy made by getAppBase and
 * gives it to the first fragment; the drawer gives the same bundle to every fragment it shows.
 * Logout cancels the run time, resets the login flags in "pref_login" and opens LoginActivity.
 */
package com.brilero.app.brilero.prover;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.AppBase;
import com.brilero.app.brilero.base.ProverBase;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.login.LoginActivity;
import com.brilero.app.brilero.prover.board.FragmentBoard;
import com.brilero.app.brilero.prover.donation.FragmentDonation;
import com.brilero.app.brilero.prover.main.FragmentMain;
import com.brilero.app.brilero.prover.pox.FragmentPox;
import com.brilero.app.brilero.prover.setting.FragmentSetting;
import com.brilero.app.brilero.prover.supernode.FragmentSuperNode;
import com.brilero.app.brilero.prover.wallet.FragmentWalletMain;
import com.brilero.app.brilero.service.RunTimeDay;
import com.brilero.app.brilero.service.RunTimeService;

@SuppressLint("ParcelCreator")
public class ProverMainActivity extends ProverBase
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    ImageView imageViewNav;

    private ImageButton fab, fab_kakao, fab_line, fab_telegram;
    private Animation fab_open, fab_close;
    /**
     * Tracks whether the share buttons are shown; anim() flips it on every call.
     */
    private boolean isFabOpen = false;

    /**
     * Created in initMain and reused as the arguments of every fragment opened from the drawer, so
     * all of them share the same AppBase.
     */
    Bundle bundle;
    /**
     * Created with the activity; onCreate registers the run time through it and logout cancels it.
     */
    RunTimeDay runTimeDay = new RunTimeDay();

    private Fragment initFragment;
    /**
     * All eight fragments are built once in initMain and reused, so each menu selection shows the
     * same instance rather than a new one.
     */
    private Fragment fragmentMain, fragmentWallet, fragmentSuperNode, fragmentSetting, fragmentBrilero, fragmentPox, fragmentBoard, fragmentDonation;

    /**
     * Starts RunTimeService with an explicit intent; starting an already running service delivers
     * another start command to it rather than creating a second instance.
     */
    private void startNetworkService() {
        //Service 실행
        Intent startIntent = new Intent(ProverMainActivity.this, RunTimeService.class);
        startService(startIntent);
    }

    /**
     * Stops RunTimeService with a matching explicit intent.
     */
    private void stopNetworkService() {
        //Service 종료
        Intent stopIntent = new Intent(ProverMainActivity.this, RunTimeService.class);
        stopService(stopIntent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An unverified phone opens the phone auth screen, which opens this screen again once verified.
        if(!checkAuthPhone(this)) { finish(); return; }
        setContentView(R.layout.activity_prover_main);

        //Portrait 화면고정
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // This runs after the phone check, so a failed check returns before any run time is
        // registered.
        runTimeDay.setRunTime(ProverMainActivity.this);

        super.initd(this);
        initMain();
    }

    private void initMain() {
        fragmentMain = new FragmentMain();
        fragmentWallet = new FragmentWalletMain();
        fragmentSuperNode = new FragmentSuperNode();
        fragmentSetting = new FragmentSetting();
        fragmentBrilero = new FragmentBrilero();
        fragmentPox = new FragmentPox();
        fragmentBoard = new FragmentBoard();
        fragmentDonation = new FragmentDonation();

        String goFragment = Util.nvl(getIntent().getStringExtra("goFragment"), "main");
        // Any value that matches no case leaves initFragment at fragmentMain; "send" and "wallet"
        // both open the wallet fragment.
        initFragment = fragmentMain;
        if(goFragment.length() > 0) {
            switch (goFragment) {
                case "main" : initFragment = fragmentMain; break;
                case "wallet" : initFragment = fragmentWallet; break;
                case "send" : initFragment = fragmentWallet; break;
                case "supernode" : initFragment = fragmentSuperNode; break;
                case "setting" : initFragment = fragmentSetting; break;
                case "brilero" : initFragment = fragmentBrilero; break;
                case "pox" : initFragment = fragmentPox; break;
                case "board" : initFragment = fragmentBoard; break;
                case "donation" : initFragment = fragmentDonation; break;
            }
        }

        // getAppBase copies the connection settings into a new AppBase so they can travel to the
        // fragments in a Bundle.
        AppBase appBase = getAppBase();

        //Bundle
        bundle = new Bundle();
        bundle.putParcelable("appBase", appBase);
        // Only the starting fragment gets its arguments here; the drawer handler sets the same
        // bundle on each fragment it shows.
        initFragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, initFragment);
        // The starting fragment goes on the back stack, though the empty onBackPressed below
        // ignores back presses.
        transaction.addToBackStack(null);
        // A recreated activity keeps the fragment restored from its saved state, so none is added.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) transaction.commit();

        //툴바 만들기
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //드로어 만들기
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle links the toolbar's home button to the drawer; syncState draws the indicator
        // to match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // FloatingActionButton
        fab_open = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fab_close = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        fab = findViewById(R.id.fab);
        fab_kakao = findViewById(R.id.fab_kakao);
        fab_line = findViewById(R.id.fab_line);
        fab_telegram = findViewById(R.id.fab_telegram);
        // All four buttons route to onClick, which tells them apart by view id.
        fab.setOnClickListener(ProverMainActivity.this);
        fab_kakao.setOnClickListener(ProverMainActivity.this);
        fab_line.setOnClickListener(ProverMainActivity.this);
        fab_telegram.setOnClickListener(ProverMainActivity.this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        Intent intent;
        String snsType = "";
        SharedPreferences sharedPreferences = getSharedPreferences("pref_login", MODE_PRIVATE);

        String refLink = "https://www.app.example/?refcode=" + Util.decrypt(sharedPreferences.getString("mem_id", ""), encKey);

        switch (id) {
            case R.id.fab:
                anim();
                break;
            case R.id.fab_kakao:
                anim();
                snsType = "kakao";
                break;
            case R.id.fab_line:
                anim();
                snsType = "line";
                break;
            case R.id.fab_telegram:
                anim();
                snsType = "telegram";
                break;
        }
        // Every button except the main one opens SnsMessageActivity with its snsType. Each also
        // calls anim(), so tapping a share button while the menu is open closes the menu first.
        if(id != R.id.fab) {
            intent = new Intent(this, SnsMessageActivity.class);
            intent.putExtra("snsType", snsType);
            startActivity(intent);
        }
    }

    private void anim() {
        // Closing also makes the share buttons unclickable, and opening makes them clickable
        // again.
        if (isFabOpen) {
            isFabOpen = false;
            fab_kakao.startAnimation(fab_close);
            fab_line.startAnimation(fab_close);
            fab_telegram.startAnimation(fab_close);
            fab_kakao.setClickable(false);
            fab_line.setClickable(false);
            fab_telegram.setClickable(false);
        } else {
            isFabOpen = true;
            fab_kakao.startAnimation(fab_open);
            fab_line.startAnimation(fab_open);
            fab_telegram.startAnimation(fab_open);
            fab_kakao.setClickable(true);
            fab_line.setClickable(true);
            fab_telegram.setClickable(true);
        }
    }


    public AppBase getAppBase() {
        // Only domain, encKey, uuid, config, app_lang and defaultRoot are copied from this
        // activity into the new AppBase.
        AppBase appBase = new AppBase();
        appBase.domain = domain;
        appBase.encKey = encKey;
        appBase.uuid = uuid;
        appBase.config = config;
        appBase.app_lang = app_lang;
        appBase.defaultRoot = defaultRoot;
        return appBase;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings action is consumed with no further effect; other items go to the
        // superclass.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each destination id sets the shared bundle on its prebuilt fragment, replaces the
        // container content and pushes the change on the back stack. The logout id calls logout().
        // Every path then closes the drawer and returns true, so the item is shown as selected.
        int id = item.getItemId();
        if (id == R.id.nav_prover_home) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            fragmentMain.setArguments(bundle);
            transaction.replace(R.id.container, fragmentMain);
            transaction.addToBackStack(null);
            transaction.commit();

        } else if (id == R.id.nav_prover_wallet) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            fragmentWallet.setArguments(bundle);
            transaction.replace(R.id.container, fragmentWallet);
            transaction.addToBackStack(null);
            transaction.commit();

        } else if (id == R.id.nav_prover_brilero) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            fragmentBrilero.setArguments(bundle);
            transaction.replace(R.id.container, fragmentBrilero);
            transaction.addToBackStack(null);
            transaction.commit();

        } else if (id == R.id.nav_prover_setting) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            fragmentSetting.setArguments(bundle);
            transaction.replace(R.id.container, fragmentSetting);
            transaction.addToBackStack(null);
            transaction.commit();

        } else if (id == R.id.nav_pox_home) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            fragmentPox.setArguments(bundle);
            transaction.replace(R.id.container, fragmentPox);
            transaction.addToBackStack(null);
            transaction.commit();

        } else if (id == R.id.nav_prover_board) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            fragmentBoard.setArguments(bundle);
            transaction.replace(R.id.container, fragmentBoard);
            transaction.addToBackStack(null);
            transaction.commit();

        } else if(id == R.id.nav_prover_donation) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            fragmentDonation.setArguments(bundle);
            transaction.replace(R.id.container, fragmentDonation);
            transaction.addToBackStack(null);
            transaction.commit();

        } else if(id == R.id.nav_prover_logout) {
            logout();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    protected void logout() {
        // Cancels the run time registered in onCreate before the stored login state is cleared.
        runTimeDay.cancelRunTime(this);
        SharedPreferences sharedPreferences = getSharedPreferences("pref_login", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Zeroes the auth, phone and PIN flags and clears the login booleans, which undoes the
        // mem_authPhone = 1 written by InitAuthPhoneActivity.
        editor.putInt("mem_authYn", 0);
        editor.putInt("mem_authPhone", 0);
        editor.putInt("mem_pincode", 0);
        editor.putInt("pin_isEnabled", 0);
        // Writing a null string clears the stored xsc_address.
        editor.putString("xsc_address", null);
        editor.putInt("ProverMainAddress", 0);
        editor.putBoolean("mem_loginPincode", false);
        editor.putBoolean("mem_login", false);
        // commit() finishes the write before LoginActivity is started.
        editor.commit();
        Intent intent = new Intent(ProverMainActivity.this, LoginActivity.class);
        startActivity(intent);
    }

    // 뒤로가기 버튼 비활성화
    @Override
    public void onBackPressed() {
    }
}
