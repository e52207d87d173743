/*
 * Drives the floating button from login to hide. After the tips page is closed, the button
 * appears. A tap opens a menu of two items, and the first item opens the user page in the SDK web
 * view. Closing that page brings the button back, and hideFloatingButton removes it. Main looper
 * time is advanced by hand because the button's show steps are posted with delays.
 */
package com.milavia.sdk.ui.floating;

import static com.milavia.sdk.SdkTestSupport.SERVER;
import static com.milavia.sdk.SdkTestSupport.await;
import static com.milavia.sdk.SdkTestSupport.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.milavia.sdk.FunSDK;
import com.milavia.sdk.R;
import com.milavia.sdk.ui.webview.SeaProgressWebView;
import com.milavia.sdk.ui.webview.WebViewTipsManager;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatJobsTest {

    /**
     * Sends a down and an up at the same instant and at the same point (5, 5). That yields a tap,
     * which the test below uses to open the menu.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * Reads the private items list by reflection, so renaming or retyping that field breaks this
     * helper.
     */
    @SuppressWarnings("unchecked")
    private static List<RelativeLayout> items(GBFloatMenu menu) throws ReflectiveOperationException {
        Field items = GBFloatMenu.class.getDeclaredField("items");
        items.setAccessible(true);
        return (List<RelativeLayout>) items.get(menu);
    }

    /** Lets the SDK finish showing the button: it counts it as shown 200 ms after it appears,
     * and a show it has asked for comes 500 ms and 200 ms later. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void floatingButtonOpensTheMenuAndItsPagesAndHides() throws Exception {
        AppActivity activity = loggedIn();
        await(() -> WebViewTipsManager.isShowWebView);
        View close = activity.findViewById(R.id.btn_tips_webview_close);
        close.performClick();
        close.performClick();
        GBFloatMenu menu = GBFloatMenu.getInstance();
        // The button is shown asynchronously after the tips page closes, so its visibility is
        // awaited.
        await(() -> menu.mRelativeLayout != null && menu.mRelativeLayout.getVisibility() == View.VISIBLE);
        GBFloatButton button = (GBFloatButton) menu.mRelativeLayout;
        settle();
        // The text only shows after settle has let the delayed show steps run.
        assertEquals(View.VISIBLE, button.textView.getVisibility());

        tap(button);
        List<RelativeLayout> items = items(menu);
        // Two items: the first a plain layout, the second a GBFloatButton whose image is visible.
        assertEquals(2, items.size());
        assertEquals(View.VISIBLE, items.get(0).getVisibility());
        assertEquals(View.VISIBLE, ((GBFloatButton) items.get(1)).imageView.getVisibility());
        items.get(0).performClick();
        SeaProgressWebView web = activity.findViewById(R.id.gbwebview);
        assertEquals(SERVER.baseUrl() + "/static/user.html", shadowOf(web).getLastLoadedUrl());
        activity.findViewById(R.id.btn_webview_close).performClick();
        // Closing the page restores the button asynchronously; settle then lets its delayed show
        // finish before the hide is asked for.
        await(() -> button.getVisibility() == View.VISIBLE);
        settle();

        FunSDK.getInstance().hideFloatingButton();
        await(() -> button.getVisibility() == View.GONE);
        assertTrue(!button.isShown());
    }
}
