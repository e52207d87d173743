/*
 * Connects a Cocos2d-x JavaScript game to an account and payment SDK and to an analytics library
 * on Android, and unpacks the app's OBB expansion archive into a directory. Static configuration
 * is chosen by _init from curVer, and sdkInstance is set only by init(), so init() must run before
 * login, logout, pay, emitData or the lifecycle forwarders. Calls into the SDK are posted to the
 * UI thread, while results go back to the game script as JavaScript source run by evalString on
 * the GL thread. The activity comes from AppActivity.getContext() in each method rather than being
 * stored.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.milavia.sdk.FunSDK;
import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.model.FunSDKUserModel;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKAdapter {
    /**
     * Pushes a "name-versionName-versionCode" string, for example "a.b-1.2-12", into sdkApi along
     * with fixed fields; iapPrefix is filled by _init, so this needs init() or _attachBaseContext
     * to have run first to carry a configured prefix.
     */
    public static void initPackageInfo(){
        AppActivity activity = (AppActivity) AppActivity.getContext();
        String packageName = "";
        String packageVersion = "";
        int packageVersionCode=0;
        try {
            packageName = activity.getPackageName();
            packageVersion=activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
            packageVersionCode=activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Cocos2dxJavascriptJavaBridge.evalString("sdkApi.packageInfo = '" + packageName+"-"+packageVersion+"-"+packageVersionCode + "';"
                +"sdkApi.sdkName = 'yl';"
                +"sdkApi.channel='Android';"
                +"sdkApi.iapPrefix='" + iapPrefix + "';"
                +"sdkApi.isCheckObb=true;"
        );
    }
    /*
    * 1 台
    * 2 韩
    * 3 国
    * */
    private static int curVer = 3;

    private static String gameId;
    private static String sdkSecret;
    private static FunSDK sdkInstance;
    private static String iapPrefix;
    private static String language;
    /**
     * curVer selects one of three configuration sets; any other value leaves all four fields
     * unchanged, which is null if nothing set them before.
     */
    static private void _init() {
        switch (curVer){
            case 1:
                gameId = "151";
                sdkSecret = "YOUR_SDK_SECRET";
                iapPrefix = "com.hanghaione.ios";
                language="zh-hk";
                break;
            case 2:
                gameId = "153";
                sdkSecret = "YOUR_SDK_SECRET";
                iapPrefix= "com.hhxsjkr.android";
                language = "ko";
                break;
            case 3:
                gameId = "161";
                sdkSecret = "YOUR_SDK_SECRET";
                iapPrefix= "com.piratewarriors.android";
                language="en";
                break;
            default:
                break;
        }
    }
    /**
     * _init runs first so gameId and sdkSecret are set before initSDK reads them; the listeners
     * are registered after initSDK on the same singleton.
     */
    static public void init() {
        _init();
        final AppActivity activity = (AppActivity) AppActivity.getContext();
        UMConfigure.init(activity,1, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        sdkInstance = FunSDK.getInstance();
        sdkInstance.initSDK( activity,gameId, sdkSecret, false);
        String[] per = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The permission listener only defers to the base class, so the result of the storage
        // permission request is not passed to the script.
        FunSDK.getInstance().setSDKPermission(per, new FunSDKListener() {
            @Override
            public void message(boolean result) {
                super.message(result);
            }
        });
        // A logout started by the SDK or by logout() reaches the game only through this listener.
        FunSDK.getInstance().setLogoutLister(new FunSDKListener() {
            @Override
            public void logout(boolean result) {
                super.logout(result);
                // Script code must run on the GL thread, where the JavaScript engine lives, not on
                // the thread that delivers the SDK callback.
                activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("sdkApi.logoutCallBack();");
                    }
                });
            }
        });

    }

    /**
     * Starts SDK login on the UI thread; only on success are token, uid and gameId handed to
     * sdkApi.verifyToken, and on failure the script receives nothing.
     */
    static public void login() {
        final AppActivity activity = (AppActivity) AppActivity.getContext();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                sdkInstance.login(activity, new FunSDKListener() {
                    @Override
                    public void login(boolean result, String message, FunSDKUserModel user) {
                        super.login(result, message, user);
                        if (result) {
                            final String uid = user.uid;
                            final String token = user.token;
                            activity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    // gameId goes in unquoted, so it becomes a number literal:
                                    // gameId "161" yields gameId:161, while token and uid are
                                    // quoted strings.
                                    Cocos2dxJavascriptJavaBridge.evalString("sdkApi.verifyToken("
                                            + "{token:'" + token + "',userId:'" + uid + "',gameId:" + gameId + "});");
                                }
                            });
                        }

                    }

                });
            }

        });

    }

    static public void logout() {
        final AppActivity activity = (AppActivity) AppActivity.getContext();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Skips the SDK call when no user is logged in, so the logout listener does not
                // fire in that case.
                if (sdkInstance.isLogined()) {
                    sdkInstance.logout(activity);
                }

            }

        });

    }

    static public void exit() {

    }

    /**
     * jsonStr must hold string fields productId and ext; a missing field raises JSONException,
     * which is only printed, and no purchase starts.
     */
    static public void pay(final String jsonStr) {
        final AppActivity activity = (AppActivity) AppActivity.getContext();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                JSONObject object;
                try {
                    object = new JSONObject(jsonStr);
                    String productId = (String)(object.get("productId"));
                    String ext = (String)(object.get("ext"));
                    // The purchase listener only defers to the base class, so the purchase result
                    // is not reported back to the script.
                    FunSDK.getInstance().buy(activity,productId, ext, new FunSDKListener() {
                        @Override
                        public void purchase(boolean result, String msg) {
                            super.purchase(result, msg);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        });

    }

    /**
     * Forwards the Android back key to the script on the GL thread.
     */
    static public void backPressed(){
        final AppActivity activity = (AppActivity) AppActivity.getContext();
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("sdkApi.andoirdBackPressed();");
            }
        });
    }

    /**
     * Runs on the caller's thread; "type" must be a JSON integer: 1 and 2 start and end an update,
     * 5 and 6 start and end a guide, 4 reports role data, and other values do nothing.
     */
    static public void emitData(String jsonStdata){
        JSONObject object;
        try {
            object = new JSONObject(jsonStdata);
            Integer type = (Integer)(object.get("type"));
            if (type == 1) {
                sdkInstance.startUpdate();
            } else if (type == 2) {
                sdkInstance.endUpdate();
            } else if (type == 5) {
                sdkInstance.startGuide();
            } else if (type == 6) {
                sdkInstance.endGuide();
            }
            // For type 4 with
            // {"serverId":"s1","playerId":"p9","playerName":"Ann","playerLevel":"12"} the map
            // becomes serverId=s1, roleId=p9, roleName=Ann, roleLevel=12; all four must be JSON
            // strings, and nothing is sent unless a user is logged in.
            if (type == 4) {
                if (sdkInstance.isLogined()) {
                    String serverId = (String) object.get("serverId");
                    String playerId = (String) object.get("playerId");
                    String playerName = (String) object.get("playerName");
                    String playerLevel = (String) object.get("playerLevel");

                    HashMap<String, String> map = new HashMap<>();
                    map.put("serverId", serverId);
                    map.put("roleId", playerId);
                    map.put("roleName", playerName);
                    map.put("roleLevel", playerLevel);
                    sdkInstance.roleInfo(map);
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Extracts every entry of zipFile below desDirectory and, only after all entries succeed,
     * tells the script to continue via sdkApi.next(); an IOException leaves the signal to the
     * caller.
     */
    public static void unzip(File zipFile,String desDirectory) throws IOException{
        createDirectoryIfNeeded(desDirectory);
        // The trailing separator on both sides of the prefix test keeps "/x/out" from matching a
        // sibling such as "/x/outside".
        String desPath = new File(desDirectory).getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null){
                String entryName = entry.getName();
                // No entry may be written outside desDirectory.
                if (!(new File(desDirectory, entryName).getCanonicalPath() + File.separator).startsWith(desPath)) {
                    throw new IOException("Zip entry outside the target directory: " + entryName);
                }
                if(entry.isDirectory()){
                    //是目录
                    String filePath = entryName.substring(0, entryName.length() - 1);
                    new File(desDirectory + File.separator + filePath).mkdirs();
                    continue;
                }else{
                    File originalFile = new File(desDirectory + File.separator + entryName);
                    // Entries can arrive without their parent directory entry, so the parents are
                    // created before the file.
                    createDirectoryIfNeeded(originalFile.getParent());
                    originalFile.createNewFile();
                    try (FileOutputStream fout = new FileOutputStream(originalFile)) {
                        byte[] data = new byte[1024];
                        int count = -1;
                        // zin.read returns -1 at the end of the current entry, not the whole
                        // archive, so each file gets only its own bytes.
                        while ((count = zin.read(data)) != -1) {
                            fout.write(data, 0, count);
                            fout.flush();
                        }
                    }
                }
                Log.d("geass", desDirectory + File.separator + entryName);
            }
        }
        AppActivity activity = (AppActivity) AppActivity.getContext();
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("sdkApi.next();");
            }
        });
    }
    /**
     * Returns its argument unchanged; mkdirs creates any missing parent directories too.
     */
    public static String createDirectoryIfNeeded(String directoryName)
    {
        File theDir = new File(directoryName);
        // if the directory does not exist, create it
        if (!theDir.exists() || !theDir.isDirectory())
        {
            theDir.mkdirs();
        }

        return directoryName;
    }
    //obb staff
    public static boolean isObbExists(){
        int versionCode = 0;
        String packageName = "";

        final AppActivity activity = (AppActivity) AppActivity.getContext();

        try {
            packageName = activity.getPackageName();
            versionCode = activity.getPackageManager().getPackageInfo(packageName,0).versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        String obbPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Android/obb/"+packageName+"/main." +versionCode + "." +packageName+".obb";
        File zipFile = new File(obbPath);
        return zipFile.exists();
    }
    /**
     * Uses the same path as isObbExists; when the archive is absent the method returns without
     * calling sdkApi.next().
     */
    public static void unZipObb(String temp){
        int versionCode = 0;
        String packageName = "";

        final AppActivity activity = (AppActivity) AppActivity.getContext();

        try {
            packageName = activity.getPackageName();
            versionCode = activity.getPackageManager().getPackageInfo(packageName,0).versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        String obbPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Android/obb/"+packageName+"/main." +versionCode + "." +packageName+".obb";
        File zipFile = new File(obbPath);
        if (zipFile.exists()){
            try{
                unzip(zipFile, temp);
            }catch (IOException e){
                // The game script waits for next() whether or not the archive unpacked.
                e.printStackTrace();
                activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("sdkApi.next();");
                    }
                });
            }
        }
    }

    //obb staff end
    static public void _onResume() {
        final AppActivity activity = (AppActivity) AppActivity.getContext();
        sdkInstance.onResume(activity);
    }

    static public void _onPause() {
        final AppActivity activity = (AppActivity) AppActivity.getContext();
        sdkInstance.onPause(activity);
    }


    static public void _onDestroy() {
        final AppActivity activity = (AppActivity) AppActivity.getContext();
        sdkInstance.onDestroy(activity);
    }

    static public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        sdkInstance.onActivityResult(requestCode, resultCode, data);
    }

    static public void _onStop() {
        final AppActivity activity = (AppActivity) AppActivity.getContext();
        sdkInstance.onStop(activity);
    }

    static public void _onConfigurationChanged(Configuration configuration) {
        sdkInstance.configurationChanged(configuration);
    }

    static public void _onStart() {
        final AppActivity activity = (AppActivity) AppActivity.getContext();
        sdkInstance.onStart(activity);
    }

    static public void _onRequestPermissionsResult(int requestCode, String per[], int[] results) {
        final AppActivity activity = (AppActivity) AppActivity.getContext();
        sdkInstance.onRequestPermissionsResult(activity, requestCode, per, results);
    }

    /**
     * Restart, new intent, restore and save events are not forwarded to the SDK.
     */
    static public void _onRestart() {
    }

    static public void _onNewIntent(Intent intent) {
    }

    static public void _onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Runs _init only to obtain language, so the locale-adjusted context returned by the SDK can
     * be set up even before init() has run.
     */
    static public Context _attachBaseContext(Context context) {
        _init();
        return FunSDK.getInstance().languageNewContent(context,
                language);

    }

    static public void _onSaveInstanceState(Bundle outState) {

    }

}
