/*
 * Wraps the url of one ad image, which cannot change once built.
 */
package cn.jiguang.union.ads.base.api;

public class JAdImage {
    public final String url;

    public JAdImage(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
