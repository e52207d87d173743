package com.milavia.sdk.pay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.http.request.pay.SeaHttpReceiptRequest;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.pay.iaputil.IabHelper;
import com.milavia.sdk.pay.iaputil.IabResult;
import com.milavia.sdk.pay.iaputil.Inventory;
import com.milavia.sdk.pay.iaputil.Purchase;
import com.milavia.sdk.util.GBSharedPreferences;
import com.milavia.sdk.util.dialogloading.GBDialogLoading;
import com.milavia.sdk.util.log.GBLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * A singleton that drives Google Play in-app billing. It sets up the helper, replays owned
 * purchases, buys, sends receipts to the server, and consumes a purchase after the server answers.
 */
public class SeaGoogleIAPManager {
  private static SeaGoogleIAPManager mInstance;
  public IabHelper mHelper;
  public static synchronized SeaGoogleIAPManager getInstance() {
    if (mInstance == null) {
      mInstance = new SeaGoogleIAPManager();
    }
    return mInstance;
  }
  private static String TAG = SeaGoogleIAPManager.class.getSimpleName();
  SeaGoogleIAPManager() {}
  private Activity mContext;
  private WebView mWebView;
  private String mSku;
  private String mExtraData;
  private String mOnBuyFinishJS;
  private FunSDKListener mGBsdkListener;
  private boolean mIsReissue = false;
  private boolean isSupportGoogleBilling;

  /**
   * Receipt statuses are sent to the server and echoed back. The server's reply to "-2"
   * (purchased, not yet consumed) triggers consumption, and its reply to "1" (consumed) runs the
   * finish script.
   */
  private static final String RECEIPT_STATUS_SUCCESS = "1";

  private static final String RECEIPT_STATUS_PURCHASE_FAILED = "0";

  private static final String RECEIPT_STATUS_CONSUME_FAILED = "-1";

  private static final String RECEIPT_STATUS_PURCHASE_SUCCESS = "-2";

  private static final String RECEIPT_STATUS_REISSUE = "2";


  /**
   * Disposes any earlier helper first, so only one is live at a time. When no key is configured,
   * the method finishes at once without setup. After a successful setup, the inventory query's
   * listener replays owned purchases and then retries the pending buy.
   */
  public void googleIAPInit(Activity context) {
    dispose();
    this.mContext = context;
    String iapTestKey = GameModel.getInstance().configModel.googleBase64;
    final String publicKey = iapTestKey;
    if (iapTestKey == null) {
      GBLog.i(TAG, "Google Play的Base64为空");
      onBuyFinish();
      return;
    }
    GBLog.i(TAG, "Creating IAB helper.");
    mHelper = new IabHelper(mContext, publicKey);

    // Start setup. This is asynchronous and the specified listener
    // will be called once setup completes.
    GBLog.i(TAG, "Starting setup.");
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result) {
        GBLog.i(TAG, "Setup finished.");
        GBLog.i(TAG, "Setup finished. result message = "+result.getMessage());
        if (!result.isSuccess()) {
          // Oh noes, there was a problem.
          Log.i(TAG, "设备不支持（Goolge Play）billing支付功能,或者账号不在测试列表里面1");
          onBuyFinish();
          return;
        }
        isSupportGoogleBilling = true;
        // Have we been disposed of in the meantime? If so, quit.
        if (mHelper == null) return;

        // IAB is fully set up. Now, let's get an inventory of stuff we
        // own.
        GBLog.d(TAG, "Setup successful. Querying inventory.");
        try {
          mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Records the purchase and then re-initializes billing. The purchase itself is launched later
   * from the inventory listener. The WebView's context must be an Activity, or the cast throws.
   */
  public void buy(WebView webView, String sku, String extraData, String onBuyFinishJS) {

    mSku = sku;
    mExtraData = extraData;

    mWebView = webView;
    mOnBuyFinishJS = onBuyFinishJS;

    googleIAPInit((Activity) webView.getContext());
  }

  public void buy(String sku, String extraData) {

    // Reads mContext, so googleIAPInit must have run first.
    if (GameModel.getInstance().configModel.hidePayPage
        && GBSharedPreferences.getHiddenPay(mContext.getBaseContext())) {
      GBDialogLoading.closeDialog();
    }

    GBLog.i(TAG, "Problem setting up In-app Billing: " + sku);
    if(!isSupportGoogleBilling){
      String base64 = GameModel.getInstance().configModel.googleBase64;
      String errorMessage = "";
      if(base64!=null && !base64.isEmpty()){
        errorMessage = "设备不支持（Goolge Play）billing支付功能,或者账号不在测试列表里面2";
      }else{
        errorMessage = "没有base64的数值";
      }
      Log.i(TAG, errorMessage);
      onBuyFinish();
      return;
    }

    try {
      // 18 is the request code. onActivityResult ignores every other code, so both values must
      // change together.
      mHelper.launchPurchaseFlow(mContext, sku, 18, mOnIabPurchaseFinishedListener, extraData);
    } catch (IabHelper.IabAsyncInProgressException e) {
      e.printStackTrace();
    }
  }

  private IabHelper.OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener =
          new IabHelper.OnIabPurchaseFinishedListener() {

            public void onIabPurchaseFinished(IabResult result, Purchase info) {
              if (mHelper == null) {
                GBLog.i(TAG, "mHelper is null.");
                return;
              }

              // Response 7 means the item is already owned. Querying the inventory replays that
              // purchase's receipt so it can be consumed; the buy is not retried, as it would be
              // refused again while the item is owned. onBuyFinish runs on every failure.
              if (result.isFailure()) {
                onBuyFinish();
                if(result.getResponse() == 7){
                  mIsReissue = true;
                  try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                  } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                  }
                }
                GBLog.i(TAG, "购买失败");
                GBLog.i(TAG, "购买失败 result.getResponse = "+result.getResponse());
                GBLog.i(TAG, "购买失败 result.toString = "+result.toString());
                return;
              }
              // The payload must equal the extraData given to buy. On a mismatch, the purchase is
              // dropped without sending a receipt.
              if (!verifyDeveloperPayload(info)) {
                GBLog.i(TAG, "Error purchasing. Authenticity verification failed.");
                return;
              }
              if (info.getSku().equals(mSku)) {
                GBLog.i(TAG, "Purchase successful.");


                // The purchase is not consumed here. Consumption waits for the server's reply to
                // this receipt.
                receipt(RECEIPT_STATUS_PURCHASE_SUCCESS, info, result.getResponse() + ":" + result.getMessage());

              } else {
                GBLog.i(TAG, "Purchase sku is not equals.");
                receipt(RECEIPT_STATUS_PURCHASE_FAILED, null, "Purchase sku is not equals.");
              }
            }
          };

