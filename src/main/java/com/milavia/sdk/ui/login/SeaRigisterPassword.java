/*
 * Shows the password step of the email flow as an overlay on the host activity. initGBRegister
 * stores the email, the verification code and the flow type. loadUI then inflates the layout, sets
 * title texts by type, and wires the clicks, the keyboard Done action and a layout listener that
 * scrolls the form above the soft keyboard. Submitting goes through btnAction, which picks
 * register, password reset or email bind by type, and each of these validates both password fields
 * with checkEditText before sending a request. On success the name and password are saved locally
 * and removeView detaches the overlay and drops the layout listener.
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
import com.milavia.sdk.http.request.login.SeaHttpGuestBindRequest;
import com.milavia.sdk.http.request.login.SeaHttpRegisterRequest;
import com.milavia.sdk.http.request.login.SeaHttpResetPsdRequest;
import com.milavia.sdk.model.FunSDKUserModel;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.util.GBOnMultiClickListener;
import com.milavia.sdk.util.GBSharedPreferences;
import com.milavia.sdk.util.alert.GBToast;
import com.milavia.sdk.util.dialogloading.GBDialogLoading;
import com.milavia.sdk.util.keyboard.GBKeyBoardHandle;
import com.milavia.sdk.util.synlistener.GBFuncSynManager;

import java.util.HashMap;

/**
 * Clicks arrive through onMultiClick from the GBOnMultiClickListener base, which this class
 * registers on its own buttons.
 */
public class SeaRigisterPassword extends GBOnMultiClickListener {
    private Activity mContext;
    private View mContianView;
    private String mEmail;
    private String mCode;
    private Button mRigsterBtn;
    private EditText mPsdText;
    private EditText mPsdRepeatText;
    private FunSDKListener mListener;
    private TextView mTitle;
    /**
     * Chooses both the title texts in loadUI and which request btnAction sends; it is set only in
     * initGBRegister.
     */
    private HttpURL.EmailType mType;
    //标志由注册帐号升级为绑定邮箱
    private boolean mIsAccountUpdate;
    /**
     * Parent that addContentView attached the inflated view to; removeView detaches the overlay
     * from it.
     */
    private ViewGroup mCurrentParentView;

    /**
     * Map keys handed to GBSharedPreferences.safeNamePsd together with the map, so it can find the
     * email and password entries.
     */
    private String _nameKey = "_name";
    private String _psdKey = "_psd";
    /**
     * Vertical scroll offset of the form, kept across layout passes; it grows while the keyboard
     * covers the submit button and resets to 0 once the keyboard is gone.
     */
    private int scrollToPosition = 0;

    /**
     * Must be called first, because it fills the fields every handler reads and builds the UI at
     * once. The context is cast to Activity, so a non-activity context throws ClassCastException
     * here.
     */
    public void initGBRegister(Context context, FunSDKListener listener, String email, String code, HttpURL.EmailType type) {
        this.mEmail = email;
        this.mCode = code;
        mContext = (Activity) context;
        mListener = listener;
        mType = type;
        loadUI();
    }

    @SuppressWarnings("deprecation")
    protected void loadUI() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // Inflated without a parent, so addContentView then lays it over the activity's existing
        // content with full-size params.
        mContianView = layoutInflater.inflate(R.layout.gb_register_password, null);
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        mContext.addContentView(mContianView, mLayoutParams);
        // The parent is captured now so that removeView can detach the overlay later.
        mCurrentParentView = (ViewGroup) mContianView.getParent();

        // View Id
        mPsdText = (EditText) mContext.findViewById(R.id.gb_register_psd);
        // Lookups go through the activity, so they search the whole window and not only this
        // overlay.
        mPsdRepeatText = (EditText) mContext.findViewById(R.id.gb_register_repeat_psd);
        mRigsterBtn = (Button) mContext.findViewById(R.id.gb_gregister_sign_up);
        mRigsterBtn.setOnClickListener(this);

        View btn = mContext.findViewById(R.id.gb_register_psd_back);
        btn.setOnClickListener(this);
        mTitle = (TextView) mContext.findViewById(R.id.gb_rigister_psd_title_dis);
        // Only ResetPsd and BindEmail also relabel the submit button. RigisterEmail and
        // ChangeEmail keep the layout's button text, and any other type keeps both texts
        // unchanged.
        if (mType == HttpURL.EmailType.RigisterEmail) {
            //注册邮箱更新用户信息
            String registerDis = mContext.getString(R.string.gb_login_title_emailregister_dis);
            mTitle.setText(registerDis);

        } else if (mType == HttpURL.EmailType.ResetPsd) {
            //更改密码
            String changePsd = mContext.getString(R.string.gb_login_title_emailpsdchange_dis);
            mTitle.setText(changePsd);
            mRigsterBtn.setText(changePsd);

        } else if (mType == HttpURL.EmailType.ChangeEmail) {
            //修改邮箱
            String changeEmail = mContext.getString(R.string.gb_login_title_emailchange_dis);
            mTitle.setText(changeEmail);

        } else if (mType == HttpURL.EmailType.BindEmail) {
            //添加绑定邮箱
            String emailBind = mContext.getString(R.string.gb_login_title_emailbind_dis);
            mTitle.setText(emailBind);
            mRigsterBtn.setText(emailBind);
        }

