package com.milavia.sdk.ui.webview;

public interface UploadFileListener {

    /**
     * Called on the main thread with the server's answer and the file field's name.
     */
    String afterUpload(String result, String key);
}
