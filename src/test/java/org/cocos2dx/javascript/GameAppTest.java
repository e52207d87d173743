/*
 * Runs the game activity under Robolectric against the local SDK server shared through
 * SdkTestSupport. It checks what the SDK does on start, on an update notice, on the back key, with
 * an OBB file, and with data the game script emits. Progress is observed from outside: server
 * events by action name, JavaScript handed to the game script (evals), dialogs and started
 * activities. Each is waited for with await because the work runs off the test thread. Any change
 * to the server's game JSON is made under the SERVER lock and undone in a finally block, since
 * every test shares SERVER.
 */
package org.cocos2dx.javascript;

import static com.milavia.sdk.SdkTestSupport.SERVER;
import static com.milavia.sdk.SdkTestSupport.await;
import static com.milavia.sdk.SdkTestSupport.evals;
import static com.milavia.sdk.SdkTestSupport.loggedIn;
import static com.milavia.sdk.SdkTestSupport.serverGame;
import static com.milavia.sdk.SdkTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Environment;

import com.milavia.sdk.FunSDK;
import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.SdkTestSupport;
import com.milavia.sdk.http.request.SeaHttpUpdateRequest;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.ui.webview.WebViewManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameAppTest {

    /** The actions the server recorded since the given count of events. */
    private static List<String> actions(int from) {
        List<String> actions = new ArrayList<>();
        List<Map<String, String>> events = SERVER.events();
        // Only events from the given index on are read, so earlier tests and steps don't count.
        // The index must not exceed the current size, or subList throws.
        for (Map<String, String> event : events.subList(from, events.size())) {
            actions.add(event.get("action"));
        }
        return actions;
    }

    @Test
    public void startsTheSdkAgainstTheServer() throws Exception {
        // Counting events before the start limits the check to this start's actions.
        int from = SERVER.events().size();
        AppActivity activity = startGame();
        await(() -> actions(from).contains("gb_Android_start") && actions(from).contains("gb_wakeup"));
        GameModel model = GameModel.getInstance();
        // These values come from the server's game config: game 161, its AppsFlyer key and its
        // product list.
        assertEquals("161", model.gameID);
        assertEquals("af-dev-key-161", model.configModel.appsFlyerDevKey);
        assertTrue(model.configModel.productList.contains("com.piratewarriors.android.gem60"));
        assertEquals("en", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        android.util.DisplayMetrics metrics = activity.getApplication().getResources().getDisplayMetrics();
        // The display is scaled so that its width is about 750 density-independent pixels. The
        // delta of 1 allows for rounding.
        assertEquals(750f, metrics.widthPixels / metrics.density, 1f);
        // A rotation reaches the running game: the SDK is not started a second time.
        Configuration land = new Configuration(Resources.getSystem().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The rotation must yield this same activity, not a new one.
        assertSame(activity, SdkTestSupport.sGame.configurationChange(land).get());
        // A config whose view has no margin array still completes, with no margins.
        JSONObject view = serverGame().getJSONObject("config").getJSONObject("view");
        Object margin;
        // The JSON is also read by the server's threads, so it is changed only while holding
        // SERVER's lock.
        synchronized (SERVER) {
            margin = view.remove("margin");
        }
        // The finally puts the margin back, so later tests see the full config even if this check
        // fails.
        try {
            startGame();
            // An empty Rect means all four margins are 0.
            assertEquals(new Rect(), GameModel.getInstance().configModel.marginRect);
        } finally {
            synchronized (SERVER) {
                view.put("margin", margin);
            }
        }
    }

    @Test
    public void updatePromptOpensTheDownload() throws Exception {
        AppActivity activity = startGame();
        // The notice appears only after the update request finishes, so the test waits for it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.0.1 is out. Download it now?", shadowOf(dialog).getMessage().toString());
        // The positive button must open the server's download page with an ACTION_VIEW intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(SERVER.baseUrl() + "/static/download.html", download.getDataString());
        // Versions compare part by part as numbers: 1.0.10 is newer than 1.0.9.
        JSONObject update = serverGame().getJSONObject("update");
        // With the game at 1.0.9 and the server at 1.0.10, comparing as text would rank 1.0.10
        // older ('1' < '9' at the fifth character). Comparing as numbers gives 10 > 9, so a new
        // dialog must appear.
        GameModel.getInstance().gameVersion = "1.0.9";
        synchronized (SERVER) {
            update.put("version", "1.0.10");
        }
        try {
            new SeaHttpUpdateRequest().request(activity);
            // Waiting for a dialog other than the first shows a second notice was raised.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        } finally {
            synchronized (SERVER) {
                // Restores the version the first part of this test and other tests expect.
                update.put("version", "1.0.1");
            }
        }
    }

    @Test
    public void backKeyGoesToTheGameScriptAndTheSdkShowsTheExitDialog() throws Exception {
        AppActivity activity = loggedIn();
        // The back key is handed to the game script as sdkApi.andoirdBackPressed() instead of
        // closing the activity.
        activity.onBackPressed();
        await(() -> evals().contains("sdkApi.andoirdBackPressed();"));

        // With the personal web view open, the first SDK back press closes it. The second, with
        // nothing open, shows the exit dialog.
        FunSDK.getInstance().personal(activity);
        FunSDK.getInstance().backPressed(new FunSDKListener() {
        });
        assertFalse(WebViewManager.getInstance().isShowWebView);
        FunSDK.getInstance().backPressed(new FunSDKListener() {
        });
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit the game?", shadowOf(exit).getMessage().toString());
        assertEquals("Exit", exit.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void obbIsUnpackedForTheGameScript() throws Exception {
        AppActivity activity = startGame();
        SDKAdapter.initPackageInfo();
        // initPackageInfo must send the package info string as the very first eval.
        assertTrue(evals().get(0).startsWith("sdkApi.packageInfo = 'com.milavia.sdk-1.0.0-1';"));
        assertFalse(SDKAdapter.isObbExists());
        // Creating the file at this path is what makes isObbExists turn true.
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.milavia.sdk/main.1.com.milavia.sdk.obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // A directory entry and a file inside it check that both kinds are unpacked.
            zip.putNextEntry(new ZipEntry("res/"));
            zip.putNextEntry(new ZipEntry("res/map.json"));
            zip.write("{\"isle\":1}".getBytes("UTF-8"));
        }
        assertTrue(SDKAdapter.isObbExists());
        File temp = new File(activity.getCacheDir(), "obb");
        // unZipObb writes the entries under the given directory, then tells the script
        // sdkApi.next().
        SDKAdapter.unZipObb(temp.getPath());
        assertEquals("{\"isle\":1}", new String(Files.readAllBytes(new File(temp, "res/map.json").toPath()), "UTF-8"));
        await(() -> evals().contains("sdkApi.next();"));
        // An entry that climbs out of the target directory is refused, and the script still goes on.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("../outside.json"));
            zip.write("{}".getBytes("UTF-8"));
        }
        // ../outside.json would land in the cache directory beside temp. It must not appear, and
        // next() must still be sent, so the count reaches 2.
        SDKAdapter.unZipObb(temp.getPath());
        assertFalse(new File(activity.getCacheDir(), "outside.json").exists());
        await(() -> Collections.frequency(evals(), "sdkApi.next();") == 2);
    }

    @Test
    public void emitDataTracksUpdatesGuidesAndTheRole() throws Exception {
        loggedIn();
        int from = SERVER.events().size();
        // The three messages together must produce the four actions awaited below. Type 4 carries
        // the role's server, id, name and level.
        SDKAdapter.emitData("{\"type\":1}");
        SDKAdapter.emitData("{\"type\":6}");
        SDKAdapter.emitData("{\"type\":4,\"serverId\":\"s9\",\"playerId\":\"p1\",\"playerName\":\"Ann\",\"playerLevel\":\"12\"}");
        await(() -> actions(from).contains("play") && actions(from).contains("gb_Android_level")
                && actions(from).contains("gb_Android_start_update") && actions(from).contains("gb_Android_end_guide"));
        // The role's serverId is kept in GameModel, and its level 12 reaches the server as the
        // gb_Android_level value.
        assertEquals("s9", GameModel.getInstance().serverId);
        assertTrue(SERVER.events().stream().skip(from).anyMatch(event -> "12".equals(event.get("gb_Android_level"))));
    }
}
