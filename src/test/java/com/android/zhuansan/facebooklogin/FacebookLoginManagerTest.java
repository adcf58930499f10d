/*
 * Drives FacebookLoginManager through its static AN_ entry points under Robolectric and checks the
 * messages it sends back through GameHost. Each call runs in a proxy activity that
 * GameHost.startProxy() hands back, and the tests expect that proxy to be finishing once the
 * answer is sent. The login helper plays the part of the Facebook login screen: it reads the
 * intent the proxy started for a result and feeds it back with a result code and extras. Expected
 * messages are M followed by a numeric code, a text and any fields, all joined with "|".
 */
package com.android.zhuansan.facebooklogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.rallalia.lazarus.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginManagerTest {
    /**
     * Prefix of every message; the rest is code and fields, e.g. "0|Login
     * Success|10224|EAAB-token".
     */
    private static final String M = "ZST_FacebookLoginManager.OnLoginFinished: ";

    @Before
    public void setUp() throws Exception {
        GameHost.start();
        // Clears any token left by an earlier test, since a stored unexpired token makes AN_Login
        // answer without showing the screen, and login() would then have no started intent to
        // read.
        AccessToken.setCurrentAccessToken(null);
        FacebookLoginManager.AN_Init();
        assertTrue(GameHost.startProxy().isFinishing());
    }

    /** AN_Login, and the login screen's answer; returns the proxy. */
    private static Activity login(int resultCode, Intent answer) throws Exception {
        FacebookLoginManager.AN_Login();
        Activity proxy = GameHost.startProxy();
        Intent screen = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.LOGIN_ACTION, screen.getAction());
        // The screen must ask for exactly one permission, public_profile.
        assertEquals(List.of("public_profile"), screen.getStringArrayListExtra("permissions"));
        shadowOf(proxy).receiveResult(screen, resultCode, answer);
        return proxy;
    }

    private static Intent user(long expires) {
        return new Intent().putExtra("user_id", "10224").putExtra("access_token", "EAAB-token").putExtra("expires", expires);
    }

    @Test
    public void loginAnswersUserAndTokenAndClosesTheProxy() throws Exception {
        Activity proxy = login(Activity.RESULT_OK, user(System.currentTimeMillis() + 3600000));
        // The tests expect messages() to hold only what arrived since its previous call, as the
        // two separate single-message checks in the next test show.
        assertEquals(List.of(M + "0|Login Success|10224|EAAB-token"), GameHost.messages());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void cancelAndErrorAnswerTheirCodes() throws Exception {
        Activity cancelled = login(Activity.RESULT_CANCELED, null);
        assertEquals(List.of(M + "1|Cancel Login"), GameHost.messages());
        // A RESULT_OK answer that carries an "error" extra still counts as an error, code 2, not a
        // success.
        Activity failed = login(Activity.RESULT_OK, new Intent().putExtra("error", "network"));
        assertEquals(List.of(M + "2|Login Error"), GameHost.messages());
        assertTrue(cancelled.isFinishing() && failed.isFinishing());
    }

    @Test
    public void storedTokenSkipsTheScreenUntilItExpiresOrLogout() throws Exception {
        // The token stays valid for one more hour (3,600,000 ms), so the next AN_Login should
        // reuse it.
        login(Activity.RESULT_OK, user(System.currentTimeMillis() + 3600000));
        FacebookLoginManager.AN_Login();
        Activity proxy = GameHost.startProxy();
        // The second success comes with no screen answered.
        assertEquals(2, GameHost.messages().size());
        assertTrue(proxy.isFinishing());

        FacebookLoginManager.AN_Logout();
        assertTrue(GameHost.startProxy().isFinishing());
        assertNull(AccessToken.getCurrentAccessToken());
        // A token that expired 1000 ms ago does not skip the screen, which login() would otherwise
        // fail on; since that token is stored already expired, the cancelled login after it gets
        // the screen too.
        login(Activity.RESULT_OK, user(System.currentTimeMillis() - 1000));
        login(Activity.RESULT_CANCELED, null);
    }
}
