/*
 * Connects to the billing service, checks whether billing is supported, and wraps inventory
 * queries, purchases and consumption in listener callbacks. Inventory and consume requests run on
 * a new thread. Their results come back through post, which queues them on the main looper and
 * drops them if dispose has run by the time they execute. A purchase has two halves:
 * launchPurchaseFlow stores the request code and listener, and the host activity must pass its
 * onActivityResult values to handleActivityResult to finish it. These three operations share the
 * mAsyncInProgress flag through flagStartAsync and flagEndAsync, and the other service calls read
 * the mService that startSetup sets, so startSetup must run first.
 */
package com.milavia.sdk.pay.iaputil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.milavia.sdk.util.log.GBLog;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Drives Google Play in-app billing (API 3, item type "inapp"). Every listener is called on the
 * main thread. Only one async operation runs at a time: a second one throws
 * IabAsyncInProgressException. After dispose() the results of calls still running are dropped.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context mContext;
    /**
     * Bound to the main looper, so tasks posted from worker threads run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by startSetup and cleared by dispose. The worker threads copy it before they start, so a
     * later dispose does not pull it away from them.
     */
    private InAppBillingService mService;
    /**
     * Read by post when a queued task runs, not when it is queued.
     */
    private boolean mDisposed;
    /**
     * One flag guards all three operations. mAsyncOperation holds the running operation's name
     * only so the exception message can report it.
     */
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";
    /**
     * Compared against the request code that comes back to handleActivityResult.
     */
    private int mRequestCode;
    /**
     * Non-null only while a purchase screen is expected; handleActivityResult reads null as "no
     * purchase pending".
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, which outlives any single activity passed in.
        mContext = ctx.getApplicationContext();
    }

    /**
     * Asks the billing service whether in-app billing is supported for this app.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The support check runs on the caller's thread; only the listener call is deferred.
        mService = InAppBillingService.connect(mContext);
        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
        // Any nonzero response, such as 3, gives the error message with that code, so isFailure is
        // true.
        final IabResult result = response == BILLING_RESPONSE_RESULT_OK
                ? new IabResult(response, "Setup successful.")
                : new IabResult(response, "Error checking for billing v3 support.");
        GBLog.i(TAG, result.toString());
        // Posting means the listener runs after startSetup returns, and is skipped if dispose runs
        // first.
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    /**
     * Lets go of the service. Results of operations still running are not reported.
     */
    public void dispose() throws IabAsyncInProgressException {
        // Once set, post drops every queued result, including the flagEndAsync inside it, so an
        // operation that finishes after this leaves mAsyncInProgress set.
        mDisposed = true;
        // A worker thread already running holds its own copy and still completes its service
        // request.
        mService = null;
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws before any thread starts. The flag is released only inside the posted runnable
        // below.
        flagStartAsync("refresh inventory");
        final InAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // A null Bundle or a missing list throws inside this try and ends up as the
                    // -1002 result below.
                    Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt("RESPONSE_CODE");
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // The two lists are read in parallel, so signature i belongs to purchase i. On
                    // a failure response the loop does not run and the inventory stays empty.
                    for (int i = 0; result.isSuccess() && i < data.size(); i++) {
                        inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                    }
                } catch (Exception e) {
                    // For example, a signature list shorter than the data list throws here.
                    // Purchases added before the failure stay in the inventory the listener
                    // receives.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
                }
                final IabResult finalResult = result;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is released before the listener runs, so the listener can start
                        // the next operation, such as consumeAsync for an owned item.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts the purchase screen for a result under requestCode; a refusal of the buy intent is
     * reported to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        // The flag stays held until handleActivityResult, or one of the failure paths below,
        // releases it.
        flagStartAsync("launchPurchaseFlow");
        Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
        int response = buyIntentBundle.getInt("RESPONSE_CODE");
        // A refusal, such as response 7, reaches the listener directly on the caller's thread,
        // before this method returns and without post's dispose check.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
        }
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        // Stored before the screen starts so that handleActivityResult can recognise its result.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        try {
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            // Cleared so that a stray activity result with the same code is ignored later.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Turns the purchase screen's result into an IabResult and a Purchase for the waiting listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // false tells the activity the result is not a purchase. It is also false when no purchase
        // is pending, such as a second delivery of the same result.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // The listener is taken and cleared and the flag released before any callback. Each
        // purchase is therefore reported once, and the listener may start consumeAsync.
        flagEndAsync();
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as OK, so resultCode and the purchase data decide the
        // outcome.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Trace: RESULT_OK with code 0 and both strings present gives a success result with a
        // parsed Purchase.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null && signature != null) {
            try {
                listener.onIabPurchaseFinished(new IabResult(response, "Success"), new Purchase(purchaseData, signature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // Trace: RESULT_OK with no code and no purchase data gives -1006. RESULT_OK with code
            // 7 passes 7 through.
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : response,
                    "Problem purchasing item."), null);
        } else {
            // Any other resultCode, for example RESULT_CANCELED, reports -1005 whatever the
            // response code was.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        final InAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The token comes from the purchase JSON's purchaseToken, or is "" if that key was
                // missing.
                int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                post(new Runnable() {
                    @Override
                    public void run() {
                        // As in queryInventoryAsync, the flag is freed before the listener runs so
                        // the listener can start another operation.
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    private void post(final Runnable task) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked at run time, so a result posted before dispose but run after it is
                // dropped.
                if (!mDisposed) {
                    task.run();
                }
            }
        });
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            // For example, consumeAsync during a query throws "Can't start async operation
            // (consume) because another async operation (refresh inventory) is in progress."
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }
}
