package com.milavia.sdk.util.display;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * Full-screen fit with the width as the base: after activate(), the design width (e.g. 750) spans
 * the screen's width in pixels, for the application and for each activity created after it.
 * scaledDensity keeps its ratio to density, so the user's font scale still applies.
 */
public class DensityHelper implements Application.ActivityLifecycleCallbacks {

    private final Application mApplication;
    private final float mDesignWidth;
    private float mTargetDensity;
    private float mTargetScaledDensity;

    public DensityHelper(Application application, float designWidth) {
        mApplication = application;
        mDesignWidth = designWidth;
    }

    public void activate() {
        DisplayMetrics metrics = mApplication.getResources().getDisplayMetrics();
        mTargetDensity = metrics.widthPixels / mDesignWidth;
        mTargetScaledDensity = mTargetDensity * (metrics.scaledDensity / metrics.density);
        apply(metrics);
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    private void apply(DisplayMetrics metrics) {
        metrics.density = mTargetDensity;
        metrics.scaledDensity = mTargetScaledDensity;
        metrics.densityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * mTargetDensity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        apply(activity.getResources().getDisplayMetrics());
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
