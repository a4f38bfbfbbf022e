/*
 * Walks the donation fragment from the gift form to the status tab, with twenty other donors
 * already on the server. The confirm dialog names the donor, and its cancel button leaves the form
 * as it was. A confirmed gift is followed by an ok dialog, the status list and a cleared message
 * box. The status list is then paged, and a second gift is refused.
 */
package com.brilero.app.brilero.prover.donation;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.prover.ProverMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Confirm and send a gift, the status tab after it, a second gift, the paged status list. */
@RunWith(RobolectricTestRunner.class)
public class FragmentDonationTest {

    /**
     * Pairs every dialog press with a wait for the list, so whatever the press loaded is in place
     * before the next check.
     */
    private static void press(int button) {
        TestHost.pressDialogButton(button);
        TestHost.awaitList();
    }

    /** The text of a view in the status row at position. */
    private static String row(ListView list, int position, int id) {
        // getView with no recycled view builds a fresh row, so positions past the screen, such as
        // 20, can be read without scrolling to them.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void confirmsSendsShowsStatusAndRefusesASecondGift() throws Exception {
        for (int i = 1; i <= 20; i++) {
            TestHost.donate(TestHost.join("prover01", false), "Donor " + i, "Org " + i, 1);
        }
        String me = TestHost.join("prover01", false);
        TestHost.loginVerified(me);
        ProverMainActivity main = TestHost.openProverMain("donation");
        TestHost.awaitList();

        EditText name = main.findViewById(R.id.editDonationName);
        name.setText("Kim");
        EditText msg = main.findViewById(R.id.editDonationMsg);
        msg.setText("Good luck");
        main.findViewById(R.id.btnDonation).performClick();
        assertEquals("Donate as Kim?", TestHost.dialogMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        name.setText("");
        main.findViewById(R.id.btnDonation).performClick();
        // With the name box emptied, the dialog falls back to the member id.
        assertEquals("Donate as " + me + "?", TestHost.dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.string_donation_ok), TestHost.dialogMessage());
        TestHost.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        TestHost.settle(700);                                   // the page is in, the 1 s refresh not yet run
        ListView list = main.findViewById(R.id.list_donation);
        assertEquals(20, list.getCount());
        TestHost.awaitList();
        assertEquals("", msg.getText().toString());

        // the status tab: my private gift first, then the others' public ones, 20 to a page
        assertEquals(20, list.getAdapter().getCount());
        // The member's own gift is listed first, with the private label instead of an organisation
        // and no name, though its message still shows.
        assertEquals("비공개", row(list, 0, R.id.textDonationStatusOrg));
        assertEquals("", row(list, 0, R.id.textDonationStatusName));
        assertEquals("Good luck", row(list, 0, R.id.textDonationStatusMsg));
        assertEquals("Org 20", row(list, 1, R.id.textDonationStatusOrg));
        assertEquals("Donor 20", row(list, 1, R.id.textDonationStatusName));
        TestHost.scrollToEnd(list);
        // Twenty donors plus this member's gift make 21, so the second page holds one row: Donor
        // 1, the oldest.
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("Donor 1", row(list, 20, R.id.textDonationStatusName));
        TestHost.scrollToEnd(list);
        assertEquals(main.getString(R.string.alert_list_last), ShadowToast.getTextOfLatestToast());

        // a second gift
        main.findViewById(R.id.btn_tabDonationInfo).performClick();
        TestHost.awaitList();
        main.findViewById(R.id.btnDonation).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.prover_donation_already), TestHost.dialogMessage());
    }
}
