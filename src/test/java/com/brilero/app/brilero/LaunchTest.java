package com.brilero.app.brilero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.brilero.app.brilero.join.JoinActivity;
import com.brilero.app.brilero.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The launcher screen, its storage permission request and the hand-off to login or join. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void splashGoesOnAtOnceWhenStorageIsGranted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashAsksForStorageAndGoesOnWhenBothAreGranted() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());

        int granted = PackageManager.PERMISSION_GRANTED;
        // a first denial, which the system still lets the app ask about again
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        splash.onRequestPermissionsResult(200, STORAGE,
                new int[]{granted, PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity());
        splash.onRequestPermissionsResult(200, STORAGE, new int[]{granted, granted});
        assertEquals(MainActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashGoesOnWhenStorageCanNotBeAskedForAgain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        shadow.getNextStartedActivity();
        int denied = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(200, STORAGE, new int[]{denied, denied});  // never ask again
        assertSame(request, shadow.getLastRequestedPermission());
        assertEquals(MainActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWifiOnlyDeviceLaunchesOnToLogin() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainSavesTheNodesAndOpensLoginOrJoinWithTheReferralCode() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences pref = main.getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        assertEquals(main.getString(R.string.xsc_api), pref.getString("api_server", ""));
        assertEquals(main.getString(R.string.xsc_core), pref.getString("core_server", ""));
        assertEquals("chn", main.getSharedPreferences("pref_config", Context.MODE_PRIVATE)
                .getString("app_lang", ""));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/?refcode=first"));
        MainActivity linked = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Intent join = shadowOf(linked).getNextStartedActivity();
        assertEquals(JoinActivity.class.getName(), join.getComponent().getClassName());
        assertEquals("first", join.getStringExtra("refcode"));
    }
}
