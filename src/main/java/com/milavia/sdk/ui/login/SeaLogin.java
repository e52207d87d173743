/*
 * Shows a login screen laid over the host Activity's content and runs account login, Facebook
 * login, registration and password-retrieval entry from it. initGBLogin stores the Activity and
 * listener, then loadUI inflates the layout, wires every control, prefills the last saved account
 * and starts keyboard-aware scrolling. A successful login reports to mListener, saves the name and
 * password in two places (the "last login" pair and the account history map), and detaches the
 * view. The history dropdown reads that map, and deletions made in it are written back only when
 * the dropdown closes.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.R;
import com.milavia.sdk.http.request.login.SeaHttpAutoAccountRequest;
import com.milavia.sdk.http.request.login.SeaHttpLoginRequest;
import com.milavia.sdk.model.FunSDKUserModel;
import com.milavia.sdk.model.SeaCallbackModel;
import com.milavia.sdk.thirdparty.facebook.SeaFacebook;
import com.milavia.sdk.util.GBOnMultiClickListener;
import com.milavia.sdk.util.GBRandomString;
import com.milavia.sdk.util.GBSharedPreferences;
import com.milavia.sdk.util.alert.GBToast;
import com.milavia.sdk.util.dialogloading.GBDialogLoading;
import com.milavia.sdk.util.keyboard.GBKeyBoardHandle;
import com.milavia.sdk.util.synlistener.GBFuncSynManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SeaLogin extends GBOnMultiClickListener
        implements ViewTreeObserver.OnGlobalLayoutListener {

    private Activity mContext;
    private FunSDKListener mListener;
    private View mContianView;
    private EditText mNameText;
    private EditText mPsdText;
    private boolean mIsPsdShow = false;
    private boolean mIsHistoryShow = false;
    private Button mFacebookBtn;
    private Button mLoginBtn;
    private Button mRegisterBtn;
    private Button mRetrieveBtn;
    private ImageView mPsdShowOrHidden;
    private ImageView mHistoryUserNameShowOrHidden;
    private ViewGroup mCurrentParentView;

    /**
     * Preference keys for the single "last login" pair, kept apart from the account history map
     * that accountList reads.
     */
    private String _nameKey = "_name";
    private String _psdKey = "_psd";
    private String mRequesName;
    private String mRequesPsd;

    private View mRoot;
    private View mScrollToView;

    //进入GBRegister的同步接口
    GBFuncSynManager.GBFuncSynListener funcSynListener = new GBFuncSynManager.GBFuncSynListener() {
        @Override
        public void removeView(int winType) {
            SeaLogin.this.removeView();
            SeaLoginManager.getInstance().initSeaLogin = false;
        }
    };

    private ListView mListView;
    /**
     * Snapshot of the saved history (name to password) taken each time the dropdown opens; list
     * holds its keys in display order and removeList holds names deleted since that open.
     */
    private HashMap<String, String> accountMap;
    private ArrayList<String> list;
    private ArrayList<String> removeList;

    /**
     * The context is cast to Activity, so a non-Activity context fails here with a
     * ClassCastException before any UI is built.
     */
    public void initGBLogin(Context ctx,
                            FunSDKListener listener) {
        mContext = (Activity) ctx;
        mListener = listener;
        loadUI();
    }

    protected void loadUI() {

        // The view is added on top of the Activity's existing content at full size, and its parent
        // is kept so removeView can detach exactly this view later.
        mContianView = LayoutInflater.from(mContext).inflate(R.layout.gb_login_gamebegin, null);
        LinearLayout.LayoutParams WCLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        mContext.addContentView(mContianView, WCLayoutParams);
        mCurrentParentView = (ViewGroup) mContianView.getParent();
        // Views are looked up through the Activity, so the search covers the whole window, not
        // only the inflated layout.
        mNameText = (EditText) mContext.findViewById(R.id.gb_login_username);
        mPsdText = (EditText) mContext.findViewById(R.id.gb_login_psd);
        mListView = (ListView) mContext.findViewById(R.id.gb_account_list_view);
        mHistoryUserNameShowOrHidden = (ImageView) mContext.findViewById(R.id.gb_login_username_history);
        mHistoryUserNameShowOrHidden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between opening the saved-accounts dropdown and closing it; closing also
                // persists any deletions made while it was open.
                mIsHistoryShow = !mIsHistoryShow;
                if (mIsHistoryShow) {
                    accountList();
                } else {
                    removeListView();
                }
            }
        });
        mPsdShowOrHidden = (ImageView) mContext.findViewById(R.id.gb_psd_show_or_hidden);
        mPsdShowOrHidden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing switches to plain text with line-break-only transformation; hiding
                // restores the password transformation so characters are masked again.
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
        mLoginBtn = (Button) mContext.findViewById(R.id.gb_gamebegin_account);
        mFacebookBtn = (Button) mContext.findViewById(R.id.gb_gamebegin_fb);
        mRegisterBtn = (Button) mContext.findViewById(R.id.gb_gamebegin_register);
        mLoginBtn.setOnClickListener(this);
        mFacebookBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);

        mRetrieveBtn = (Button) mContext.findViewById(R.id.gb_gamebegin_retrieve_psd_btn);
        mRetrieveBtn.setOnClickListener(this);

        mContext.findViewById(R.id.gb_gamebegin_back).setOnClickListener(this);
        // Keeps the login button above the soft keyboard by scrolling the login container; the
        // layout listener added here is removed again in removeView.
        autoScrollView((LinearLayout) mContext.findViewById(R.id.gb_login_gamebegin), mLoginBtn);
        InitData();
        editorAction();
        GBKeyBoardHandle.initKeyboardEvent(mContext, mContianView);
    }

    /**
     * Prefills both fields only when a non-empty last-login name is stored; the password may still
     * be null and is passed as is.
     */
    private void InitData() {
        HashMap<String, String> map = GBSharedPreferences.getNamePsd(mContext, _nameKey, _psdKey);
        String name = map.get(_nameKey);
        String psd = map.get(_psdKey);
        if (name != null && name.length() > 0) {
            setNamePsd(name, psd);
        }
    }

    private void editorAction() {
        mPsdText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId,
                                          KeyEvent keyEvent) {
                // The Done key on the password field submits the form. Returning false leaves the
                // IME's own Done handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                }
                return false;
            }
        });
    }


    @Override
    public void onMultiClick(View v) {

        // The keyboard is hidden first for every button, before the action runs.
        GBKeyBoardHandle.hidenKeyboard(mContext);
        int id = v.getId();
        if (id == R.id.gb_gamebegin_back) {
            removeView();
        } else if (id == R.id.gb_gamebegin_retrieve_psd_btn) {
            // Opens the retrieve screen on top without removing this one.
            SeaRetrievePsd retrievePsd = new SeaRetrievePsd();
            retrievePsd.initRetrievePsd(mContext, mListener);
        } else if (id == R.id.gb_gamebegin_account) {
            login();
        } else if (id == R.id.gb_gamebegin_fb) {
            SeaFacebook.getInstance().facebookLogin(mContext,
                    new FunSDKListener() {
                        @Override
                        public void login(final boolean isSuccess,
                                          final String messsage, FunSDKUserModel user, boolean isBind) {
                            // Only success is handled: the result goes to mListener with isBind
                            // false, and the view is detached on the UI thread. On failure nothing
                            // is shown here.
                            super.login(isSuccess, messsage, user);
                            if (isSuccess) {

                                if (mListener != null) {
                                    mListener.login(isSuccess, messsage,
                                            user, false);
                                }
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SeaLogin.this.removeView();
                                    }
                                });
                            }
                        }
                    });
        } else if (id == R.id.gb_gamebegin_register) {
            // Registration opens on top, and funcSynListener is registered so the register flow
            // can later close this login view.
            SeaRegister6 register = new SeaRegister6();
            register.initGBRegister(mContext, mListener, false);
            GBFuncSynManager.getInstance().registerDataSynListener(funcSynListener);
        }
    }

    private void login() {
        if (checkEditText()) {
            userLogin();
        }
    }

    /**
     * Spaces are stripped from the name sent to the server, while the length check in
     * checkEditText and saveUserNamePsd both use the raw field text. For example, " ab c" passes
     * the 3–30 check at length 5 and is sent as "abc".
     */
    private void userLogin() {
        HashMap<String, String> map = new HashMap<String, String>();
        String name = (mNameText.getText().toString()).replace(" ", "");
        map.put("userName", name);

        map.put("password", mPsdText.getText().toString());
        map.put("remember", "1");
        SeaHttpLoginRequest gbHttpLoginRequest = new SeaHttpLoginRequest();
        gbHttpLoginRequest.request(mContext, map, new FunSDKListener() {
            @Override
            public void login(final boolean isSuccess, final String messsage,
                              final FunSDKUserModel user) {
                // The callback may arrive off the UI thread. mListener is notified right away,
                // with the typed password copied onto the user model. Dialog, toast and view
                // changes are posted to the UI thread.
                super.login(isSuccess, messsage, user);
                if (user != null) {
                    user.psd = mPsdText.getText().toString();
                }
                if (mListener != null) {
                    mListener.login(isSuccess, messsage, user, false);
                }
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GBDialogLoading.closeDialog();
                        if (!isSuccess) {
                            GBToast.showToast(mContext, messsage);
                            return;
                        } else {
                            // On success the credentials are saved before the view is removed, and
                            // the sync manager is then told to remove its views with type 0.
                            SeaLogin.this.saveUserNamePsd();
                            SeaLogin.this.removeView();
                            GBFuncSynManager.getInstance().removeView(0);
                        }
                    }
                });
            }
        });
        // The wait dialog is shown after the request is started and closed only inside the
        // response runnable.
        GBDialogLoading.showWaitDialog(mContext, 500);
    }

    /**
     * Checks run in order and stop at the first failure, each showing its own toast. The name must
     * be 3–30 characters and the password 6–20. A 2-character name fails on length, and an empty
     * one fails on the emptiness check before it.
     */
    private boolean checkEditText() {
        if (mNameText.getText() == null || mNameText.getText().length() == 0) {
            String str = mContext.getString(R.string.gb_login_name_no_empty);
            GBToast.showToast(mContext, str);
            return false;
        }
        if ((mNameText.getText().length() < 3) ||
                (mNameText.getText().length() > 30)) {
            String str = mContext.getString(R.string.gb_login_name_wrong_length);
            GBToast.showToast(mContext, str);
            return false;
        }
        if (mPsdText.getText() == null || mPsdText.getText().length() == 0) {
            String str = mContext.getString(R.string.gb_login_psd_no_empty);
            GBToast.showToast(mContext, str);
            return false;
        }
        if ((mPsdText.getText().length() < 6)
                || (mPsdText.getText().length() > 20)) {
            String str = mContext.getString(R.string.gb_login_login_wrong_psd);
            GBToast.showToast(mContext, str);
            return false;
        }
        return true;
    }

    private void removeView() {
        //移除监听
        GBFuncSynManager.getInstance().unRegisterDataSynListener(funcSynListener);
        if (mCurrentParentView == null || mContianView == null) {
            return;
        }
        // The layout listener is removed before detaching so onGlobalLayout stops scrolling a view
        // that is gone.
        removeGlobalLayoutListener();
        mCurrentParentView.removeView(mContianView);
    }

    /**
     * Overwrites the stored last-login pair; passing empty strings is how removeListView clears
     * it.
     */
    private void namePsd(String username, String psd) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(_nameKey, username);
        map.put(_psdKey, psd);
        GBSharedPreferences.safeNamePsd(mContext, map, _nameKey, _psdKey);
    }

    /**
     * Saves the raw, unstripped name. Its history entry is keyed by that name, so logging in again
     * with the same name replaces its stored password instead of adding a duplicate.
     */
    private void saveUserNamePsd() {
        String username = mNameText.getText().toString();
        String psd = mPsdText.getText().toString();
        namePsd(username, psd);

        HashMap<String, String> map = GBSharedPreferences.getAccountList(mContext);
        map.put(username, psd);
        GBSharedPreferences.saveAccountList(mContext, map);

    }

    private void setNamePsd(String name, String psd) {
        Log.i("name = ", name);
        mNameText.setText(name);
        mPsdText.setText(psd);
    }

    private void requestNameAndPsd() {
        SeaHttpAutoAccountRequest accountRequest = new SeaHttpAutoAccountRequest();
        HashMap<String, String> map = new HashMap<String, String>();
        accountRequest.request(mContext, map, new FunSDKListener() {
            @Override
            public void message(final SeaCallbackModel data) {
                super.message(data);
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GBDialogLoading.closeDialog();
                        if (data.isSuccess) {
                            mRequesName = (String) data.data;
                            mRequesPsd = GBRandomString.getRandomString(6);
                            setNamePsd(mRequesName, mRequesPsd);
                        }
                    }
                });
            }
        });
        GBDialogLoading.showWaitDialog(mContext, 500);
    }

    private int scrollToPosition = 0;

    /**
     * The root and target are stored first because onGlobalLayout and removeGlobalLayoutListener
     * both read them.
     */
    private void autoScrollView(View root, View scrollToView) {
        mRoot = root;
        mScrollToView = scrollToView;
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void removeGlobalLayoutListener() {
        mRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        //r will be populated with the coordinates of your view that area still visible.
        mRoot.getWindowVisibleDisplayFrame(r);

        final int screenHeight = mRoot.getRootView().getHeight();

        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        int keypadHeight = screenHeight - r.bottom;

        if (keypadHeight > 150) {
            // keyboard is opened
            int[] location = new int[2];
            mScrollToView.getLocationInWindow(location);
            // Example: r.bottom 1200 and button bottom at 1300 give delta 100, so the scroll grows
            // by 135. On a later pass, with the button moved up by that scroll, delta is -35 and
            // adds 0, so the offset settles instead of growing.
            int keypadDeltaY = location[1] + mScrollToView.getHeight() - r.bottom;
            scrollToPosition += keypadDeltaY + 35;
        } else {
            // keyboard is closed
            scrollToPosition = 0;
        }
        // Applied on every layout pass; a closed keyboard resets the offset to 0, which restores
        // the original position.
        mRoot.scrollTo(0, scrollToPosition);
    }

    /**
     * Rebuilds the dropdown from the stored map on each open, in the map's iteration order, and
     * starts a fresh pending-deletion list.
     */
    private void accountList() {
        mIsHistoryShow = true;
        mHistoryUserNameShowOrHidden.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sea_account_hidden));
        accountMap = GBSharedPreferences.getAccountList(mContext);
        list = new ArrayList<String>();
        removeList = new ArrayList<String>();
        Iterator<Map.Entry<String, String>> it = accountMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            list.add(entry.getKey());
        }
        mListView.setVisibility(View.VISIBLE);
        final AccountAdapter adapter = new AccountAdapter();
        adapter.initData(mContext, list, new AccountAdapter.Callback() {
            @Override
            public void click(View v, int position) {
                // A deletion only moves the name into removeList and out of the visible list;
                // storage is not touched until removeListView runs. Removing the last entry closes
                // the dropdown, which persists the deletions.
                removeList.add(list.get(position));
                list.remove(position);
                adapter.notifyDataSetChanged();
                if (list.size() == 0) {
                    removeListView();
                }
            }
        });
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking an entry fills both fields with that account's saved password and closes
                // the dropdown.
                String name = list.get(position);
                String psd = accountMap.get(name);
                setNamePsd(name, psd);
                removeListView();
            }
        });
    }

    private void removeListView() {
        mHistoryUserNameShowOrHidden.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sea_account_show));
        mListView.setVisibility(View.INVISIBLE);
        mIsHistoryShow = false;
        // Pending deletions are applied to the snapshot and saved in one write. If a deleted name
        // matches the current name field (case-insensitively), the stored last-login pair and both
        // fields are cleared too. With nothing deleted, storage is left unchanged.
        if (removeList != null && removeList.size() > 0) {
            for (int i = 0; i < removeList.size(); i++) {
                if (removeList.get(i).equalsIgnoreCase(mNameText.getText().toString())) {
                    namePsd("", "");
                    setNamePsd("", "");
                }
                accountMap.remove(removeList.get(i));
            }
            GBSharedPreferences.saveAccountList(mContext, accountMap);
        }

    }

}
