/*
 * Downloads an icon for every configured menu button on background threads, then shows the
 * floating menu on the UI thread once the icon map is complete. init must come first. A show call
 * made before the icons arrive only records the position, and updateUI replays it later. After the
 * first display, show again only records coordinates, because isReady is cleared. Redisplay then
 * goes through insideShow. isShowFloatingButton mirrors what GBFloatMenu reports back and gates
 * hiding, redisplay, badge refresh and the customer request.
 */
package com.milavia.sdk.ui.floating;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.http.request.SeaHttpCustomerRequest;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.model.SeaButtonModel;
import com.milavia.sdk.model.SeaPlatformModel;
import com.milavia.sdk.ui.login.SeaLoginManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GBFloatManager {

    private static GBFloatManager mInstance;
    private List<SeaButtonModel> mList;
    /**
     * Icons keyed by button key, written from the download threads under this map's own lock. Its
     * size is compared with mList to detect that every download has finished.
     */
    private Map<String, Drawable> mDrawableList;
    private Activity mContext;
    private int mX;
    private int mY;
    /**
     * True only between updateUI and the next show call, so the menu is displayed once per
     * completed download set.
     */
    private boolean isReady = false;
    /**
     * Set by the listener that GBFloatMenu calls from showFloatView, and cleared by hide and
     * logouHide.
     */
    private boolean isShowFloatingButton;
    private SeaPlatformModel gbPlatformModel;

    /**
     * Double-checked creation: the lock is taken only while no instance exists yet.
     */
    public static GBFloatManager getInstance() {
        if (mInstance == null) {
            synchronized (SeaLoginManager.class) {
                if (mInstance == null) {
                    mInstance = new GBFloatManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Replaces the icon map with an empty one and starts one download per button. With an empty
     * button list no download starts, so updateUI never runs and the menu is never shown.
     */
    public void init(Activity context, SeaPlatformModel platformModel) {
        gbPlatformModel = platformModel;
        mContext = context;
        mList = platformModel.buttonslist;
        mDrawableList = new HashMap<>();
        for (int n = 0; n < mList.size(); n++) {
            SeaButtonModel gbButtonModel = mList.get(n);
            downLoad(gbButtonModel.iconUrl, gbButtonModel.key);
        }
    }

    /**
     * Runs on a download thread while it holds the map lock. It posts to the UI thread and replays
     * show with the last recorded coordinates, which are 0,0 if show was never called.
     */
    private void updateUI() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isReady = true;
                show(mX, mY);
            }
        });
    }

    private void downLoad(String url, String key) {
        GBTmpThread noticeThread = new GBTmpThread() {
            @Override
            public void run() {
                // url and key here are the fields of GBTmpThread
                Bitmap bm = null;
                try (InputStream in = url.openConnection().getInputStream()) {
                    bm = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An IOException leaves bm null, but the drawable is still stored and counted, so
                // one failed download does not hold back the completion count.
                BitmapDrawable bd = new BitmapDrawable(mContext.getResources(), bm);
                // Only the download that completes the set triggers updateUI. If two buttons share
                // a key, the map never reaches the list size and the menu never appears. The lock
                // lets downloads that end together store and count one at a time.
                synchronized (mDrawableList) {
                    mDrawableList.put(key, bd);
                    if (mDrawableList.size() == mList.size()) {
                        updateUI();
                    }
                }
            }
        };
        // The URL string is parsed into the runnable's url field before the thread starts, so run
        // sees both fields already set.
        noticeThread.setUrlString(url);
        noticeThread.setKey(key);
        new Thread(noticeThread).start();
    }

    public void show(int x, int y) {
        if (GameModel.getInstance().configModel.isHideFloatBtn) {
            return;
        }
        mX = x;
        mY = y;
        // Clearing isReady here means a second show call made before the delayed display runs
        // schedules nothing more.
        if (isReady) {
            isReady = false;
            // new Handler() binds to the calling thread's Looper. The display runs after 500 ms,
            // followed by a second request once isShowFloatingButton may have been updated.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Show(x, y);
                    RepeatRequest();
                }
            }, 500);
            // This immediate request still sees the previous isShowFloatingButton value.
            RepeatRequest();
        }
    }

    /**
     * initUI does nothing if the main button is already set up, and it receives the coordinates
     * unconverted. showFloatView gets them converted from dp to px: at density 2, x = 10 gives 10
     * * 2 + 0.5 = 20.5, truncated to 20 px.
     */
    private void Show(int x, int y) {
        GBFloatMenu.getInstance().initUI(mContext, mX, mY);
        GBFloatMenu.getInstance().addItems(mList, mDrawableList);
        int X = GBFloatMenu.dip2px(mContext, x);
        int Y = GBFloatMenu.dip2px(mContext, y);
        remindInfo(gbPlatformModel.isNew);
        // The listener records whether the menu actually showed itself; it reports false while a
        // web view is open.
        GBFloatMenu.getInstance().showFloatView(X, Y, new FunSDKListener(){
            @Override
            public void message(boolean isShow) {
                super.message(isShow);
                isShowFloatingButton = isShow;
            }
        });

    }


    /**
     * Sends the uid and gameId only while the button is shown and a non-empty uid exists.
     */
    private void RepeatRequest() {
        String uid;
        if (GameModel.getInstance().userModel == null) {
            uid = null;
        } else {
            uid = GameModel.getInstance().userModel.uid;
        }
        if(isShowFloatingButton&&uid!=null&&uid.length()>0){
            SeaHttpCustomerRequest httpRequest = new SeaHttpCustomerRequest();
            HashMap<String,String> params = new HashMap<>();
            params.put("uid",uid);
            params.put("gameId",GameModel.getInstance().gameID);
            httpRequest.request(mContext,params);
        }

    }

    public void hide() {
        if (!isShowFloatingButton) {
            return;
        }
        if (mContext != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GBFloatMenu.getInstance().hideFloatView();
                    isShowFloatingButton = false;
                }
            });
        }
    }

    /**
     * Redraws the button at the stored position only when it is not currently shown. It also
     * clears isInsideHidden, so the collapse goes back to its normal 3000 ms delay.
     */
    public void insideShow() {
        if (!isShowFloatingButton) {
            if (mContext != null) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Show(mX, mY);
                        GBFloatMenu.getInstance().isInsideHidden = false;
                    }
                });
            }
        }
    }

    /**
     * The flag is set first so that later collapses happen immediately. Then the views are removed
     * from the window in the same way as on logout.
     */
    public void insideHide() {
        GBFloatMenu.getInstance().isInsideHidden = true;
        logouHide();
    }

    /**
     * Unlike hide, this removes the views from the window, so the next Show rebuilds them through
     * initUI.
     */
    public void logouHide(){
        if (!isShowFloatingButton) {
            return;
        }
        if (mContext != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GBFloatMenu.getInstance().hideFloatViewLogout();
                    isShowFloatingButton = false;
                }
            });
        }
    }

    /**
     * With check true, isNew is recomputed and the number badge is lit only when something is new.
     * With check false, the current isNew value (false) is passed, which hides both badges unless
     * a remind is pending.
     */
    private void remindInfo(boolean check){
        if (check){
            gbPlatformModel.checkHasNew();
            if (gbPlatformModel.isNew){
                ((GBFloatButton) GBFloatMenu.getInstance().mRelativeLayout).remindInfo(gbPlatformModel.isNew, true);
            }
        }else {
            ((GBFloatButton) GBFloatMenu.getInstance().mRelativeLayout).remindInfo(gbPlatformModel.isNew, true);
        }
    }

    /**
     * Refreshes the main button's badge only while it is shown and its view exists.
     */
    public void feedbackUpdate(){
        if (isShowFloatingButton){
            if (GBFloatMenu.getInstance().mRelativeLayout!=null){
                ((GBFloatButton) GBFloatMenu.getInstance().mRelativeLayout).remindInfo(gbPlatformModel.isNew, true);
            }
        }
    }


}
