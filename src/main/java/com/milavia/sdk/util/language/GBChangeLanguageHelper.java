/*
 * Builds a Context whose resources use a locale chosen from a language code. A code saved under
 * "lang" in the "data" SharedPreferences takes precedence over the argument. The static mContext
 * is where getLanguage and saveLanguage open preferences, so changeLanguage only stores a value
 * after newContext has run at least once. A saved language therefore takes effect on the next
 * newContext call.
 */
package com.milavia.sdk.util.language;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

public class GBChangeLanguageHelper {

    private static Context mContext;

    public static Context newContext(Context main, String lan) {
        // main is stored before the lookup so that the saved language is read even on the first
        // call.
        mContext = main;
        String lang = getLanguage();
        if (lang != null) {
            lan = lang;
        }
        Configuration config = main.getResources().getConfiguration();
        DisplayMetrics dm = main.getResources().getDisplayMetrics();
        Locale targetLocale = null;
        // "vi", "id" and "default" all fall back to English. For example, "zh-hk" gives
        // Locale.TRADITIONAL_CHINESE, and "de" gives German as used in Germany.
        switch (lan) {
            case "zh-cn":
                targetLocale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "zh-hk":
                targetLocale = Locale.TRADITIONAL_CHINESE;
                break;
            case "en":
                targetLocale = Locale.ENGLISH;
                break;
            case "th":
                targetLocale = new Locale("th", "TH");
                mContext.createConfigurationContext(config);
                break;
            case "vi":
                targetLocale = Locale.ENGLISH;
                break;
            case "id":
                targetLocale = Locale.ENGLISH;
                break;
            case "de":
                targetLocale = new Locale("de", "DE");
                break;
            case "ko":
                targetLocale = Locale.KOREA;
                break;
            case "default":
                targetLocale = Locale.ENGLISH;
                break;
        }
        // Locale.setDefault changes the default for the whole process, not only for the returned
        // context.
        Locale.setDefault(targetLocale);
        // On Android N and newer the setLocale API is used; older versions only support the public
        // locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(targetLocale);
        } else {
            config.locale = targetLocale;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The derived context replaces mContext, so later preference reads and writes go
            // through it.
            mContext = mContext.createConfigurationContext(config);
        } else {
            mContext.getResources().updateConfiguration(config, dm);
        }
        return mContext;
    }

    public static void changeLanguage(String language) {
        saveLanguage(language);
    }

    private static String getLanguage() {
        if (mContext == null) {
            return null;
        }
        SharedPreferences sp = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        return sp.getString("lang", null);
    }

    private static void saveLanguage(String lan) {
        if (mContext == null) {
            return;
        }
        SharedPreferences sp = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("lang", lan);
        // commit writes synchronously on the calling thread; its boolean result is not checked.
        editor.commit();
    }
}
