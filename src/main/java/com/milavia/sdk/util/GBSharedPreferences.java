/*
 * Persists SDK state in SharedPreferences: device ID, logged-in user, cookies, last name and
 * password, tips, feedback and menu timestamps, a pay-page flag and account history. Most entries
 * use a preferences file named by the GBDES-encoded constant, usually reusing that encoded string
 * as the key inside it, and store GBDES-encoded values; since that encoding is deterministic, each
 * getter recomputes the name from the constant. String getters decode with GBDES.decode, so a
 * missing value comes back as an empty string. Menu timestamps are the exception, stored unencoded
 * under the menu name itself.
 */
package com.milavia.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.milavia.sdk.model.FunSDKUserModel;
import com.milavia.sdk.model.GameModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 存放SharedPreferences的类
 */
public class GBSharedPreferences {
    /**
     * 存放手机信息
     */
    private static final String SHAREDPREFERENCES_DEVICE_ID = "SHAREDPREFERENCES_DEVICE_MODLE";

    /**
     * 登录信息缓存
     */
    private static final String SHAREDPREFERENCES_USER_MODLE = "SHAREDPREFERENCES_USER_MODLE";

    /**
     * 游戏cookies
     */
    private static final String SHAREDPREFERENCES_USER_COOKIES = "SHAREDPREFERENCES_USER_COOKIES";

    /**
     * Preferences file for the last saved name and password pair, written by safeNamePsd and read
     * by getNamePsd.
     */
    private static final String SHAREDPREFERENCES_USER_NAME_PSD = "SHAREDPREFERENCES_USER_NAME_PSD";

    /**
     * Tips timestamp, written by saveTipsTimeStamp and compared in isNewTipsTimeStamp.
     */
    private static final String SHAREDPREFERENCES_TIPS_TIMESTAMP = "SHAREDPREFERENCES_TIPS_TIMESTAMP";

    /***
     * 存储 FeedBack 的 TimeStamp
     */
    private static final String SHAREDPREFERENCES_FEEDBACK_TIMESTAMP = "SHAREDPREFERENCES_FEEDBACK_TIMESTAMP";

    /**
     * Flag read by getHiddenPay, which defaults to true when it is absent.
     */
    private static final String SHAREDPREFERENCES_WEB_PAY_OPEN = "SHAREDPREFERENCES_WEB_PAY_OPEN";

    /**
     * Account history map, stored as JSON by saveAccountList.
     */
    private static final String SHAREDPREFERENCES_USER_ACCOUNT_HISTORY = "SHAREDPREFERENCESACCOUNTLISTHISTORY";   //历史帐号

