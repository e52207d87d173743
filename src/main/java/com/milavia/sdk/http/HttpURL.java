/*
 * Holds the relative endpoint paths the SDK calls, as public static strings, and joins one of them
 * to a host base in URLString. The debug flag picks one of two host bases. Both bases are read
 * from the same system property, each with its own built-in default. EmailType gives each
 * email-related flow a fixed integer code that can be sent to the server.
 */
package com.milavia.sdk.http;

public class HttpURL {
//    region 旧接口
    // 1.游戏设定参数
    public static String URL_PREPARE = "/sdk/prepare.html";
    // 2.游戏启动
    public static String URL_START = "/stat.html";
    // 3.facebook Invite frinends
    public static String URL_INVITE_FACEBOOK = "/sdk/facebook-invite.html";
    // 4. line 登录页面
    public static String URL_LINE_LOGIN = "/sdk/sign-lineLoginApi.html";
    // 5. line timeline
    public static String URL_LINE_TIMELINE = "/sdk/line-timeLine.api";
    // 6.游戏登录接口
    public static String URL_LOGIN = "/sdk/sign-in.html";
    // 7.游戏自动登录接口
    public static String URL_LOGIN_AUTO = "/sdk/sign-in.api";
    // 8.facebook verify
    public static String URL_LOGIN_REGFB = "/sdkapi-fblogin.html";
    // 9.server
    public static String URL_SET_SERVERID = "/sdkapi-play.html";
    // 10.pay verify
    public static String URL_PAYCHECK = "/sdkapi-payapi.html";
    // 11.GP支付
    public static String URL_PAY = "/sdkapi-pay.html";
    // 12.package list
    public static String URL_PAY_PACKAGE_LIST = "/sdkapi-getGpPackage.html";
    // 13.package pay
    public static String URL_PAY_PACKAGE_PAY = "/sdkapi-gppay.html";
    // 14.package result
    public static String URL_PAY_PACKAGE_RESULT = "/payapi-payapi-type-gp.html";
//    endregion

