package org.cocos2dx.javascript;

import static com.milavia.sdk.SdkTestSupport.SERVER;
import static com.milavia.sdk.SdkTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milavia.sdk.model.GameModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameAppTest {

    @Test
    public void startsTheSdkAgainstTheServer() {
        AppActivity activity = startGame();
        GameModel model = GameModel.getInstance();
        assertEquals("161", model.gameID);
        assertTrue(model.isInitGBSDK);
        assertEquals("af-dev-key-161", model.configModel.appsFlyerDevKey);
        boolean started = false;
        for (Map<String, String> event : SERVER.events()) {
            started |= "gb_Android_start".equals(event.get("action"));
        }
        assertTrue(started);
    }
}
