/*
 * Runs Facebook login with read permissions and hands the returned user id and access token to the
 * SDK's server, either to bind the Facebook account or to log in with it, as
 * GameModel.isAccountBind decides. facebookLogin creates a fresh CallbackManager, starts the login
 * and registers the callback on it. The outcome arrives only when the host activity forwards its
 * onActivityResult here. A wait dialog covers the server request and is shown and closed on the UI
 * thread, while cancel and error reach neither the listener nor the dialog.
 */
package com.milavia.sdk.thirdparty.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.http.request.login.SeaHttpFBBindRequest;
import com.milavia.sdk.http.request.login.SeaHttpFBLoginRequest;
import com.milavia.sdk.model.FunSDKUserModel;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.util.GBSharedPreferences;
import com.milavia.sdk.util.alert.GBToast;
import com.milavia.sdk.util.dialogloading.GBDialogLoading;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SeaFacebook {

    private static SeaFacebook mInstance;
    /**
     * Set by each facebookLogin and cleared after the first forwarded activity result; null means
     * no login is waiting for a result.
     */
    private CallbackManager mCallbackManager;

    public static synchronized SeaFacebook getInstance() {
        if (mInstance == null) {
            mInstance = new SeaFacebook();
        }
        return mInstance;
    }

    private SeaFacebook() {
    }

    public void facebookLogout() {
        LoginManager.getInstance().logOut();
    }

    public void facebookLogin(final Activity activity, final FunSDKListener listener) {
        // Each call replaces the manager, so only the newest login's callback receives a forwarded
        // result.
        mCallbackManager = CallbackManager.Factory.create();
        List<String> permissions = Arrays.asList("public_profile", "email");
        LoginManager.getInstance().logInWithReadPermissions(
                activity,
                permissions);

        // Callback registration
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        final String token = loginResult.getAccessToken().getToken();
                        final String userId = loginResult.getAccessToken().getUserId();
                        // The dialog is posted to the activity's UI thread, whatever thread calls
                        // onSuccess.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GBDialogLoading.showWaitDialog(activity);
                            }
                        });
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("userId", userId);
                        map.put("token", token);
                        // Bind mode links Facebook to the current account and reports through
                        // listener.message; otherwise a Facebook login reports through
                        // listener.login.
                        if (GameModel.getInstance().isAccountBind) {
                            SeaHttpFBBindRequest seaHttpFBBindRequest = new SeaHttpFBBindRequest();
                            seaHttpFBBindRequest.request(activity, map, new FunSDKListener() {
                                @Override
                                public void login(final boolean isSuccess, final String messsage,
                                                  FunSDKUserModel funSDKUserModel) {
                                    super.login(isSuccess, messsage, funSDKUserModel);

                                    // Dialog and toast work is posted to the UI thread, while the
                                    // model update below runs on whichever thread calls back.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            GBDialogLoading.closeDialog();
                                            if (!isSuccess) {
                                                GBToast.showToast(activity, messsage);
                                            }
                                        }
                                    });
                                    // On bind success the returned user replaces the one in
                                    // GameModel and is saved; a failed save is only printed, and
                                    // the listener still hears message(true). A failed bind only
                                    // shows a toast and never calls the listener.
                                    if (isSuccess) {
                                        GameModel.getInstance().userModel = funSDKUserModel;
                                        try {
                                            GBSharedPreferences.saveUser(activity, funSDKUserModel);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (listener != null) {
                                            listener.message(true);
                                        }
                                    }
                                }
                            });
                        } else {
                            SeaHttpFBLoginRequest seaHttpGoogleLoginRequest = new SeaHttpFBLoginRequest();
                            seaHttpGoogleLoginRequest.request(activity, map, new FunSDKListener() {
                                @Override
                                public void login(final boolean isSuccess, final String messsage,
                                                  FunSDKUserModel funSDKUserModel) {
                                    super.login(isSuccess, messsage, funSDKUserModel);
                                    // The login path reports both success and failure to the
                                    // listener, before the dialog closes, passing false as the
                                    // last argument.
                                    if (listener != null) {
                                        listener.login(isSuccess, messsage, funSDKUserModel, false);
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            GBDialogLoading.closeDialog();
                                            if (!isSuccess) {
                                                GBToast.showToast(activity, messsage);
                                            }
                                        }
                                    });

                                }
                            });
                        }


                    }

                    // Cancel does nothing: no dialog has been shown yet and the listener is not
                    // called.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Errors are only printed and the listener hears nothing, so the caller
                        // gets no callback for a failed Facebook login.
                        exception.printStackTrace();
                    }
                });
    }

    /**
     * activity重写接收返回值
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the first result after a login is forwarded; clearing the manager drops later
        // results until facebookLogin runs again.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
            mCallbackManager = null;
        }
    }

}