    public static String URL_FBWEB = "/login-facebook.html?refer=/sdkapi-token.html?did=";

//    region 新接口
    // 1.获取版本信息
    public static String URL_GB_SDK_PLATFORM = "/sdk/service-init.api";
    // 2.落地页通知
    public static String URL_GB_SDK_UPDATE = "/sdk/service-updates.api";
    // 3.sdk 游戏启动时调用接口
    public static String URL_GB_SDK_STATUS = "/sdk/stats.api";
    // 4.校验email方式绑定验证码
    public static String URL_GB_SDK_CHECK_VERIFY_CODE = "/sdk/sign-verifyEmailCode.api";
    // 5.使用Email及验证码注册帐号
    public static String URL_GB_SDK_EMAIL_REGISTER = "/sdk/sign-emailRegister.api";
    // 6.验证当前登录状态，并检测是否为首次email绑定
    public static String URL_GB_SDK_EMAIL_BIND = "/sdk/sign-bindByEmail.api";
    // 7.使用邮箱登录后修改密码（邮箱登录用户）
    public static String URL_GB_SDK_EMAIL_CHANGE_PSD = "/sdk/sign-alterPswByEmail.api";
    // 8.找回密码（密码变更用户）
    public static String URL_GB_SDK_EMAIL_RESET_PSD = "/sdk/sign-forgetPswAlterByEmail.api";
    // 9.发送【忘记密码】邮件
    public static String URL_GB_SDK_SEND_EMAIL = "/sdk/sign-forgetSendEmailApi.api";
    // 10.验证是否绑定邮箱
    public static String URL_IS_BIND_EMAIL = "/sdk/sign-emailStatus.api";
    // 11.发送邮箱验证码
    public static String URL_GB_SDK_SEND_VERIFY_CODE = "/sdk/sign-sendEmailVerify.api";
    // 12.获取Token
    public static String URL_GB_SDK_VERFY_TOKEN = "/sdk/sign-token.api";
    // 13.gp登录接口
    public static String URL_GB_SDK_GOOGLE_AUTH = "/sdk/sign-googleSdkApi.api";
    // 14.GP 充值的订单号验证
    public static String URL_GB_SDK_GP_RECEIPT = "/pay/receipt-googleWalletApi.api";
    // 15.fb 登录接口
    public static String URL_GB_SDK_FB_AUTH = "/sdk/sign-FBLoginApi.api";
    // 16.line 登录接口
    public static String URL_GB_SDK_LINE_AUTH = "/sdk/sign-lineLoginApi.api";
    // 17.twitter登陆接口
    public static String URL_GB_SDK_TWITTER_AUTH = "/sdk/sign-twitterLoginApi.api";
    // 18.游客接口
    public static String URL_GB_SDK_GUEST = "/sdk/sign-guestLoginApi.api";
    // 19.游客正常登录
    public static String URL_GB_SDK_LOGIN = "/sdk/sign-inApi.api";
    // 20.登出
    public static String URL_GB_SDK_LOGOUT = "/sdk/sign-out.api";
    // 21.正常注册
    public static String URL_GB_SDK_REGISTER = "/sdk/sign-registerApi.api";
    // 22.GP 绑定
    public static String URL_GB_SDK_GUEST_GP_BIND = "/sdk/sign-googleBindSdkApi.api";
    // 23.line 游客绑定
    public static String URL_GB_SDK_GUEST_LINE_BIND = "/sdk/sign-lineBindApi.api";
    // 24.Twitter 游客绑定
    public static String URL_GB_SDK_GUEST_TW_BIND = "/sdk/sign-twitterBindApi.api";
    // 25.FB游客绑定
    public static String URL_GB_SDK_GUEST_FB_BIND = "/sdk/sign-FBLoginBindApi.api";
    // 26.GB游客绑定
    public static String URL_GB_SDK_GUEST_GB_BIND = "/sdk/sign-bindApi.api";
    // 27.绑定模式Gp登录接口
    public static String URL_LOGIN_GOOGLE_GAME = "/sdk/sign-googleGameSdkApi.api";
    // 28.支付界面
    public static String URL_GB_SDK_PAY_PAGE = "/sdk/pay.html";
    // 29.新的配置内容
    public static String URL_GB_SDK_CONFIG = "/sdk/service-config.api";
    // 30.apps信息收集
    public static String URL_APPS_INFO = "/sdk/stats-apps.api";
    // 31.获取昵称
    public static String URL_GB_SDK_GET_NAME = "/sdk/service-getName.api";
    // 32.admin 登录
    public static String URL_GB_SDK_ADMIN_LOGIN = "/sdk/sign-adminLoginApi.api" ;
    // 33.获取客户客服最后时间
    public static String URL_GB_SDK_CUSTOMER_MESSAGE = "/sdk/service-customerLastTime.api";
    // 34.base64 编码
    public static String URL_BASE64 = "/sdk/service-base64.api";
    // 35.上传头像
    public static String URL_GB_SDK_UPLOAD_IMAGE = "/sdk/service-upload.api";
    //endregion

    // The system property milavia.sdk.server (e.g. http://127.0.0.1:8080) replaces both hosts.
    private static String URL_SDK = System.getProperty("milavia.sdk.server", "https://www.sdk-host.example");

    /**
     * Both bases are read once, when the class is loaded, so the property must be set before
     * HttpURL is first touched. Once the property is set, both bases hold the same value, and the
     * debug flag then makes no difference.
     */
    private static String URL_SDK_DEBUG = System.getProperty("milavia.sdk.server", "http://edit.sdk-host.example");

    /**
     * The host and the path are joined with no separator, so param must begin with "/". Every path
     * constant here does, so for example URLString(false, URL_LOGIN) yields the release base
     * followed by "/sdk/sign-in.html".
     */
    public static String URLString(boolean debug, String param) {
        return debug ? URL_SDK_DEBUG + param : URL_SDK + param;
    }

    //邮件状态
    public enum EmailType {
        ResetPsd(0),//重置密码
        ChangeEmail(1),//修改邮件
        ChangePsd(2),//修改密码
        BindEmail(3),//绑定邮件
        RigisterEmail(4),//注册email验证码
        /**
         * Login uses code 100, apart from the 0 to 4 range used by the other flows.
         */
        Login(100);
        private final int mId;

        EmailType(int id) {
            this.mId = id;
        }

        /**
         * Returns the code fixed in the constructor. It differs from ordinal() for Login (ordinal
         * 5, code 100), so callers that need the code must use Id().
         */
        public int Id() {
            return this.mId;
        }
    }
}
