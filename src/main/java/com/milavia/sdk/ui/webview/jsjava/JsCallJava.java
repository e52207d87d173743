/*
 * Reflects over a class once to build a name-to-method table and the page script that mirrors it.
 * Each call from the page has its JSON arguments converted to the Java parameter types before the
 * static method is invoked. The script from getPreloadInterfaceJS must be loaded into the page
 * before its functions exist. call decodes each message the script sends and returns the JSON text
 * that the page function parses and unwraps. Page functions passed as arguments become JsCallback
 * objects that reach back into the same injected object by queue index.
 */
package com.milavia.sdk.ui.webview.jsjava;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The prompt-based bridge: the page gets an object with one function per public static method of
 * the class whose first parameter is a WebView. A call reaches Java as the prompt message
 * {"method":..., "types":[...], "args":[...]}, where a page function is sent as its index in the
 * object's queue; the page gets back {"code":200,"result":...}, or code 500 with the error.
 */
public class JsCallJava {

    private final String mInjectedName;
    private final Map<String, Method> mMethods = new HashMap<>();
    private final String mPreloadInterfaceJS;

    public JsCallJava(String injectedName, Class injectedCls) {
        mInjectedName = injectedName;
        JSONArray names = new JSONArray();
        // getDeclaredMethods lists only this class's own methods. If two qualifying methods share
        // a name, the later one replaces the earlier, and that array has no fixed order.
        for (Method method : injectedCls.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            int modifiers = method.getModifiers();
            if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && types.length > 0 && types[0] == WebView.class) {
                mMethods.put(method.getName(), method);
                names.put(method.getName());
            }
        }
        // names prints as a JS array literal such as ["a","b"]. Because of the early return,
        // loading the script twice keeps the first object and its queue. An object argument is
        // sent as a JSON string, and a function argument is sent as its queue index, 0 for the
        // first.
        mPreloadInterfaceJS = "javascript:(function(w){if(w." + injectedName + ")return;"
                + "var o={queue:[],callback:function(){var a=Array.prototype.slice.call(arguments);"
                + "var f=o.queue[a.shift()];if(f)f.apply(o,a);}};"
                + names + ".forEach(function(m){o[m]=function(){var a=Array.prototype.slice.call(arguments),t=[];"
                + "for(var i=0;i<a.length;i++){var x=a[i],k=x===null?'null':typeof x;"
                + "if(k=='function'){o.queue.push(x);a[i]=o.queue.length-1;}else if(k=='object'){a[i]=JSON.stringify(x);}t.push(k);}"
                + "var r=JSON.parse(prompt(JSON.stringify({method:m,types:t,args:a})));return r.result;};});"
                + "w." + injectedName + "=o;})(window)";
    }

    public String getPreloadInterfaceJS() {
        return mPreloadInterfaceJS;
    }

    public String call(WebView webView, String message) {
        try {
            JSONObject call = new JSONObject(message);
            String name = call.getString("method");
            JSONArray types = call.getJSONArray("types");
            // A missing key throws JSONException, which the last catch turns into a 500.
            JSONArray args = call.getJSONArray("args");
            Method method = mMethods.get(name);
            if (method == null) {
                return result(500, "Unknown method " + name);
            }
            Class<?>[] params = method.getParameterTypes();
            // Example: f(WebView, String, int) called with one argument returns 500 with "f takes
            // 2 arguments".
            if (params.length != args.length() + 1) {
                return result(500, name + " takes " + (params.length - 1) + " arguments");
            }
            Object[] values = new Object[params.length];
            values[0] = webView;
            for (int i = 1; i < params.length; i++) {
                // Slot 0 is the WebView, so Java parameter i reads JS type and argument i-1.
                values[i] = argument(webView, params[i], types.getString(i - 1), args, i - 1);
            }
            // A void method makes invoke return null, which goes out as "result":null.
            return result(200, method.invoke(null, values));
        } catch (InvocationTargetException e) {
            // Unwrapped so the page sees the method's own exception rather than the reflection
            // wrapper.
            return result(500, String.valueOf(e.getCause()));
        } catch (Exception e) {
            // Also covers a null passed to a primitive parameter, which makes invoke throw
            // IllegalArgumentException.
            return result(500, e.toString());
        }
    }

    private Object argument(WebView webView, Class<?> type, String jsType, JSONArray args, int i) throws JSONException {
        if (jsType.equals("function")) {
            return new JsCallback(webView, mInjectedName, args.getInt(i));
        }
        // JSON.stringify writes undefined as null in the args array, so the type tag, not the
        // value, identifies it.
        if (jsType.equals("null") || jsType.equals("undefined")) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return args.getInt(i);
        }
        if (type == long.class || type == Long.class) {
            return args.getLong(i);
        }
        if (type == double.class || type == Double.class) {
            return args.getDouble(i);
        }
        if (type == boolean.class || type == Boolean.class) {
            return args.getBoolean(i);
        }
        if (type == JSONObject.class) {
            return new JSONObject(args.getString(i));
        }
        // Any other parameter type receives the string form; a number passed to a String parameter
        // arrives as text, e.g. 3 becomes "3".
        return args.getString(i);
    }

    private static String result(int code, Object result) {
        try {
            // JSONObject.NULL keeps the result key present. put throws for a NaN or infinite
            // double, which yields the fixed fallback.
            return new JSONObject().put("code", code).put("result", result == null ? JSONObject.NULL : result).toString();
        } catch (JSONException e) {
            return "{\"code\":500}";
        }
    }
}
