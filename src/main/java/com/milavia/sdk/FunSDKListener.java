package com.milavia.sdk;

import com.milavia.sdk.model.FunSDKUserModel;
import com.milavia.sdk.model.SeaCallbackModel;

/**
 * 统一回调接口
 */
public abstract class FunSDKListener {
    /**
     * Login callback / 登录回调
     */
    public void login(boolean code, String msg, FunSDKUserModel user){}

    /**
     * Login callback / 登录回调
     */
    public void login(boolean code, String msg, FunSDKUserModel user, boolean newUser){}

    /**
     * Logout call back / 退出登录回调
     */
    public void logout(boolean code){}

    /**
     * Logout call back / 退出登录回调
     */
    public void logout(boolean code, String msg){}

    /**
     * Facebook invite callback / Facebook 邀请回调
     */
    public void fbInvite(String id){}

    /**
     * Facebook like callback / Facebook 喜欢回调
     */
    public void fbLike(String channelId, String id){}

    /**
     * Tracker event callback / 事件跟踪回调
     */
    public void tracker(String message){}

    /**
     * Statistics callback / 统计容错回调
     */
    public void stats(String message){}

    /**
     * Message callback / 消息回调
     */
    public void message(boolean code){}

    /**
     * Message callback / 消息回调
     */
    public void message(String msg){}

    /**
     * Message callback / 消息回调
     */
    public void message(boolean code, String msg){}

    /**
     * Message callback / 消息回调
     */
    public void message(int code) {}

    /**
     * Message callback / 消息回调
     */
    public void message(SeaCallbackModel model) {}

    /**
     * Cancel purchase  / 支付被取消
     */
    public void purchaseCancel(){};

    /**
     * Payment          / 支付
     * @param code      支付是否成功
     * @param message   支付返回消息
     */
    public void purchase(boolean code, String message){};

    /**
     * Payment          / 支付
     * @param code      支付是否成功
     * @param message   支付返回消息
     * @param receipt   支付返回多带消息
     */
    public void purchase(boolean code, String message, String receipt){};

    /**
     * Payment          / 支付
     * @param code      支付是否成功
     * @param message   支付返回消息
     * @param receipt   支付返回多带消息
     * @param signature 支付返回多带消息
     */
    public void purchase(boolean code, String message, String receipt, String signature){};

    /**
     * Upload check callback / 上传检查回调
     */
    public void checkUpload(boolean code){};
}
