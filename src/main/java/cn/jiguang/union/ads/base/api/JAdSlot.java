/*
 * Getter-only description of one ad request; implementations supply every value.
 */
package cn.jiguang.union.ads.base.api;

public interface JAdSlot {
    int getLoader();

    int getRender();

    String getSequence();

    String getAdPosition();

    int getAdStyle();

    int getAdCount();

    int getTimeout();
}
