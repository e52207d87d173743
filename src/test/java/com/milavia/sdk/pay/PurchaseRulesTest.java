/*
 * Checks the SDK's purchase rules under Robolectric. A cancelled Google Play purchase runs the
 * page's finish script but sends no receipt. A purchase left owned is sent as a receipt and
 * consumed when billing is set up. An owned product is tried once, not again and again. The
 * receipt request refuses data with a forged signature, and the billing helper runs one operation
 * at a time. Each test logs in through the shared support, drives the pay page's prompt bridge and
 * the billing service double, and compares the test server's receipts or logs before and after.
 */
package com.milavia.sdk.pay;

import static com.milavia.sdk.SdkTestSupport.SERVER;
import static com.milavia.sdk.SdkTestSupport.await;
import static com.milavia.sdk.SdkTestSupport.loggedIn;
import static com.milavia.sdk.SdkTestSupport.logs;
import static com.milavia.sdk.SdkTestSupport.map;
import static com.milavia.sdk.SdkTestSupport.prompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;
import com.milavia.sdk.FunSDK;
import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.R;
import com.milavia.sdk.http.request.pay.SeaHttpReceiptRequest;
import com.milavia.sdk.pay.iaputil.IabHelper;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {

    /**
     * Product the pay page is opened for and that the GoogleWallet prompts ask to buy.
     */
    private static final String GEM = "com.piratewarriors.android.gem300";

    /**
     * Sends the server and role ids, then calls buy and returns the web view it opened under
     * R.id.gbwebview. The listener overrides nothing, so these tests read results from the page,
     * the server and the billing double.
     */
    private static WebView payPage(AppActivity activity) {
        FunSDK.getInstance().serverInfo(map("serverId", "s1", "roleId", "r1"));
        FunSDK.getInstance().buy(activity, GEM, "300 gems", new FunSDKListener() {
        });
        return activity.findViewById(R.id.gbwebview);
    }

    @Test
    public void unpaidPlayPurchaseRunsTheFinishScriptWithoutAReceipt() throws Exception {
        AppActivity activity = loggedIn();
        WebView web = payPage(activity);
        // Counted before the purchase, so the last assertion can prove that cancelling added no
        // receipt.
        int receipts = SERVER.receipts().size();
        // The last prompt argument is the script the SDK loads into the page when the purchase
        // flow ends.
        prompt(web, "GoogleWallet", GEM, "order-7", "GBSDK.cancelled()");
        // The purchase flow is started off the test thread, so the intent sender request has to be
        // awaited before it can be sent.
        await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        shadowOf(activity).getLastIntentSenderRequest().send();
        // No completeNextPurchase call came first, and the billing double's screen answers with a
        // cancel, as the next line asserts.
        Instrumentation.ActivityResult answer = InAppBillingService.connect(activity)
                .purchaseScreen(shadowOf(activity.getApplication()).getNextStartedActivity());
        assertEquals(Activity.RESULT_CANCELED, answer.getResultCode());
        // Returns the cancel through the activity's result handling with request code 18, the code
        // the purchase flow's request carries.
        shadowOf(activity).callOnActivityResult(18, answer.getResultCode(), answer.getResultData());
        assertEquals("javascript:GBSDK.cancelled()", shadowOf(web).getLastLoadedUrl());
        assertEquals(receipts, SERVER.receipts().size());
    }

    @Test
    public void anOwnedPurchaseIsReplayedAndConsumedAtSetUp() throws Exception {
        AppActivity activity = loggedIn();
        InAppBillingService billing = InAppBillingService.connect(activity);
        // Buys and completes a purchase directly against the billing double, bypassing the SDK, so
        // it is left owned and unconsumed before setup runs.
        Bundle buy = billing.getBuyIntent(3, activity.getPackageName(), GEM, "inapp", "order-left-over");
        InAppBillingService.completeNextPurchase();
        billing.purchaseScreen(shadowOf((PendingIntent) buy.getParcelable("BUY_INTENT")).getSavedIntent());
        assertEquals(1, billing.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
        // Setup finds the owned purchase, sends it as a receipt and consumes it. Both happen
        // asynchronously, hence the awaits rather than asserts.
        SeaGoogleIAPManager.getInstance().googleIAPInit(activity);
        await(() -> billing.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        // Matches a status "1" receipt whose purchase data carries the left-over order's payload.
        await(() -> SERVER.receipts().stream().anyMatch(receipt -> "1".equals(receipt.get("status"))
                && String.valueOf(receipt.get("purchaseData")).contains("order-left-over")));
    }

    @Test
    public void anOwnedProductOutsideTheListIsNotBoughtOverAndOver() throws Exception {
        AppActivity activity = loggedIn();
        FunSDK.getInstance().log();
        // A product other than GEM, made owned by the purchase below, so the pay page asks to buy
        // something the account already holds.
        String owned = "com.piratewarriors.android.gem999";
        InAppBillingService billing = InAppBillingService.connect(activity);
        Bundle buy = billing.getBuyIntent(3, activity.getPackageName(), owned, "inapp", "order-kept");
        InAppBillingService.completeNextPurchase();
        billing.purchaseScreen(shadowOf((PendingIntent) buy.getParcelable("BUY_INTENT")).getSavedIntent());
        WebView web = payPage(activity);
        prompt(web, "GoogleWallet", owned, "order-8", "GBSDK.owned()");
        await(() -> "javascript:GBSDK.owned()".equals(shadowOf(web).getLastLoadedUrl()));
        // A wall-clock wait for background billing threads, then a one-second idle of the main
        // looper, so a repeat attempt posted with a delay would run and be logged before the
        // count.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Exactly one log line ending in response 7, so the purchase was attempted once and not
        // repeated.
        assertEquals(1, logs("FunSDK").stream().filter(line -> line.endsWith("result.getResponse = 7")).count());
    }

    @Test
    public void aReceiptNoPurchaseSignedIsRefused() throws Exception {
        loggedIn();
        // A receipt built by hand with status -2 and a forged signature, sent straight to the
        // receipt request without any purchase flow.
        TreeMap<String, String> receipt = new TreeMap<>();
        receipt.put("status", "-2");
        receipt.put("purchaseData", "{\"productId\":\"" + GEM + "\",\"developerPayload\":\"order-9\"}");
        receipt.put("purchaseSign", "forged");
        receipt.put("message", "test");
        AtomicReference<String> answer = new AtomicReference<>();
        new SeaHttpReceiptRequest().request(receipt, new FunSDKListener() {
            @Override
            public void purchase(boolean code, String message, String topupId, String sent) {
                answer.set(code + " " + sent);
            }
        });
        await(() -> answer.get() != null);
        // The refusal arrives as code false, with the fourth callback argument equal to the status
        // sent, "-2".
        assertEquals("false -2", answer.get());
    }

    @Test
    public void onlyOneBillingOperationRunsAtATime() throws Exception {
        AppActivity activity = loggedIn();
        // The helper is used directly: setup starts, then a purchase flow is launched that stays
        // in progress because no activity result ever answers it.
        IabHelper helper = new IabHelper(activity, "key");
        helper.startSetup(result -> { });
        helper.launchPurchaseFlow(activity, GEM, 18, (result, info) -> { }, "p");
        // While that flow is open, a second operation must throw IabAsyncInProgressException with
        // a non-empty message instead of starting.
        try {
            helper.queryInventoryAsync((result, inventory) -> { });
            fail("a second operation started");
        } catch (IabHelper.IabAsyncInProgressException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }
}
