/*
 * Binds a list of account name strings to rows that each show the name and a remove icon, reusing
 * row views through a HistoryItemViewHolder kept in the row's tag. initData must run before the
 * adapter is attached to a list, because getCount and getView read mData directly. Tapping a row's
 * remove icon opens a confirmation dialog, and only the positive button passes the row view and
 * position to the Callback. The adapter never edits mData itself, so the caller removes the entry
 * and refreshes the list.
 */
package com.milavia.sdk.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.R;
import com.milavia.sdk.util.alert.GBDialog;

import java.util.ArrayList;

public class AccountAdapter extends BaseAdapter {
    private ArrayList<String> mData;
    private Context mContext;
    private Callback mCallback;

    /**
     * The list is kept by reference, so changes the caller makes to it appear after
     * notifyDataSetChanged.
     */
    public void initData(Context context, ArrayList<String> data, Callback callback) {
        mData = data;
        mContext = context;
        mCallback = callback;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HistoryItemViewHolder holderView;
        // A new row is inflated and its child views are cached in the tag only once; recycled rows
        // reuse the cached holder instead of calling findViewById again.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gb_list_item, parent, false);
            holderView = new HistoryItemViewHolder();
            holderView.text = (TextView) convertView.findViewById(R.id.gb_account_list_item_name);
            holderView.closeImage = (ImageView) convertView.findViewById(R.id.gb_account_list_item_remove);
            convertView.setTag(holderView);
        } else {
            holderView = (HistoryItemViewHolder) convertView.getTag();
        }
        holderView.text.setText(mData.get(position));
        // The listener is replaced on every bind, so a recycled row's icon acts on the position it
        // now shows, not the one it was first built for.
        holderView.closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                String okStr = mContext.getString(R.string.gb_privacy_ok);
                String cancelStr = mContext.getString(R.string.gb_privacy_cancel);
                String messge = mContext.getString(R.string.gb_login_gamebegin_login_account_remove);
                messge += mData.get(position);
                GBDialog.dialog(mContext, "", messge, okStr, cancelStr, new FunSDKListener() {
                    @Override
                    public void message(int type) {
                        super.message(type);
                        // Any other button type leaves the list untouched; only BUTTON_POSITIVE
                        // reaches the callback.
                        if (type == DialogInterface.BUTTON_POSITIVE) {
                            mCallback.click(view, position);
                        }
                    }
                });
            }
        });
        return convertView;
    }

    public interface Callback {
        void click(View v, int position);
    }
}
