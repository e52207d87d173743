/*
 * Shows an account-registration screen laid over the host activity's content, prefilled with a
 * server-issued user name and a locally generated password. initGBRegister must run first: it
 * stores the activity, the caller's listener and the privacy flag, builds and wires the views in
 * loadUI, then asks the server for a name through requestNameAndPsd. The register button and the
 * keyboard's Done action both lead to userRegister. userRegister validates the input, sends the
 * request and passes the result to the caller's listener. On success it saves the credentials
 * locally and removes the overlay. The account button removes the overlay and may open the login
 * screen instead.
 */
package com.milavia.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.R;
import com.milavia.sdk.http.request.login.SeaHttpAutoAccountRequest;
import com.milavia.sdk.http.request.login.SeaHttpRegisterRequest6;
import com.milavia.sdk.model.FunSDKUserModel;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.model.SeaCallbackModel;
import com.milavia.sdk.ui.webview.WebViewManager;
import com.milavia.sdk.util.GBOnMultiClickListener;
import com.milavia.sdk.util.GBRandomString;
import com.milavia.sdk.util.GBSharedPreferences;
import com.milavia.sdk.util.alert.GBToast;
import com.milavia.sdk.util.dialogloading.GBDialogLoading;
import com.milavia.sdk.util.keyboard.GBKeyBoardHandle;
import com.milavia.sdk.util.synlistener.GBFuncSynManager;

import java.util.HashMap;

/**
 * Click handling for the close, register, policy and account buttons arrives through onMultiClick,
 * inherited from GBOnMultiClickListener; the checkbox and password-eye views use plain listeners
 * instead.
 */
public class SeaRegister6 extends GBOnMultiClickListener {
    private Activity mContext;
    private EditText mNameText, mPsdText;
    private boolean mIsPsdShow = false;
    private FunSDKListener mListener;
    private View mContianView;
    private ViewGroup mCurrentParentView;
    private boolean mIsAgreePrivacy;//是否同意隐私政策
    private ImageButton mPrivacyBtn;//点击选择隐私政策的按钮
    /**
     * Written only by requestNameAndPsd's callback: the name the server returned and the
     * 6-character random password, which are then copied into the two input fields.
     */
    private String mRequesName, mRequesPsd;
    private ImageView mPsdShowOrHidden;
    private Button accountBtn, mRigsterBtn;

    /**
     * The context is cast to Activity, so any other Context fails here. mIsAgreePrivacy is set
     * before loadUI because loadUI picks the checkbox image from it. requestNameAndPsd runs after
     * loadUI because its callback writes into fields that loadUI looks up.
     */
    public void initGBRegister(Context context, FunSDKListener listener, boolean isAgreePrivacy) {
        mContext = (Activity) context;
        mListener = listener;
        mIsAgreePrivacy = isAgreePrivacy;
        loadUI();
        requestNameAndPsd();
    }


