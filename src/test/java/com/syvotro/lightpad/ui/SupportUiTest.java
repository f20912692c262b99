/*
 * Robolectric tests of the app's support paths, driven through the Phone rule. Taps open the
 * browser or the feedback screen, and each started intent is read back from the activity's shadow.
 * After sign-up, the tests check the feedback attachments, the version text and the debug tabs.
 * The last test calls the Firebase messaging services directly and counts what they log.
 */
package com.syvotro.lightpad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.syvotro.lightpad.R;
import com.syvotro.lightpad.messaging.PlumFirebaseInstanceIDService;
import com.syvotro.lightpad.messaging.PlumFirebaseMessagingService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.FeedbackActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SupportUiTest {
    @Rule
    public final Phone phone = new Phone();

    /** The intent the last tap started, waited for. */
    private Intent started() throws InterruptedException {
        // A one-element array lets the lambda store the intent it finds, because a captured local
        // variable cannot be assigned inside a lambda.
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent from the shadow's queue, so each call yields a
        // later intent. Polling through await also catches an intent started after the tap
        // returns.
        assertTrue(phone.await(() -> (intent[0] = shadowOf(phone.activity).getNextStartedActivity()) != null));
        return intent[0];
    }

    /**
     * url is a string resource id. The intent's data must equal that resource's text, so the check
     * follows whatever address the resource holds.
     */
    private void assertBrowserOpens(int url) throws InterruptedException {
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(phone.activity.getString(url), intent.getDataString());
    }

    @Test
    public void learnMoreAndThePrivacyPolicyOpenTheBrowser() throws Exception {
        phone.tap("learn_more");
        assertBrowserOpens(R.string.learn_more_url);
        // The privacy policy link is tapped on the screen that create_account opens, so that tap
        // must come first.
        phone.tap("create_account");
        phone.tap("privacy_policy");
        assertBrowserOpens(R.string.privacy_policy_url);
    }

    @Test
    public void feedbackCarriesTheLogFilesAndHelpOpensTheBrowser() throws Exception {
        // Signs up first, so the navigation items exist and the account email can turn up in the
        // dumped tree file.
        AccountUiTest.signUp(phone);
        phone.tap("nav_feedback");
        Intent feedback = started();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        List<String> names = new ArrayList<>();
        // The attachments arrive as Parcelables under the initialAttachments extra. Each one is
        // cast to Uri and only its file name is kept, so the directory they live in is not
        // checked.
        for (Parcelable attachment : feedback.getParcelableArrayExtra("initialAttachments")) {
            names.add(new File(((Uri) attachment).getPath()).getName());
        }
        // The list's string form is compared exactly, so the log attachment must come before the
        // tree attachment.
        assertEquals("[plumlog.txt, plumtree.txt]", names.toString());
        File tree = new File(phone.activity.getFilesDir(), "plumtree.txt");
        // The tree file in the app's files directory must already hold the signed-up email by the
        // time feedback has started.
        assertTrue(new String(Files.readAllBytes(tree.toPath())).contains(AccountUiTest.EMAIL));
        phone.tap("nav_help");
        assertBrowserOpens(R.string.help_url);
    }

    @Test
    public void settingsShowTheVersion() throws Exception {
        AccountUiTest.signUp(phone);
        assertEquals("Plum Lightpad v0.0.1", ((TextView) phone.view("lightpad_title")).getText().toString());
        phone.tap("nav_settings");
        // Passing phone.text() as the failure message prints the whole screen text when the
        // version is missing.
        assertTrue(phone.text(), phone.text().contains("Version 0.0.1"));
        phone.tap("privacy_policy");
        assertBrowserOpens(R.string.privacy_policy_url);
    }

    @Test
    public void debugScreensShowTheLogAndTheWorld() throws Exception {
        AccountUiTest.signUp(phone);
        phone.tap("nav_debug");
        // The debug screen may fill in later, so await polls until the tabs fragment is on top and
        // its first page shows JSON.
        assertTrue(phone.await(() -> phone.top() instanceof HouseTabsFragment && phone.text().contains("JSON")));
        TabLayout tabs = (TabLayout) phone.view("tabs");
        // Tab 1 must show the log, where a content observer line is expected. Tab 2 must show the
        // world, with the signed-up email as the username.
        tabs.getTabAt(1).select();
        assertTrue(phone.text().contains("Registering content observer"));
        tabs.getTabAt(2).select();
        assertTrue(phone.text().contains("\"username\": \"" + AccountUiTest.EMAIL + "\""));
    }

    @Test
    public void messagingCallbacksOnlyLog() {
        // setupService creates the service and runs its onCreate, without binding it.
        PlumFirebaseMessagingService messaging = Robolectric.setupService(PlumFirebaseMessagingService.class);
        messaging.onMessageReceived(new RemoteMessage(new Bundle()));
        messaging.onDeletedMessages();
        Robolectric.setupService(PlumFirebaseInstanceIDService.class).onTokenRefresh();
        // Exactly two log lines are expected under this tag, one per callback above, so any extra
        // logging from either callback breaks the count.
        assertEquals(2, ShadowLog.getLogsForTag("FbMessagingSvc").size());
        // Only the prefix is checked; the token text after it is not.
        assertTrue(ShadowLog.getLogsForTag("FbInstIDSvc").get(0).msg.startsWith("Refreshed token: "));
    }
}
