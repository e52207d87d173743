/*
 * Tests the SDK's web pages and their script bridge. The cases are: the user page with its cookie
 * and picture upload, pages opened over one another, the pay page's charge reports, Google Play
 * purchases started from the page, and the callBluePay call that waits for a permission dialog.
 * Pages are driven with prompt, which calls a bridge method by name with arguments and returns its
 * answer. Results are read from the last URL the web view loaded, where the SDK writes its
 * javascript: callbacks, while the test server's receipts and the tagged logs confirm what
 * happened outside the page.
 */
package com.milavia.sdk.ui.webview;

import static com.milavia.sdk.SdkTestSupport.SERVER;
import static com.milavia.sdk.SdkTestSupport.await;
import static com.milavia.sdk.SdkTestSupport.loggedIn;
import static com.milavia.sdk.SdkTestSupport.map;
import static com.milavia.sdk.SdkTestSupport.logs;
import static com.milavia.sdk.SdkTestSupport.prompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import com.android.vending.billing.InAppBillingService;
import com.milavia.sdk.FunSDK;
import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.R;
import com.milavia.sdk.http.URLConnectionHelper;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.ui.webview.jsjava.JsCallback;
import com.milavia.sdk.ui.webview.jsjava.SeaConstant;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {

    private static final String GEM = "com.piratewarriors.android.gem60";

    /**
     * String.valueOf makes a web view with nothing loaded compare as "null", so callers can use
     * startsWith and equals without a null check.
     */
    private static String lastUrl(SeaProgressWebView web) {
        return String.valueOf(shadowOf(web).getLastLoadedUrl());
    }

    /** Logs in, sends the server and role, and opens the pay page for a product. */
    private static SeaProgressWebView payPage(AppActivity activity, AtomicReference<String> purchase) {
        // Sends the server and role ids before buy, then returns the web view buy opened; the
        // listener joins the code and message into one string.
        FunSDK.getInstance().roleInfo(map("serverId", "s1", "roleId", "r1"));
        FunSDK.getInstance().buy(activity, GEM, "60 gems", new FunSDKListener() {
            @Override
            public void purchase(boolean code, String message) {
                purchase.set(code + " " + message);
            }
        });
        return activity.findViewById(R.id.gbwebview);
    }

    @Test
    public void userPageUploadsAPictureThroughTheBridge() throws Exception {
        AppActivity activity = loggedIn();
        await(() -> !GameModel.getInstance().platformModel.buttonslist.isEmpty());
        FunSDK.getInstance().personal(activity);
        SeaProgressWebView web = activity.findViewById(R.id.gbwebview);
        String page = SERVER.baseUrl() + "/static/user.html";
        assertEquals(page, lastUrl(web));
        // The user page's cookie carries the logged-in uid.
        assertTrue(CookieManager.getInstance().getCookie(page).contains(GameModel.getInstance().userModel.uid));

        // With storage granted, uploadImage answers code 200 and starts a picker for result with
        // the upload request code.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(200, prompt(web, "uploadImage", "avatar", JsCallback.class).getInt("code"));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SeaConstant.GB_WEBVIEW_UPLOAD_REQUESTCODE, pick.requestCode);
        // Writes a small file in the cache directory for the picker answers to point at.
        File picture = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        // A cancelled pick uploads nothing, though a capture address is set, and the page may ask again.
        SeaConstant.picUri = Uri.fromFile(picture);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // A wall-clock wait and a one-second looper idle give any upload time to run. The page URL
        // is unchanged afterwards, so nothing was uploaded or called back.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(page, lastUrl(web));
        prompt(web, "uploadImage", "avatar", JsCallback.class);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The callback starts with GBSDK.callback(0, and carries the Uploaded message and a path
        // containing "uploads". It ends with the "upload" tag.
        await(() -> lastUrl(web).startsWith("javascript:GBSDK.callback(0,"));
        assertTrue(lastUrl(web).contains("'message':'Uploaded'") && lastUrl(web).contains("uploads"));
        assertTrue(lastUrl(web).endsWith(",\"upload\");"));

        activity.findViewById(R.id.btn_webview_close).performClick();
        assertFalse(WebViewManager.getInstance().isShowWebView);
        // A page opened over another loads in its own overlay, which closing takes away.
        FunSDK.getInstance().personal(activity);
        SeaProgressWebView user = activity.findViewById(R.id.gbwebview);
        // feedback is opened over the user page; the view under R.id.gbwebview keeps the user
        // page's URL, and after closeWebView it is still the same view.
        FunSDK.getInstance().feedback(activity);
        assertEquals(page, lastUrl(user));
        WebViewManager.getInstance().closeWebView();
        assertSame(user, activity.findViewById(R.id.gbwebview));
    }

    @Test
    public void payPageReportsTheChargeToTheListenerAndTrackers() throws Exception {
        AppActivity activity = loggedIn();
        AtomicReference<String> purchase = new AtomicReference<>();
        SeaProgressWebView web = payPage(activity, purchase);
        String url = lastUrl(web);
        assertTrue(url.startsWith(SERVER.baseUrl() + "/sdk/pay.html?"));
        // Splits at the first "?" only, into address and query, to fetch the page as the server
        // serves it.
        String[] parts = url.split("\\?", 2);
        assertTrue(URLConnectionHelper.get(parts[0], parts[1]).contains("Order " + GEM));

        // Records order o-77 with price 0.99, currency USD, amount 60 and channel google;
        // onChargeSuccess for that order then reports these values, e.g. af_revenue=0.99.
        prompt(web, "onChargeRequest", "o-77", GEM, "0.99", "USD", "60", "google");
        // A second buy while this one is open starts nothing and takes no result from it.
        AtomicReference<String> second = new AtomicReference<>();
        payPage(activity, second);
        assertSame(web, activity.findViewById(R.id.gbwebview));
        // isHidePayPage answers false while the page is open.
        assertFalse(prompt(web, "isHidePayPage").getBoolean("result"));
        prompt(web, "onChargeSuccess", "o-77");
        assertEquals("true purchase success", purchase.get());
        assertNull(second.get());
        assertTrue(logs("AppsFlyer").contains("trackEvent af_purchase {af_content_id=" + GEM + ", af_currency=USD, af_revenue=0.99}"));
        prompt(web, "closeWindow");
        assertFalse(WebViewManager.getInstance().isShowWebView);
    }

    @Test
    public void googlePlayPurchasesAreReceiptedConsumedAndFinished() throws Exception {
        AppActivity activity = loggedIn();
        SeaProgressWebView web = payPage(activity, new AtomicReference<>());
        // Two products in turn on one page. The order id takes the last three characters of the
        // product, so gem60 gives "order-m60" and gem300 gives "order-300".
        for (String product : new String[]{GEM, "com.piratewarriors.android.gem300"}) {
            String order = "order-" + product.substring(product.length() - 3);
            // Remembered so the await sees the new request; at the start of the second pass, the
            // first pass's request is still the last one.
            ShadowActivity.IntentSenderRequest last = shadowOf(activity).getLastIntentSenderRequest();
            // Makes the billing double complete the next purchase instead of cancelling it.
            InAppBillingService.completeNextPurchase();
            prompt(web, "GoogleWallet", product, order, "GBSDK.done('" + order + "')");
            await(() -> shadowOf(activity).getLastIntentSenderRequest() != last);
            ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
            assertEquals(18, request.requestCode);
            request.send();
            Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
            Instrumentation.ActivityResult answer = InAppBillingService.connect(activity).purchaseScreen(screen);
            shadowOf(activity).callOnActivityResult(18, answer.getResultCode(), answer.getResultData());
            await(() -> lastUrl(web).equals("javascript:GBSDK.done('" + order + "')"));
            List<Map<String, String>> receipts = SERVER.receipts();
            // The two newest receipts have status -2 then 1, read by index so receipts from the
            // earlier pass don't matter.
            assertEquals("-2", receipts.get(receipts.size() - 2).get("status"));
            assertEquals("1", receipts.get(receipts.size() - 1).get("status"));
            String purchase = receipts.get(receipts.size() - 1).get("purchaseData");
            assertTrue(purchase.contains("\"productId\":\"" + product + "\""));
            assertTrue(purchase.contains("\"developerPayload\":\"" + order + "\""));
            // Nothing is left owned after each pass, so each purchase was consumed.
            assertEquals(0, InAppBillingService.connect(activity).getPurchases(3, activity.getPackageName(), "inapp", null)
                    .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
        }
    }

    /** Answers the permission dialog that is open, as the system's dialog does. */
    private static void answerPermissionDialog(Activity activity, String[] names, int result) {
        // Each permission gets the same result. On a grant the application is granted the
        // permissions first, so later permission checks see them; then the dialog's result intent
        // is delivered as RESULT_OK.
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(names), Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void bluePayStartsOnceAfterThePermissionDialog() throws Exception {
        AppActivity activity = loggedIn();
        SeaProgressWebView web = payPage(activity, new AtomicReference<>());
        // The player first answers the storage dialog the game opened at its start.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        answerPermissionDialog(activity, storage, PackageManager.PERMISSION_DENIED);
        prompt(web, "callBluePay", "{\"method\":\"payByWallet\",\"price\":\"0.99\"}", JsCallback.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The bridge asks for permissions with request code 102 and starts nothing under the
        // BluePay tag until they are answered.
        assertEquals(102, asked.requestCode);
        assertTrue(logs("BluePay").isEmpty());
        answerPermissionDialog(activity, asked.requestedPermissions, PackageManager.PERMISSION_GRANTED);
        // After the grant, init runs once, and the payment ends with code 603 and "User cancel"
        // written to the page.
        await(() -> lastUrl(web).equals("javascript:GBSDK.callback(0,603,\"User cancel\");"));
        assertEquals(1, logs("BluePay").stream().filter("init"::equals).count());
        // Granted now, so BluePay starts at once; a later answer to another request starts nothing.
        prompt(web, "callBluePay", "{\"method\":\"payByWallet\",\"price\":\"0.99\"}", JsCallback.class);
        activity.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_DENIED});
        // Two inits: one after the dialog and one for the direct start; the answer with code 2
        // added none.
        assertEquals(2, logs("BluePay").stream().filter("init"::equals).count());
    }
}
