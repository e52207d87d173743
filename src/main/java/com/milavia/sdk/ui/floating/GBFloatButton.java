/*
 * A round floating-button view that can show one of two remind badges in its top-right corner: a
 * 16dp text badge reading "1" or a bare 8dp dot. Both badges are built once at construction and
 * stay hidden until remindInfo reveals one of them. GBFloatMenu uses this view both for its main
 * button and for each menu item.
 */
package com.milavia.sdk.ui.floating;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.R;
import com.milavia.sdk.model.GameModel;

public class GBFloatButton extends RelativeLayout {

    ImageView imageView;
    TextView textView;
    /**
     * Every constructor sets this before calling init, so init can use it to build the child
     * views.
     */
    private Context mContext;

    public GBFloatButton(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public GBFloatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public GBFloatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init(){
        // 生成 TextView
        textView = new TextView(mContext);
        // The WRAP_CONTENT size is only a placeholder; the next two lines fix the badge at 16dp
        // square.
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textViewParams.width = GBFloatMenu.dip2px(mContext, 16);
        textViewParams.height = GBFloatMenu.dip2px(mContext, 16);
        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        textView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.gb_remind_icon_rounded));
        textView.setText("1");
        textView.setTextColor(Color.WHITE);
        textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        textView.setTextSize(10);
        addView(textView, textViewParams);
        // The badge is attached but hidden; only remindInfo makes it visible.
        textView.setVisibility(GONE);

        // 生成 ImageView
        imageView = new ImageView(mContext);
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageViewParams.width = GBFloatMenu.dip2px(mContext, 8);
        imageViewParams.height = GBFloatMenu.dip2px(mContext, 8);
        imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         // The 3dp top and right margins pull the 8dp dot in from the corner where the 16dp number
         // badge sits flush.
         imageViewParams.setMargins(0, GBFloatMenu.dip2px(mContext, 3), GBFloatMenu.dip2px(mContext, 3), 0);
        addView(imageView, imageViewParams);
        imageView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.gb_remind_icon_rounded));
        imageView.setVisibility(GONE);
    }

    /**
     * When show is true, it reveals the number badge if isnumber is set and the dot otherwise,
     * without hiding the other badge. When show is false, it hides both. Afterwards, a pending
     * remind in GameModel forces the number badge back on whenever isnumber is true. For example,
     * remindInfo(false, true) with isShowRemind set hides the dot but still leaves "1" showing.
     */
    public void remindInfo(boolean show, boolean isnumber){
        if (show){
            if (isnumber){
                textView.setVisibility(VISIBLE);
            }else {
                imageView.setVisibility(VISIBLE);
            }
        }else {
            imageView.setVisibility(GONE);
            textView.setVisibility(GONE);
        }
        if (isnumber&&GameModel.getInstance().isShowRemind){
            textView.setVisibility(VISIBLE);
        }
    }

}
