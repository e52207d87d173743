/*
 * Supplies a device identifier that stays stable across runs, plus the advertising ID. getDeviceId
 * returns the value cached through GBSharedPreferences and, only when checkIsEmpty rejects it,
 * tries telephony identifiers, then ANDROID_ID, then a random twelve-digit number, and caches
 * whatever it settles on. getAdvertisingID instead runs in the background and leaves its result in
 * GameModel.
 */
package com.milavia.sdk.util;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.milavia.sdk.model.GameModel;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class DeviceID {

    public static String getDeviceId(Context context) {

        String deviceId = GBSharedPreferences.getDeviceID(context);
        if (checkIsEmpty(deviceId)) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
                if (checkIsEmpty(deviceId)) {
                    String id = tm.getSimSerialNumber();
                    //Sim Card 没有被插入的话 《强制则跳过》
                    if (checkIsEmpty(id)) {
                        id = tm.getSubscriberId();
                    }
                    deviceId = id;
                }
            } catch (Exception e) {

                // Reached only when the telephony calls throw; ANDROID_ID is the next source.
                try {
                    deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception e1) {

                    deviceId = String.valueOf(buildRandom(12));
                }
            }
            if (checkIsEmpty(deviceId)) {
                deviceId = String.valueOf(buildRandom(12));
            }

            GBSharedPreferences.saveDeviceID(context, deviceId);


        }

        return deviceId;

    }

    public static boolean checkIsEmpty(String deviceId) {
        // A string of fifteen zeros counts as empty as well.
        if (deviceId == null || "".equals(deviceId) || deviceId.length() <= 0 || deviceId.equalsIgnoreCase("000000000000000")) {
            return true;
        } else {
            return false;
        }


    }

    /**
     * 产生随机数
     *
     * @param num 位数
     * @return 随机数
     */
    public static long buildRandom(int num) {
        // Values below 0.1 gain 0.1, so r lies in [0.1, 1): with num 12, r = 0.05 becomes 0.15 and
        // gives 150000000000, so the result always has twelve digits.
        double r = Math.random();
        if (r < 0.1)
            r += 0.1;
        long mulf = 1;
        for (int i = 0; i < num; i++) {
            mulf *= 10;
        }
        return (long) (r * mulf);
    }

    public static void getAdvertisingID(final Context context) {
        // The lookup blocks, so it runs on AsyncTask's executor; GameModel.advertisingID keeps its
        // earlier value until the lookup finishes, and also after a failure.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    String advId = "";

                    if (adInfo != null) {
                        advId = adInfo.getId();
                    }

                    GameModel.getInstance().advertisingID = advId;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /****
     * 返回系统设置中的 android_id
     */
    public static String getAndroidId(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
