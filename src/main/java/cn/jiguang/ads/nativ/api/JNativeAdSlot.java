/*
 * Describes one native ad request: loader and renderer choice, a sequence, ad position, style,
 * count, timeout in the unit the loader expects, and scene event. Instances are meant to come from
 * Builder. Its build copies the builder fields and creates a fresh lowercase random UUID as the
 * sequence, so two builds from the same builder get different sequences. Every field is public and
 * mutable, so values can still change after building.
 */
package cn.jiguang.ads.nativ.api;

import cn.jiguang.union.ads.base.api.JAdSlot;

import java.util.UUID;

public class JNativeAdSlot implements JAdSlot {
    /**
     * 广告加载器
     * 0-SDK
     * 1-开发者
     */
    public int loader;
    /**
     * JNativeAdApi.loadNativeAd compares the loader with LOADER_DEV, and only that value requires
     * a non-empty ad position.
     */
    public static final int LOADER_SDK = 0;
    public static final int LOADER_DEV = 1;

    /**
     * 广告渲染器
     * 0-SDK
     * 1-开发者
     */
    public int render;
    public static final int RENDER_SDK = 0;
    public static final int RENDER_DEV = 1;

    /**
     * 广告序列号
     */
    public String sequence;

    /**
     * 广告位ID
     */
    public String adPosition;

    /**
     * 广告样式
     */
    public int adStyle;

    /**
     * 广告条数
     */
    public int adCount;

    /**
     * 超时时间，默认：10
     */
    public int timeout;

    /**
     * 场景事件ID
     */
    public String adEvent;

    /**
     * 广告位加载器
     */
    @Override
    public int getLoader() {
        return loader;
    }

    /**
     * 广告位渲染器
     */
    @Override
    public int getRender() {
        return render;
    }

    /**
     * 广告序列号
     */
    @Override
    public String getSequence() {
        return sequence;
    }

    /**
     * 广告位置
     */
    @Override
    public String getAdPosition() {
        return adPosition;
    }

    /**
     * 广告样式
     */
    @Override
    public int getAdStyle() {
        return adStyle;
    }

    /**
     * 条数
     */
    @Override
    public int getAdCount() {
        return adCount;
    }

    /**
     * 超时时间
     */
    @Override
    public int getTimeout() {
        return timeout;
    }

    /**
     * 广告场景事件ID
     */
    public String getAdEvent() {
        return adEvent;
    }

    /**
     * The constructor sets these defaults: developer loader and renderer, empty ad position, style
     * 7, count 1, timeout 10 and empty event. With the loader left at LOADER_DEV, setAdPosition
     * must get a non-empty value, or loadNativeAd rejects the slot.
     */
    public static class Builder {

        public int loader;
        public int render;
        public String adPosition;
        public int adStyle;
        public int adCount;
        public int timeout;
        public String adEvent;

        /**
         * 设置默认参数
         */
        public Builder() {
            this.loader = LOADER_DEV;
            this.render = RENDER_DEV;
            this.adPosition = "";
            this.adStyle = 7;
            this.adCount = 1;
            this.timeout = 10; // 默认10超时
            this.adEvent = "";
        }

        /**
         * 广告位加载器
         */
        public Builder setLoader(int loader) {
            // The setters store values without range checks, so a loader outside 0 and 1 or a zero
            // or negative count passes through unchanged.
            this.loader = loader;
            return this;
        }

        /**
         * 广告位渲染器
         */
        public Builder setRender(int render) {
            this.render = render;
            return this;
        }

        /**
         * 广告位ID
         */
        public Builder setAdPosition(String adPosition) {
            this.adPosition = adPosition;
            return this;
        }

        /**
         * 设置广告类型
         */
        public Builder setAdStyle(int adStyle) {
            this.adStyle = adStyle;
            return this;
        }

        /**
         * 广告条数
         */
        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        /**
         * 超时时间
         */
        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * 事件ID
         */
        public Builder setAdEvent(String adEvent) {
            this.adEvent = adEvent;
            return this;
        }

        /**
         * 构造待构建的{@link JNativeAdSlot}对象
         */
        public JNativeAdSlot build() {
            JNativeAdSlot slot = new JNativeAdSlot();
            slot.loader = this.loader;
            slot.render = this.render;
            // Builder has no sequence setter, and each build call makes a new one, so calling
            // build twice gives two slots with different sequences.
            slot.sequence = UUID.randomUUID().toString().toLowerCase();
            slot.adPosition = this.adPosition;
            slot.adStyle = this.adStyle;
            slot.adCount = this.adCount;
            slot.timeout = this.timeout;
            slot.adEvent = this.adEvent;
            return slot;
        }

    }

    @Override
    public String toString() {
        // Builds a multi-line, brace-wrapped listing of every field for log output.
        return "\n{" +
                "\n  loader=" + loader +
                ",\n  render=" + render +
                ",\n  sequence=" + sequence +
                ",\n  adPosition=" + adPosition +
                ",\n  adStyle=" + adStyle +
                ",\n  adCount=" + adCount +
                ",\n  timeout=" + timeout +
                "\n  adEvent=" + adEvent +
                "\n}";
    }
}
