/*
 * Sends blocking HTTP GET and POST requests through URLConnection and returns the response body as
 * one string, with cookies saved on request. makeUrlParam first passes the caller's map through
 * fillParamMap, which adds device, game and user fields and sorts the keys. It then URL-encodes
 * the pairs and appends a signature computed from the raw values plus the SDK secret. The result
 * is the paramStr given to get, post or the voucher methods. getVoucher and postVoucher try the
 * request at once on a worker thread and keep retrying with a growing delay until it succeeds.
 * They then pass the body to a listener.
 */
package com.milavia.sdk.http;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.ui.webview.cookiemanager.SeaCookieManager;
import com.milavia.sdk.util.GBMD5;
import com.milavia.sdk.util.log.GBLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class URLConnectionHelper {

    private static final String TYPE_GET="GET";
    private static final String TYPE_POST="POST";
    public static String get(String url,String paramStr) throws Exception {
        return get(url,paramStr,false,null);
    }
    /**
     * paramStr is appended after "?" with no check and no encoding, so it must already be encoded.
     * An empty paramStr still leaves a trailing "?".
     */
    public static String get(String url,String paramStr, boolean postCookie, Context context) throws Exception {
        String result="";
        BufferedReader in = null;
        try {
            String urlNameString = url + "?" + paramStr;
            GBLog.i("urlName = ", urlNameString);

            URL realUrl = new URL(urlNameString);
            URLConnection conn = realUrl.openConnection();

            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");

            // Connecting and reading each time out after 10 seconds. A timeout surfaces as an
            // exception, which the catch below prints and rethrows.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);

            conn.connect();

            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = in.readLine()) != null){
                // Each line gets a leading "\n", so a non-empty body always starts with a newline.
                // For example, a body of "ok" returns "\nok", and an empty body returns "".
                result += "\n" + line;
            }
            // Cookies are taken from the open connection after the body has been read. context may
            // be null only when postCookie is false, as the two-argument overload passes it.
            if (postCookie) {
                // 保存cookie
                SeaCookieManager cookieManager = SeaCookieManager.getInstance();
                cookieManager.setmCookieList(context, conn);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(in!=null){
                    in.close();
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    public static String post(String url,String paramStr) throws Exception {
        return post(url, paramStr, false, null);
    }
    public static String post(String url,String paramStr, boolean postCookie, Context context) throws Exception {
        String result="";
        PrintWriter out = null;
        BufferedReader in = null;
        try {
            GBLog.i("POST url and params", "url = " + url + "params = " + paramStr);
            URL realUrl = new URL(url);
            // 打开和URL之间的连接
            URLConnection conn = realUrl.openConnection();

            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");

            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);

            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // PrintWriter encodes the body with the platform default charset. The flush makes sure
            // the whole body is sent before getInputStream waits for the response.
            out = new PrintWriter(conn.getOutputStream());
            out.print(paramStr);
            out.flush();
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = in.readLine()) != null){
                result +="\n"+line;
            }

            if (postCookie) {
                // 保存cookie
                SeaCookieManager cookieManager = SeaCookieManager.getInstance();
                cookieManager.setmCookieList(context, conn);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        //使用finally块来关闭输出流、输入流
        finally{
            try{
                if(out!=null){
                    out.close();
                }
                if(in!=null){
                    in.close();
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Joins the values in the map's iteration order with "#", appends the SDK secret and hashes
     * the result with GBMD5.md5String. The scheme matches makeUrlParam only when the map iterates
     * in ascending key order, as the map from fillParamMap does. A null value concatenates as
     * "null" here, where makeUrlParam uses "".
     */
    public static String makeSign(Map<String, String> map) {
        Iterator<String> it = map.keySet().iterator();
        String paramStr = "";
        while (it.hasNext()) {
            String key = it.next();
            paramStr = paramStr + map.get(key) + "#";
        }
        return GBMD5.md5String(paramStr + GameModel.getInstance().sdkSecret);
    }

    public static Map<String, String> fillParamMap(Map<String, String> params){
        // Keys are ordered by String.compareTo, which is case-sensitive and ascending. That is the
        // order makeUrlParam relies on, since it builds both the query and the signed string from
        // it.
        Map<String, String> map = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        if (params != null) {
            // The caller's entries are copied first, so the SDK fields put below replace any
            // caller value with the same key. For example, a caller-supplied "time" is
            // overwritten.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        // Seconds since the epoch, cast to int.
        int secondTime = (int) (System.currentTimeMillis() / 1000L);
        map.put("sdkVr", "7.2.9");
        map.put("market", GameModel.getInstance().market);
        map.put("gameId", GameModel.getInstance().gameID);
        map.put("lang", GameModel.getInstance().language);
        map.put("packageName", GameModel.getInstance().packageName);
        map.put("gameVr", GameModel.getInstance().gameVersion);
        map.put("deviceId", GameModel.getInstance().deviceID);
        map.put("advertisingId", GameModel.getInstance().advertisingID);
        map.put("androidId", GameModel.getInstance().androidID);
        map.put("time", secondTime+"");
        map.put("model", Build.MODEL);
        map.put("osSdk", "" + Build.VERSION.SDK_INT);
        map.put("os", Build.VERSION.RELEASE);
        // uid is added only when a user model exists and its uid is non-empty.
        // compareToIgnoreCase("") returns 0 only for "".
        if(GameModel.getInstance().userModel != null && GameModel.getInstance().userModel.uid != null
                && GameModel.getInstance().userModel.uid.compareToIgnoreCase("") != 0){
            map.put("uid", GameModel.getInstance().userModel.uid);
        }
        return map;
    }


    public static String makeUrlParam(Map<String, String> params) {
        /**
         * fill param
         *
         */
        params = fillParamMap(params);

        /**
         * make param url
         *
         */
        String param = "";
        String signParam = "";
        Set<String> keys = params.keySet();
        try {
            for (String key : keys) {
                String value = params.get(key);
                // Null becomes "" both in the query and in the signed string, so the two stay
                // consistent.
                if (value == null) {
                    value = "";
                }
                // The query holds the encoded value, but the signed string holds the raw one. For
                // example, {"name":"a b"} adds "name=a+b&" and "a b#".
                param += key + "=" + URLEncoder.encode(value, "UTF-8") + "&";
                signParam += value + "#";
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * make sign
         *
         */
        String sign = GBMD5.md5String(signParam + GameModel.getInstance().sdkSecret);

        /**
         * return param
         *
         */
        return param + "signature=" + sign;
    }
    /**
     * Returns the bare url when param is null or empty. Otherwise it adds "?" and param.
     */
    public static  String url(String url, String param){
        return param == null || param.equals("") ? url : url + "?" + param;
    }

    /**
     * The first attempt starts at once, whatever delayTime is. delayTime and addTime affect only
     * retries. ConnectVoucher builds a Handler, so this must be called on a thread that has a
     * Looper.
     */
    public static void getVoucher(String url, String paramStr, long delayTime, long addTime, ConnectVoucherListener listener) {
        ConnectVoucher voucher = new ConnectVoucher(TYPE_GET, url, paramStr, delayTime, addTime, listener);
        voucher.connect();
    }

    public static void postVoucher(String url, String paramStr, long delayTime,long addTime, ConnectVoucherListener listener) {
        ConnectVoucher voucher = new ConnectVoucher(TYPE_POST, url, paramStr,  delayTime,addTime,listener);
        voucher.connect();
    }

    /**
     * afterConnected runs on the worker thread that made the request, not on the caller's thread.
     */
    public static abstract class ConnectVoucherListener {
        public abstract void afterConnected(String result);
    }

    private static class ConnectVoucher {
        private String url = "";
        private String paramStr = "";
        /**
         * Set only after the listener returns, and checked at the start of each attempt.
         */
        private boolean connectDone = false;
        private long delayTime = 0;
        private long addTime = 0;
        private ConnectVoucherListener listener;
        private String type = TYPE_POST;
        private ConnectVoucher(String type, String url, String paramStr,long delay,long addTime, ConnectVoucherListener listener){
            this.type = type;
            this.url = url ;
            this.paramStr = paramStr;
            this.listener = listener;
            this.delayTime = delay;
            this.addTime =addTime;
        }
        /**
         * The Handler(Callback) constructor binds to the creating thread's Looper and throws if
         * that thread has none. Each message starts a new CVThread, so the request never runs on
         * the handler's thread.
         */
        private Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                new CVThread().start();
                return false;
            }
        });
        /**
         * Posted with a delay after a failure. It only hands the retry over to the handler.
         */
        private Runnable runnable = new Runnable(){

            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        private class CVThread extends Thread {
            @Override
            public void run() {
                if (connectDone)
                    return;
                try {
                    String result = "";
                    // Any type other than TYPE_POST is sent as a GET.
                    if(type.equals(TYPE_POST)){
                        result = URLConnectionHelper.post(url, paramStr);
                    } else {
                        result = URLConnectionHelper.get(url, paramStr);
                    }
                    // An exception thrown by the listener is caught by the same catch, so the
                    // request is sent again.
                    if (listener != null)
                        listener.afterConnected(result);

                    connectDone = true;
                } catch (Exception e) {
                    // retry later with a growing delay
                    delayTime += addTime;
                    // Retries have no limit. With delayTime 1000 and addTime 500, the retries wait
                    // 1500, 2000, 2500 ms and so on, and with addTime 0 every retry waits
                    // delayTime.
                    handler.postDelayed(runnable,delayTime);
                    e.printStackTrace();
                }

            }
        }

        private void connect() {

            new CVThread().start();
        }

    }
}
