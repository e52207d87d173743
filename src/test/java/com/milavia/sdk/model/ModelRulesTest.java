/*
 * Checks model rules that need no network: the email flag and login type set by SeaLoginModel, the
 * case-insensitive test-user match, and how a platform's new flag follows its buttons.
 */
package com.milavia.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void loginModelReadsTheEmailFlagFromTheCookiesThirdField() throws Exception {
        SeaLoginModel bound = new SeaLoginModel();
        // The lenient JSON parser takes single quotes and bare keys; a four-field cookie with 1 in
        // the third sets isBindEmail, and the second argument becomes the login type.
        bound.setUserModel(new JSONObject("{uid:'7',username:'ann',token:'t',cookie:'7|ann|1|t'}"), "GameBegin");
        assertTrue(bound.userModel.isBindEmail);
        assertEquals("GameBegin", bound.userModel.logintype);
        SeaLoginModel shortCookie = new SeaLoginModel();
        // With only three fields the flag stays false, even though the third is 1.
        shortCookie.setUserModel(new JSONObject("{uid:'7',cookie:'7|ann|1'}"), "GameBegin");
        assertFalse(shortCookie.userModel.isBindEmail);
        SeaLoginModel missing = new SeaLoginModel();
        // A null object still leaves a user model with a null uid, and marks the result failed
        // with message "fail".
        missing.setUserModel(null, "Facebook");
        assertNull(missing.userModel.uid);
        assertEquals("fail", missing.message);
        assertFalse(missing.isSuccess);
    }

    @Test
    public void testUsersMatchIgnoringCase() {
        ConfigModel config = new ConfigModel();
        config.testUserList.add("Tester01");
        assertTrue(config.isTestUser("tester01"));
        assertFalse(config.isTestUser("tester02"));
        assertFalse(config.isTestUser(null));
    }

    @Test
    public void platformIsNewWhileAnyButtonIsNew() {
        SeaPlatformModel platform = new SeaPlatformModel();
        platform.isNew = true;
        // With no buttons the flag is recomputed to false, whatever it held.
        platform.checkHasNew();
        assertFalse(platform.isNew);
        SeaButtonModel old = new SeaButtonModel();
        SeaButtonModel fresh = new SeaButtonModel();
        fresh.isNew = true;
        platform.buttonslist.add(old);
        platform.buttonslist.add(fresh);
        platform.checkHasNew();
        assertTrue(platform.isNew);
        fresh.isNew = false;
        platform.checkHasNew();
        assertFalse(platform.isNew);
    }
}
