/*
 * Checks a keyword against the blacklist and whitelist sets read from PrefsStore by substring
 * containment: a hit means some stored entry occurs inside the keyword. A missing or empty
 * blacklist never matches, while a missing or empty whitelist lets every keyword pass.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import java.util.Set;

/**
 * 关键词匹配算法
 */
public class KeywordMatcher {

    /**
     * 匹配黑名单关键词
     *
     * @param context 上下文
     * @param keyWord 待判断的关键词
     * @return 是否命中黑名单
     */
    public static boolean matchesKeyword(Context context, String keyWord) {
        Set<String> blackList = PrefsStore.getBlackList(context);
        if (blackList != null && !blackList.isEmpty()) {
            for (String kw : blackList) {
                // keyWord must be non-null once the list has entries, since contains is called on
                // it.
                if (keyWord.contains(kw)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 匹配白名单关键词
     *
     * @param context 上下文
     * @param keyWord 待判断的关键词
     * @return 是否结果为白（未设置白名单也算作“白”通过）
     */
    public static boolean passesKeywordFilter(Context context, String keyWord) {
        Set<String> whiteList = PrefsStore.getWhiteList(context);
        if (whiteList != null && !whiteList.isEmpty()) {
            for (String kw : whiteList) {
                if (keyWord.contains(kw)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
