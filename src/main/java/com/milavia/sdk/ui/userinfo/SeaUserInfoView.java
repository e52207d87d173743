/*
 * Builds the user-center panel once, in the constructor, and shows it at once. The SeaLoginManager
 * singleton's mIsInUserInfo flag is true from then until removeUserInfoView takes the panel down.
 */
package com.milavia.sdk.ui.userinfo;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.R;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.ui.login.SeaLoginManager;

/**
 * The user center: a small panel with the logged-in user's name, a Logout button while a user is
 * logged in, and a Close button. It goes into the container when that is a ViewGroup, else over
 * the activity's content.
 */
public class SeaUserInfoView {

    private final Activity mActivity;
    private View mView;

    public SeaUserInfoView(Activity activity, View container, final FunSDKListener listener) {
        mActivity = activity;
        // Inflated with no parent, so the view is attached by hand below.
        mView = LayoutInflater.from(activity).inflate(R.layout.gb_user_info, null);
        // Both checks are needed because userName is read from userModel on the next lines.
        boolean isLogined = GameModel.getInstance().isLogined && GameModel.getInstance().userModel != null;
        TextView name = (TextView) mView.findViewById(R.id.gb_user_info_name);
        name.setText(isLogined ? GameModel.getInstance().userModel.userName : "");
        View logout = mView.findViewById(R.id.gb_user_info_logout);
        logout.setVisibility(isLogined ? View.VISIBLE : View.GONE);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout runs first, then the panel closes itself.
                SeaLoginManager.getInstance().logout(mActivity, listener);
                removeUserInfoView();
            }
        });
        mView.findViewById(R.id.gb_user_info_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeUserInfoView();
            }
        });
        // A null container, or any plain View, falls back to a centred, wrap-content panel over
        // the activity's content.
        if (container instanceof ViewGroup) {
            ((ViewGroup) container).addView(mView);
        } else {
            activity.addContentView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        SeaLoginManager.getInstance().mIsInUserInfo = true;
    }

    public void removeUserInfoView() {
        // Safe to call twice: the first call detaches the view and nulls mView, and the second
        // only resets the flag.
        if (mView != null && mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        mView = null;
        SeaLoginManager.getInstance().mIsInUserInfo = false;
    }
}
