/*
 * Sends one request with the given method, headers and optional body, and returns the status with
 * the trimmed text of the answer, for success and error codes alike. Only a failure to connect,
 * send or read gives null, so a null result tells a network failure apart from an HTTP error code.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.util.Pair;

import cn.jiguang.ads.base.log.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One HTTP request: the status and the body of the answer, or null when there was none.
 */
public class HttpRequester {

    public Pair<Integer, String> request(Context context, String method, String url, Map<String, String> headers, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // With a body, output is enabled and the body is written before the response code is
            // read.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            // Codes of 400 and up carry their body in the error stream, and getInputStream throws
            // for them.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can be null when the server sent no body, which gives an empty answer
            // rather than null.
            String answer = in == null ? "" : new String(FileUtils.readAllBytes(in), "UTF-8").trim();
            FileUtils.closeQuietly(in);
            return new Pair<>(code, answer);
        } catch (Throwable e) {
            Logger.w("JHttpRequester", "request failed " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
