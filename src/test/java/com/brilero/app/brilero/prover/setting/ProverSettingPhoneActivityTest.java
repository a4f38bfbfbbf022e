/*
 * Robolectric test of the nation and phone change screen. An empty number is refused by toast, and
 * a number the server rejects gets its dialog. A valid nation and number end with a dialog whose
 * OK opens the setting fragment, which shows the new values.
 */
package com.brilero.app.brilero.prover.setting;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.prover.ProverMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Changing the nation and phone. */
@RunWith(RobolectricTestRunner.class)
public class ProverSettingPhoneActivityTest {

    @Test
    public void nationAndPhoneAreUpdatedAndOkGoesToSettings() throws Exception {
        String id = TestHost.joinAndLogin();
        ProverSettingPhoneActivity a = Robolectric.buildActivity(ProverSettingPhoneActivity.class).setup().get();
        Spinner nation = a.findViewById(R.id.spinnerSettingNation);
        EditText phone = a.findViewById(R.id.editProverChangePhone);
        // NationList entries are matched by getId, and the spinner position indexes that list
        // directly.
        assertEquals("86", a.NationList.get(nation.getSelectedItemPosition()).getId());

        a.findViewById(R.id.btnProverPhoneChange).performClick();
        assertEquals(a.getString(R.string.join_alert_mem_phone), ShadowToast.getTextOfLatestToast());

        // "12" passes the local empty check, but the server refuses it.
        phone.setText("12");
        a.findViewById(R.id.btnProverPhoneChange).performClick();
        assertEquals("Check the nation and phone number.", TestHost.dialogMessage());

        // findIndexOf gives the NationList position of the nation whose id is "1".
        nation.setSelection(a.findIndexOf(a.NationList, "1"));
        // The number ends with the id's length; for example, an id of 8 characters gives 55501008.
        phone.setText("5550100" + id.length());
        a.findViewById(R.id.btnProverPhoneChange).performClick();
        assertEquals(a.getString(R.string.change_phone_end_message), TestHost.dialogMessage());
        Intent next = TestHost.okStarts(a);
        assertEquals("setting", next.getStringExtra("goFragment"));
        ProverMainActivity main = TestHost.openProverMain(next.getStringExtra("goFragment"));
        // The setting fragment shows the nation id, a space, then the number.
        assertEquals("1 5550100" + id.length(), ((TextView) main.findViewById(R.id.textSettingPhone)).getText().toString());
    }
}
