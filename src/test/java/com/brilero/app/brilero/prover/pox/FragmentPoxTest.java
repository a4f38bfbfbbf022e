/*
 * Builds a small prover tree on the server and walks it in the pox fragment: root has three direct
 * provers, one of whom has a prover of their own. Open profiles show SMS, mail and info buttons,
 * whose intents and clipboard copies are checked; closed ones hide those buttons behind a closed
 * label. Clicking a prover's id drills down to that prover's provers, a member who has left brings
 * up the server's message, and the up button returns to the root level.
 */
package com.brilero.app.brilero.prover.pox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.prover.ProverMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The prover tree, drilling down and back up, and the contact buttons of open profiles. */
@RunWith(RobolectricTestRunner.class)
public class FragmentPoxTest {

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The row of the prover shown as memid. */
    private static View row(ListView list, String memid) {
        // Only rows with a prover id are matched. The list also holds two other rows, which is why
        // counts below subtract 2.
        TestHost.layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            if (c.findViewById(R.id.textProverid) != null && text(c, R.id.textProverid).equals(memid)) return c;
        }
        throw new AssertionError("no row " + memid);
    }

    @Test
    public void listsProversDrillsDownAndBackUpWithContactsOfOpenProfiles() throws Exception {
        // The second argument of join sets the open profile: open and leaf are joined with true,
        // closed and gone with false.
        String root = TestHost.join("prover01", false), open = TestHost.join(root, true), closed = TestHost.join(root, false);
        String leaf = TestHost.join(open, true), gone = TestHost.join(root, false);

        TestHost.loginVerified(root);
        ProverMainActivity main = TestHost.openProverMain("pox");
        TestHost.awaitList();
        ListView list = main.findViewById(R.id.list_prover_poxList);
        View up = main.findViewById(R.id.btnPoxUp);
        assertEquals(3, list.getAdapter().getCount() - 2);
        // The total counts everyone below root, which is four, while the list shows only the three
        // direct provers.
        assertEquals("PROVER (4)", text(main.findViewById(R.id.container), R.id.tv_pox_totalCnt));
        View openRow = row(list, open), closedRow = row(list, closed);
        // The count column holds each prover's own provers: open has leaf, and closed has none.
        assertEquals("1", text(openRow, R.id.textProverCount));
        assertEquals("0", text(closedRow, R.id.textProverCount));
        assertEquals(View.VISIBLE, openRow.findViewById(R.id.btnProverInfo).getVisibility());
        assertEquals(View.GONE, openRow.findViewById(R.id.tvPoxInfo_close).getVisibility());
        for (int id : new int[]{R.id.btnProverSms, R.id.btnProverMail, R.id.btnProverInfo}) {
            assertEquals(View.GONE, closedRow.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, closedRow.findViewById(R.id.tvPoxInfo_close).getVisibility());

        // the contact buttons of the open profile
        openRow.findViewById(R.id.btnProverSms).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getData().toString().startsWith("sms:82010"));
        openRow.findViewById(R.id.btnProverMail).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, so the address is read from
        // the inner one.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(open + "@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        openRow.findViewById(R.id.btnProverInfo).performClick();
        assertTrue(TestHost.dialogMessage().contains(open + "@example.com"));
        TestHost.pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        // settle(0) lets the dialog's button handler finish before the clipboard is read.
        TestHost.settle(0);
        // Neutral copies the phone number and negative copies the mail address, each replacing the
        // clip.
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().startsWith("82010"));
        openRow.findViewById(R.id.btnProverInfo).performClick();
        TestHost.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        TestHost.settle(0);
        assertEquals(open + "@example.com", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // a prover who has left since: the server's message shows
        TestHost.leave(gone);
        row(list, gone).findViewById(R.id.textProverid).performClick();
        TestHost.awaitList();
        assertEquals("No such member.", TestHost.dialogMessage());
        // The up button is visible after the refused drill as well.
        assertEquals(View.VISIBLE, up.getVisibility());

        // down to the open prover's provers, then up again
        row(list, open).findViewById(R.id.textProverid).performClick();
        TestHost.settle(700);                                   // the reply is in, the 1 s refresh not yet run
        // list.getCount already shows leaf's single row here, before the refresh. The adapter
        // count is checked again after the wait.
        assertEquals(1, list.getCount() - 2);
        TestHost.awaitList();
        assertEquals(1, list.getAdapter().getCount() - 2);
        row(list, leaf);
        assertEquals(View.VISIBLE, up.getVisibility());
        up.performClick();
        TestHost.awaitList();
        // Back at root, only open and closed remain because gone has left, and the up button hides
        // at the top level.
        assertEquals(2, list.getAdapter().getCount() - 2);
        row(list, closed);
        assertEquals(View.GONE, up.getVisibility());
    }
}
