/*
 * Shows a password-and-repeat screen over the current Activity and submits it as a registration
 * request, using the email and code given to initGBRegister. initGBRegister stores those values
 * and builds the screen at once, and a layout listener then scrolls the form so the submit button
 * stays above the soft keyboard. The submit button, or Done on the first password field, runs
 * checkEditText and then the request. The response goes to the caller's listener; on the UI thread
 * a success saves the password locally and closes the screen, while a failure shows the server
 * message. removeView detaches the layout listener and the screen, and back, close and success all
 * exit through it.
 */
package com.milavia.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.R;
import com.milavia.sdk.http.HttpURL;
import com.milavia.sdk.http.request.login.SeaHttpRegisterRequest;
import com.milavia.sdk.model.FunSDKUserModel;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.util.GBOnMultiClickListener;
import com.milavia.sdk.util.GBSharedPreferences;
import com.milavia.sdk.util.alert.GBToast;
import com.milavia.sdk.util.dialogloading.GBDialogLoading;
import com.milavia.sdk.util.keyboard.GBKeyBoardHandle;
import com.milavia.sdk.util.synlistener.GBFuncSynManager;

import java.util.HashMap;

public class SeaChangePassword extends GBOnMultiClickListener {

    private Activity mContext;
    private View mContianView;
    private ViewGroup mCurrentParentView;
    /**
     * Running scroll offset for the form root; it builds up across layout passes while the
     * keyboard is shown and drops back to 0 when it closes.
     */
    private int scrollToPosition = 0;
    private String mEmail;
    private String mCode;
    private EditText mPsdText;
    private EditText mPsdRepeatText;
    private Button mRigsterBtn;
    private FunSDKListener mListener;
    private HttpURL.EmailType mType;
    private boolean mIsAccountUpdate;

    /**
     * The context must be an Activity, because it is cast for addContentView and runOnUiThread;
     * any other Context throws ClassCastException here.
     */
    public void initGBRegister(Context context, FunSDKListener listener, String email, String code,
            HttpURL.EmailType type) {
        mEmail = email;
        mCode = code;

        mContext = (Activity) context;
        mListener = listener;
        mType = type;
        loadUI();
    }

