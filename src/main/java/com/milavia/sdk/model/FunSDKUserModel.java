/*
 * Serializable record of an account's identity and login data.
 */
package com.milavia.sdk.model;

import java.io.Serializable;

public class FunSDKUserModel implements Serializable{
    public String uid;
    public String token;
    public String userName;
    public String psd;
    public String cookie;
    public boolean isBindEmail;
    public String logintype;

    /**
     * True only when userName ends with ".QL", compared case-sensitively; a null name gives false.
     */
    public boolean isQLUser(){
        if(userName!=null){
            return userName.endsWith(".QL");
        }
        return false;
    }
}
