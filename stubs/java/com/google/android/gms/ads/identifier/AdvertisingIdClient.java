package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id (an ad service, not rebuilt). The id is a
 * random UUID made once per process, as the real one is a random id the user can reset.
 */
public class AdvertisingIdClient {

    private static final String AD_ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static class Info {
        public String getId() {
            return AD_ID;
        }
    }
}