  private void completeConsume(Purchase info, IabHelper.OnConsumeFinishedListener listener) {
    try {
      mHelper.consumeAsync(info, listener);
    } catch (IabHelper.IabAsyncInProgressException e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs the page's finish script. Does nothing when no script was given.
   */
  private void onBuyFinish() {
    GBLog.i(TAG, "onBuyFinish =" + mOnBuyFinishJS);
    if (mOnBuyFinishJS != null && !mOnBuyFinishJS.equals("")) {
      mWebView.loadUrl("javascript:" + mOnBuyFinishJS);
    }
  }

  private boolean verifyDeveloperPayload(Purchase p) {

    String payload = p.getDeveloperPayload();

    /*
     * TODO: verify that the developer payload of the purchase is correct. It will be the same one
     * that you sent when initiating the purchase.
     *
     * WARNING: Locally generating a random string when starting a purchase and verifying it here
     * might seem like a good approach, but this will fail in the case where the user purchases an
     * item on one device and then uses your app on a different device, because on the other device
     * you will not have access to the random string you originally generated.
     *
     * So a good developer payload has these characteristics:
     *
     * 1. If two different users purchase an item, the payload is different between them, so that
     * one user's purchase can't be replayed to another user.
     *
     * 2. The payload must be such that you can verify it even when the app wasn't the one who
     * initiated the purchase flow (so that items purchased by the user on one device work on other
     * devices owned by the user).
     *
     * Using your own server to store and verify developer payloads across app installations is
     * recommended.
     */

    return payload != null && mExtraData != null && payload.equals(mExtraData);
  }

  /**
   * On success, reports "1" to the server and drops the first pending purchase whose payload
   * matches, ignoring case. A failure is only logged, so the purchase stays owned and is replayed
   * by the next inventory query.
   */
  IabHelper.OnConsumeFinishedListener mOnConsumeFinishedListener =
          new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
              GBLog.i(TAG, "消耗回调 result message: " + result.getMessage());
              if (mHelper == null) {
                receipt(RECEIPT_STATUS_CONSUME_FAILED, purchase, result.getResponse() + ":" + "mHelper is null.");
                return;
              }
              if (result.isSuccess()) {
                // provision the in-game currency to the user's
                // account.
                receipt(RECEIPT_STATUS_SUCCESS, purchase, result.getResponse() + ":" + result.getMessage());
                for (Purchase p1 : purchaseArrayList) {
                  if (p1.getDeveloperPayload().equalsIgnoreCase(purchase.getDeveloperPayload())) {
                    purchaseArrayList.remove(p1);
                    break;
                  }
                }
              } else {
                GBLog.i(TAG, "Error while consuming: " + result);
              }
            }
          };

