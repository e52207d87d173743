/*
 * Shared static values for webview uploads: a request code and a picture Uri.
 */
package com.milavia.sdk.ui.webview.jsjava;

import android.net.Uri;

//通常的参数，有需要的再加
public class SeaConstant {

    public static int GB_WEBVIEW_UPLOAD_REQUESTCODE = 0x97;
    public static Uri picUri;
}