    protected void loadUI() {
        // Inflated with no parent, then added with addContentView so it sits over the activity's
        // existing content; the parent it lands in is kept so removeView can detach it later.
        mContianView = LayoutInflater.from(mContext).inflate(R.layout.gb_login_gamebegin_register_6, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mContext.addContentView(mContianView, params);
        mCurrentParentView = (ViewGroup) mContianView.getParent();

        mNameText = (EditText) mContext.findViewById(R.id.gb_login_register_username);
        mPsdText = (EditText) mContext.findViewById(R.id.gb_login_register_psd);
        mPrivacyBtn = (ImageButton) mContext.findViewById(R.id.gb_register_check_box_bg);
        // The initial image mirrors the flag passed in, so the box and mIsAgreePrivacy agree
        // before the first tap.
        mPrivacyBtn.setImageDrawable(mContext.getResources().getDrawable(mIsAgreePrivacy ? R.drawable.sea_box_yes : R.drawable.sea_box));


        mContext.findViewById(R.id.gb_register_check_box_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("mIsAgreePrivacy",mIsAgreePrivacy+"");
                // Each tap flips the flag that checkEditText checks before anything else, and
                // redraws the box to match.
                mIsAgreePrivacy = !mIsAgreePrivacy;
                if (mIsAgreePrivacy) {
                    mPrivacyBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sea_box_yes));
                } else {
                    mPrivacyBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sea_box));
                }
            }
        });


        ImageButton closeBtn = (ImageButton) mContext.findViewById(R.id.gb_register_close);

        // When closing is not allowed the button is hidden and gets no listener, so the register
        // screen has no close path.
        if (GameModel.getInstance().isCanCloseLoginView) {
            closeBtn.setOnClickListener(this);
        } else {
            closeBtn.setVisibility(View.GONE);
        }

        mContext.findViewById(R.id.gb_register_policy_btn).setOnClickListener(this);

        accountBtn = (Button) mContext.findViewById(R.id.gb_gamebegin_register_account);
        accountBtn.setOnClickListener(this);
        mRigsterBtn = (Button) mContext.findViewById(R.id.gb_register_btn);
        mRigsterBtn.setOnClickListener(this);

        // Scrolls the register layout while the soft keyboard is up so the register button stays
        // above it.
        autoScrollView((LinearLayout) mContext.findViewById(R.id.gb_login_gamebegin_register), mRigsterBtn);

        editorAction();

        GBKeyBoardHandle.initKeyboardEvent(mContext, mContianView);

        psdShowHidden();

    }

    /**
     * 密码显示隐藏
     */
    private void psdShowHidden() {
        mPsdShowOrHidden = (ImageView) mContext.findViewById(R.id.gb_psd_register_show_or_hidden);
        mPsdShowOrHidden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between showing the password as plain text and masking it, with
                // the eye icon updated to match.
                mIsPsdShow = !mIsPsdShow;
                if (mIsPsdShow) {
                    mPsdShowOrHidden.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sea_psd_show));
                    mPsdText.setInputType(InputType.TYPE_CLASS_TEXT);
                    mPsdText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mPsdShowOrHidden.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sea_psd_hidden));
                    mPsdText.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
                    mPsdText.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });
    }

    /**
     * 动作和键盘监听
     */
    private void editorAction() {
        //点击完成之后注册
        mPsdText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the password keyboard takes the same route as the register button.
                // Returning false leaves the action unconsumed, so the default handling still
                // runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {//完成
                    userRegister();
                }
                return false;
            }
        });
    }

    @Override
    public void onMultiClick(View v) {
        // The keyboard is hidden before any button action, including ones that remove this view.
        GBKeyBoardHandle.hidenKeyboard(mContext);

        int id = v.getId();
        if (id == R.id.gb_register_close) {
            // Closing detaches the overlay without opening the login screen.
            removeView(false);
            GBFuncSynManager.getInstance().removeView(0);
        } else if (id == R.id.gb_register_btn) {
            userRegister();
        } else if (id == R.id.gb_register_policy_btn) {
            String privacyPolicyUrl = GameModel.getInstance().configModel.privacyUrl;
            WebViewManager.getInstance().loadWithUrl(mContext, privacyPolicyUrl);
        } else if (id == R.id.gb_gamebegin_register_account) {
            // Passing true asks removeView to bring up the account login screen after detaching.
            removeView(true);
        }
    }

    /**
     * Does nothing unless checkEditText passes. It then sends the typed name and password and
     * handles the reply asynchronously; the UI work in the reply is moved onto the main thread.
     */
    private void userRegister() {
        //判断输入是否合规
        if (!checkEditText()) return;
        HashMap<String, String> data = new HashMap<>();
        data.put("userName", mNameText.getText().toString());
        data.put("password", mPsdText.getText().toString());

        new SeaHttpRegisterRequest6().request(mContext, data, new FunSDKListener() {
            @Override
            public void login(final boolean isSuccess, final String message, final FunSDKUserModel userModel) {
                super.login(isSuccess, message, userModel);
                if (userModel != null) {
                    // The password from the field is copied onto the returned model before the
                    // caller sees it.
                    userModel.psd = mPsdText.getText().toString();
                }
                if (mListener != null) {
                    // The caller is told of both success and failure on the request's callback
                    // thread, before the UI-thread work below runs.
                    mListener.login(isSuccess, message, userModel, false);

                }
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GBDialogLoading.closeDialog();
                        // On failure only a toast is shown; the overlay stays so the user can edit
                        // and retry.
                        if (!isSuccess) {
                            GBToast.showToast(mContext, message);
                            return;
                        }
                        // Credentials are stored before the overlay is removed, and only on
                        // success.
                        saveUserNamePsd();
                        removeView(false);
                        GBFuncSynManager.getInstance().removeView(0);
                    }
                });
            }
        });
        // The wait dialog is shown after the request is started and is closed in the reply
        // handler.
        GBDialogLoading.showWaitDialog(mContext, 500L);
    }

    /**
     * 注册前，检查用户名和密码是否输入规范。
     */
    private boolean checkEditText() {
        String toast;
        //隐私政策，如果没有同意，则在点击注册按钮时给出UI提示，不进入请求程序
        if (!mIsAgreePrivacy) {
            toast = mContext.getString(R.string.gb_login_gamebegin_privacy_policy_check_text);
            GBToast.showToast(mContext, toast);
            return false;

        }
        if (mNameText.getText() == null || mNameText.getText().length() == 0) { // 没有输入用户名
            toast = mContext.getString(R.string.gb_login_name_no_empty);
            GBToast.showToast(mContext, toast);
            return false;
        } else if (mNameText.getText().length() < 3 || mNameText.getText().length() > 20) { // 用户名范围为3-20个字符
            toast = mContext.getString(R.string.gb_login_name_wrong_length);
            GBToast.showToast(mContext, toast);
            return false;
        } else if (mPsdText.getText() == null || mPsdText.getText().length() == 0) {
            toast = mContext.getString(R.string.gb_login_psd_no_empty);
            GBToast.showToast(mContext, toast);
            return false;
        } else if (mPsdText.getText().length() < 6 || mPsdText.getText().length() > 20) { // 密码范围为6-20个字符
            toast = mContext.getString(R.string.gb_login_login_wrong_psd);
            GBToast.showToast(mContext, toast);
            return false;
        }
        return true;
    }

    private void removeView(boolean isShowAccountLogin) {
        mCurrentParentView.removeView(mContianView);

        // A new SeaLogin is built only when asked for and when none has been initialised yet;
        // setting the flag afterwards stops a second one being created.
        if (!SeaLoginManager.getInstance().initSeaLogin && isShowAccountLogin) {
            SeaLogin seaLogin = new SeaLogin();
            seaLogin.initGBLogin(mContext, mListener);
            SeaLoginManager.getInstance().initSeaLogin = true;
        }
    }

    private void setNamePsd(String name, String psd) {
        Log.i("name = ", name);
        mNameText.setText(name);
        mPsdText.setText(psd);
    }

    /**
     * Sends an empty request for a server-issued account name. On success it fills the name field
     * and a random password; on failure the fields are left as they are.
     */
    private void requestNameAndPsd() {
        SeaHttpAutoAccountRequest request = new SeaHttpAutoAccountRequest();
        HashMap<String, String> data = new HashMap<>();
        request.request(mContext, data, new FunSDKListener() {
            @Override
            public void message(final SeaCallbackModel callbackModel) {
                super.message(callbackModel);

                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GBDialogLoading.closeDialog();
                        if (callbackModel.isSuccess) {
                            mRequesName = (String) callbackModel.data;
                            mRequesPsd = GBRandomString.getRandomString(6);
                            setNamePsd(mRequesName, mRequesPsd);
                        }
                    }
                });
            }
        });
        GBDialogLoading.showWaitDialog(mContext, 500L);
    }

    private void saveUserNamePsd() {
        String name = mNameText.getText().toString();
        String psd = mPsdText.getText().toString();

        HashMap<String, String> nameAndPsd = new HashMap<>();
        nameAndPsd.put("_name", name);
        nameAndPsd.put("_psd", psd);
        // Stores this pair as the current name and password under the "_name" and "_psd" keys.
        GBSharedPreferences.safeNamePsd(mContext, nameAndPsd, "_name", "_psd");

        HashMap<String, String> mapList = GBSharedPreferences.getAccountList(mContext);
        // The saved account list is keyed by name, so registering a name already in the list
        // replaces its stored password.
        mapList.put(name, psd);
        GBSharedPreferences.saveAccountList(mContext, mapList);
    }

    /**
     * Running vertical scroll offset for the register layout; it grows while the keyboard is shown
     * and returns to 0 when it hides.
     */
    private int scrollToPosition = 0;

    private void autoScrollView(final View root, final View scrollToView) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(new
                                                                     ViewTreeObserver.OnGlobalLayoutListener() {
                                                                         @Override
                                                                         public void onGlobalLayout() {

                                                                             Rect rect = new Rect();
                                                                             //获取root在窗体的可视区域
                                                                             root.getWindowVisibleDisplayFrame(rect);
                                                                             //获取root在窗体的不可视区域高度(被遮挡的高度)
                                                                             int rootInvisibleHeight = root.getRootView().getHeight() - rect.bottom;
                                                                             //若不可视区域高度大于150，则键盘显示
                                                                             if (rootInvisibleHeight > 150) {
                                                                                 int[] location = new int[2];
                                                                                 //获取scrollToView在窗体的坐标
                                                                                 scrollToView.getLocationInWindow(location);
                                                                                 //计算root滚动高度，使scrollToView在可见区域
                                                                                 int scrollHeight = (location[1] + scrollToView.getHeight()) - rect.bottom;
                                                                                 //再额外偏移35个像素
                                                                                 scrollToPosition += scrollHeight + 35;
                                                                             } else {
                                                                                 scrollToPosition = 0;
                                                                             }
                                                                             root.scrollTo(0, scrollToPosition);
                                                                         }
                                                                     });
    }
}
