/*
 * Performs one blocking HTTP exchange with HttpURLConnection and reports it through
 * ResponseCallback on the calling thread. The GET overload forwards to the general request with no
 * body. The general request sets the headers and writes an optional UTF-8 body, then reads the
 * status. It reads and decodes the body only for a 2xx status, and releases the connection before
 * onSuccess runs.
 */
package com.tornerel.ads.core.internal.config.http;

import com.tornerel.ads.core.internal.utils.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Blocking HTTP over HttpURLConnection; the callback runs on the calling thread. A 2xx answer is a
 * success, any other status a failure, and an I/O error a failure with status -1.
 */
public class HttpClient {

    /**
     * Plain GET with no body; headers may be null.
     */
    public static void request(String url, Map<String, String> headers, int timeoutSeconds,
                               ResponseCallback callback) {
        request("GET", url, headers, null, timeoutSeconds, callback);
    }

    /**
     * The body, when not null, is sent as UTF-8. A gzip answer is unpacked.
     */
    public static void request(String method, String url, Map<String, String> headers, String body,
                               int timeoutSeconds, ResponseCallback callback) {
        HttpURLConnection connection = null;
        String content;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // Seconds become milliseconds, so 10 gives 10000; HttpURLConnection treats 0 as no
            // timeout.
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                // setDoOutput has to come before getOutputStream; closing the stream finishes the
                // body before the status is read.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Sends the request if it isn't sent yet and blocks for the answer; a refused
            // connection or a timeout throws IOException and ends in onFailure(-1).
            int statusCode = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 204 / 100 = 2 passes, while 301 / 100 = 3
            // and 404 / 100 = 4 fail before any body is read.
            if (statusCode / 100 != 2) {
                callback.onFailure(statusCode);
                return;
            }
            InputStream in = connection.getInputStream();
            // Wraps the stream only when the server marks the body as gzip; any other body is read
            // as it is.
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            try (InputStream stream = in) {
                content = new String(FileUtil.readAll(stream), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O error above reports -1 instead of an HTTP status, including one from a
            // broken gzip stream.
            callback.onFailure(-1);
            return;
        } finally {
            // Runs after a failure callback has returned and before onSuccess. onSuccess is called
            // outside the try, so an exception it throws isn't taken for an I/O failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
        callback.onSuccess(content);
    }

    public interface ResponseCallback {
        void onSuccess(String content);

        void onFailure(int statusCode);
    }
}