    /**
     * 保存设备ID
     * @param context 上下文
     * @param deviceModel 设备ID
     */
    public static void saveDeviceID(Context context, String deviceModel) {
        // The instanceof test holds for every non-null String, so only null is skipped.
        if (null == deviceModel || !(deviceModel instanceof String)) {
            return;
        }
        String mditem = GBDES.encode(SHAREDPREFERENCES_DEVICE_ID);
        String sharedata = GBDES.encode(deviceModel);
        SharedPreferences share = context.getSharedPreferences(mditem,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putString(mditem, sharedata);
        // apply returns before the write reaches disk, but the in-memory value is visible to
        // getDeviceID at once.
        editor.apply();
    }

    /**
     * 获取设备ID
     * @param context 上下文
     * @return 保存的设备ID
     */
    public static String getDeviceID(Context context) {
        String mditem = GBDES.encode(SHAREDPREFERENCES_DEVICE_ID);
        SharedPreferences share = context.getSharedPreferences(mditem,
                Context.MODE_PRIVATE);
        if (share != null) {
            // With nothing stored, the empty default decodes to "", which DeviceID.checkIsEmpty
            // treats as missing.
            return GBDES.decode(share.getString(mditem, ""));
        } else {
            return "";
        }
    }

    /**
     * 保存用户信息
     * @param context 上下文
     * @param model 用户模型
     * @throws Exception 抛出异常
     */
    public static void saveUser(Context context, FunSDKUserModel model) throws Exception {
        // A null model fails this check too, so saveUser with a null model throws this exception.
        if (!(model instanceof Serializable)) {
            throw new Exception("User must implements Serializable");
        }
        //加密
        FunSDKUserModel mode = new FunSDKUserModel();
        String spFileName = GBDES.encode(SHAREDPREFERENCES_USER_MODLE);
        SharedPreferences share = context.getSharedPreferences(spFileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
        ObjectOutputStream obj_out;
        try {
            obj_out = new ObjectOutputStream(byte_out);
            // The password uses a key derived from GBMD5.md5String("1") while the other fields use
            // the default key; getUser must decode each field with the same key.
            if(model.psd != null){
                mode.psd = GBDES.encode(GBMD5.md5String("1"),model.psd);
            }
            // GBDES.encode returns null for a null field, so unset fields stay null in the stored
            // copy.
            mode.uid = GBDES.encode(model.uid);
            mode.userName =  GBDES.encode(model.userName);
            mode.token = GBDES.encode(model.token);
            mode.cookie = GBDES.encode(model.cookie);
            mode.isBindEmail = model.isBindEmail;
            mode.logintype = model.logintype;
            // The copy is written with Java serialization, Base64-encoded and committed
            // synchronously; an IOException is printed and nothing is saved.
            obj_out.writeObject(mode);
            editor.putString(spFileName,
                    new String(Base64.encode(byte_out.toByteArray(),
                            Base64.DEFAULT)));
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取用户信息
     * @param context 上下文
     * @return 返回用户信息
     */
    public static FunSDKUserModel getUser(Context context) {
        String mditem = GBDES.encode(SHAREDPREFERENCES_USER_MODLE);
        SharedPreferences share = context.getSharedPreferences(mditem,
                Context.MODE_PRIVATE);
        // With no saved user the empty string decodes to no bytes, the ObjectInputStream
        // constructor throws IOException, and the method returns null.
        String info_str = share.getString(mditem, "");
        ByteArrayInputStream byte_in = new ByteArrayInputStream(Base64.decode(
                info_str.getBytes(), Base64.DEFAULT));
        ObjectInputStream obj_in;
        FunSDKUserModel model = null;
        try {
            obj_in = new ObjectInputStream(byte_in);

            model = (FunSDKUserModel) obj_in.readObject();
            if (null != model && model instanceof FunSDKUserModel) {
                // Fields stored as null come back as "" because GBDES.decode falls back to an
                // empty string.
                model.psd = GBDES.decode(GBMD5.md5String("1"),model.psd);
                model.uid = GBDES.decode(model.uid);
                model.userName =  GBDES.decode(model.userName);
                model.token = GBDES.decode(model.token);
                model.cookie = GBDES.decode(model.cookie);
                return model;
            }
        } catch (IOException  e) {
        } catch (ClassNotFoundException e) {
        }
        return null;
    }

    /**
     * Retry counter for safeCookies, shared by all calls and reset after a success or once the
     * retries run out.
     */
    static int cookieSafeTimes = 0;

    /**
     * 存 Cookies
     * @param context
     * @param cks
     */
    public static void safeCookies(Context context, List<String> cks) {
        if (null == context || null == cks) {
            return;
        }
        String cookie_name = GBDES.encode(SHAREDPREFERENCES_USER_COOKIES);
        SharedPreferences share = context.getSharedPreferences(cookie_name,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        // The count goes under "EnvironNums" and each cookie under "item_<index>": three cookies
        // give EnvironNums=3 and item_0 to item_2. Only the file name and values are encoded.
        // Items left from a longer earlier list stay in the file but are not read back, because
        // getCookies stops at the count.
        editor.putInt("EnvironNums", cks.size());
        for (int i = 0; i < cks.size(); i++) {
            String key = "item_" + i;
            String value = GBDES.encode(cks.get(i));
            editor.putString(key, value);
        }
        // A failed commit calls the method again, up to ten retries, so one call makes at most
        // eleven commits before giving up silently.
        if (!editor.commit()) {
            if (cookieSafeTimes < 10) {
                cookieSafeTimes++;
                safeCookies(context, cks);
            } else {
                cookieSafeTimes = 0;
            }
        } else {
            //success
            cookieSafeTimes = 0;
        }
    }

    /**
     * 获取Cookies
     * @param context
     * @return
     */
    public static List<String> getCookies(Context context) {
        List<String> cookies = new ArrayList<>();
        String cookie_name = GBDES.encode(SHAREDPREFERENCES_USER_COOKIES);
        SharedPreferences share = context.getSharedPreferences(cookie_name,
                Context.MODE_PRIVATE);
        int nums = share.getInt("EnvironNums", 0);
        for (int i = 0; i < nums; i++) {
            // A missing item decodes to "", so the list always holds nums entries.
            String ck = share.getString("item_" + i, null);
            ck = GBDES.decode(ck);
            cookies.add(ck);
        }
        return cookies;
    }

    /**
     * 清除cookies
     * @param context 上下文
     */
    public static void clearCookies(Context context) {
        List<String> cks = new ArrayList<>();
        String cookie_name = GBDES.encode(SHAREDPREFERENCES_USER_COOKIES);
        SharedPreferences share = context.getSharedPreferences(cookie_name,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        // Clearing the whole file removes EnvironNums too, so getCookies then returns an empty
        // list.
        editor.clear();
        editor.commit();
    }

    /**
     * Stores a single pair: the encoded name goes under the fixed key, and the encoded password
     * goes under the encoded name as its key. The password entry left under an earlier name
     * remains but is no longer reached by getNamePsd. Nothing is written when params is null.
     */
    public static void  safeNamePsd(Context context,HashMap<String, String> params,String nameKey,String passwordKey){
        if(params !=  null){
            String name = params.get(nameKey);
            String password = params.get(passwordKey);
            name = GBDES.encode(name);
            password = GBDES.encode(password);
            String mditem = GBDES.encode(SHAREDPREFERENCES_USER_NAME_PSD);
            SharedPreferences share = context.getSharedPreferences(mditem,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = share.edit();
            editor.putString(mditem,name);
            editor.putString(name,password);
            editor.commit();
        }
    }

    public static HashMap<String,String> getNamePsd(Context context,String nameKey,String passWordKey){
        String mditem = GBDES.encode(SHAREDPREFERENCES_USER_NAME_PSD);
        SharedPreferences share = context.getSharedPreferences(mditem,
                Context.MODE_PRIVATE);
        HashMap<String,String> params = new HashMap<>();
        if(share!=null){
            String nameStr =  share.getString(mditem, "");
            // Two-step lookup in which the stored encoded name is itself the key for the password;
            // with nothing saved, both lookups give "" and both map values decode to "".
            String passWordStr = share.getString(nameStr,"");
            nameStr = GBDES.decode(nameStr);
            passWordStr = GBDES.decode(passWordStr);
            params.put(nameKey,nameStr);
            params.put(passWordKey,passWordStr);
        }
        return params;
    }


    public static void saveTipsTimeStamp(Context context, String txtTips) {
        /** 如果是null，或不是字符串类型则不保存 */

        if (null == txtTips || !(txtTips instanceof String)) {
            return;
        }

        // getValueByName returns "" rather than null when the parameter is absent, so an empty
        // timestamp passes this check and is stored.
        String timestamp = getValueByName(txtTips, "timestamp");
        if (null == timestamp || !(timestamp instanceof String)) {
            return;
        }

        String mditem = GBDES.encode(SHAREDPREFERENCES_TIPS_TIMESTAMP);
        String sharedata = GBDES.encode(timestamp);
        SharedPreferences share = context.getSharedPreferences(mditem,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putString(mditem, sharedata);
        editor.apply();
    }


    /**
     * 是否是新的 Tips
     * @param context 上下文
     * @param txtTips 提示字符串
     * @return 是否是新的提示
     */
    public static boolean isNewTipsTimeStamp(Context context, String txtTips) {
        if (null != txtTips && txtTips instanceof String && txtTips.length() > 0) {
            String timestamp = getValueByName(txtTips, "timestamp");
            // Timestamps compare as strings, ignoring case. Tips with timestamp=42 against a
            // stored 41 count as new, and "0" never does; once something is stored, tips lacking a
            // timestamp give "" and also count as new.
            if (null == timestamp || timestamp.compareToIgnoreCase("0") == 0 || timestamp.compareToIgnoreCase(getTipsTimeStamp(context)) == 0) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取 Tips 时间戳
     * @param context 上下文
     * @return 时间戳
     */
    public static String getTipsTimeStamp(Context context) {
        String mditem = GBDES.encode(SHAREDPREFERENCES_TIPS_TIMESTAMP);
        SharedPreferences share = context.getSharedPreferences(mditem,
                Context.MODE_PRIVATE);
        if (share != null) {
            return GBDES.decode(share.getString(mditem, ""));
        } else {
            return "";
        }
    }

    /***
     * 从URL的参数中根据 name 取出对应的值
     * @param urlString URL
     * @param name 参数名
     * @return 参数值，找不到时为空串
     */
    public static String getValueByName(String urlString, String name) {
        // Without "?" the index is -1, so the whole string is split.
        int index = urlString.indexOf("?");
        String retStr = "";
        String substring = urlString.substring(index + 1);
        String[] split = substring.split("&");

        for (String str : split) {
            // Matching is by substring and the first hit wins: for name timestamp, a segment
            // oldtimestamp=5 matches and yields old5. With no match the result is "", and a null
            // urlString throws NullPointerException.
            if (str.contains(name)) {
                retStr = str.replace(name + "=", "");
                break;
            }
        }
        return retStr;
    }

    /***
     * 保存 FeedBack 的 TimeStamp
     * @param context 上下文
     * @param  feedbackTimeStamp 反馈时间戳
     */
    public static void saveFeedbackTimeStamp(Context context, String feedbackTimeStamp) {
        /** 如果是null，或不是字符串类型则不保存 */

        if (null == feedbackTimeStamp || !(feedbackTimeStamp instanceof String)) {
            return;
        }

        /** 取两者中较大的时间戳 */
        if (GameModel.getInstance().showRemindTimeStamp.compareToIgnoreCase(feedbackTimeStamp) > 0) {
            feedbackTimeStamp = GameModel.getInstance().showRemindTimeStamp;
        }

        String mditem = GBDES.encode(SHAREDPREFERENCES_FEEDBACK_TIMESTAMP);
        String sharedata = GBDES.encode(feedbackTimeStamp);
        SharedPreferences share = context.getSharedPreferences(mditem,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putString(mditem, sharedata);
        editor.apply();
    }

    public static String getFeedbackTimeStamp(Context context) {
        String mditem = GBDES.encode(SHAREDPREFERENCES_FEEDBACK_TIMESTAMP);
        SharedPreferences share = context.getSharedPreferences(mditem,
                Context.MODE_PRIVATE);
        if (share != null) {
            return GBDES.decode(share.getString(mditem, ""));
        } else {
            return "";
        }
    }


    /**
     * 保存菜单项的 Timestamp
     */
    public static void saveMenuTimeStamp(Context context, String menuname, String timestamp) {
        // For the feedback menu the same larger-of-two rule applies and the feedback store is
        // updated; the adjusted timestamp is also written to the menu store below.
        if (menuname.compareToIgnoreCase("feedback") == 0) {
            if (GameModel.getInstance().showRemindTimeStamp.compareToIgnoreCase(timestamp) > 0) {
                timestamp = GameModel.getInstance().showRemindTimeStamp;
            }
            saveFeedbackTimeStamp(context, timestamp);
        }

        /** 如果是null，或不是字符串类型则不保存 */

        if (null == timestamp || !(timestamp instanceof String)) {
            return;
        }


        // Menu timestamps use a file named by the menu itself, with the plain name as key and the
        // plain timestamp as value.
        SharedPreferences share = context.getSharedPreferences(menuname,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putString(menuname, timestamp);
        editor.apply();
    }

    public static boolean isMenuTimeStamp(Context context, String menuName, String enterTimeStamp) {

        // With nothing stored, getMenuTimeStamp returns "", so any timestamp other than null or
        // "0" counts as new until saveMenuTimeStamp records it.
        if (null == enterTimeStamp || enterTimeStamp.compareToIgnoreCase("0") == 0 || enterTimeStamp.compareToIgnoreCase(getMenuTimeStamp(context, menuName)) == 0) {
            return false;
        } else {
            return true;
        }
    }

    public static String getMenuTimeStamp(Context context, String menu) {
        SharedPreferences share = context.getSharedPreferences(menu,
                Context.MODE_PRIVATE);
        if (share != null) {
            return share.getString(menu, "");
        } else {
            return "";
        }
    }




    public static void saveHiddenPay(Context context, boolean hiddenPay) {
        // Only false is ever written; a call with true returns early and leaves any stored false
        // in place.
        if(hiddenPay){
            return;
        }
        String mditem = GBDES.encode(SHAREDPREFERENCES_WEB_PAY_OPEN);
        SharedPreferences share = context.getSharedPreferences(mditem,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putBoolean(mditem, hiddenPay);
        editor.apply();
    }

    public static boolean getHiddenPay(Context context) {
        String mditem = GBDES.encode(SHAREDPREFERENCES_WEB_PAY_OPEN);
        SharedPreferences share = context.getSharedPreferences(mditem,
                Context.MODE_PRIVATE);
        // Defaults to true when nothing was saved, and the result is also copied into GameModel's
        // configModel.hidePayPage as a side effect.
        boolean hidePayPage = true;
        if (share != null) {
            hidePayPage = share.getBoolean(mditem, true);
        }
        GameModel.getInstance().configModel.hidePayPage = hidePayPage;
        return hidePayPage;
    }

    //保存历史帐号
    public static void saveAccountList(Context context,HashMap<String,String> accountList){
        String spFileName = GBDES.encode(SHAREDPREFERENCES_USER_ACCOUNT_HISTORY);
        // All entries go into one JSONObject wrapped in a single-element JSONArray, which replaces
        // the whole stored history on each call.
        JSONArray jsonArray = new JSONArray();
        Iterator<Map.Entry<String, String>> iterator = accountList.entrySet().iterator();
        JSONObject jsonObject = new JSONObject();
        while (iterator.hasNext()){
            Map.Entry<String, String> entry = iterator.next();
            try {
                String key = GBDES.encode(entry.getKey());
                String value =  GBDES.encode(entry.getValue());
                // Any entry whose put throws is skipped silently.
                jsonObject.put(key,value);
            }catch (Exception e){

            }
        }
        jsonArray.put(jsonObject);
        SharedPreferences share = context.getSharedPreferences(spFileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putString(spFileName,jsonArray.toString());
        editor.commit();
    }
    public static HashMap<String,String> getAccountList(Context context){
        String spFileName = GBDES.encode(SHAREDPREFERENCES_USER_ACCOUNT_HISTORY);
        HashMap<String,String> map = new HashMap<>();
        SharedPreferences share = context.getSharedPreferences(spFileName,
                Context.MODE_PRIVATE);
        String str = share.getString(spFileName,"");
        try {
            // Every object in the array is merged into one map, with later keys overwriting
            // earlier ones; an empty or malformed stored string throws JSONException, so with
            // nothing stored an empty map is returned.
            JSONArray jsonArray = new JSONArray(str);
            for (int i = 0;i<jsonArray.length();i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JSONArray names = jsonObject.names();
                if (null == names){
                    continue;
                }
                for(int j = 0;j < names.length();j++){
                    String key = names.getString(j);
                    String value = jsonObject.getString(key);
                    map.put(GBDES.decode(key),GBDES.decode(value));
                }
            }
        }catch (Exception e){

        }
        return map;
    }

}
