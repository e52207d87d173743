/*
 * Keeps one process-wide instance that holds device, app and session state, with a ConfigModel and
 * a SeaPlatformModel built when it is first created. setmContext must run before isLandscape,
 * since that method reads the stored context. getUrlString looks up a button's content URL in the
 * platform model's button list.
 */
package com.milavia.sdk.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.milavia.sdk.util.DeviceID;
import com.milavia.sdk.util.log.GBLog;

import java.util.List;

public class GameModel {
  private static GameModel singleton = null;
  public boolean isDebug;
  public boolean isLog;
  public boolean isShowRemind;
  public String showRemindTimeStamp;
  public String[] permissions;
  public String androidID;
  public String advertisingID;
  public String deviceID;
  public String packageName;
  private Context mContext;
  public String market = "GooglePlay";
  public String gameVersion;
  public boolean isLogined;
  public boolean isSDKPermission;
  public boolean isCanCloseLoginView;
  public boolean isClickLogin;
  public boolean isAccountBind;
  public FunSDKUserModel userModel;
  public Float height;
  public ConfigModel configModel;
  public String sdkSecret;
  public String gameID;
  public String language;
  public String serverId;
  public boolean isInitGBSDK;
  public SeaPlatformModel platformModel;


  /**
   * Stores the context and derives the package name, version name and device identifiers from it,
   * then marks the SDK as initialised.
   */
  public void setmContext(Context mContext) {
    this.mContext = mContext;
    packageName = mContext.getPackageName();
    try {
      gameVersion = mContext
          .getPackageManager()
          .getPackageInfo(mContext.getPackageName(), 0)
          .versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package entry falls back to version "0.0.1" instead of failing.
      gameVersion = "0.0.1";
      e.printStackTrace();
    }
    deviceID = DeviceID.getDeviceId(mContext);
    advertisingID = "";
    DeviceID.getAdvertisingID(mContext);
    androidID = DeviceID.getAndroidId(mContext);
    isInitGBSDK = true;
  }

  private GameModel() {
    configModel = new ConfigModel();
    platformModel = new SeaPlatformModel();
  }

  /**
   * The null check is repeated inside the lock so two threads arriving together still build only
   * one instance.
   */
  public static GameModel getInstance() {
    if (singleton == null) {
      synchronized (GameModel.class) {
        if (singleton == null) {
          singleton = new GameModel();
        }
      }
    }
    return singleton;
  }

  public void setMarket(String m) {
    market = m;
  }



  /**
   * Only an orientation reported as landscape gives true; portrait and any other value give false.
   */
  public boolean isLandscape() {
    int ori = mContext.getResources().getConfiguration().orientation;
    if (ori == Configuration.ORIENTATION_LANDSCAPE) {
      return true;
    } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
      return false;
    }
    return false;
  }

  /**
   * Returns the contentUrl of the first button whose key matches, ignoring case. When none matches
   * or the list is empty it logs this and returns null.
   */
  public String getUrlString(String key) {

    String url = null;
    List<SeaButtonModel> buttonmodels = GameModel.getInstance().platformModel.buttonslist;
    for (int i = 0; i < buttonmodels.size(); i++) {
      SeaButtonModel seaButtonModel = buttonmodels.get(i);
      if(seaButtonModel.key.equalsIgnoreCase(key)){
        url = seaButtonModel.contentUrl;
        break;
      }
    }

    if (url == null) {
      GBLog.i("SeaSDK", key + " 的url参数为空");
    }
    return url;
  }
}
