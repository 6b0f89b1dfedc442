/*
 * Replaces JavaScript dialogs in a WebView with log lines, and limits the WebView's cookies.
 * suppressJsDialogs installs a WebChromeClient whose alert, confirm, prompt and before-unload
 * handlers each log the message, confirm the result and return true. As a result no dialog is
 * shown, and the page script goes on as if the user had accepted. disableThirdPartyCookies turns
 * off third-party cookies for one WebView through the shared CookieManager.
 */
package com.tornerel.ads.core.internal.creative.webview;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.tornerel.ads.core.api.utils.LogUtil;

public class WebViewHelper {

    public static void suppressJsDialogs(@NonNull final WebView webView) {
        // A WebView holds a single WebChromeClient, so this call replaces any client set earlier
        // on the same view. A client set afterwards removes this dialog handling.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(@NonNull WebView view, @NonNull String url, @NonNull String message,
                                     @NonNull JsResult result) {
                LogUtil.d("WebViews", message);
                result.confirm();
                // Returning true tells the WebView the dialog was handled here, so it shows no
                // dialog of its own.
                return true;
            }

            @Override
            public boolean onJsConfirm(@NonNull WebView view, @NonNull String url, @NonNull String message,
                                       @NonNull JsResult result) {
                LogUtil.d("WebViews", message);
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsPrompt(@NonNull WebView view, @NonNull String url, @NonNull String message,
                                      @NonNull String defaultValue, @NonNull JsPromptResult result) {
                LogUtil.d("WebViews", message);
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsBeforeUnload(@NonNull WebView view, @NonNull String url, @NonNull String message,
                                            @NonNull JsResult result) {
                LogUtil.d("WebViews", message);
                // Confirming the before-unload result lets the page navigation or close go ahead
                // without asking the user.
                result.confirm();
                return true;
            }
        });
    }

    public static void disableThirdPartyCookies(@NonNull final WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        // setAcceptThirdPartyCookies only exists from Lollipop (API 21) on, so on older devices
        // this method changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, false);
        }
    }
}
