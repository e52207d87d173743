package com.milavia.sdk;

/**
 * 全局配置
 */

public class FunSDKConstant {

    /** 渠道 */
    public static final String MARKET_DEFAULT = "GooglePlay";   // 默认渠道
    /**
     * The market names, together with MARKET_DEFAULT above, are the values passed to
     * FunSDK.setMarket.
     */
    public static final String MARKET_TAPTAP = "TapTap";   // TapTap
    public static final String MARKET_GAMEBEGIN = "GameBegin";   // GameBegin

    /** 版本号 */
    public static final String SDKVersion = "7.2.9";

    /**
     * WX 登录
     */
    public static final String WX_LOGIN = "WX_LOGIN";

    /**
     * WX 分享
     */
    public static final String WX_SHARE = "WX_SHARE";

    /**
     * WX 支付
     */
    public static final String WX_PAY = "WX_PAY";

    /** Language / 语言 */
    public static final String LANG_DEFAULT = "default";        // Default language
    /**
     * These codes are lowercase, and a region is joined with a hyphen. They are passed to
     * setLanguage or changeLanuage, and LANG_DEFAULT sits above.
     */
    public static final String LANG_ZH_CN = "zh-cn";            // Simplified Chinese
    public static final String LANG_ZH_HK = "zh-hk";            // Traditional Chinese
    public static final String LANG_KO = "ko";                  // Korean
    public static final String LANG_ID = "id";                  // Indonesian
    public static final String LANG_EN = "en";                  // English
    public static final String LANG_JA = "ja";                  // Japanese
    public static final String LANG_DE = "de";                  // German
    public static final String LANG_TH = "th";                  // Thai
    public static final String LANG_VI = "vi";                  // Vietnamese

    /** role参数 / 角色信息*/
    public static final String SERVER_ID = "serverId";        // 服务器ID
    /**
     * These keys, along with SERVER_ID above, go in the maps given to serverInfo and roleInfo. The
     * extra map given to buy uses the gameCoin key.
     */
    public static final String ROLE_ID = "roleId";            // 角色ID
    public static final String ROLE_NAME = "roleName";        // 角色名
    public static final String ROLE_LEVEL = "roleLevel";      // 角色等级
    public static final String GAME_COIN = "gameCoin";        // 游戏币
    /**
     * The real money amount is in USD.
     */
    public static final String TOPUP_MONEY = "topupMoney";    // USD / 真实货币

    /**
     * 谷歌支付请求码
     */
    public static final int GOOGLE_IAP_REQUEST_CODE = 18;

}
