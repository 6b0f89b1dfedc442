/*
 * Checks under Robolectric that WebViewHelper answers each of the four JavaScript dialog kinds a
 * WebView can raise (alert, confirm, prompt and beforeunload) by confirming it and logging its
 * message, and that it switches off third-party cookies for a given WebView.
 */
package com.tornerel.ads.core.internal.creative.webview;

import static com.tornerel.ads.core.SdkTestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewHelperTest {
    /**
     * JUnit builds a new test object for each test method, so each test gets a fresh WebView and
     * client.
     */
    private final WebView webView = new WebView(RuntimeEnvironment.getApplication());

    @Test
    public void everyJsDialogIsConfirmedAndLogged() {
        WebViewHelper.suppressJsDialogs(webView);
        // Robolectric's WebView runs no script: the dialogs are handed to its client as the page
        // would raise them.
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        String page = "https://ads.example/creative.html";
        // The lambdas are receivers that do nothing, so the outcome is read back later through
        // getResult rather than through a callback.
        JsResult alert = new JsResult(result -> { });
        JsResult confirm = new JsResult(result -> { });
        JsPromptResult prompt = new JsPromptResult(result -> { });
        JsResult beforeUnload = new JsResult(result -> { });
        // A true return means the client handled the dialog itself, so the WebView shows none.
        assertTrue(client.onJsAlert(webView, page, "alert", alert));
        assertTrue(client.onJsConfirm(webView, page, "confirm", confirm));
        assertTrue(client.onJsPrompt(webView, page, "prompt", "", prompt));
        assertTrue(client.onJsBeforeUnload(webView, page, "leave", beforeUnload));
        for (JsResult result : new JsResult[]{alert, confirm, prompt, beforeUnload}) {
            // getResult is true only after confirm(), so each dialog must have been confirmed and
            // not cancelled.
            assertTrue(result.getResult());
        }
        // The log holds the messages in the order the dialogs were raised; the prompt's default
        // value, empty here, is not among them.
        assertEquals(Arrays.asList("alert", "confirm", "prompt", "leave"), logs("WebViews"));
    }

    @Test
    public void thirdPartyCookiesAreTurnedOff() {
        // Turned on first, so the assertion shows the helper changed the setting rather than
        // reading a default of false.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        WebViewHelper.disableThirdPartyCookies(webView);
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(webView));
    }
}
