/*
 * Shows a privacy-policy consent overlay on the host activity unless consent was saved earlier,
 * and reports the outcome through the listener's message callback. The constructor reads a boolean
 * from private SharedPreferences; if it is true, it reports true at once and builds no view.
 * Otherwise initView inflates the layout with its texts and four buttons. Two buttons open the
 * policy or terms page in a browser; decline removes the overlay and reports false; accept removes
 * it, reports true and saves the flag so that later instances skip the dialog.
 */
package com.milavia.sdk.ui.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.R;

public class PrivacyView {
    private Activity mContext;
    private View mContianView;
    private FunSDKListener mGBListener;
    /**
     * When false, the logo is hidden and the second pair of page addresses is used.
     */
    private boolean mIsShowLogo;
    /**
     * Used both as the preferences file name and as the key inside that file.
     */
    private String PRIVACE_LOCAL_OK = "PRIVACE_LOCAL_OK";

    public PrivacyView(Activity context, boolean isShowLogo, FunSDKListener listener) {
        mContext = context;
        mGBListener = listener;
        mIsShowLogo = isShowLogo;
        // If consent was already given, the listener is called directly and initView never runs.
        boolean isOk = getOK();
        if (isOk) {
            //缓存已同意，直接返回
            mGBListener.message(true);
            return;
        }
        initView();
    }

    @SuppressWarnings("deprecation")
    public void initView() {
        // An earlier overlay is dropped so repeated calls do not stack copies; removeView runs at
        // once when called on the UI thread.
        if (mContianView != null) {
            removeView();
        }
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        mContianView = layoutInflater.inflate(R.layout.gb_privacy_policy, null);
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        mContext.addContentView(mContianView, mLayoutParams);
        TextView tv = (TextView) mContext.findViewById(R.id.gb_gamebegin_privacy_text);
        Button bt_no = (Button) mContext.findViewById(R.id.gb_gamebegin_privacy_no);
        Button bt_ok = (Button) mContext.findViewById(R.id.gb_gamebegin_privacy_ok);
        Button bt_server = (Button) mContext.findViewById(R.id.gb_gamebegin_privacy_policy);
        Button bt_term = (Button) mContext.findViewById(R.id.gb_gamebegin_terms_service);
        String privacyName = mContext.getString(R.string.gb_privacy_name);
        String termsName = mContext.getString(R.string.gb_privacy_termsofservice);
        String ok = mContext.getString(R.string.gb_privacy_ok);
        String cancel = mContext.getString(R.string.gb_privacy_cancel);
        String content = mContext.getString(R.string.gb_privacy_content);
        bt_server.setText(privacyName);
        bt_term.setText(termsName);
        bt_ok.setText(ok);
        bt_no.setText(cancel);
        tv.setText(content);

        if (!mIsShowLogo) {
            //隐藏logo
            View logo = mContext.findViewById(R.id.gb_gamebegin_privacy_logo);
            // INVISIBLE keeps the logo's space in the layout, so the rest of the layout does not
            // shift.
            logo.setVisibility(View.INVISIBLE);
        }

        bt_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "http://www.sdk-portal.example/about-sdkGamePrivacy-lang-en.html";

                // The chosen address depends only on mIsShowLogo.
                if (!mIsShowLogo) {
                    url = "http://gb.sdk-mirror.example/about-sdkGamePrivacy-lang-en.html";
                }
                JumpChrome(url);
            }
        });

        bt_term.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "http://www.sdk-portal.example/about-sdkGameService-lang-en.html";
                if (!mIsShowLogo) {
                    url = "http://gb.sdk-mirror.example/about-sdkGameService-lang-en.html";
                }
                JumpChrome(url);
            }
        });

        bt_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining saves nothing, so the next PrivacyView that is built shows the overlay
                // again.
                removeView();
                if (mGBListener != null) {
                    mGBListener.message(false);
                }
            }
        });

        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeView();
                if (mGBListener != null) {
                    mGBListener.message(true);
                }
                // The flag is saved after the listener has returned.
                safe();
            }
        });
    }

    private void JumpChrome(String url) {
        //android浏览器直接打开url
        Intent intent = new Intent();
        // ACTION_VIEW with the parsed URI lets the system pick the app that opens it.
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        mContext.startActivity(intent);
    }

    private void removeView() {
        // Posted to the UI thread and guarded by the null check, so a second call after removal
        // does nothing.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mContianView != null) {
                    ViewGroup viewGroup = (ViewGroup) mContianView.getParent();
                    viewGroup.removeView(mContianView);
                    mContianView = null;
                }
            }
        });
    }

    private void safe() {
        SharedPreferences preferences = mContext.getSharedPreferences(PRIVACE_LOCAL_OK, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(PRIVACE_LOCAL_OK, true);
        // commit writes synchronously, so the flag is stored before safe returns.
        edit.commit();
    }

    //判断是否点了同意
    private boolean getOK() {
        SharedPreferences preferences = mContext.getSharedPreferences(PRIVACE_LOCAL_OK, Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install shows the overlay.
        return preferences.getBoolean(PRIVACE_LOCAL_OK, false);
    }

}