        ImageButton closElogin = (ImageButton) mContext.findViewById(R.id.gb_register_psd_close);
        // When closing is not allowed, the close button is hidden rather than left visible without
        // a listener.
        if (GameModel.getInstance().isCanCloseLoginView) {
            closElogin.setOnClickListener(this);
        } else {
            closElogin.setVisibility(View.GONE);
        }
        //软键盘遮挡按钮判断
        LinearLayout linearLayout = (LinearLayout) mContext.findViewById(R.id.gb_register_password);

        // The listener stored here is the one removeView unregisters, so this must run before any
        // removeView call.
        autoScrollView(linearLayout, mRigsterBtn);

        editorAction();
        //点击空白处关闭键盘
        GBKeyBoardHandle.initKeyboardEvent(mContext, mContianView);
        if (mIsAccountUpdate) {
            //帐号升级为注册邮箱，需要转到被绑定的帐号登录
            String dis = mContext.getString(R.string.gb_gamebegin_user_bind);
        }

    }

    private void editorAction() {
        // Done on the first password field submits just like the sign-up button.
        mPsdText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mIsAccountUpdate) {
                        //帐号升级为注册邮箱，需要转到被绑定的帐号登录
                    } else {
                        btnAction();
                    }

                }
                // Returning false leaves the event unconsumed, so the default IME handling still
                // runs.
                return false;
            }
        });
    }

    @Override
    public void onMultiClick(View view) {
        // The keyboard is hidden before any branch runs, so it closes even when the overlay stays.
        GBKeyBoardHandle.hidenKeyboard(mContext);
        int viewId = view.getId();
        if (viewId == R.id.gb_register_psd_close) {
            // Close drops this overlay and also calls GBFuncSynManager.removeView(0), while back
            // drops only this overlay.
            removeView();
            GBFuncSynManager.getInstance().removeView(0);
        } else if (viewId == R.id.gb_register_psd_back) {
            removeView();
        } else if (viewId == R.id.gb_gregister_sign_up) {
            if (mIsAccountUpdate) {
                //帐号升级为注册邮箱，需要转到被绑定的帐号登录
            } else {
                btnAction();
            }

        }

    }

    /**
     * Types other than these four do nothing on submit, and ChangeEmail uses the same bind request
     * as BindEmail.
     */
    private void btnAction() {
        //注册
        if (mType == HttpURL.EmailType.RigisterEmail) {
            userRegister();
        }
        //更换密码
        else if (mType == HttpURL.EmailType.ResetPsd) {
            resetPsd();
        }
        //绑定邮箱，修改邮箱也绑定新邮箱
        else if (mType == HttpURL.EmailType.BindEmail || mType == HttpURL.EmailType.ChangeEmail) {
            userBind();
        }
    }

    // 注册邮箱
    private void userRegister() {
        if (!checkEditText()) {
            return;
        }
        // The email is sent as userName, together with the verification code and the chosen
        // password.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("password", mPsdText.getText().toString());
        map.put("userName", mEmail);
        map.put("code", mCode);

        new SeaHttpRegisterRequest().request(mContext, map, new FunSDKListener() {
            @Override
            public void login(final boolean success, final String message, FunSDKUserModel model) {
                super.login(success, message, model);
                // The entered password is copied onto the returned model before the caller's
                // listener sees it.
                if (model != null) {
                    model.psd = mPsdText.getText().toString();
                }
                if (mListener != null) {
                    // The caller is told the result on both success and failure, before the
                    // loading dialog closes, with false as the last argument.
                    mListener.login(success, message, model, false);
                }
                // The UI work is posted because this callback may arrive off the main thread;
                // runOnUiThread runs it at once if it is already on that thread.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GBDialogLoading.closeDialog();
                        if (!success) {
                            GBToast.showToast(mContext, message);
                            return;
                        }
                        safeUserNamePsd();
                        removeView();
                        GBFuncSynManager.getInstance().removeView(0);
                    }
                });
            }
        });
        // The wait dialog is shown only after the request is started, whereas resetPsd and
        // userBind show it first.
        GBDialogLoading.showWaitDialog(mContext, 500);
    }

    //更改密码
    private void resetPsd() {
        if (!checkEditText()) {
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("email", mEmail);
        map.put("code", mCode);
        // type carries the numeric Id of mType, which is ResetPsd on this path.
        map.put("type", "" + mType.Id());
        map.put("password", mPsdText.getText().toString());
        GBDialogLoading.showWaitDialog(mContext, 500);
        new SeaHttpResetPsdRequest().request(mContext, map, new FunSDKListener() {
            @Override
            public void message(final boolean success, final String message) {
                super.message(success, message);
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GBDialogLoading.closeDialog();
                        // The server message is toasted whether or not the reset worked. On
                        // success the overlay is removed before the credentials are saved, and
                        // removeView is called with 100 here instead of 0.
                        GBToast.showToast(mContext, message);
                        if (success) {
                            removeView();
                            safeUserNamePsd();
                            GBFuncSynManager.getInstance().removeView(100);
                        }
                    }
                });

            }
        });
    }

    //绑定邮箱
    private void userBind() {
        if (!checkEditText()) {
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        // Pairs the email, sent as account, with the user currently held in GameModel, sent as
        // userName.
        map.put("account", mEmail);
        map.put("password", mPsdText.getText().toString());
        map.put("userName", GameModel.getInstance().userModel.userName);
        map.put("code", mCode);
        GBDialogLoading.showWaitDialog(mContext, 0);
        new SeaHttpGuestBindRequest().request(mContext, map, new FunSDKListener() {
            @Override
            public void login(final boolean success, final String message, final FunSDKUserModel userModel) {
                super.login(success, message, userModel);
                if (userModel != null) {
                    userModel.psd = mPsdText.getText().toString();
                }
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GBDialogLoading.closeDialog();
                        if (!success) {
                            GBToast.showToast(mContext, message);
                            return;
                        }
                        safeUserNamePsd();
                        removeView();
                        GBFuncSynManager.getInstance().removeView(0);
                    }
                });
                // This block runs on the callback thread, separately from the posted UI work. On
                // success it replaces the global user model, persists it and notifies the caller
                // with message(true). A failed save is only printed, and the caller is still
                // notified.
                if (success) {
                    GameModel.getInstance().userModel = userModel;
                    try {
                        GBSharedPreferences.saveUser(mContext, userModel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (mListener != null) {
                        mListener.message(true);
                    }
                }
            }
        });
    }

    /**
     * Saves the email as the user name, together with whatever password is currently in the first
     * field.
     */
    private void safeUserNamePsd() {
        HashMap<String, String> maps = new HashMap<String, String>();
        maps.put(_nameKey, mEmail);
        maps.put(_psdKey, mPsdText.getText().toString());
        GBSharedPreferences.safeNamePsd(mContext, maps, _nameKey, _psdKey);
    }

    /**
     * Checks run in order: both fields must be non-empty, each must be 6 to 20 characters
     * inclusive, and then they must match. The first failing check shows its toast and returns
     * false. Example: "abc12" in both fields has length 5, so it fails with the wrong-password
     * message before the match test is reached.
     */
    private boolean checkEditText() {
        String passwStr = mPsdText.getText().toString();
        String rigistPassWord = mPsdRepeatText.getText().toString();
        if (passwStr == null || passwStr.length() == 0) {
            String wrongPsd = mContext.getString(R.string.gb_login_psd_no_empty);
            GBToast.showToast(mContext, wrongPsd);
            return false;
        }
        if (rigistPassWord == null || rigistPassWord.length() == 0) {
            String wrongPsd = mContext.getString(R.string.gb_login_psd_no_empty);
            GBToast.showToast(mContext, wrongPsd);
            return false;
        }

        if (passwStr.length() < 6 || passwStr.length() > 20) {
            String wrongPsd = mContext.getString(R.string.gb_login_login_wrong_psd);
            GBToast.showToast(mContext, wrongPsd);
            return false;
        }
        if (rigistPassWord.length() < 6 || rigistPassWord.length() > 20) {
            String wrongPsd = mContext.getString(R.string.gb_login_login_wrong_psd);
            GBToast.showToast(mContext, wrongPsd);
            return false;
        }

        if (!passwStr.equals(rigistPassWord)) {
            String loginRegisterFailEmailErrorDis = mContext
                    .getString(R.string.gb_login_gamebegin_register_psd_not_same);
            GBToast.showToast(mContext, loginRegisterFailEmailErrorDis);
            return false;
        }
        return true;
    }

    /**
     * Set by autoScrollView and kept so that removeView can unregister the same instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    private void removeView() {
        // Unregisters the scroll listener before detaching the overlay from the parent captured in
        // loadUI.
        mContianView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        mCurrentParentView.removeView(mContianView);
    }

    private void autoScrollView(final View root, final View scrollToView) {
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                root.getWindowVisibleDisplayFrame(rect);
                // The root view's height minus the bottom of the visible frame gives how much of
                // the window is covered, usually by the soft keyboard; more than 150 pixels counts
                // as the keyboard being open.
                int rootInVisibleHeight = root.getRootView().getHeight() - rect.bottom;
                if (rootInVisibleHeight > 150) {
                    int[] location = new int[2];
                    scrollToView.getLocationInWindow(location);
                    //计算root滚动高度，使scrollToView在可见区域显示出来
                    int scollHeight = (location[1] + scrollToView.getHeight()) - rect.bottom;
                    scrollToPosition += scollHeight + 35;
                } else {
                    //键盘隐藏
                    scrollToPosition = 0;
                }
                // Runs on every layout pass, so the form returns to 0 as soon as the keyboard
                // closes.
                root.scrollTo(0, scrollToPosition);
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

}