  /**
   * Sends a "-2" receipt for every product in productList that is currently owned. Owned products
   * outside productList are never replayed. The pending buy is retried even if the query failed,
   * but not after a query for an already owned item.
   */
  private IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
          new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
              if (result.isFailure()) {
                Toast.makeText(mContext, "error", Toast.LENGTH_LONG).show();
                Log.i(TAG, result.getMessage());
              } else {
                for (String productId : GameModel.getInstance().configModel.productList) {
                  final Purchase purchase = inventory.getPurchase(productId);
                  if (purchase != null) {
                    GBLog.i(TAG, "需要处理的productId = " + productId);
                    receipt(RECEIPT_STATUS_PURCHASE_SUCCESS, purchase, result.getResponse() + ":" + result.getMessage());
                  }
                }
              }
              //重新发起待处理的购买
              if (mIsReissue) {
                mIsReissue = false;
              } else if (mSku != null) {
                // buy() checks isSupportGoogleBilling, so on an unsupported device this ends in
                // onBuyFinish instead of a launch.
                buy(mSku, mExtraData);
              }
            }
          };


  private ArrayList<Purchase> purchaseArrayList = new ArrayList<>();
  /**
   * Builds the receipt parameters in natural String key order and records the purchase, once per
   * purchase token, for later consumption. A null purchase sends empty data and an empty signature.
   */
  private void receipt(final String status, Purchase purchase, String message) {
    Comparator<String> comparator = new Comparator<String>() {
      @Override
      public int compare(String arg0, String arg1) {
        return arg0.compareTo(arg1);
      }
    };

    TreeMap<String, String> map = new TreeMap<String, String>(comparator);
    String purchaseData = "";
    String purchaseSign = "";
    if (purchase != null) {
      purchaseData = purchase.getOriginalJson();
      purchaseSign = purchase.getSignature();
      boolean isRecorded = false;
      for (Purchase p1 : purchaseArrayList) {
        isRecorded |= p1.getToken().equals(purchase.getToken());
      }
      if (!isRecorded) {
        purchaseArrayList.add(purchase);
      }
    }
    map.put("status", status);
    map.put("purchaseData", purchaseData);
    map.put("purchaseSign", purchaseSign);
    map.put("message", message);
    new SeaHttpReceiptRequest().request(map, new FunSDKListener() {
      @Override
      public void purchase(boolean isSuccess,String msg,final String topupId, final String receiptStatus) {
        super.purchase(isSuccess,msg,topupId,receiptStatus);
        // Consumption and the WebView script run on the UI thread.
        mContext.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Only the echoed status decides what happens next; isSuccess is not consulted. For
            // "-2", every pending purchase whose payload matches topupId, ignoring case, is
            // consumed.
            if (receiptStatus!=null && receiptStatus.equalsIgnoreCase(RECEIPT_STATUS_PURCHASE_SUCCESS)) {
              for (Purchase p1 : purchaseArrayList) {
                Log.i(TAG, "getDeveloperPayload =" + p1.getDeveloperPayload());
                if (p1.getDeveloperPayload().equalsIgnoreCase(topupId)) {
                  Log.i(TAG, "topupId = " + topupId);
                  completeConsume(p1, mOnConsumeFinishedListener);
                }
              }
            } else if(receiptStatus!=null && receiptStatus.equalsIgnoreCase(RECEIPT_STATUS_SUCCESS)){
              onBuyFinish();
            }
          }
        });
      }
    });
  }

  public void onDestroy() {
    GBLog.d(TAG, "Destroying helper.");
    dispose();
  }

  /**
   * mHelper is cleared even when the helper's dispose throws. The async callbacks check for that
   * null and stop.
   */
  public void dispose() {
    if (mHelper != null) {
      try {
        mHelper.dispose();
      } catch (IabHelper.IabAsyncInProgressException e) {
        e.printStackTrace();
      }
    }
    mHelper = null;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the code used in launchPurchaseFlow is forwarded.
    if (requestCode != 18) {
      return;
    }
    // Pass on the activity result to the helper for handling
    if (mHelper != null) {
      mHelper.handleActivityResult(requestCode, resultCode, data);
    }
  }
}
