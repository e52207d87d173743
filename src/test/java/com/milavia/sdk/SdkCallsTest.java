/*
 * Drives public SDK calls in a started game against the local SdkServer and checks what reaches
 * the server, the trackers' logs, the screens and the listeners. Each test begins with startGame
 * or loggedIn, which clear the SDK's singletons first. Answers arrive asynchronously, so tests
 * either poll with await, which also runs the main looper, or block on Answers. The server keeps
 * its data for the whole JVM, so values that must be new, such as the email address, are made
 * unique.
 */
package com.milavia.sdk;

import static com.milavia.sdk.SdkTestSupport.SERVER;
import static com.milavia.sdk.SdkTestSupport.await;
import static com.milavia.sdk.SdkTestSupport.loggedIn;
import static com.milavia.sdk.SdkTestSupport.map;
import static com.milavia.sdk.SdkTestSupport.logs;
import static com.milavia.sdk.SdkTestSupport.startGame;
import static com.milavia.sdk.SdkTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.milavia.sdk.http.request.login.SeaHttpChangePsdRequest;
import com.milavia.sdk.http.request.login.SeaHttpGetVerifyCodeRequest;
import com.milavia.sdk.http.request.login.SeaHttpGooglePlayBindRequest;
import com.milavia.sdk.http.request.login.SeaHttpGooglePlayLoginRequest;
import com.milavia.sdk.http.request.login.SeaHttpGuestRequest;
import com.milavia.sdk.http.request.login.SeaHttpLineBindRequest;
import com.milavia.sdk.http.request.login.SeaHttpLineLoginRequest;
import com.milavia.sdk.http.request.login.SeaHttpManagerLoginRequest;
import com.milavia.sdk.http.request.login.SeaHttpSendVerifyCodeRequest;
import com.milavia.sdk.http.request.login.SeaHttpTWBindRequest;
import com.milavia.sdk.http.request.login.SeaHttpTWLoginRequest;
import com.milavia.sdk.model.FunSDKUserModel;
import com.milavia.sdk.model.GameModel;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {

    /** Collects what a request reports: "true name" for logins, "true message" for messages. */
    static class Answers extends FunSDKListener {
        /**
         * A thread-safe queue, because request callbacks may come from threads other than the
         * test's; next takes the answers in the order they were added.
         */
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override
        public void login(boolean code, String msg, FunSDKUserModel user) {
            // A successful login reports the user name and a failed one the message; a success
            // with a null user would throw here.
            queue.add(code + " " + (code ? user.userName : msg));
        }

        @Override
        public void login(boolean code, String msg, FunSDKUserModel user, boolean newUser) {
            // Folds the four-argument form into the three-argument one, so both login callbacks
            // give the same line and newUser is ignored.
            login(code, msg, user);
        }

        @Override
        public void message(boolean code, String msg) {
            queue.add(code + " " + msg);
        }

        String next() throws InterruptedException {
            // Waits up to 10 seconds and turns a missing answer into an AssertionError, so a
            // callback that never comes fails the test instead of hanging it.
            String answer = queue.poll(10, TimeUnit.SECONDS);
            if (answer == null) {
                throw new AssertionError("no answer");
            }
            return answer;
        }
    }

    @Test
    public void trackingCallsReachTheServerAndTrackers() throws Exception {
        startGame();
        FunSDK.getInstance().track("chest_opened", "gold");
        FunSDK.getInstance().scene("harbour");
        // track sends "chest_opened" as the key gb_chest_opened with the value gold, so the test
        // waits until the server has stored such an event.
        await(() -> SERVER.events().stream().anyMatch(event -> "gold".equals(event.get("gb_chest_opened"))));
        // The trackers' calls are read back from the log lines under their tags; the scene name
        // reaches Firebase as gb_Android_scenes.
        assertTrue(logs("AppsFlyer").contains("trackEvent gb_chest_opened {gb_chest_opened=gold}"));
        assertTrue(logs("Firebase").contains("logEvent gb_Android_scenes {gb_Android_scenes=harbour}"));
    }

    @Test
    public void privacyPolicyIsRememberedOnceAgreed() {
        AppActivity activity = startGame();
        // A one-slot array lets the anonymous listener write the answer; it starts as null, so
        // asserting on it throws if the listener was never called.
        Boolean[] agreed = new Boolean[1];
        FunSDKListener listener = new FunSDKListener() {
            @Override
            public void message(boolean code) {
                agreed[0] = code;
            }
        };
        FunSDK.privacyPolicy(activity, true, null, listener);
        View policy = activity.findViewById(R.id.gb_gamebegin_privacy_text);
        assertTrue(texts(policy.getRootView()).contains("Privacy Policy"));
        // The policy link opens the policy through an ACTION_VIEW intent, and the screen stays up
        // for the next click.
        activity.findViewById(R.id.gb_gamebegin_privacy_policy).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // Refusing closes the screen and reports false; the refusal is not remembered, since the
        // next call shows the screen again.
        activity.findViewById(R.id.gb_gamebegin_privacy_no).performClick();
        await(() -> activity.findViewById(R.id.gb_gamebegin_privacy_text) == null);
        assertFalse(agreed[0]);

        FunSDK.privacyPolicy(activity, true, null, listener);
        activity.findViewById(R.id.gb_gamebegin_privacy_ok).performClick();
        await(() -> activity.findViewById(R.id.gb_gamebegin_privacy_text) == null);
        assertTrue(agreed[0]);
        // Cleared so the next assertion only passes if the third call answers again; it answers
        // during the call itself, with no screen shown, because the agreement was remembered.
        agreed[0] = null;
        FunSDK.privacyPolicy(activity, true, null, listener);
        assertTrue(agreed[0]);
        assertNull(activity.findViewById(R.id.gb_gamebegin_privacy_text));
    }

    @Test
    public void languageSetAfterInitWinsInTheNextContext() {
        AppActivity activity = startGame();
        // Set after init, the language overrides the "en" passed to languageNewContent; "ko" gives
        // Locale.KOREA, that is ko_KR.
        FunSDK.getInstance().setLanguage("ko");
        assertEquals("ko", GameModel.getInstance().language);
        Context korean = FunSDK.getInstance().languageNewContent(activity, "en");
        assertEquals(Locale.KOREA, korean.getResources().getConfiguration().getLocales().get(0));
        // changeLanuage replaces the language the same way, so the next context is German whatever
        // the argument.
        FunSDK.getInstance().changeLanuage("de");
        Context german = FunSDK.getInstance().languageNewContent(activity, "en");
        assertEquals("de", german.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void smallCallsAnswerAndAsk() {
        AppActivity activity = startGame();
        assertEquals("7.2.9", FunSDK.getInstance().sdkVersion());
        assertFalse(FunSDK.getInstance().isLogined());
        // Once a market is set, later events carry it: the one-argument track sends action
        // gb_market_check with market TapTap.
        FunSDK.getInstance().setMarket(FunSDKConstant.MARKET_TAPTAP);
        FunSDK.getInstance().track("market_check");
        await(() -> SERVER.events().stream().anyMatch(event -> "gb_market_check".equals(event.get("action"))
                && "TapTap".equals(event.get("market"))));
        FunSDK.getInstance().log();
        assertTrue(GameModel.getInstance().isLog);
        FunSDK.getInstance().goGooglePlay(activity);
        assertEquals("http://play.google.com/store/apps/details?id=com.milavia.sdk",
                shadowOf(activity).getNextStartedActivity().getDataString());
        FunSDK.getInstance().setSDKPermission(new String[]{Manifest.permission.READ_PHONE_STATE});
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void accountRequestsWithoutAScreen() throws Exception {
        // loggedIn registers an account with password secret1 and logs it in; its uid is read
        // before the other logins run.
        AppActivity activity = loggedIn();
        Answers answers = new Answers();
        String uid = GameModel.getInstance().userModel.uid;
        new SeaHttpGuestRequest().request(activity, answers);
        // A guest name is "guest", then digits, then the literal ".QL".
        assertTrue(answers.next().matches("true guest\\d+\\.QL"));
        new SeaHttpManagerLoginRequest().request(activity, map("userName", "admin01", "password", "admin-pass"), answers);
        assertEquals("true admin01", answers.next());
        new SeaHttpManagerLoginRequest().request(activity, map("userName", "admin01", "password", "guess"), answers);
        assertEquals("false Not an admin", answers.next());
        new SeaHttpGooglePlayLoginRequest().request(activity, map("userId", "g1", "token", "t"), answers);
        assertEquals("true google_g1", answers.next());
        new SeaHttpLineLoginRequest().request(activity, map("userId", "l1", "token", "t"), answers);
        assertEquals("true line_l1", answers.next());
        new SeaHttpTWLoginRequest().request(activity, map("userId", "t1", "token", "t"), answers);
        assertEquals("true twitter_t1", answers.next());

        // Read after the five logins, so it is whichever user the model holds at this point; both
        // successful binds report that same user.
        String me = GameModel.getInstance().userModel.userName;
        new SeaHttpGooglePlayBindRequest().request(activity, map("userId", "g2", "token", "t"), answers);
        assertEquals("true " + me, answers.next());
        new SeaHttpLineBindRequest().request(activity, map("userId", "l2", "token", "t"), answers);
        assertEquals("true " + me, answers.next());
        // t1 already has an account of its own from the Twitter login above, so binding it here is
        // refused.
        new SeaHttpTWBindRequest().request(activity, map("userId", "t1", "token", "t"), answers);
        assertEquals("false This twitter user is bound to another account", answers.next());

        // nanoTime keeps the address unused on a server whose data lasts for the whole JVM.
        String email = "codes" + System.nanoTime() + "@example.com";
        new SeaHttpGetVerifyCodeRequest().request(activity, map("email", email), answers);
        assertEquals("true The code was sent to " + email, answers.next());
        // A wrong code is refused; the right one is then read from the server's record of mailed
        // codes.
        new SeaHttpSendVerifyCodeRequest().request(activity, map("email", email, "code", "000000x"), answers);
        assertEquals("false Wrong or used code", answers.next());
        new SeaHttpSendVerifyCodeRequest().request(activity, map("email", email, "code", SERVER.mailedCode(email)), answers);
        assertEquals("true Code correct", answers.next());
        // secret1 is the password loggedIn registered the account with.
        new SeaHttpChangePsdRequest().request(activity, map("uid", uid, "password", "secret1", "newPassword", "secret9"), answers);
        assertEquals("true The password was changed", answers.next());
    }
}
