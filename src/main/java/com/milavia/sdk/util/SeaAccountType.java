package com.milavia.sdk.util;

import android.util.Patterns;

public class SeaAccountType {

    /**
     * Whether the whole text is an e-mail address, such as name@example.com.
     */
    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
