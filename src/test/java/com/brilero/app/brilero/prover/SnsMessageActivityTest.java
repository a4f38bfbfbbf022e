/*
 * Checks the share screen end to end. It is opened from the frame's share fan, shows the member's
 * referral link, rejects an empty title or content with a toast, and hands the message to Kakao,
 * Line or Telegram through VIEW intents. install makes an app for a URI scheme look installed, and
 * share reaches the screen the way a user would, then builds it from the started intent. The order
 * matters: the message typed for Kakao is expected back on the Line screen, and activity checking
 * starts only after Kakao.
 */
package com.brilero.app.brilero.prover;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The share screen: referral link, title and content checked and kept, the three senders. */
@RunWith(RobolectricTestRunner.class)
public class SnsMessageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Lets an installed app take VIEW intents with this scheme. */
    private void install(String scheme) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName c = new ComponentName("app." + scheme, "app." + scheme + ".Share");
        pm.addActivityIfNotPresent(c);
        // Android matches an implicit intent given to startActivity as if it carried
        // CATEGORY_DEFAULT, so without that category no resolution would find the app.
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme(scheme);
        pm.addIntentFilterForActivity(c, f);
    }

    private static SnsMessageActivity share(ProverMainActivity main, int button) {
        main.findViewById(R.id.fab).performClick();
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SnsMessageActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the screen through create, start and resume, so the caller can read its views
        // straight away.
        return Robolectric.buildActivity(SnsMessageActivity.class, intent).setup().get();
    }

    private static void send(SnsMessageActivity sns, String title, String content) {
        TestHost.type(sns, R.id.editSnsMessageTitle, title);
        TestHost.type(sns, R.id.editSnsMessageContent, content);
        sns.findViewById(R.id.btnSnsMessageSend).performClick();
    }

    @Test
    public void loadsTheLinkChecksAndKeepsTheMessageAndSendsToEachApp() throws Exception {
        String me = TestHost.join("prover01", false);
        TestHost.loginVerified(me);
        ProverMainActivity main = TestHost.openProverMain("brilero");
        TestHost.awaitList();
        String link = "http://127.0.0.1/?refcode=" + me;

        SnsMessageActivity kakao = share(main, R.id.fab_kakao);
        assertEquals(link, ((TextView) kakao.findViewById(R.id.textSNSRefLink)).getText().toString());
        // Each missing field has its own toast. Title and content are checked one at a time, the
        // title first.
        send(kakao, "", "Join us");
        assertEquals(kakao.getString(R.string.send_message_alert_title), ShadowToast.getTextOfLatestToast());
        send(kakao, "Hello", "");
        assertEquals(kakao.getString(R.string.send_message_alert_content), ShadowToast.getTextOfLatestToast());
        install("kakaolink");
        send(kakao, "Hello", "Join us");
        Uri feed = shadowOf(kakao).getNextStartedActivity().getData();
        assertEquals("Hello", feed.getQueryParameter("title"));
        assertEquals("Join us", feed.getQueryParameter("description"));
        assertEquals(link, feed.getQueryParameter("link"));

        // the next share starts from the saved message; Line and Telegram without and with their app
        shadowOf(app).checkActivities(true);
        // Activity checking, turned on just above, makes Robolectric refuse to start an activity
        // that no registered component resolves. This is what lets the Line and Telegram sends
        // show their not-installed toasts before install is called.
        SnsMessageActivity line = share(main, R.id.fab_line);
        assertEquals("Hello", ((EditText) line.findViewById(R.id.editSnsMessageTitle)).getText().toString());
        assertEquals("Join us", ((EditText) line.findViewById(R.id.editSnsMessageContent)).getText().toString());
        line.findViewById(R.id.btnSnsMessageSend).performClick();
        assertEquals("The Line App is not installed", ShadowToast.getTextOfLatestToast());
        install("line");
        send(line, "Hello", "Join us #1");
        // getSchemeSpecificPart decodes the URI. The #1 stays inside it instead of being cut off
        // as a fragment, so the text was encoded before the URI was built.
        assertEquals("//msg/text/?Hello Join us #1 " + link,
                shadowOf(line).getNextStartedActivity().getData().getSchemeSpecificPart());

        SnsMessageActivity telegram = share(main, R.id.fab_telegram);
        telegram.findViewById(R.id.btnSnsMessageSend).performClick();
        assertEquals("The Telegram App is not installed", ShadowToast.getTextOfLatestToast());
        install("https");
        // The &, %, + and # in this message would break a query string if sent raw. Reading them
        // back whole from the text parameter shows they were escaped.
        send(telegram, "Rewards & referrals", "5% + #1");
        Uri tg = shadowOf(telegram).getNextStartedActivity().getData();
        assertEquals("telegram.me", tg.getHost());
        assertEquals(link, tg.getQueryParameter("url"));
        assertEquals("Rewards & referrals 5% + #1", tg.getQueryParameter("text"));
    }
}
