/*
 * Tests the prover home fragment: member id, tier, pool line, balance and rewards, the address
 * spinner and its saved choice, copy, the reward rules link, and a profile picture picked from the
 * gallery. Gallery is a content provider registered under the media authority that answers any
 * query with the file in path, so the pick's result URI leads to a real PNG on disk. Other tests
 * cover the create panel for a member without an address and its refresh on return, a home built
 * through newInstance, and a second member on the same phone starting on their own default
 * address.
 */
package com.brilero.app.brilero.prover.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContentValues;
import android.content.ContentProvider;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.prover.ProverMainActivity;
import com.brilero.app.brilero.prover.setting.ProverSettingAddressActivity;
import com.brilero.app.brilero.service.RunTimeDay;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The home screen. */
@RunWith(RobolectricTestRunner.class)
public class FragmentMainTest {


    /** The gallery's media store, as far as the pick needs it: the picked picture's file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the test can set it before the provider instance that Robolectric builds is
         * queried.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection, selection and sort. Every query gets a single-row cursor
         * whose DATA column holds path.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri u) { return "image/png"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Returns the view of the fragment in the container, and throws a NullPointerException if
     * there is none.
     */
    private static View home(ProverMainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsMemberAddressesBalanceRewardsAndRunTime() throws Exception {
        String id = TestHost.joinAndLogin();
        String first = TestHost.createAddress(), second = TestHost.createAddress();
        TestHost.loginVerified(TestHost.join(id, false));
        TestHost.createAddress();                                  // pays the referral reward to id
        TestHost.loginVerified(id);
        Context ctx = RuntimeEnvironment.getApplication();
        // 3725 seconds is 1 h 2 min 5 s, which the run-time line later shows as 01:02:05.
        new RunTimeDay().saveRunTime(ctx, 3725, TestHost.prefs().getString("mem_id", ""), Util.getStrUUID(ctx));
        TestHost.settle(500);

        ProverMainActivity main = TestHost.openProverMain(null);
        View v = home(main);
        int[] ids = {R.id.textProverMainID, R.id.textProerMainTier, R.id.textProverMainTotal, R.id.textProverWalletXSC,
                R.id.tv_reward_join, R.id.tv_reward_event, R.id.tv_reward_month, R.id.tv_reward_estimated, R.id.tv_reward_my};
        StringBuilder shown = new StringBuilder();
        // The views are read in ids order and joined by |. The rewards add up as 10.0 join + 1.0
        // event + 0.10347222 month = 11.10347222 estimated, and the balance shows the same sum cut
        // to six decimals, 11.103472.
        for (int i : ids) shown.append(text(v, i)).append('|');
        // the balance holds the join, referral and run-time rewards
        assertEquals(id + "|Star|Pox(Prover) : 1(1)|11.103472 XSC|10.0 XSC|1.0 XSC|0.10347222 XSC|11.10347222 XSC|0.3 %|",
                shown.toString());
        // getCreatedFromResId shows which drawable resource the tier image was loaded from.
        assertEquals(R.drawable.level_02, shadowOf(((ImageView) v.findViewById(R.id.imgProverMainTierImg)).getDrawable())
                .getCreatedFromResId());
        Spinner spinner = v.findViewById(R.id.spinnerProverMainAddress);
        assertEquals(2, spinner.getCount());
        // Only the first created address carries the (Default) suffix.
        assertEquals(first + " (Default)", spinner.getItemAtPosition(0));
        assertEquals(second, spinner.getItemAtPosition(1));
        assertTrue(text(v, R.id.tv_reward_pox).endsWith(" %"));
        assertTrue(text(v, R.id.tv_my_runTime).endsWith(" : 01:02:05"));

        spinner.setSelection(1);
        TestHost.settle(300);
        // The second address holds nothing, and the pick is stored by its index, 1, not by the
        // address.
        assertEquals("0.000000 XSC", text(v, R.id.textProverWalletXSC));
        assertEquals(1, TestHost.prefs().getInt("ProverMainAddress", -1));
        v.findViewById(R.id.btnProverMainAddressCopy).performClick();
        // Copy takes the currently selected address, which is the second one after the change
        // above.
        assertEquals(second, ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        v.findViewById(R.id.btn_rewardView).performClick();
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.downloads.example/app/down/cn/RewardRules.pdf",
                pdf.getAction() + " " + pdf.getDataString());

        // The gallery's answer: a picked picture known to the media store.
        File picture = new File(TestHost.keyDir(first), "me.png");
        // A small 7 by 5 image makes its size easy to recognise in the profile view afterwards.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", picture);
        Gallery.path = picture.getAbsolutePath();
        Robolectric.buildContentProvider(Gallery.class).create("media");
        v.findViewById(R.id.btnProfileChange).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult delivers the gallery's reply to the activity as an activity result
        // carrying the picked image URI.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        TestHost.settle(1000);
        Bitmap got = ((BitmapDrawable) ((ImageView) v.findViewById(R.id.imgProverMainProfile)).getDrawable()).getBitmap();
        assertEquals("7x5", got.getWidth() + "x" + got.getHeight());
    }

    @Test
    public void memberWithoutAddressSeesTheCreatePanel() throws Exception {
        TestHost.joinAndLogin();
        // Built with a controller instead of the helper, so the test can drive pause, stop,
        // restart and resume itself later.
        ActivityController<ProverMainActivity> frame = Robolectric.buildActivity(ProverMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProverMainActivity.class).putExtra("goFragment", "main")).setup();
        TestHost.settle(1500);
        ProverMainActivity main = frame.get();
        View v = home(main);
        assertEquals(View.VISIBLE, v.findViewById(R.id.layoutCreateAddress).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.layoutMain).getVisibility());
        v.findViewById(R.id.btnMainCreateAddress).performClick();
        Intent create = shadowOf(main).getNextStartedActivity();
        // The class name and the extra are joined into one string, so a mismatch in either shows
        // up in one failure message.
        assertEquals(ProverSettingAddressActivity.class.getName() + " main",
                create.getComponent().getClassName() + " " + create.getStringExtra("AddrReturn"));

