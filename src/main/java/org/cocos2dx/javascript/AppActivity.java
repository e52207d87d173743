/*
 * Runs the game engine's activity and hands the SDK its hooks. The activity is built on the
 * context SDKAdapter returns, and SDKAdapter.init runs once the engine's own onCreate is done.
 * Each later life-cycle, result, permission, configuration and state callback is passed on to
 * SDKAdapter after the superclass has handled it.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: it starts the SDK through SDKAdapter.init() and forwards its life cycle to
 * SDKAdapter. Everything else of SDKAdapter is called by the game script.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // The superclass gets the context SDKAdapter returns, not base, so the activity works on
        // whatever SDKAdapter made of it.
        super.attachBaseContext(SDKAdapter._attachBaseContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes after super.onCreate, so the engine's setup has already run when the SDK starts.
        SDKAdapter.init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SDKAdapter._onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKAdapter._onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKAdapter._onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKAdapter._onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SDKAdapter._onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKAdapter._onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKAdapter._onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKAdapter._onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKAdapter._onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SDKAdapter._onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SDKAdapter._onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SDKAdapter._onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so Back does not finish the activity by itself;
        // what Back does is left wholly to SDKAdapter.backPressed.
        SDKAdapter.backPressed();
    }
}
