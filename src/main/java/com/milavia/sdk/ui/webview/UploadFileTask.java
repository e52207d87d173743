package com.milavia.sdk.ui.webview;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.net.URL;
import java.util.Map;

/**
 * Shrinks a picture into the app's cache and posts it with the given form fields, off the main
 * thread. execute takes the source path, the MIME type, the target URL and the file field's name.
 */
public class UploadFileTask extends AsyncTask<String, Void, String> {

    private final Activity mActivity;
    private final UploadFileListener mListener;
    private final Map<String, String> mParams;
    private String mFileField;

    public UploadFileTask(Activity activity, UploadFileListener listener, Map<String, String> params) {
        mActivity = activity;
        mListener = listener;
        mParams = params;
    }

    @Override
    protected String doInBackground(String... args) {
        mFileField = args[3];
        try {
            File saved = new File(mActivity.getCacheDir(), "upload_" + System.currentTimeMillis() + ".png");
            File file = UploadUtils.compressFile(args[0], saved.getPath());
            UploadUtils.postFileToURL(file, args[1], new URL(args[2]), mFileField, mParams);
            return UploadUtils.responseStr;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        mListener.afterUpload(result, mFileField);
    }
}
