/*
 * Robolectric test of address creation. It checks the secret-key validation messages in order,
 * then creates an address. It then reads the plain-text and JSON files written under external
 * storage and compares them with the screen. The read buttons start
 * ProverSettingAddressReadActivity, whose Close button finishes it. Finish returns to the main
 * screen at the fragment named by the AddrReturn extra. The click helper presses a button by its
 * label, and create fills the two key fields and reports the resulting toast.
 */
package com.brilero.app.brilero.prover.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.common.FileManager;
import com.brilero.app.brilero.common.seed.AES128;
import com.brilero.app.brilero.prover.ProverMainActivity;
import com.brilero.app.brilero.TestHost;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Creating an address, its two files and the read screen. */
@RunWith(RobolectricTestRunner.class)
public class ProverSettingAddressActivityTest {

    /**
     * Collects views whose rendered text matches the label and clicks the first; with no match,
     * get(0) throws and fails the test.
     */
    static void click(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Returns the latest toast, which is the validation answer, or an older toast if this click
     * showed none.
     */
    private static String create(ProverSettingAddressActivity a, String key, String confirm) {
        TestHost.type(a, R.id.addressSecretKey, key);
        TestHost.type(a, R.id.addressConfirm, confirm);
        a.findViewById(R.id.btnCreateAddress).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aGoodKeyCreatesTheAddressAndWritesBothFiles() throws Exception {
        // The files are written to external storage, so the storage permissions are granted before
        // the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestHost.joinAndLogin();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ProverSettingAddressActivity.class)
                .putExtra("AddrReturn", "main");
        ProverSettingAddressActivity a = Robolectric.buildActivity(ProverSettingAddressActivity.class, start).setup().get();

        // The checks run in order: empty key, a key shorter than sixteen characters ("fifteen
        // chars!!" has 15), an empty confirmation, then a confirmation that differs in its last
        // character.
        assertEquals(a.getString(R.string.send_alert_secretkey), create(a, "", ""));
        assertEquals(a.getString(R.string.send_alert_secretkey_limit), create(a, "fifteen chars!!", ""));
        assertEquals(a.getString(R.string.send_alert_secretkey2), create(a, "sixteen chars!!!", ""));
        assertEquals(a.getString(R.string.send_alert_secretkey_wrong), create(a, "sixteen chars!!!", "sixteen chars!!?"));

        create(a, "sixteen chars!!!", "sixteen chars!!!");
        // Creation waits on the server, so time passes before the filled fields are read.
        TestHost.settle(1500);
        String address = ((TextView) a.findViewById(R.id.editTextAddress)).getText().toString();
        String privateKey = ((TextView) a.findViewById(R.id.editTextPrivateKey)).getText().toString();
        String first = ((TextView) a.findViewById(R.id.editTextPassphrase)).getText().toString();
        assertTrue(address.length() > 0 && privateKey.length() > 0 && first.length() > 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutDownloadAddress).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layoutCreateAddress).getVisibility());

        // The files live in brilero/<address> under external storage and are named after the
        // address.
        File dir = new File(Environment.getExternalStorageDirectory(), "brilero/" + address);
        String txt = FileManager.readFile(new File(dir, address + ".txt").getPath());
        assertTrue(txt.startsWith("firstPassphrase : " + first));
        JSONObject json = new JSONObject(FileManager.readFile(new File(dir, address + ".json").getPath()));
        // The JSON holds the private key and first passphrase encrypted with AES128, keyed by the
        // sixteen-character secret key; decrypting must give back the values shown on screen.
        assertEquals(privateKey, new AES128("sixteen chars!!!").decrypt(json.getString("privateKey")));
        assertEquals(first, new AES128("sixteen chars!!!").decrypt(json.getString("firstPassphrase")));

        // each read button shows its file; close closes the read screen
        String[] buttons = {"Read TXT file", "Read JSON file"};
        String[] files = {address + ".txt", address + ".json"};
        for (int i = 0; i < 2; i++) {
            click(a, buttons[i]);
            Intent read = shadowOf(a).getNextStartedActivity();
            assertEquals(ProverSettingAddressReadActivity.class.getName(), read.getComponent().getClassName());
            ProverSettingAddressReadActivity r = Robolectric.buildActivity(ProverSettingAddressReadActivity.class, read).setup().get();
            // Carriage returns and surrounding whitespace are dropped on both sides, so
            // line-ending differences between the file and the view do not matter.
            assertEquals(FileManager.readFile(new File(dir, files[i]).getPath()).replace("\r", "").trim(),
                    ((TextView) r.findViewById(R.id.addressReadFile)).getText().toString().trim());
            click(r, "Close");
            // isFinishing is true once finish() has been called, which is what Close must do.
            assertTrue(r.isFinishing());
        }

        click(a, "Finish");
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(ProverMainActivity.class.getName(), back.getComponent().getClassName());
        // The value passed in as AddrReturn comes back as goFragment.
        assertEquals("main", back.getStringExtra("goFragment"));
    }
}
