/*
 * Checks the bridge that lets page script call Java under Robolectric. A JsCallJava built over
 * Page exposes, under the name PAGE, the static methods whose first parameter is a WebView, so
 * notForPages is left out. It runs calls given as JSON text and answers each with JSON holding a
 * code and a result. Unknown methods, wrong argument counts, thrown exceptions and unparsable
 * input give 500 instead of crashing.
 */
package com.milavia.sdk.ui.webview.jsjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeRulesTest {

    public static class Page {
        /**
         * Applying the callback makes the bridge load javascript:PAGE.callback(id, ...) into the
         * view, where id is the number the page sent in the function argument's slot.
         */
        public static String echo(WebView view, String text, int times, boolean loud, JsCallback done) throws Exception {
            done.apply(text, times);
            return loud ? text.toUpperCase() : text;
        }

        public static void fail(WebView view) {
            throw new IllegalStateException("page error");
        }

        public static void notForPages(String text) {
        }
    }

    @Test
    public void callsRunTheMethodAndAnswerErrorsWithoutACrash() throws Exception {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        JsCallJava bridge = new JsCallJava("PAGE", Page.class);
        String js = bridge.getPreloadInterfaceJS();
        assertTrue(js.contains("\"echo\"") && js.contains("w.PAGE=o"));
        assertFalse(js.contains("notForPages"));

        // The function slot carries callback id 3. So echo gets 'hi', 2 and true, returns HI, and
        // loads PAGE.callback(3,"hi",2).
        JSONObject ok = new JSONObject(bridge.call(view,
                "{method:'echo',types:['string','number','boolean','function'],args:['hi',2,true,3]}"));
        assertEquals(200, ok.getInt("code"));
        assertEquals("HI", ok.getString("result"));
        assertEquals("javascript:PAGE.callback(3,\"hi\",2);", shadowOf(view).getLastLoadedUrl());

        assertEquals(500, new JSONObject(bridge.call(view, "{method:'missing',types:[],args:[]}")).getInt("code"));
        // echo needs four arguments, so a single one gets code 500 rather than an exception.
        assertEquals(500, new JSONObject(bridge.call(view, "{method:'echo',types:['string'],args:['hi']}")).getInt("code"));
        JSONObject thrown = new JSONObject(bridge.call(view, "{method:'fail',types:[],args:[]}"));
        assertTrue(thrown.getString("result").contains("page error"));
        assertEquals(500, new JSONObject(bridge.call(view, "not json")).getInt("code"));
        // With no bridge object, a page's prompt gets the default handling.
        assertFalse(new InjectedChromeClient(null, Page.class).onJsPrompt(view, "", "{}", "", new JsPromptResult(done -> { })));
    }
}
