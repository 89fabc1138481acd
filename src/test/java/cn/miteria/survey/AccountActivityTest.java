/*
 * Each test starts SurveyServerStandIn on port 0, points both server URLs at it and drives
 * AccountActivity through its number sign-in button, polling with await until the screen reaches
 * each expected state. The first test confirms the sign-in, checks the stored summary and session
 * cookie, then logs out through route. The second test quits the sign-in page and checks the
 * cancel message.
 */
package cn.miteria.survey;

import static org.junit.Assert.*;

import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.device.AccountSession;
import server.SurveyServerStandIn;

/** Number sign-in through the sign-in stand-in, the session check, and logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest extends TestSupport {
    @Test
    public void numberLoginSavesSummaryAndLogoutClearsIt() throws Exception {
        try (SurveyServerStandIn server = new SurveyServerStandIn(0)) {
            prefs().edit().putString("serverUrl", server.url()).putString("accountServerUrl", server.url()).commit();
            ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
            AccountActivity activity = controller.get();
            // Waits up to 10 s for the loading overlay to close before checking that no one is
            // signed in yet.
            await(() -> !activity.overlay.isShowing(), 10_000);
            assertFalse(activity.authenticated);
            button(activity, "本机号码一键登录").performClick();
            await(() -> "请确认本机号码登录".contentEquals(activity.statusView.getText()), 5000);
            // This acts as the user accepting the number on the sign-in page.
            activity.numberAuth.confirm();
            await(() -> activity.authenticated, 10_000);
            JSONObject summary = AccountSession.loadAccountSummary(context, server.url());
            assertNotNull(summary);
            assertEquals("138****0000", summary.getString("phoneMasked"));
            // The session must be held as a coverage_session cookie for the server URL.
            assertTrue(CookieManager.getInstance().getCookie(server.url()).contains("coverage_session="));
            // Routing the logout URL is handled and must remove the stored summary.
            assertTrue(activity.route(server.url() + "/logout", true));
            assertNull(AccountSession.loadAccountSummary(context, server.url()));
            controller.pause().stop().destroy();
        }
    }

    // A cancelled sign-in page is reported with the SDK's message, and no session is made.
    @Test
    public void cancelledNumberLoginShowsMessage() throws Exception {
        try (SurveyServerStandIn server = new SurveyServerStandIn(0)) {
            prefs().edit().putString("serverUrl", server.url()).putString("accountServerUrl", server.url()).commit();
            AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
            button(activity, "本机号码一键登录").performClick();
            await(() -> activity.numberAuth != null && "请确认本机号码登录".contentEquals(activity.statusView.getText()), 5000);
            activity.numberAuth.quitLoginPage();
            await(() -> activity.statusView.getText().toString().startsWith("已取消号码认证"), 5000);
            assertFalse(activity.authenticated);
            // route also returns true for a URL on another host.
            assertTrue(activity.route("https://elsewhere.example/", true));
        }
    }
}
