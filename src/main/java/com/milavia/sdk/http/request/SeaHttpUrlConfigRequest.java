/*
 * Loads the floating-menu platform config into GameModel.platformModel: a margin rect, a show flag
 * and the menu buttons. Buttons are marked new from stored timestamps. The GBFloatManager is then
 * set up on the UI thread if at least one button exists. Unlike the main config request, view and
 * margin are read with the get methods. A missing value or a non-numeric margin entry throws, and
 * the catch only prints the trace, with no retry.
 */
package com.milavia.sdk.http.request;

import android.app.Activity;
import android.graphics.Rect;

import com.milavia.sdk.http.HttpURL;
import com.milavia.sdk.http.URLConnectionHelper;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.model.SeaButtonModel;
import com.milavia.sdk.model.SeaPlatformModel;
import com.milavia.sdk.ui.floating.GBFloatManager;
import com.milavia.sdk.util.GBSharedPreferences;
import com.milavia.sdk.util.log.GBLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeaHttpUrlConfigRequest {

	public SeaHttpUrlConfigRequest(){
		super();
	}
	
	public void request(final Activity activity, final HashMap<String, String> paramMap){
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String param = URLConnectionHelper.makeUrlParam(paramMap);
				try{
					String jsonString = URLConnectionHelper.get(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_PLATFORM), param);
					JSONObject jsonObject = new JSONObject(jsonString);
					String code = jsonObject.optString("code");
					if (code != null && code.equalsIgnoreCase("1")){
						JSONObject dataObject =  jsonObject.optJSONObject("data");
						if(dataObject == null) {
							return;
						}
						final SeaPlatformModel model = GameModel.getInstance().platformModel;
						
						// getJSONObject, getJSONArray and parseInt all throw on missing or bad
						// input, which ends the whole parse before margin or the buttons change.
						JSONObject viewObject = dataObject.getJSONObject("view");
						JSONArray markArray = viewObject.getJSONArray("margin");
						int left = Integer.parseInt(markArray.getString(0));
						int top = Integer.parseInt(markArray.getString(1));
						int right = Integer.parseInt(markArray.getString(2));
						int bottom = Integer.parseInt(markArray.getString(3));
						model.margin = new Rect(left, top, right, bottom);
						model.isShow = dataObject.optBoolean("show");
						
						// The list is emptied before the menu is read, so each load replaces the
						// buttons rather than adding to them.
						if(model.buttonslist != null){
							model.buttonslist.clear();
						}
						
						JSONArray menuArray = dataObject.optJSONArray("menu");
						
						// A missing "menu" array skips the loop and leaves the list empty.
						for(int i = 0 ; menuArray != null && i < menuArray.length() ; i++) {
							JSONObject jsonObj = menuArray.getJSONObject(i);
							SeaButtonModel btnModel = new SeaButtonModel();
							btnModel.key = jsonObj.optString("key");
							btnModel.title = jsonObj.optString("title");
							btnModel.iconUrl = jsonObj.optString("icon");
							btnModel.contentUrl = jsonObj.optString("href");
							btnModel.time = jsonObj.optString("time");
							btnModel.langs = jsonObj.optString("langs");
							btnModel.effectTime = jsonObj.optString("tms_effect");
							btnModel.expireTime = jsonObj.optString("tms_expire");
							model.buttonslist.add(btnModel);
							
							// When isMenuTimeStamp returns true for the key and time, both the
							// button and the model are flagged new. This code only ever sets
							// model.isNew to true, so it stays set across reloads.
							boolean isAnnounce = GBSharedPreferences.isMenuTimeStamp(activity, btnModel.key, btnModel.time);
							if(isAnnounce){
								btnModel.isNew = true;
								model.isNew = true;
							}
						}
						
						// With an empty menu the float manager is never set up.
						if(model.buttonslist != null && model.buttonslist.size() > 0) {
							activity.runOnUiThread(
									new Runnable() {
										
										@Override
										public void run() {
											GBFloatManager.getInstance().init(activity,model);
										}
									});
						}
					}
					
					// Logged for error codes too, but not after the early return on a missing data
					// object.
					GBLog.i("jsonString = ", jsonString);
					
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	
}
