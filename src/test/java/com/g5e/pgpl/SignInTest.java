/*
 * Robolectric tests for the Facebook and SmartLock sign-in wrappers, with each screen's outcome
 * fed back through activity.onActivityResult. Each wrapper is built on the context from
 * Engine.start() and set up with Init. Its outcomes land in Engine.calls() as callback strings
 * such as CallbackLogin(0), so last() reads the newest one after each step. SmartLock answers
 * asynchronously, so those tests call Engine.idle() between a request and its check. Resolution
 * screens are read back from the shadow activity's intent-sender requests and started intents.
 */
package com.g5e.pgpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.g5e.Engine;
import com.g5e.KDNativeContext;
import com.g5e.homicidesquadlapg.android.MainActivity;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialsApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-in services' activities do not run here: the test hands back their results. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private MainActivity activity;
    private KDNativeContext context;

    @Before
    public void start() {
        activity = Engine.start();
        context = Engine.context(activity);
    }

    /**
     * Throws if the engine has recorded no calls yet.
     */
    private String last() {
        final List<String> calls = Engine.calls();
        return calls.get(calls.size() - 1);
    }

    /**
     * Takes alternating keys and values; an odd count throws on the missing value, and a repeated
     * key keeps the later value.
     */
    private static Map<String, String> map(String... pairs) {
        final Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * Every Facebook test works on a wrapper that has already gone through Init.
     */
    private Facebook facebook() {
        final Facebook facebook = new Facebook(context);
        facebook.Init();
        return facebook;
    }

    @Test
    public void facebookLoginReportsEachOutcome() {
        final Facebook facebook = facebook();
        // Before login, the token reads as the empty string.
        assertEquals("", facebook.GetAccessToken());
        assertTrue(facebook.Login(new ArrayList<>(Arrays.asList("public_profile"))));
        // Login starts the login screen under LoginManager.REQUEST_CODE, the code the results
        // below are sent back with.
        assertEquals(LoginManager.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Cancel gives 1, the custom result code 5 with an error gives 2, and OK with an
        // access_token gives 0 and makes the token readable until Logout empties it.
        activity.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, new Intent());
        assertEquals("CallbackLogin(1)", last());
        activity.onActivityResult(LoginManager.REQUEST_CODE, 5, new Intent().putExtra("error", "denied"));
        assertEquals("CallbackLogin(2)", last());
        activity.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok-1"));
        assertEquals("CallbackLogin(0)", last());
        assertEquals("tok-1", facebook.GetAccessToken());
        facebook.Logout();
        assertEquals("", facebook.GetAccessToken());
    }

    @Test
    public void facebookDialogsReportTheirResults() {
        final Facebook facebook = facebook();
        // An unknown dialog name is refused.
        assertFalse(facebook.Dialog("invite", map()));
        // The logged show line gives back the parsed fields: the comma-separated to value becomes
        // a list, and action_type is upper-cased.
        assertTrue(facebook.Dialog("apprequests", map("title", "Help", "message", "Join", "to", "1, 2", "action_type", "askfor", "object_id", "obj")));
        assertEquals("show Help Join [1, 2] ASKFOR obj", Engine.log("GameRequestDialog").get(0));
        // The result extras come back flattened into key, value pairs, with list entries keyed
        // to[0], to[1].
        activity.onActivityResult(GameRequestDialog.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("request", "req-9").putStringArrayListExtra("to", new ArrayList<>(Arrays.asList("1", "2"))));
        assertEquals("CallbackDialog(0, [request, req-9, to[0], 1, to[1], 2])", last());

        // feed opens the share dialog, logged with link, quote and hashtag in that order.
        assertTrue(facebook.Dialog("feed", map("link", "https://example.com/", "quote", "Play", "hashtag", "#hs")));
        assertEquals("show FEED https://example.com/ Play #hs", Engine.log("ShareDialog").get(0));
        activity.onActivityResult(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("post_id", "p-1"));
        assertEquals("CallbackDialog(0, [post_id, p-1])", last());
        // From the error text only the number after facebookErrorCode: is kept, here 368, under
        // error_code with status 2.
        activity.onActivityResult(ShareDialog.REQUEST_CODE, 5, new Intent().putExtra("error", "failed, facebookErrorCode: 368, more"));
        assertEquals("CallbackDialog(2, [error_code, 368])", last());
        // A cancel with no data gives status 1 and an empty list for either dialog; Engine.clear()
        // first leaves just that one callback to match.
        for (int requestCode : new int[] {ShareDialog.REQUEST_CODE, GameRequestDialog.REQUEST_CODE}) {
            Engine.clear();
            activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            assertEquals(Arrays.asList("CallbackDialog(1, [])"), Engine.calls().stream().filter(call -> call.startsWith("CallbackDialog")).collect(Collectors.toList()));
        }
    }

    @Test
    public void facebookReportsLogTheirEvents() {
        final Facebook facebook = facebook();
        // success true is logged as fb_success=1, and contentID as fb_content_id.
        facebook.Report(Facebook.REPORT_EVENT_TUTORIAL_COMPLETE, map("contentData", "intro", "contentID", "t1", "success", "true"));
        facebook.Report(Facebook.REPORT_EVENT_LEVEL_COMPLETE, map("level", "3"));
        // Event type 7 has no mapping and logs nothing, so only two events appear.
        facebook.Report(7, map());
        final List<String> events = Engine.log("AppEventsLogger");
        assertEquals(2, events.size());
        assertTrue(events.get(0).startsWith("logEvent fb_mobile_tutorial_completion"));
        assertTrue(events.get(0).contains("fb_success=1"));
        assertTrue(events.get(0).contains("fb_content_id=t1"));
        assertTrue(events.get(1).startsWith("logEvent fb_mobile_level_achieved"));
        assertTrue(events.get(1).contains("fb_level=3"));
        // Shutdown takes the wrapper off the context's result listeners.
        facebook.Shutdown();
        assertFalse(context.onResultListeners.contains(facebook));
    }

    @Test
    public void smartLockSavesReadsAndDeletesCredentials() {
        final SmartLock lock = new SmartLock(context);
        lock.Init();
        // Read before the connection is up returns false; after idling, TryConnect reports true.
        assertFalse(lock.Read());
        Engine.idle();
        assertTrue(lock.TryConnect());

        assertTrue(lock.Read());
        Engine.idle();
        // Nothing has been saved yet, so the read answers 1 with no fields.
        assertEquals("CallbackRead(1, [])", last());
        assertTrue(lock.TrySave("player@example.com", "secret", "https://example.com/me.png"));
        Engine.idle();
        // The first save of an account answers 2, which is the case the resolution test handles
        // with ResolveSave.
        assertEquals("CallbackSave(2)", last());
        assertTrue(lock.TrySave("player@example.com", "secret2", "https://example.com/me.png"));
        Engine.idle();
        // Saving the same account again with a new password answers 0, and the next read returns
        // that password.
        assertEquals("CallbackSave(0)", last());
        assertTrue(lock.Read());
        Engine.idle();
        assertEquals("CallbackRead(0, [key, player@example.com, value, secret2])", last());
        assertTrue(lock.TryDelete("player@example.com", "secret"));
        Engine.idle();
        // A delete succeeds once; the same delete again answers 1.
        assertEquals("CallbackDelete(0)", last());
        assertTrue(lock.TryDelete("player@example.com", "secret"));
        Engine.idle();
        assertEquals("CallbackDelete(1)", last());
        lock.Shutdown();
    }

    /** Lets the resolution's screen start, and gives the intent that started it. */
    private Intent resolution(int requestCode) {
        // The resolution is started through an IntentSender, so its request code is checked there
        // before the started intent is taken.
        assertEquals(requestCode, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void smartLockResolutionsReportTheirActivityResult() {
        final SmartLock lock = new SmartLock(context);
        lock.Init();
        Engine.idle();
        // Nothing is waiting for resolution, so ResolveRead refuses.
        assertFalse(lock.ResolveRead());

        assertTrue(lock.TrySave("ann@example.com", "pa", ""));
        Engine.idle();
        assertEquals("CallbackSave(2)", last());
        // ResolveSave starts the save screen under request code 300.
        assertTrue(lock.ResolveSave());
        assertEquals(CredentialsApi.ACTION_SAVE, resolution(300).getAction());
        // While that screen is open, Read is refused.
        assertFalse(lock.Read());
        // OK on 300 finishes the save with status 0; CANCELED on the next one gives 1.
        activity.onActivityResult(300, Activity.RESULT_OK, null);
        assertEquals("CallbackSave(0)", last());
        assertTrue(lock.TrySave("bob@example.com", "pb", ""));
        Engine.idle();
        assertTrue(lock.ResolveSave());
        activity.onActivityResult(300, Activity.RESULT_CANCELED, null);
        assertEquals("CallbackSave(1)", last());

        assertTrue(lock.Read());
        Engine.idle();
        // With two credentials stored, the read answers 2, and ResolveRead offers both under
        // request code 301.
        assertEquals("CallbackRead(2, [])", last());
        assertTrue(lock.ResolveRead());
        final List<Credential> saved = resolution(301).getParcelableArrayListExtra(CredentialsApi.EXTRA_CREDENTIALS, Credential.class);
        assertEquals(2, saved.size());
        // Returning the second credential in Credential.EXTRA_KEY reads out bob's account.
        activity.onActivityResult(301, Activity.RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, saved.get(1)));
        assertEquals("CallbackRead(0, [key, bob@example.com, value, pb])", last());
        // Once the read has been answered, nothing is left to resolve.
        assertFalse(lock.ResolveRead());
        // Deletes both accounts; their results are not checked.
        lock.TryDelete("ann@example.com", "pa");
        lock.TryDelete("bob@example.com", "pb");
        Engine.idle();
    }
}
