/*
 * Checks the input rules of the login, register, change-password, set-password and retrieve
 * screens. Each case fills fields, clicks the submit button and compares the latest toast text.
 * Two cases lay the window out taller than its frame, as an open keyboard does, and check that the
 * form scrolls.
 */
package com.milavia.sdk.ui.login;

import static com.milavia.sdk.SdkTestSupport.click;
import static com.milavia.sdk.SdkTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.EditText;

import com.milavia.sdk.R;
import com.milavia.sdk.http.HttpURL;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InputChecksTest {

    private AppActivity mActivity;

    /**
     * Puts values[i] into fields[i], so values needs at least fields.length entries in the same
     * order. Toasts are reset before the click, so a null result means the click showed no toast.
     */
    private String toastAfter(int button, int[] fields, String... values) {
        for (int i = 0; i < fields.length; i++) {
            ((EditText) mActivity.findViewById(fields[i])).setText(values[i]);
        }
        ShadowToast.reset();
        click(mActivity.findViewById(button));
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lays the window out 800 px below its visible frame, as an open keyboard does, and returns
     * how far the form then scrolled. */
    private int scrollUnderKeyboard(int formId) {
        View window = mActivity.findViewById(formId).getRootView();
        // Only the height grows, by 800 px; the width is kept.
        window.layout(0, 0, window.getWidth(), window.getHeight() + 800);
        // Dispatched by hand so the form's global layout listeners react to the new size at once.
        window.getViewTreeObserver().dispatchOnGlobalLayout();
        return mActivity.findViewById(formId).getScrollY();
    }

    @Test
    public void accountLoginChecksNameAndPassword() {
        mActivity = startGame();
        new SeaLogin().initGBLogin(mActivity, null);
        int[] fields = {R.id.gb_login_username, R.id.gb_login_psd};
        int login = R.id.gb_gamebegin_account;
        assertEquals("Please enter your account name", toastAfter(login, fields, "", "secret1"));
        // A 2-character name and, on the next line, a 31-character name both fail the length
        // check.
        assertEquals("The account name has the wrong length", toastAfter(login, fields, "ab", "secret1"));
        assertEquals("The account name has the wrong length", toastAfter(login, fields, "a234567890123456789012345678901", "secret1"));
        assertEquals("Please enter your password", toastAfter(login, fields, "anne", ""));
        // A 5-character password is below the 6 to 20 range.
        assertEquals("The password must be 6 to 20 characters", toastAfter(login, fields, "anne", "12345"));
        assertNotEquals(0, scrollUnderKeyboard(R.id.gb_login_gamebegin));
    }

    @Test
    public void registerChecksPrivacyAndTheShorterNameLimit() {
        mActivity = startGame();
        new SeaRegister6().initGBRegister(mActivity, null, true);
        int[] fields = {R.id.gb_login_register_username, R.id.gb_login_register_psd};
        int register = R.id.gb_register_btn;
        // A 21-character name already fails on the register screen, which is the shorter limit the
        // test name refers to.
        assertEquals("The account name has the wrong length", toastAfter(register, fields, "a23456789012345678901", "secret1"));
        // Clicking the box here toggles the agreement off, so the next submit is refused for the
        // policy rather than for the name.
        mActivity.findViewById(R.id.gb_register_check_box_bg).performClick();
        assertEquals("Please agree to the privacy policy first", toastAfter(register, fields, "anne", "secret1"));
    }

    @Test
    public void passwordScreenAndRetrieveScreenCheckTheirFields() {
        mActivity = startGame();
        // The change-password screen is opened only to check its scrolling; its back button then
        // leaves it.
        new SeaChangePassword().initGBRegister(mActivity, null, "a@example.com", "123456", HttpURL.EmailType.RigisterEmail);
        assertNotEquals(0, scrollUnderKeyboard(R.id.gb_login_gamebegin_register));
        click(mActivity.findViewById(R.id.gb_register_psd_back));
        new SeaRigisterPassword().initGBRegister(mActivity, null, "a@example.com", "123456", HttpURL.EmailType.ResetPsd);
        int[] fields = {R.id.gb_register_psd, R.id.gb_register_repeat_psd};
        // Two different passwords are refused with a toast.
        assertEquals("The two passwords are not the same", toastAfter(R.id.gb_gregister_sign_up, fields, "secret1", "secret2"));
        new SeaRetrievePsd().initRetrievePsd(mActivity, null);
        // A value without the form of an address is refused before moving on.
        assertEquals("Please enter a correct e-mail address",
                toastAfter(R.id.gb_login_retrieve_next_btn, new int[]{R.id.gb_login_retrieve_edit}, "not-an-address"));
    }
}