        // the address is made on that screen, which the user leaves with back: home shows it
        frame.pause().stop();
        TestHost.createAddress();
        // The old view v is read after this, so home must update its existing view on resume
        // rather than show a new one.
        frame.restart().start().resume();
        TestHost.settle(1500);
        assertEquals(View.GONE, v.findViewById(R.id.layoutCreateAddress).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.layoutMain).getVisibility());
    }

    @Test
    public void homeMadeByNewInstanceLoadsTheMember() throws Exception {
        String id = TestHost.joinAndLogin();
        ProverMainActivity main = TestHost.openProverMain(null);
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, FragmentMain.newInstance(main.getAppBase())).commitNow();
        TestHost.settle(1500);
        assertEquals(id, text(home(main), R.id.textProverMainID));
    }

    @Test
    public void theNextMemberOnThePhoneStartsOnTheirOwnAddress() throws Exception {
        TestHost.joinAndLogin();
        TestHost.createAddress();
        TestHost.createAddress();
        // The first member gets two addresses so that index 1 can be picked and stored before
        // logging out.
        ProverMainActivity first = TestHost.openProverMain(null);
        ((Spinner) home(first).findViewById(R.id.spinnerProverMainAddress)).setSelection(1);
        TestHost.settle(300);
        ((NavigationView) first.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_prover_logout, 0);

        TestHost.joinAndLogin();
        String own = TestHost.createAddress();
        View v = home(TestHost.openProverMain(null));
        // The new member has one address, so a carried-over index 1 would point past it; home and
        // wallet must both start on index 0 with that address's balance.
        assertEquals(own + " (Default)", ((Spinner) v.findViewById(R.id.spinnerProverMainAddress)).getSelectedItem());
        assertEquals("10.000000 XSC", text(v, R.id.textProverWalletXSC));
        ProverMainActivity main = TestHost.openProverMain("wallet");
        // The wallet fragment is looked up by its own id, not by the container.
        View w = main.getSupportFragmentManager().findFragmentById(R.id.fragment_wallet_main).getView();
        assertEquals(own + " (Default)", ((Spinner) w.findViewById(R.id.spinnerWalletAddress)).getSelectedItem());
        assertEquals("10.000000 XSC", text(w, R.id.textWalletXSC));
    }
}
