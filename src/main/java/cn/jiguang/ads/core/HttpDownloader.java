/*
 * Fetches a url into a byte array in up to a given number of tries, each with ten-second connect
 * and read timeouts, and gives up early when the body grows past the size limit. ImageLoader uses
 * it for images.
 */
package cn.jiguang.ads.core;

import cn.jiguang.ads.base.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a small resource whole into memory.
 */
public class HttpDownloader {

    /**
     * The body of a 200 answer, tried up to tries times; null when every try failed or the body
     * is larger than maxBytes.
     */
    public static byte[] download(String url, int tries, int maxBytes) {
        // A tries of 0 or less makes no request and returns null.
        for (int i = 0; i < tries; i++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() != 200) {
                    // A non-200 answer uses up one try, and the finally still disconnects.
                    continue;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    // Checked after each chunk, so up to 4096 bytes past the limit are read; an
                    // oversized body returns null at once, with no further tries.
                    if (out.size() > maxBytes) {
                        Logger.w("JHttpDownloader", "too large: " + url);
                        in.close();
                        return null;
                    }
                }
                in.close();
                return out.toByteArray();
            } catch (Throwable e) {
                // An exception only uses up this try; the next one starts with a new connection.
                Logger.w("JHttpDownloader", "download failed " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return null;
    }
}
