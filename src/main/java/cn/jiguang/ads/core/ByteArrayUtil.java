/*
 * decode ignores its argument and returns an empty string for any input, null included.
 */
package cn.jiguang.ads.core;

/**
 * Stands where the decoder of the library's hidden names belongs. It decodes nothing: the names
 * stay hidden, and their callers log that they could not use them.
 */
public class ByteArrayUtil {

    public static String decode(byte[] data) {
        return "";
    }
}
