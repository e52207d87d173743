package org.cocos2dx.javascript;

import static com.milavia.sdk.SdkTestSupport.await;
import static com.milavia.sdk.SdkTestSupport.evals;
import static com.milavia.sdk.SdkTestSupport.startGame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milavia.sdk.R;
import com.milavia.sdk.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (mvn -q test -Dtest=StartGame): launches the game app under Robolectric
 * against the SDK server stand-in, plays the game script's part (initPackageInfo, then login), and
 * prints what is on screen once the login screen is up, then what the game script received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() {
        System.out.println("SDK server stand-in: " + SdkTestSupport.SERVER.baseUrl());
        AppActivity activity = startGame();
        SDKAdapter.initPackageInfo();
        SDKAdapter.login();
        await(() -> activity.findViewById(R.id.gb_login_account) != null);
        System.out.println("On screen:");
        print(activity.getWindow().getDecorView(), "  ");
        System.out.println("Game script received:");
        for (String js : evals()) {
            System.out.println("  " + js);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
            }
        }
    }
}
