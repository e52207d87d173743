/*
 * Plain holder of SDK settings in public fields set from outside; its one piece of logic is a
 * case-insensitive lookup of a username in the test user list.
 */
package com.milavia.sdk.model;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Holds the SDK configuration. The constructor is package-private, so instances are created inside
 * com.milavia.sdk.model, as GameModel does.
 */
public class ConfigModel {
    public boolean isConfigSuccess;
    public boolean isDebug;
    public String language; //语言
    public String publisher; //发行平台
    public String tapdbAppId;
    public String tapdbChannel;
    public String privacyUrl;
    public boolean tapdbDebug;
    public int payCloseType;
//支付----------------------------------
    public boolean hidePayPage;
    public String fortumoServiceId;
    public String fortumoInAppSecret;
    public String upaychannelKey;
    public String upaysecret;
    public String upayappKey;
    public String upaybuildDate;
    public String bluePayProductId;
    public String bluePaySecret;
    public String googleServerClientId;
    public String googleBase64;
//UI----------------------------------
    public boolean isHideFloatBtn;//悬浮球
    public int btnX, btnY;
//分享----------------------------------
    public String shareLink;
    public String lineChannelId;
    public String facebookFansPage;
    public String facebookPreviewImageUrl;
    public String facebookAppLinkUrl;
    public String facebookAppId;
    public String facebookInviteButtonUrl;
    public String appsFlyerDevKey;
//其他----------------------------------
    public String tipsUrl;
    public int copyrightIssue;
    public int updateCustomerTime;

    ConfigModel() {}

    /**
     * Compares the name, ignoring case, with each entry of testUserList, so "Tester" matches an
     * entry "tester"; a null username or an empty list gives false.
     */
    public boolean isTestUser(String username){
        if(username!=null){
            for (String userStr:testUserList ) {
                if(userStr.equalsIgnoreCase(username)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts as an all-zero rectangle, and the lists below start empty, so readers can use them
     * before any configuration is loaded.
     */
    public Rect marginRect = new Rect(0,0,0,0);
    public ArrayList<String> testUserList = new ArrayList<>();
    public ArrayList<String> loginTypeList = new ArrayList<>();
    public ArrayList<String> productList = new ArrayList<>();
}
