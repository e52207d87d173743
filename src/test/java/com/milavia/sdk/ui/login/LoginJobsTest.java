/*
 * Runs the SDK's login flows end to end against the test server. These cover saved-token login,
 * account-name login with its history list, registration, retrieving a password by mailed code,
 * Facebook login and binding, binding and changing an e-mail, password reset, logout and the user
 * center. Tests start from startGame or loggedIn, click through the SDK's screens, and await
 * results, since most steps are asynchronous. Outcomes are read from three places: the scripts
 * evaluated in the game, the toasts, and the GameModel and shared-preference state. The static
 * helpers at the end hold the multi-step pieces that several tests share.
 */
package com.milavia.sdk.ui.login;

import static com.milavia.sdk.SdkTestSupport.SERVER;
import static com.milavia.sdk.SdkTestSupport.await;
import static com.milavia.sdk.SdkTestSupport.click;
import static com.milavia.sdk.SdkTestSupport.evals;
import static com.milavia.sdk.SdkTestSupport.loggedIn;
import static com.milavia.sdk.SdkTestSupport.map;
import static com.milavia.sdk.SdkTestSupport.register;
import static com.milavia.sdk.SdkTestSupport.startGame;
import static com.milavia.sdk.SdkTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.login.LoginManager;
import com.milavia.sdk.FunSDK;
import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.R;
import com.milavia.sdk.http.HttpURL;
import com.milavia.sdk.http.request.login.SeaHttpGetVerifyCodeRequest;
import com.milavia.sdk.http.request.login.SeaHttpVerifyTokenRequest;
import com.milavia.sdk.model.FunSDKUserModel;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.ui.webview.jsjava.GBCharge;
import com.milavia.sdk.util.GBSharedPreferences;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SDKAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Starts the game and asks the adapter for login, returning once the chooser's account button
     * is in the view tree.
     */
    private static AppActivity chooser() {
        AppActivity activity = startGame();
        SDKAdapter.login();
        await(() -> activity.findViewById(R.id.gb_login_account) != null);
        return activity;
    }

    /**
     * The newest script the SDK evaluated in the game. It throws an index error if none has been
     * evaluated yet.
     */
    private static String lastEval() {
        return evals().get(evals().size() - 1);
    }

    @Test
    public void savedTokenLogsInAndTheGameScriptVerifiesIt() throws Exception {
        AppActivity activity = loggedIn();
        FunSDKUserModel user = GameModel.getInstance().userModel;
        // The login script hands the game an object literal, with userId and token quoted and
        // gameId unquoted, as these checks expect.
        assertTrue(lastEval().contains("userId:'" + user.uid + "'"));
        assertTrue(lastEval().contains("token:'" + user.token + "'"));
        assertTrue(lastEval().contains("gameId:" + GameModel.getInstance().gameID + "}"));
        // A saved token logs in without showing the chooser, and a success banner names the user.
        assertNull(activity.findViewById(R.id.gb_login_account));
        await(() -> activity.findViewById(R.id.gb_login_success_banner_text) != null);
        assertEquals(user.userName + " logged in",
                ((android.widget.TextView) activity.findViewById(R.id.gb_login_success_banner_text)).getText().toString());
    }

    @Test
    public void accountScreenLogsInASavedName() {
        AppActivity activity = chooser();
        FunSDKUserModel user = register(activity, "secret1");
        // The name and password are saved under the keys _name and _psd before the account screen
        // opens, and that screen then shows the saved name.
        GBSharedPreferences.safeNamePsd(activity, map("_name", user.userName, "_psd", "secret1"), "_name", "_psd");
        click(activity.findViewById(R.id.gb_login_account));
        assertEquals(user.userName, ((EditText) activity.findViewById(R.id.gb_login_username)).getText().toString());
        click(activity.findViewById(R.id.gb_gamebegin_account));
        // Login has finished once the SDK has evaluated a verifyToken script in the game.
        await(() -> evals().toString().contains("verifyToken"));
        assertTrue(lastEval().contains("userId:'" + user.uid + "'"));
        // A successful login adds the name to the saved account list and closes the account
        // screen.
        assertTrue(GBSharedPreferences.getAccountList(activity).containsKey(user.userName));
        assertNull(activity.findViewById(R.id.gb_login_gamebegin));
        // The history list asks before it drops an account.
        new SeaLogin().initGBLogin(activity, null);
        click(activity.findViewById(R.id.gb_login_username_history));
        ListView history = activity.findViewById(R.id.gb_account_list_view);
        // Builds the first history row from the adapter and clicks its remove control, which opens
        // a confirm dialog naming the account.
        history.getAdapter().getView(0, null, history).findViewById(R.id.gb_account_list_item_remove).performClick();
        assertEquals("Remove this account from the list: " + user.userName,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void accountScreenShowsTheServersRefusalOfAWrongPassword() {
        AppActivity activity = chooser();
        FunSDKUserModel user = register(activity, "secret1");
        new SeaLogin().initGBLogin(activity, null);
        type(activity, R.id.gb_login_username, user.userName);
        type(activity, R.id.gb_login_psd, "wrong-one");
        click(activity.findViewById(R.id.gb_gamebegin_account));
        // The server's refusal reaches the player as a toast, and the account screen stays open.
        await(() -> "Wrong account name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(activity.findViewById(R.id.gb_login_gamebegin));
    }

    @Test
    public void registerScreenRegistersTheSuggestedName() {
        AppActivity activity = chooser();
        // Here the account button opens the register screen, and its name field is filled
        // asynchronously with a suggested name starting "player".
        click(activity.findViewById(R.id.gb_login_account));
        EditText name = activity.findViewById(R.id.gb_login_register_username);
        await(() -> name.getText().toString().startsWith("player"));
        type(activity, R.id.gb_login_register_psd, "secret22");
        // The chooser opens the screen with the privacy policy not yet agreed to.
        click(activity.findViewById(R.id.gb_register_btn));
        await(() -> "Please agree to the privacy policy first".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.gb_register_check_box_bg).performClick();
        click(activity.findViewById(R.id.gb_register_btn));
        await(() -> evals().toString().contains("verifyToken"));
        // The suggested name becomes the logged-in user and is saved under _name for the next
        // account screen.
        assertEquals(name.getText().toString(), GameModel.getInstance().userModel.userName);
        assertEquals(name.getText().toString(), GBSharedPreferences.getNamePsd(activity, "_name", "_psd").get("_name"));
    }

    @Test
    public void registerScreenRefusesATakenName() {
        AppActivity activity = chooser();
        FunSDKUserModel user = register(activity, "secret1");
        click(activity.findViewById(R.id.gb_login_account));
        EditText name = activity.findViewById(R.id.gb_login_register_username);
        await(() -> name.getText().length() > 0);
        // Replaces the suggestion with the name registered above, so the request asks for a taken
        // name.
        name.setText(user.userName);
        type(activity, R.id.gb_login_register_psd, "secret22");
        activity.findViewById(R.id.gb_register_check_box_bg).performClick();
        click(activity.findViewById(R.id.gb_register_btn));
        await(() -> ("The user name " + user.userName + " is taken").equals(ShadowToast.getTextOfLatestToast()));
        // The server refuses the name, and nothing is logged in.
        assertFalse(GameModel.getInstance().isLogined);
    }

    @Test
    public void retrieveScreenMailsACodeToTheBoundAddress() {
        AppActivity activity = chooser();
        String email = emailAccount(activity, "secret33");
        new SeaLogin().initGBLogin(activity, null);
        // From the login screen, the retrieve button leads to the e-mail field. The test server
        // records the code it mailed, which the last assertion reads.
        click(activity.findViewById(R.id.gb_gamebegin_retrieve_psd_btn));
        type(activity, R.id.gb_login_retrieve_edit, email);
        click(activity.findViewById(R.id.gb_login_retrieve_next_btn));
        await(() -> ("The code was sent to " + email).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(SERVER.mailedCode(email));
    }

    /** Registers an account for a new e-mail address with the code the server mailed to it. */
    private static String emailAccount(AppActivity activity, String password) {
        // nanoTime makes the address different on each call, so each run registers a fresh
        // address.
        String email = "pirate" + System.nanoTime() + "@example.com";
        AtomicBoolean registered = new AtomicBoolean();
        // Records the login callback's code, so a refused registration leaves the await below
        // unsatisfied.
        new SeaRigisterPassword().initGBRegister(activity, new FunSDKListener() {
            @Override
            public void login(boolean code, String msg, FunSDKUserModel user, boolean newUser) {
                registered.set(code);
            }
        }, email, mailCode(activity, email), HttpURL.EmailType.RigisterEmail);
        signUp(activity, password);
        await(registered::get);
        return email;
    }

    @Test
    public void facebookLoginCompletesThroughTheActivityResult() {
        AppActivity activity = chooser();
        click(activity.findViewById(R.id.gb_login_fb));
        // A new Facebook user id for each run, starting with "fb".
        answerFacebookLogin(activity, "fb" + System.nanoTime());
        await(() -> evals().toString().contains("verifyToken"));
        // The SDK names Facebook users with a facebook_ prefix, so the id "fb…" gives a name
        // starting "facebook_fb".
        assertTrue(GameModel.getInstance().userModel.userName.startsWith("facebook_fb"));
        assertEquals("Facebook", GameModel.getInstance().userModel.logintype);
    }

    @Test
    public void pageBindsTheAccountToFacebook() throws Exception {
        AppActivity activity = loggedIn();
        // A page's binding call, made here with a fresh WebView, brings up a Facebook button for
        // the logged-in account.
        GBCharge.webBinding(new WebView(activity));
        View facebook = activity.findViewById(R.id.gb_login_fb);
        assertNotNull(facebook);
        click(facebook);
        answerFacebookLogin(activity, "fbbind" + System.nanoTime());
        await(() -> "Account bound".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(GameModel.getInstance().isAccountBind);
        // Once the binding answer arrives, the Facebook button is gone.
        assertNull(activity.findViewById(R.id.gb_login_fb));
    }

    @Test
    public void passwordResetByMailedCodeOpensTheAccountLogin() throws Exception {
        AppActivity activity = loggedIn();
        String uid = GameModel.getInstance().userModel.uid;
        String email = "reset" + System.nanoTime() + "@example.com";
        AtomicBoolean bound = new AtomicBoolean();
        FunSDKListener binding = new FunSDKListener() {
            @Override
            public void message(boolean code) {
                bound.set(code);
            }
        };
        // BindEmail binds the address to the logged-in account, and the result comes back through
        // the listener's message callback.
        new SeaRigisterPassword().initGBRegister(activity, binding, email, mailCode(activity, email), HttpURL.EmailType.BindEmail);
        signUp(activity, "bound11");
        await(bound::get);
        // Changing the e-mail binds the new address in its place.
        bound.set(false);
        String changed = "new" + System.nanoTime() + "@example.com";
        new SeaRigisterPassword().initGBRegister(activity, binding, changed, mailCode(activity, changed), HttpURL.EmailType.ChangeEmail);
        signUp(activity, "bound11");
        await(bound::get);

        SDKAdapter.logout();
        // The server ends the session when the logout answer comes, which the script is told of.
        await(() -> evals().contains("sdkApi.logoutCallBack();"));
        SDKAdapter.login();
        await(() -> activity.findViewById(R.id.gb_login_account) != null);
        // Resetting is done with the changed address, so it only works if the change took effect.
        new SeaRigisterPassword().initGBRegister(activity, null, changed, mailCode(activity, changed), HttpURL.EmailType.ResetPsd);
        signUp(activity, "changed22");
        sleep(600);
        await(() -> activity.findViewById(R.id.gb_login_gamebegin) != null);
        assertEquals("The password was changed", ShadowToast.getTextOfLatestToast());
        // After the reset, the login screen opens with the address as the name and the new
        // password filled in.
        assertEquals(changed, ((EditText) activity.findViewById(R.id.gb_login_username)).getText().toString());
        assertEquals("changed22", ((EditText) activity.findViewById(R.id.gb_login_psd)).getText().toString());
        click(activity.findViewById(R.id.gb_gamebegin_account));
        await(() -> GameModel.getInstance().isLogined);
        // The same uid as at the start: the changed address and new password log back into the
        // first account.
        assertEquals(uid, GameModel.getInstance().userModel.uid);
    }

    @Test
    public void logoutEndsTheSessionAndTellsTheGameScript() throws Exception {
        AppActivity activity = loggedIn();
        String uid = GameModel.getInstance().userModel.uid;
        // Waits until the button list fetched after login is filled before logging out.
        await(() -> !GameModel.getInstance().platformModel.buttonslist.isEmpty());
        SDKAdapter.logout();
        await(() -> evals().contains("sdkApi.logoutCallBack();"));
        assertFalse(FunSDK.getInstance().isLogined());
        // Logout clears the saved cookies, and the user page opened next gets no cookie with the
        // old uid.
        assertTrue(GBSharedPreferences.getCookies(activity).isEmpty());
        FunSDK.getInstance().personal(activity);
        // String.valueOf turns a missing cookie into "null", which does not contain the uid, so no
        // cookie at all also passes.
        assertFalse(String.valueOf(CookieManager.getInstance().getCookie(SERVER.baseUrl() + "/static/user.html")).contains(uid));
        // Starts true, so only an answer that sets it false passes the final assertion.
        AtomicBoolean valid = new AtomicBoolean(true);
        AtomicBoolean answered = new AtomicBoolean();
        // Verifies the old token with the server directly. A false code shows the server ended
        // that session.
        new SeaHttpVerifyTokenRequest().request(
                map("uid", uid, "token", GameModel.getInstance().userModel.token), new FunSDKListener() {
                    @Override
                    public void login(boolean code, String msg, FunSDKUserModel user, boolean newUser) {
                        valid.set(code);
                        answered.set(true);
                    }
                });
        await(answered::get);
        assertFalse(valid.get());
    }

    @Test
    public void userCenterShowsTheUserAndLogsOut() throws Exception {
        AppActivity activity = loggedIn();
        FunSDK.getInstance().userInfo(activity);
        // mIsInUserInfo is set while the user center is open, and logging out from it closes the
        // view and clears the flag.
        assertTrue(SeaLoginManager.getInstance().mIsInUserInfo);
        assertTrue(texts(activity.findViewById(R.id.gb_user_info)).contains(GameModel.getInstance().userModel.userName));
        click(activity.findViewById(R.id.gb_user_info_logout));
        await(() -> evals().contains("sdkApi.logoutCallBack();"));
        assertNull(activity.findViewById(R.id.gb_user_info));
        assertFalse(SeaLoginManager.getInstance().mIsInUserInfo);
    }

    /** Has the server mail a code to the address, and returns it. */
    private static String mailCode(Activity activity, String email) {
        // With a null listener the code is not read from the request's callback; it is read from
        // the test server once that server has recorded it.
        new SeaHttpGetVerifyCodeRequest().request(activity, map("email", email), null);
        await(() -> SERVER.mailedCode(email) != null);
        return SERVER.mailedCode(email);
    }

    /** Types the password twice on the password screen and sends it. */
    private static void signUp(Activity activity, String password) {
        // Types the same password in both fields, so it passes the screen's check that the two
        // match.
        type(activity, R.id.gb_register_psd, password);
        type(activity, R.id.gb_register_repeat_psd, password);
        click(activity.findViewById(R.id.gb_gregister_sign_up));
    }

    /** Answers the Facebook login screen the SDK started, as the Facebook app would. */
    private static void answerFacebookLogin(Activity activity, String userId) {
        // The next activity started for result must be the Facebook login action. It is answered
        // with RESULT_OK, the given user id and a token, through the activity's result handling.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, started.intent.getAction());
        Intent answer = new Intent().putExtra(LoginManager.EXTRA_USER_ID, userId).putExtra(LoginManager.EXTRA_TOKEN, "fb-token");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, answer);
    }

    /**
     * Turns an interrupt into a test failure, so callers need no throws clause.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
