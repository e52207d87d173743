/*
 * Checks how URLConnectionHelper builds a request's query and signature, that a refused connection
 * ends in the error toast, and the numeric ids of HttpURL.EmailType.
 */
package com.milavia.sdk.http;

import static com.milavia.sdk.SdkTestSupport.await;
import static com.milavia.sdk.SdkTestSupport.click;
import static com.milavia.sdk.SdkTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.milavia.sdk.R;
import com.milavia.sdk.model.FunSDKUserModel;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.ui.login.SeaRetrievePsd;
import com.milavia.sdk.util.GBMD5;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {

    /**
     * Splits the query at each & and at the first = only, URL-decodes each value and keeps the
     * query's order, so the signature can be recomputed in it; a pair with no = would throw.
     */
    private static Map<String, String> parse(String query) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(kv[0], java.net.URLDecoder.decode(kv[1], "UTF-8"));
        }
        return values;
    }

    @Test
    public void parametersAreSortedEncodedSignedAndCarryTheUidOnlyWhenLoggedIn() throws Exception {
        // Sets the model's fields directly, without starting the game.
        GameModel model = GameModel.getInstance();
        model.sdkSecret = "s3cret";
        model.gameID = "161";
        model.userModel = null;
        Map<String, String> params = new TreeMap<>();
        params.put("b", "x y&z");
        params.put("B", "1");
        String query = URLConnectionHelper.makeUrlParam(params);
        // Keys come out in code-point order with the helper's own parameters mixed in: "B" is 66,
        // below every lowercase letter, so it leads and advertisingId follows.
        assertTrue(query.startsWith("B=1&advertisingId="));
        // The value is form-encoded: the space becomes + and the & becomes %26.
        assertTrue(query.contains("&b=x+y%26z&"));
        Map<String, String> sent = parse(query);
        assertFalse(sent.containsKey("uid"));
        assertEquals("161", sent.get("gameId"));
        assertEquals("7.2.9", sent.get("sdkVr"));
        // The signature is the MD5 of every other decoded value in sent order, each followed by #,
        // then the secret; for the values 1 and x y&z alone that would be md5("1#x y&z#s3cret").
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> entry : sent.entrySet()) {
            if (!entry.getKey().equals("signature")) {
                signed.append(entry.getValue()).append('#');
            }
        }
        assertEquals(GBMD5.md5String(signed + "s3cret"), sent.get("signature"));

        // An empty uid is left out just like a missing user; only a non-empty one is sent.
        model.userModel = new FunSDKUserModel();
        model.userModel.uid = "";
        assertFalse(parse(URLConnectionHelper.makeUrlParam(null)).containsKey("uid"));
        model.userModel.uid = "1042";
        assertEquals("1042", parse(URLConnectionHelper.makeUrlParam(null)).get("uid"));
    }

    @Test
    public void aServerThatDoesNotAnswerShowsTheError() throws Exception {
        AppActivity activity = startGame();
        Field host = HttpURL.class.getDeclaredField("URL_SDK");
        host.setAccessible(true);
        Object real = host.get(null);
        int closed;
        // Binds a free port and closes it at once, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        host.set(null, "http://127.0.0.1:" + closed);
        try {
            new SeaRetrievePsd().initRetrievePsd(activity, null);
            ((EditText) activity.findViewById(R.id.gb_login_retrieve_edit)).setText("nobody@example.com");
            click(activity.findViewById(R.id.gb_login_retrieve_next_btn));
            await(() -> "error".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restores the real host, which is static and outlives the test.
            host.set(null, real);
        }
    }

    @Test
    public void emailTypeIdsAsSentToTheServer() {
        assertEquals(0, HttpURL.EmailType.ResetPsd.Id());
        assertEquals(3, HttpURL.EmailType.BindEmail.Id());
        assertEquals(4, HttpURL.EmailType.RigisterEmail.Id());
        assertEquals(100, HttpURL.EmailType.Login.Id());
    }
}
