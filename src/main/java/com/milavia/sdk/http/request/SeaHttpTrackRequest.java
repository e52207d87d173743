/*
 * Sends a one-way status report: the given parameters go as a GET to the status endpoint on a new
 * thread. The reply is only logged, and failures are only printed.
 */
package com.milavia.sdk.http.request;

import com.milavia.sdk.http.HttpURL;
import com.milavia.sdk.http.URLConnectionHelper;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.util.log.GBLog;

import java.util.HashMap;

public class SeaHttpTrackRequest {
	
	public SeaHttpTrackRequest() {
		super();
	}
	
	
	/**
	 * paramMap is read later on the worker thread, so changes the caller makes after this call may
	 * be included.
	 */
	public void request(final HashMap<String, String> paramMap){
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String param = URLConnectionHelper.makeUrlParam(paramMap);
				try{
					String jsonString = URLConnectionHelper.get(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_STATUS), param);
					
					GBLog.i("jsonString = ", jsonString);
					
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
}
