/*
 * Caches the name text and remove icon of one account row for reuse.
 */
package com.milavia.sdk.ui.login;

import android.widget.ImageView;
import android.widget.TextView;

class HistoryItemViewHolder {

    public TextView text;
    public ImageView closeImage;
}
