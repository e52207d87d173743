/*
 * Checks for a newer game version on a worker thread and shows an update dialog on the UI thread
 * when the server reports one. The dialog's listener passes a positive-button tap to goDownload,
 * which opens the stored download URL with an ACTION_VIEW intent. mContext and mDownloadUrl are
 * instance state shared between the request thread and the listener, and a second request on the
 * same instance overwrites them.
 */
package com.milavia.sdk.http.request;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.http.HttpURL;
import com.milavia.sdk.http.URLConnectionHelper;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.util.GBConvertUtil;
import com.milavia.sdk.util.alert.GBDialog;
import com.milavia.sdk.util.log.GBLog;

import java.util.HashMap;

import org.json.JSONObject;

public class SeaHttpUpdateRequest {
	
	private Activity mContext;
	private String mDownloadUrl;
	
	public SeaHttpUpdateRequest() {
		super();
	}
	
	
	public void request(final Activity context){
		
		mContext = context;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HashMap<String, String> paramMap = new HashMap<String, String>();
				String param = URLConnectionHelper.makeUrlParam(paramMap);
				try{
					String jsonString = URLConnectionHelper.get(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_UPDATE), param);
					JSONObject jsonObject = new JSONObject(jsonString);
					String code = jsonObject.optString("code");
					JSONObject dataObject =  jsonObject.optJSONObject("data");
					if (code != null && code.equalsIgnoreCase("1") && dataObject != null){
						// Versions compare part by part as numbers, so "1.10" is newer than "1.9".
						// Only a server version greater than gameVersion prompts.
						int versionOld = compareVersion(dataObject.optString("version"), GameModel.getInstance().gameVersion);
						if(versionOld > 0){
							// Stored in a field because the listener reads it later, after the
							// user answers the dialog.
							mDownloadUrl = dataObject.optString("download");
							final String force = dataObject.optString("force");
							JSONObject textObject = dataObject.optJSONObject("text");
							final String title = textObject.optString("hint");
							final String content = textObject.optString("download");
							final String ok = textObject.optString("ok");
							final String cancel = textObject.optString("later");


							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Force "1" passes the "later" text as a second button label,
									// and force "2" passes true in its place. Any other value
									// shows no dialog.
									if(force != null && force.equals("1")){
										GBDialog.dialog(context, title, content, ok, cancel, mlistener);
									}else if(force != null && force.equals("2")){
										GBDialog.dialog(context, title, content, ok, true, mlistener);
									}
								}
							});

						}
						
					}

					GBLog.i("jsonString = ", jsonString);
					
				}catch (Exception e) {
					e.printStackTrace();


				}
			}
		}).start();
	}
	
	/**
	 * Splits both strings on dots, compares the parts as integers from left to right, and counts
	 * missing or non-numeric parts as 0. For example, "1.2" against "1.2.0" gives 0, and "1.10"
	 * against "1.9" gives 1.
	 */
	private static int compareVersion(String version, String other) {
		String[] parts = version.split("\\.");
		String[] otherParts = other.split("\\.");
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
			int part = i < parts.length ? GBConvertUtil.convertToInt(parts[i], 0) : 0;
			int otherPart = i < otherParts.length ? GBConvertUtil.convertToInt(otherParts[i], 0) : 0;
			if (part != otherPart) {
				return Integer.compare(part, otherPart);
			}
		}
		return 0;
	}

	private void goDownload() {
		// mContext is null until request(Activity) has run, and then nothing is opened.
		if(mContext == null) {
			return;
		}
		mContext.runOnUiThread(
				new Runnable() {
					
					@Override
					public void run() {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri andUri = Uri.parse(mDownloadUrl);
						intent.setData(andUri);
						mContext.startActivity(intent);
					}
				});
	}
	
	private FunSDKListener mlistener= new FunSDKListener() {
		@Override
		public void message(int flag) {
			super.message(flag);
			
			GBLog.i("SeaHttpUpdateRequest", "" + flag);

			// The positive button starts the download. Other flags are only logged.
			if(flag == DialogInterface.BUTTON_POSITIVE){
				goDownload();
			}
		}
	};
	
}
