/*
 * Checks three utility areas under Robolectric. Preferences storage of the user, saved name and
 * password, account list, cookies, and bulletin and menu timestamps must read back as written. The
 * data-sync manager must let listeners unregister themselves while being notified. Permission
 * requests must ask only for permissions not yet held and report the outcome through a
 * FunSDKListener and a per-code callback. Steps share the application context and the GameModel
 * singleton, so a value saved in one step is seen by the next.
 */
package com.milavia.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.model.FunSDKUserModel;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.util.permissions.GBPermissionUtils;
import com.milavia.sdk.util.synlistener.GBFuncSynManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void preferencesRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Every stored field is given a value, so the round trip below covers each of them.
        FunSDKUserModel user = new FunSDKUserModel();
        user.uid = "7";
        user.userName = "ann";
        user.token = "tok";
        user.cookie = "7|ann|1|tok";
        user.psd = "secret1";
        user.isBindEmail = true;
        user.logintype = "Facebook";
        GBSharedPreferences.saveUser(context, user);
        FunSDKUserModel back = GBSharedPreferences.getUser(context);
        assertEquals(Arrays.asList("7", "ann", "tok", "7|ann|1|tok", "secret1", "Facebook"),
                Arrays.asList(back.uid, back.userName, back.token, back.cookie, back.psd, back.logintype));
        assertTrue(back.isBindEmail);

        HashMap<String, String> namePsd = new HashMap<>();
        namePsd.put("_name", "ann");
        namePsd.put("_psd", "secret1");
        // The two key names decide where the name and password go, and reading with the same names
        // must give back the same map.
        GBSharedPreferences.safeNamePsd(context, namePsd, "_name", "_psd");
        assertEquals(namePsd, GBSharedPreferences.getNamePsd(context, "_name", "_psd"));

        // The copy holds _name and _psd, and bob is added, so three name-to-value pairs must come
        // back in full.
        HashMap<String, String> accounts = new HashMap<>(namePsd);
        accounts.put("bob", "pass22");
        GBSharedPreferences.saveAccountList(context, accounts);
        assertEquals(accounts, GBSharedPreferences.getAccountList(context));

        // One cookie has an attribute after a semicolon, so each string must be kept whole and in
        // order.
        List<String> cookies = Arrays.asList("a=1; Path=/", "b=2");
        GBSharedPreferences.safeCookies(context, cookies);
        assertEquals(cookies, GBSharedPreferences.getCookies(context));
        GBSharedPreferences.clearCookies(context);
        assertTrue(GBSharedPreferences.getCookies(context).isEmpty());
        // Storage that keeps refusing the commit ends the retries.
        SharedPreferences.Editor refusing = (SharedPreferences.Editor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SharedPreferences.Editor.class}, (editor, method, args) -> method.getName().equals("commit") ? false : editor);
        // Any method of this preferences proxy returns the refusing editor, which fits edit().
        SharedPreferences full = (SharedPreferences) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SharedPreferences.class}, (prefs, method, args) -> refusing);
        // Only getSharedPreferences is overridden, so all else still reaches the application
        // context. The step passes when safeCookies returns instead of retrying forever.
        GBSharedPreferences.safeCookies(new ContextWrapper(context) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return full;
            }
        }, cookies);

        // The timestamp query value, 170 here, is what gets compared. It is new until saved, and
        // the same URL is not new afterwards.
        String tips = "http://h/bulletin.html?lang=en&timestamp=170";
        assertTrue(GBSharedPreferences.isNewTipsTimeStamp(context, tips));
        GBSharedPreferences.saveTipsTimeStamp(context, tips);
        assertFalse(GBSharedPreferences.isNewTipsTimeStamp(context, tips));
        // A timestamp of 0 is not reported as new, although 170 is the stored value.
        assertFalse(GBSharedPreferences.isNewTipsTimeStamp(context, "http://h/b.html?timestamp=0"));

        // GameModel is a singleton, so the test sets this value itself before the menu checks read
        // it.
        GameModel.getInstance().showRemindTimeStamp = "0";
        assertTrue(GBSharedPreferences.isMenuTimeStamp(context, "feedback", "170"));
        GBSharedPreferences.saveMenuTimeStamp(context, "feedback", "170");
        assertFalse(GBSharedPreferences.isMenuTimeStamp(context, "feedback", "170"));
        // Saving the feedback menu's stamp also makes it readable as the feedback timestamp.
        assertEquals("170", GBSharedPreferences.getFeedbackTimeStamp(context));
        // A menu stamp of 0 counts as nothing new.
        assertFalse(GBSharedPreferences.isMenuTimeStamp(context, "user", "0"));
    }

    @Test
    public void screensMayUnregisterWhileTheyAreTold() {
        // The manager is a process-wide singleton. Each listener records what*10+index, then
        // removes itself during its own notification.
        GBFuncSynManager manager = GBFuncSynManager.getInstance();
        List<Integer> told = new ArrayList<>();
        GBFuncSynManager.GBFuncSynListener[] listeners = new GBFuncSynManager.GBFuncSynListener[2];
        for (int i = 0; i < 2; i++) {
            final int index = i;
            listeners[i] = what -> {
                told.add(what * 10 + index);
                manager.unRegisterDataSynListener(listeners[index]);
            };
            manager.registerDataSynListener(listeners[i]);
        }
        manager.removeView(0);
        manager.removeView(1);
        // [0, 1] matches removeView(0) telling both listeners with 0 (0*10+0, then 0*10+1). Both
        // are then unregistered, so removeView(1) tells no one. Removing a listener
        // mid-notification must neither skip the second listener nor throw.
        assertEquals(Arrays.asList(0, 1), told);
    }

    @Test
    public void permissionsAskOnlyForWhatIsMissingAndReportTheAnswer() {
        // The activity is fully set up so its shadow records permission requests.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Boolean[] all = new Boolean[1];
        List<Integer> granted = new ArrayList<>();
        FunSDKListener listener = new FunSDKListener() {
            @Override
            public void message(boolean code) {
                all[0] = code;
            }
        };
        // SEND_SMS is granted beforehand, so of the two permissions only READ_PHONE_STATE may be
        // asked for. The listener stays unset until an answer arrives.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        String[] both = {Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE};
        GBPermissionUtils.requestMultiPermissions(activity, both, granted::add, listener);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(asked));
        assertNull(all[0]);
        // A denial fed back under the multi-permission code makes the listener report false and
        // leaves the per-permission callback uncalled.
        GBPermissionUtils.requestPermissionsResult(activity, GBPermissionUtils.CODE_MULTI_PERMISSION, asked,
                new int[]{PackageManager.PERMISSION_DENIED}, granted::add);
        assertFalse(all[0]);
        assertTrue(granted.isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(both);
        // With both permissions held, the BluePay request reports code 102 to the callback at
        // once, and a null listener is accepted.
        GBPermissionUtils.requestBluePayPermissions(activity, granted::add, null);
        assertEquals(Arrays.asList(102), granted);
    }
}
