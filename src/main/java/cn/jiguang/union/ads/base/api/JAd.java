/*
 * Supplies the text and the image list that every ad shows.
 */
package cn.jiguang.union.ads.base.api;

import java.util.List;

public interface JAd {
    String getTitle();

    String getContent();

    List<JAdImage> getImageList();
}
