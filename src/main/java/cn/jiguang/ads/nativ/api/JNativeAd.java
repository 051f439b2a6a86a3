/*
 * Declares the native ad object handed to the app: a validity check, render, the title, content
 * and image getters narrowed from JAd, listener registration with or without a container and
 * clickable views, and destroy to release resources.
 */
package cn.jiguang.ads.nativ.api;

import android.view.View;

import cn.jiguang.ads.nativ.callback.OnNativeAdEventListener;
import cn.jiguang.union.ads.base.api.JAd;
import cn.jiguang.union.ads.base.api.JAdImage;

import java.util.List;

public interface JNativeAd extends JAd {
    /**
     * 是否有效
     *
     * @return 广告对象是否有效
     */
    boolean isValid();

    /**
     * 渲染广告
     */
    void render();


    /**
     * 获取信息流广告标题
     *
     * @return 信息流广告标题
     */
    @Override
    String getTitle();

    /**
     * 获取信息流广告内容
     *
     * @return 信息流广告内容
     */
    @Override
    String getContent();

    /**
     * 获取信息流广告图片素材列表
     *
     * @return 图片素材列表
     */
    @Override
    List<JAdImage> getImageList();

    /**
     * 注册视图以及广告事件监听
     */
    void setOnNativeAdEventListener(View adContainerView, List<View> clickableViews, OnNativeAdEventListener onNativeAdEventListener);

    /**
     * 注册广告事件监听
     */
    void setOnNativeAdEventListener(OnNativeAdEventListener onNativeAdEventListener);

    /**
     * 销毁广告资源
     */
    void destroy();
}
