/*
 * Carries one report's fields through chained setters to EventReporter. Only adInfo, result, page,
 * throwable and extra have setters, so duration, url, urlResult and feedback keep their defaults
 * (0 or null) unless assigned directly.
 */
package cn.jiguang.ads.core;

import org.json.JSONObject;

/**
 * One ad event to report: the ad, its result code and the page it happened on.
 */
public class ReportBuilder {
    public AdInfo adInfo;
    /**
     * The code set by setCode; the callers shown pass values such as 1210 for exposure and 1219
     * for a click.
     */
    public int result;
    public String page;
    public long duration;
    public String url;
    public int urlResult;
    public String feedback;
    public Throwable throwable;
    public JSONObject extra;

    public ReportBuilder setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
        return this;
    }

    public ReportBuilder setCode(int result) {
        this.result = result;
        return this;
    }

    public ReportBuilder setPage(String page) {
        this.page = page;
        return this;
    }

    public ReportBuilder setThrowable(Throwable throwable) {
        this.throwable = throwable;
        return this;
    }

    public ReportBuilder setExtra(JSONObject extra) {
        this.extra = extra;
        return this;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public int getResult() {
        return result;
    }

    public String getPage() {
        return page;
    }

    public long getDuration() {
        return duration;
    }

    public String getUrl() {
        return url;
    }

    public int getUrlResult() {
        return urlResult;
    }

    public String getFeedback() {
        return feedback;
    }
}
