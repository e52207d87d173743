/*
 * A Runnable holding a parsed URL and a key; its own run does nothing, so callers subclass it and
 * read the two fields.
 */
package com.milavia.sdk.ui.floating;

import java.net.MalformedURLException;
import java.net.URL;

class GBTmpThread implements Runnable {

    public URL url;
    public String key;

    /**
     * A malformed string is logged and leaves url null.
     */
    public void setUrlString(String urlString) {
        URL url;
        try {
            url = new URL(urlString);
        }catch (MalformedURLException e){
            e.printStackTrace();
            url = null;
        }
        this.url = url;
    }

    public void setKey(String key){
        this.key = key;
    }

    @Override
    public void run() {

    }
}