    protected void loadUI() {
        // Inflated without a parent and then added on top of the Activity's existing content, so
        // the earlier screen stays underneath.
        mContianView = LayoutInflater.from(mContext).inflate(R.layout.gb_register_password, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mContext.addContentView(mContianView, params);
        // The parent set by addContentView is kept so that removeView can detach this screen
        // later.
        mCurrentParentView = (ViewGroup) mContianView.getParent();

        // Lookups go through the Activity, so they search every view in its window and not only
        // the newly added one.
        mPsdText = (EditText) mContext.findViewById(R.id.gb_register_psd);
        mPsdRepeatText = (EditText) mContext.findViewById(R.id.gb_register_repeat_psd);
        mRigsterBtn = (Button) mContext.findViewById(R.id.gb_gregister_sign_up);
        mRigsterBtn.setOnClickListener(this);

        mContext.findViewById(R.id.gb_register_psd_back).setOnClickListener(this);
        // close
        ImageButton closeBtn = (ImageButton) mContext.findViewById(R.id.gb_register_psd_close);
        // When the login view may not be closed, the close button is hidden and never gets a
        // listener.
        if (GameModel.getInstance().isCanCloseLoginView) {
            closeBtn.setOnClickListener(this);
        } else {
            closeBtn.setVisibility(View.GONE);
        }
        LinearLayout rootView = (LinearLayout) mContext.findViewById(R.id.gb_login_gamebegin_register);
        autoScrollView(rootView, mRigsterBtn);

        editorAction();
        GBKeyBoardHandle.initKeyboardEvent(mContext, mContianView);
        if (mIsAccountUpdate) {
            mContext.getString(R.string.gb_gamebegin_user_bind);
        }
    }

    private void editorAction() {
        mPsdText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int id, KeyEvent event) {
                // Only Done on the first password field submits. Returning false lets the default
                // editor handling run as well.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    if (!mIsAccountUpdate) {
                        userRegister();
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onMultiClick(View v) {
        // The keyboard is hidden before any branch runs, so closing or going back never leaves it
        // open over the screen below.
        GBKeyBoardHandle.hidenKeyboard(mContext);
        int id = v.getId();
        // Close removes this screen and also calls the shared manager with 0; back only removes
        // this screen and reveals whatever is underneath.
        if (id == R.id.gb_register_psd_close) {
            removeView();
            GBFuncSynManager.getInstance().removeView(0);
        } else if (id == R.id.gb_register_psd_back) {
            removeView();
        } else if (id == R.id.gb_gregister_sign_up) {
            if (!mIsAccountUpdate) {
                userRegister();
            }
        }
    }

    private void userRegister() {
        if (!checkEditText()) {
            return;
        }
        // The request body carries the typed password, the email as userName, and the code given
        // to initGBRegister.
        HashMap<String, String> entity = new HashMap<String, String>();
        entity.put("password", mPsdText.getText().toString());
        entity.put("userName", mEmail);
        entity.put("code", mCode);
        new SeaHttpRegisterRequest().request(mContext, entity, new FunSDKListener() {

            @Override
            public void login(final boolean isSuccess, final String messsage, FunSDKUserModel user) {
                super.login(isSuccess, messsage, user);
                // The typed password is copied onto the returned user before the user is handed to
                // the caller.
                if (user != null) {
                    user.psd = mPsdText.getText().toString();
                }
                // The caller is notified on whatever thread the request calls back on, before the
                // UI work below is posted.
                if (mListener != null) {
                    mListener.login(isSuccess, messsage, user, false);
                }
                // The dialog, the toast and the view removal touch views, so they are posted to
                // the UI thread.
                mContext.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        GBDialogLoading.closeDialog();
                        if (!isSuccess) {
                            GBToast.showToast(mContext, messsage);
                            return;
                        }
                        // Saving happens only on success, and then the screen closes the same way
                        // the close button closes it.
                        safeUserNamePsd();
                        removeView();
                        GBFuncSynManager.getInstance().removeView(0);
                    }
                });
            }
        });
        // The wait dialog opens after the request starts, and the posted callback closes it on
        // both success and failure.
        GBDialogLoading.showWaitDialog(mContext, 500);
    }

    private void safeUserNamePsd() {
        HashMap<String, String> passwords = new HashMap<String, String>();
        // Only the password entry goes into the map; the "_name" and "_psd" keys are passed to
        // GBSharedPreferences alongside it.
        passwords.put("_psd", mPsdText.getText().toString());
        GBSharedPreferences.safeNamePsd(mContext, passwords, "_name", "_psd");
    }

    private boolean checkEditText() {

        String psd = mPsdText.getText().toString();
        String repeatPsd = mPsdRepeatText.getText().toString();

        // The checks run in order: both fields non-empty, each 6 to 20 characters inclusive, then
        // equality. The first failure shows its toast and stops. For example, "abc12" fails on
        // length before any mismatch is checked, while a 20-character entry passes.
        if (psd == null || psd.length() == 0) {
            String messsage = mContext.getString(R.string.gb_login_psd_no_empty);
            GBToast.showToast(mContext, messsage);
            return false;
        }
        if (repeatPsd == null || repeatPsd.length() == 0) {
            String messsage = mContext.getString(R.string.gb_login_psd_no_empty);
            GBToast.showToast(mContext, messsage);
            return false;
        }

        if (psd.length() < 6 || psd.length() > 20) {
            String messsage = mContext.getString(R.string.gb_login_login_wrong_psd);
            GBToast.showToast(mContext, messsage);
            return false;
        }

        if (repeatPsd.length() < 6 || repeatPsd.length() > 20) {
            String messsage = mContext.getString(R.string.gb_login_login_wrong_psd);
            GBToast.showToast(mContext, messsage);
            return false;
        }

        if (!psd.equals(repeatPsd)) {
            String messsage = mContext.getString(R.string.gb_login_gamebegin_register_psd_not_same);
            GBToast.showToast(mContext, messsage);
            return false;
        }
        return true;
    }

    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    private void removeView() {
        // The listener is removed before the view leaves its parent, so no later layout pass
        // scrolls a detached form.
        mContianView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        mCurrentParentView.removeView(mContianView);
    }

    /**
     * The listener fires on every global layout pass, including when the keyboard opens or closes,
     * until removeView takes the screen away.
     */
    private void autoScrollView(final View root, final View scrollToView) {
        // Kept in a field so that removeView can unregister this same instance.
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                root.getWindowVisibleDisplayFrame(rect);

                // 获取root在窗体的不可视区域高度(被其他View遮挡的区域高度)
                int rootInvisibleHeight = root.getRootView().getHeight() - rect.bottom;

                // 若不可视区域高度大于150，则键盘显示
                if (rootInvisibleHeight > 150) {
                    int[] location = new int[2];
                    // 获取scrollToView在窗体的坐标
                    scrollToView.getLocationInWindow(location);
                    // 计算root滚动高度，使scrollToView在可见区域的底部
                    int srollHeight = (location[1] + scrollToView.getHeight()) - rect.bottom;
                    // If the button's bottom is at 1200 and the visible frame ends at 1000,
                    // srollHeight is 200 and the offset becomes 235. After scrollTo the button
                    // moves up by 235, so the next pass sees -35 and the offset stays at 235
                    // instead of growing.
                    scrollToPosition += (srollHeight + 35);
                } else {
                    // When the hidden height is 150 or less, the form returns to its unscrolled
                    // position.
                    scrollToPosition = 0;
                }
                // Applied on every layout pass, including the reset to 0.
                root.scrollTo(0, scrollToPosition);
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }
}
