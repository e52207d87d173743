/*
 * Login result, failed with message "fail" by default; setUserModel copies account fields from a
 * JSON reply.
 */
package com.milavia.sdk.model;

import org.json.JSONObject;

public class SeaLoginModel {
  public boolean isSuccess = false;
  public String message = "fail";
  public FunSDKUserModel userModel = new FunSDKUserModel();
  public void setUserModel(JSONObject jsonObject,String logintype){
    // A null reply leaves the user model untouched.
    if(jsonObject == null){
      return;
    }
    userModel.uid = jsonObject.optString("uid");
    userModel.userName = jsonObject.optString("username");
    userModel.token = jsonObject.optString("token");
    userModel.cookie = jsonObject.optString("cookie");
    userModel.logintype = logintype;

    // The cookie needs more than three '|'-separated parts, with "1" in the third, to mark the
    // email as bound: "a|b|1|c" sets it, "a|b|1" does not. Nothing here resets it to false.
    if(userModel.cookie!=null){
      String[] cookievalues = userModel.cookie.split("\\|");
      if(cookievalues.length>3){
        String value = cookievalues[2];
        if(value.equalsIgnoreCase("1")){
          userModel.isBindEmail = true;
        }
      }

    }

  }
}
