/*
 * Hosts the account server's web pages in a WebView beneath a status line and buttons for one-tap
 * number login and logout. Startup resets the cookies. Then verifyThenLoad checks the session on a
 * worker thread and posts the outcome to the main thread. There onVerified sets the authenticated
 * flag, which route uses to decide which navigations the WebView may follow. Number login hands
 * its token to the server, applies the returned cookies and rechecks the session through the same
 * path.
 */
package cn.miteria.survey;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;

import app.device.AccountSession;
import app.device.InstallationId;
import app.device.LoadingOverlay;
import app.device.LocalizedActivity;
import app.device.Localizer;
import app.device.SampleSyncClient;
import app.device.SessionCookies;
import numberauth.NumberAuthSdk;

/** The account console in a WebView, with session checks, number login and logout. */
public class AccountActivity extends LocalizedActivity {
    /**
     * Worker threads post their results through this main-looper handler, because views may only
     * be touched on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    String origin, deviceId;
    /**
     * Set only by onVerified and cleared by logout; route passes it to the navigation policy.
     */
    boolean authenticated;
    WebView webView;
    TextView statusView;
    LoadingOverlay overlay;
    NumberAuthSdk numberAuth;
    final AccountAuthenticator authenticator = new AccountAuthenticator();
    final NumberAuthClient numberClient = new NumberAuthClient();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        origin = SampleSyncClient.resolveAccountServerUrl(prefs);
        deviceId = InstallationId.loadOrCreateId(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(this);
        JSONObject summary = AccountSession.loadAccountSummary(this, origin);
        statusView.setText(summary == null ? Localizer.translate(this, "未登录")
                : summary.optString("username") + " · " + summary.optString("phoneMasked") + " · " + summary.optString("emailMasked"));
        column.addView(statusView);
        Button number = new Button(this);
        number.setText(Localizer.translate(this, "本机号码一键登录"));
        number.setOnClickListener(view -> startNumberLogin());
        column.addView(number);
        Button logout = new Button(this);
        logout.setText(Localizer.translate(this, "退出登录"));
        logout.setOnClickListener(view -> logout());
        column.addView(logout);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return route(request.getUrl().toString(), request.isForMainFrame());
            }
            @Override public void onPageFinished(WebView view, String url) {
                // The login script is injected after every finished page, as long as an
                // installation id was loaded.
                if (deviceId != null) view.evaluateJavascript(NavigationPolicy.loginScript(origin, deviceId), null);
            }
        });
        FrameLayout frame = new FrameLayout(this);
        frame.addView(webView);
        overlay = new LoadingOverlay(this, this::finish);
        frame.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        column.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(column);
        // The session is checked only after the cookie reset succeeds; if the reset fails, the
        // overlay shows an error and nothing is loaded.
        SessionCookies.resetCookies(() -> verifyThenLoad(origin), () -> overlay.showError(Localizer.translate(this, "登录状态保存失败，请重试")));
    }

    // Returns true when the WebView must not load the address itself.
    boolean route(String url, boolean mainFrame) {
        // Account pages and subframes load normally. A logout link logs out locally. A handoff
        // address is verified first and then loaded. Every other address is blocked.
        switch (NavigationPolicy.classifyNavigation(origin, url, authenticated, mainFrame)) {
            case SUBFRAME: case ACCOUNT: return false;
            case LOGOUT: logout(); return true;
            case HANDOFF: verifyThenLoad(url); return true;
            default: return true;
        }
    }

    // Checks the session cookie with the server behind the overlay, then loads the page.
    void verifyThenLoad(String url) {
        overlay.showVerifying();
        // The cookie is read on the main thread before the worker starts, so the check uses the
        // cookies present when the request was made.
        String cookie = CookieManager.getInstance().getCookie(origin);
        new Thread(() -> {
            AccountAuthenticator.AuthResult result = authenticator.checkAccount(origin, cookie);
            handler.post(() -> onVerified(result, url));
        }, "account-check").start();
    }

    void onVerified(AccountAuthenticator.AuthResult result, String url) {
        // An unavailable server leaves the overlay showing its error and loads nothing. A rejected
        // session is wiped locally and, like any status other than authenticated, falls through to
        // the login page.
        authenticated = result.status == AccountAuthenticator.AuthStatus.AUTHENTICATED;
        if (authenticated) {
            AccountSession.saveAccountSummary(this, origin, result.account);
            statusView.setText(result.username);
        } else if (result.status == AccountAuthenticator.AuthStatus.REJECTED) {
            AccountSession.invalidateAccount(this);
            statusView.setText(Localizer.translate(this, "未登录"));
        } else if (result.status == AccountAuthenticator.AuthStatus.UNAVAILABLE) {
            overlay.showError(Localizer.translate(this, "账号服务器暂不可用"));
            return;
        }
        overlay.hide();
        webView.loadUrl(authenticated ? url : origin + "/login");
    }

    void startNumberLogin() {
        numberAuth = new NumberAuthSdk(this);
        numberAuth.getLoginToken((code, token) -> {
            // The client's cancelled flag goes into the classification along with the code.
            // Environment and ignored codes change nothing, and every code not handled below shows
            // its translated message with the code appended.
            switch (NumberAuthCodes.classify(code, numberClient.cancelled)) {
                case ENV_READY: case IGNORE: break;
                case PAGE_READY: statusView.setText(Localizer.translate(this, "请确认本机号码登录")); break;
                case TOKEN: sendNumberToken(token); break;
                default: statusView.setText(Localizer.translate(this, NumberAuthCodes.messageFor(code)) + NumberAuthCodes.codeSuffix(code));
            }
        });
    }

    void sendNumberToken(String token) {
        overlay.showVerifying();
        String cookies = CookieManager.getInstance().getCookie(origin);
        new Thread(() -> {
            NumberAuthClient.AuthResult result = numberClient.requestNumberAuth(origin, deviceId, token, cookies);
            handler.post(() -> onNumberResult(result));
        }, "number-auth").start();
    }

    @SuppressWarnings("unchecked")
    void onNumberResult(NumberAuthClient.AuthResult result) {
        if (result.status != NumberAuthClient.AuthStatus.SUCCESS) {
            overlay.showError(Localizer.translate(this, "号码认证未完成，请重试或使用短信或密码登录。"));
            return;
        }
        // A successful reply that carries a non-empty token means the number has no account yet;
        // no cookies are applied, and the status line asks the user to register in the page.
        if (!result.token.isEmpty()) {
            overlay.hide();
            statusView.setText(Localizer.translate(this, "此号码尚未绑定账号，请在网页中完成注册"));
            return;
        }
        // The activity's not-finishing state is passed as the condition for applying the cookies.
        // The callback is posted to the main thread and, when the cookies were applied, rechecks
        // the session from the origin.
        SessionCookies.applyCookiesWhen(origin, (List<String>) result.cookies, () -> !isFinishing(), () -> true,
                applied -> handler.post(() -> { if (applied) verifyThenLoad(origin); else overlay.showError(Localizer.translate(this, "登录状态保存失败，请重试")); }));
    }

    void logout() {
        authenticated = false;
        // The flag is reset before the login page loads, so route treats the following navigations
        // as unauthenticated.
        AccountSession.logoutLocally(this);
        statusView.setText(Localizer.translate(this, "已退出登录"));
        webView.loadUrl(origin + "/login");
    }

    @Override
    public void onDestroy() {
        // Pending account and number checks are cancelled before the overlay and the WebView are
        // destroyed.
        authenticator.cancel();
        numberClient.cancel();
        overlay.destroy();
        webView.destroy();
        super.onDestroy();
    }
}
