/*
 * Shows a password-retrieval screen laid over the host activity, where the user enters an email
 * address. initRetrievePsd stores the activity and calls loadUI, which builds the views, wires the
 * back and next buttons and registers a keyboard-scroll layout listener. Next validates the email,
 * sends the retrieve request, and shows the server's message in a toast. Back unregisters the
 * layout listener and detaches the overlay.
 */
package com.milavia.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.R;
import com.milavia.sdk.http.request.login.SeaHttpRetrieveRequest;
import com.milavia.sdk.util.GBOnMultiClickListener;
import com.milavia.sdk.util.SeaAccountType;
import com.milavia.sdk.util.alert.GBToast;
import com.milavia.sdk.util.dialogloading.GBDialogLoading;
import com.milavia.sdk.util.keyboard.GBKeyBoardHandle;

import java.util.HashMap;

/**
 * 找回密码
 */
public class SeaRetrievePsd extends GBOnMultiClickListener {
    private Activity mContext;
    private View mContianView;
    private ViewGroup mCurrentParentView;
    private EditText mEmailText;
    private Button mRetrieveBtn;
    /**
     * The context is cast to Activity, so any other Context fails here.
     */
    public void initRetrievePsd(Context context, FunSDKListener listener) {
        mContext = (Activity) context;
        loadUI();
    }

    protected void loadUI() {
        // Added over the activity's content with no parent, and the resulting parent is kept for
        // removal in removeView.
        mContianView = LayoutInflater.from(mContext).inflate(R.layout.gb_login_gamebegin_retrieve, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mContext.addContentView(mContianView, params);
        mCurrentParentView = (ViewGroup) mContianView.getParent();

        mEmailText = (EditText) mContext.findViewById(R.id.gb_login_retrieve_edit);

        mContext.findViewById(R.id.gb_login_retrieve_back).setOnClickListener(this);
        mContext.findViewById(R.id.gb_login_retrieve_next_btn).setOnClickListener(this);
        mRetrieveBtn = (Button) mContext.findViewById(R.id.gb_login_retrieve_next_btn);
        // Keeps the next button above the soft keyboard while it is open.
        autoScrollView((LinearLayout) mContext.findViewById(R.id.gb_login_gamebegin_retrieve), mRetrieveBtn);

        GBKeyBoardHandle.initKeyboardEvent(mContext, mContianView);
    }

    @Override
    public void onMultiClick(View v) {

        GBKeyBoardHandle.hidenKeyboard(mContext);
        int id = v.getId();
        if (id == R.id.gb_login_retrieve_back) {
            removeView();
        } else if (id == R.id.gb_login_retrieve_next_btn) {
            // The request is sent only when the email passes checkEditText.
            if (!checkEditText()) return;
            retrieve();
        }
    }

    private void retrieve() {
        HashMap<String, String> data = new HashMap<>();
        data.put("email", mEmailText.getText().toString());
        // The email is sent under the key "email"; the reply arrives through the message(String)
        // callback.
        new SeaHttpRetrieveRequest().request(mContext, data, new FunSDKListener() {
            @Override
            public void message(final String message) {
                // Whatever message the server returns is shown as a toast on the main thread, for
                // any outcome; the overlay stays open.
                super.message(message);
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GBDialogLoading.closeDialog();
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // Shown after the request starts; closed in the reply handler.
        GBDialogLoading.showWaitDialog(mContext, 500L);
    }

    /**
     * Kept in a field so removeView can unregister the same listener that autoScrollView added;
     * loadUI sets it before any click can reach removeView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    private void removeView() {
        // The layout listener is unregistered before the view is detached, so it does not keep
        // scrolling after the screen is closed.
        mContianView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        mCurrentParentView.removeView(mContianView);
    }

    /**
     * 找回密码前，检查邮箱是否输入规范。
     */
    private boolean checkEditText() {
        String toast;
        if (mEmailText.getText() == null || mEmailText.getText().length() == 0) { // 没有输入邮箱
            toast = mContext.getString(R.string.gb_login_retrieve_input_cerrect_email);
            GBToast.showToast(mContext, toast);
            return false;
        } else if (!SeaAccountType.isEmail(mEmailText.getText().toString())) { // 邮箱格式不正确
            toast = mContext.getString(R.string.gb_login_retrieve_input_cerrect_email);
            GBToast.showToast(mContext, toast);
            return false;
        }
        return true;
    }

    /**
     * Running scroll offset, grown while the keyboard is open and reset to 0 once it closes.
     */
    private int scrollToPosition = 0;

    private void autoScrollView(final View root, final View scrollToView) {
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect rect = new Rect();
                //获取root在窗体的可视区域
                root.getWindowVisibleDisplayFrame(rect);
                //获取root在窗体的不可视区域高度(被遮挡的高度)
                int rootInvisibleHeight = root.getRootView().getHeight() - rect.bottom;
                //若不可视区域高度大于150，则滚动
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
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }
}
