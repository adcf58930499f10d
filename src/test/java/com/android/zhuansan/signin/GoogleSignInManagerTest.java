/*
 * Drives GoogleSignInManager through its static AN_ entry points under Robolectric and checks the
 * messages it sends back through GameHost. Each call runs in a proxy activity from
 * GameHost.startProxy(), which the tests expect to be finishing after it answers. The signIn
 * helper calls AN_Init first, then plays the sign-in screen by feeding the intent the proxy
 * started back to it with the given extras. Expected messages are M followed by a code and
 * "|"-separated fields.
 */
package com.android.zhuansan.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.rallalia.lazarus.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInManagerTest {
    private static final String M = "ZST_GoogleSignInManager.OnSignInFinished: ";

    @Before
    public void setUp() throws Exception {
        GameHost.start();
        // Drops the singleton through reflection so every test begins with no initialised
        // instance, as the code-17 test needs.
        ReflectionHelpers.setStaticField(GoogleSignInManager.class, "_instance", null);
    }

    /** AN_Init and AN_SignIn, and the sign-in screen's answer; returns the proxy. */
    private static Activity signIn(Intent answer) throws Exception {
        GoogleSignInManager.AN_Init("1234-game.apps.googleusercontent.com");
        assertTrue(GameHost.startProxy().isFinishing());
        GoogleSignInManager.AN_SignIn();
        Activity proxy = GameHost.startProxy();
        Intent screen = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignIn.SIGN_IN_ACTION, screen.getAction());
        // The result code follows the extras: an answer with an "id" is RESULT_OK, any other, such
        // as the 12501 failure, is RESULT_CANCELED.
        shadowOf(proxy).receiveResult(screen, answer.hasExtra("id") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        return proxy;
    }

    @Test
    public void signInBeforeInitAnswers17AndClosesTheProxy() throws Exception {
        GoogleSignInManager.AN_SignIn();
        assertTrue(GameHost.startProxy().isFinishing());
        assertEquals(List.of(M + "17|Initialization method not executed"), GameHost.messages());
    }

    @Test
    public void signInAnswersTheAccountAndClosesTheProxy() throws Exception {
        Activity proxy = signIn(new Intent().putExtra("id", "1098").putExtra("idToken", "eyJ-token")
                .putExtra("email", "player@example.com").putExtra("photoUrl", "https://example.com/p.png"));
        // Fields after the text are id, idToken, email, photo URL and the granted scopes, here
        // [profile, email].
        assertEquals(List.of(M + "0|SIGN IN SUCCESS|1098|eyJ-token|player@example.com|https://example.com/p.png|[profile, email]"),
                GameHost.messages());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void failedSignInAnswersCodeAndMessage() throws Exception {
        // The status code becomes the message code and the status message its text.
        Activity proxy = signIn(new Intent().putExtra("statusCode", 12501).putExtra("statusMessage", "Sign in cancelled"));
        assertEquals(List.of(M + "12501|Sign in cancelled"), GameHost.messages());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void signOutForgetsTheAccountAndClosesTheProxy() throws Exception {
        signIn(new Intent().putExtra("id", "1098"));
        GoogleSignInManager.AN_SignOut();
        assertTrue(GameHost.startProxy().isFinishing());
        // The account is checked only after GameHost.idle(); the sign-out message is not asserted,
        // only that the proxy finished and no account remains.
        GameHost.idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(GameHost.start()));
    }
}
