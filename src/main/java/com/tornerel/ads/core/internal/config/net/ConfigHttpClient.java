package com.tornerel.ads.core.internal.config.net;

import com.tornerel.ads.core.internal.config.http.HttpClient;

import java.util.Map;

/**
 * POSTs a config request body and hands the answer on; a status other than 2xx, or -1 on an I/O
 * error, goes to onFail.
 */
public class ConfigHttpClient {

    public static void request(String url, Map<String, String> headers, String body,
                               int timeoutSeconds, final ResponseCallback callback) {
        // Always a POST, blocking on the calling thread, and the callbacks run on that thread too.
        HttpClient.request("POST", url, headers, body, timeoutSeconds,
                new HttpClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String content) {
                        callback.onSuccess(content);
                    }

                    @Override
                    public void onFailure(int statusCode) {
                        // Only the method name differs: the status passes through unchanged.
                        callback.onFail(statusCode);
                    }
                });
    }

    public interface ResponseCallback {
        void onSuccess(String content);

        void onFail(int statusCode);
    }
}
