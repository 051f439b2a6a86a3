/*
 * Holds a task's render fields. Only templateData, loadUrl and pageName have setters, which return
 * this for chaining, and toString leaves templateData out.
 */
package cn.jiguang.ads.core;

/**
 * How an ad is rendered: the SDK template and its data, the delay before a render counts, and the
 * page it was bound on.
 */
public class RenderInfo {
    public String templateUrl;
    public String templateData;
    public String loadUrl;
    /**
     * NativeAdSdkRenderer uses this as the delay before 3203 makes a rendered ad clickable.
     */
    public long renderDelay;
    /**
     * Written by NativeAdSdkRenderer.bind with the page current when the ad was bound.
     */
    public String pageName;

    public String getTemplateUrl() {
        return templateUrl;
    }

    public String getTemplateData() {
        return templateData;
    }

    public RenderInfo setTemplateData(String templateData) {
        this.templateData = templateData;
        return this;
    }

    public String getLoadUrl() {
        return loadUrl;
    }

    public RenderInfo setLoadUrl(String loadUrl) {
        this.loadUrl = loadUrl;
        return this;
    }

    public long getRenderDelay() {
        return renderDelay;
    }

    public String getPageName() {
        return pageName;
    }

    public RenderInfo setPageName(String pageName) {
        this.pageName = pageName;
        return this;
    }

    @Override
    public String toString() {
        return "{templateUrl=" + templateUrl + ", loadUrl=" + loadUrl + ", renderDelay=" + renderDelay
                + ", pageName=" + pageName + "}";
    }
}
