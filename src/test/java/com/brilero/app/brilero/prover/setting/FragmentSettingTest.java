/*
 * Robolectric tests of the settings fragment, opened inside the main screen through TestHost. The
 * first test walks a logged-in member with two addresses through the page's controls. It checks
 * the stored preferences, toasts, clipboard contents, spinner order and started screens. The
 * second test checks that a saved spinner position beyond the member's address count falls back to
 * the first address. Each test sets up its member and addresses on the server before opening the
 * screen, because the fragment reads them when it is shown.
 */
package com.brilero.app.brilero.prover.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.prover.ProverMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings fragment inside the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSettingTest {

    /**
     * Every step reuses the same activity object and its views, including after the language click
     * records a restart of the main screen.
     */
    @Test
    public void settingsShowTheMemberAndSaveEachChoice() throws Exception {
        // The returned id also builds the expected referral code, phone number and email below.
        String id = TestHost.joinAndLogin();
        TestHost.createAddress();
        TestHost.createAddress();
        // Clears the queue of started screens, so the null check below proves that opening the
        // setting fragment starts nothing by itself.
        TestHost.forgetStartedScreens();
        ProverMainActivity main = TestHost.openProverMain("setting");
        Context app = main.getApplicationContext();
        SharedPreferences config = main.getSharedPreferences("pref_config", Context.MODE_PRIVATE);

        assertTrue(((TextView) main.findViewById(R.id.textSettingRefLink)).getText().toString().endsWith("refcode=" + id));
        // The phone line is the nation code, one space, then the number TestHost derives from the
        // id.
        assertEquals("82 " + TestHost.phone(id), ((TextView) main.findViewById(R.id.textSettingPhone)).getText().toString());
        assertEquals(id + "@example.com", ((TextView) main.findViewById(R.id.textSettingEmail)).getText().toString());
        Spinner spinner = main.findViewById(R.id.spinnerProverSettingAddress);
        assertEquals(2, spinner.getCount());
        String first = spinner.getItemAtPosition(0).toString();
        String second = spinner.getItemAtPosition(1).toString();
        // The default address carries a parenthesised marker, seen in the second test as "
        // (Default)", so the first entry ends with ")".
        assertTrue(first.endsWith(")"));
        assertNull(TestHost.next(main));

        // language: saved, applied, and the main screen restarts when it differs from appLocale
        main.findViewById(R.id.radioSettingLangEng).performClick();
        // Both keys get the same value; the empty default in getString makes a missing key fail
        // the check.
        assertEquals("eng", config.getString("app_lang", ""));
        assertEquals("eng", config.getString("appLocale", ""));
        assertEquals("en", main.getResources().getConfiguration().locale.getLanguage());
        assertEquals(ProverMainActivity.class.getName(), TestHost.next(main));

        // push switch
        main.findViewById(R.id.switchSettingPush).performClick();
        // The default of true makes the check fail unless the click actually wrote false.
        assertFalse(config.getBoolean("app_push", true));

        // open profile: sent, the server's message shown
        main.findViewById(R.id.switchSettingProfile).performClick();
        // The toast appears only after the server answers, so the loop is given time first.
        TestHost.settle(800);
        assertEquals("Your profile is open.", ShadowToast.getTextOfLatestToast());

        // copy address and link
        main.findViewById(R.id.btnSettingAddressCopy).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the bare address: the entry text up to its first space, without the
        // marker.
        assertEquals(first.substring(0, first.indexOf(' ')), clip.getPrimaryClip().getItemAt(0).getText().toString());
        main.findViewById(R.id.btnSettingRefLinkCopy).performClick();
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().endsWith("refcode=" + id));

        // make the second address the default: the server moves it first, the spinner reloads
        spinner.setSelection(1);
        // Lets the selection handler run; for a non-default entry it shows the make-default
        // button.
        TestHost.settle(200);
        View makeDefault = main.findViewById(R.id.btnDefaultAddress);
        assertEquals(View.VISIBLE, makeDefault.getVisibility());
        makeDefault.performClick();
        // Confirms the dialog the click opens before the server is asked.
        TestHost.pressOk();
        TestHost.settle(1000);
        assertEquals("The default address was changed.", ShadowToast.getTextOfLatestToast());
        // Worked example: if second is "X", the new first entry must begin with "X (", meaning the
        // second address now carries the default marker.
        assertEquals(second + " (", spinner.getItemAtPosition(0).toString().substring(0, second.length() + 2));
        assertEquals(first.substring(0, first.indexOf(' ')), spinner.getItemAtPosition(1).toString());
        // With the reloaded list the make-default button is hidden again.
        assertEquals(View.GONE, makeDefault.getVisibility());

        // the buttons open their screens
        int[] buttons = {R.id.btnSettingPhone, R.id.btnSettingEmail, R.id.btnSettingChangePW, R.id.btnSettingLeave, R.id.btnSettingAddressAdd};
        Class<?>[] screens = {ProverSettingPhoneActivity.class, ProverSettingMailActivity.class,
                ProverSettingPasswordActivity.class, ProverSettingLeaveActivity.class, ProverSettingAddressActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity pops each intent in turn, so each click is matched with its
            // own screen in array order.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    /**
     * A stale saved index 1 with a member who owns only one address.
     */
    @Test
    public void aSavedPositionPastTheMembersAddressesShowsTheFirst() throws Exception {
        TestHost.joinAndLogin();
        String own = TestHost.createAddress();
        TestHost.prefs().edit().putInt("ProverMainAddress", 1).commit();   // left by a member with two
        Spinner spinner = TestHost.openProverMain("setting").findViewById(R.id.spinnerProverSettingAddress);
        TestHost.settle(200);
        // The spinner falls back to position 0, the member's own default address.
        assertEquals(own + " (Default)", spinner.getSelectedItem());
    }
}
