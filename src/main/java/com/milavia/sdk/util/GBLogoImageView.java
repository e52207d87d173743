/*
 * An ImageView that checks a shared game config flag from each of its four constructors and makes
 * itself invisible when that flag equals 1; otherwise it keeps its normal visibility.
 */
package com.milavia.sdk.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.milavia.sdk.model.GameModel;

public class GBLogoImageView extends ImageView {

    public GBLogoImageView(Context context) {
        super(context);
        hiddenImageView();
    }

    public GBLogoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        hiddenImageView();
    }

    public GBLogoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        hiddenImageView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public GBLogoImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        hiddenImageView();
    }

    /**
     * The flag is read only once, at construction, so later config changes do not affect an
     * existing view. The singleton's configModel must already be set before any instance is
     * inflated.
     */
    private void hiddenImageView() {
        if (GameModel.getInstance().configModel.copyrightIssue == 1) {    //有版权问题的话，隐藏
            // INVISIBLE keeps the view's layout space, unlike GONE, so the surrounding layout does
            // not shift when the logo is hidden.
            setVisibility(INVISIBLE);
        }
    }
}
