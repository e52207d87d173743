package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/**
 * Stand-in for the Facebook SDK's CallbackManager: it takes the Facebook login screen's activity
 * result and calls the registered callback. RESULT_OK with a user id and a token in the extras is
 * a success, RESULT_CANCELED a cancel, anything else an error. Results of other request codes are
 * not its business.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    class Impl implements CallbackManager {
        private FacebookCallback<LoginResult> mCallback;

        public void setCallback(FacebookCallback<LoginResult> callback) {
            mCallback = callback;
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LoginManager.REQUEST_CODE || mCallback == null) {
                return false;
            }
            String userId = data == null ? null : data.getStringExtra(LoginManager.EXTRA_USER_ID);
            String token = data == null ? null : data.getStringExtra(LoginManager.EXTRA_TOKEN);
            if (resultCode == Activity.RESULT_OK && userId != null && token != null) {
                mCallback.onSuccess(new LoginResult(new AccessToken(token, userId)));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mCallback.onCancel();
            } else {
                mCallback.onError(new FacebookException("Facebook login failed: result " + resultCode));
            }
            return true;
        }
    }
}
