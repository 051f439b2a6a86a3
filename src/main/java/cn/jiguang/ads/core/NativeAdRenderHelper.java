/*
 * Prepares a native ad for SDK rendering as a runnable task, then dispatches the render. JRun
 * calls prepareRender, which takes the H5 template from an on-disk cache keyed by the MD5 of its
 * URL or downloads it. It then downloads the ad's images and writes their local paths into the
 * template data. On success dispatchRender posts message 3200, delayed by RenderDelayManager; on
 * failure message -3201 with an error code is posted instead. The static helpers read and rewrite
 * a JSON index of cached templates and cap it at 20 entries, keeping the most recently used and
 * deleting the files of the rest.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.handler.JRunnable;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.union.ads.base.api.JAdImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原生广告渲染模版处理
 */
public class NativeAdRenderHelper extends JRunnable {

    /**
     * The task's inputs, fixed at construction. Status messages are sent with JAdGlobal's context,
     * not with this one.
     */
    public final Context context;
    public final TransferTask ad;

    public NativeAdRenderHelper(Context context, TransferTask ad) {
        this.context = context;
        this.ad = ad;
    }

    @Override
    public void JRun() {
        // A render is dispatched only on a true return. prepareRender already posts -3201 for its
        // own failures, so false needs nothing more here, while an exception from either step
        // posts -3201 with code 1268 and the exception message.
        try {
            if (prepareRender(context, ad)) {
                // 准备完成，开始执行渲染
                Logger.d("JNativeAdRenderHelper", "handle template success, start handle render delay");
                dispatchRender(context, ad);
            }
        } catch (Throwable t) {
            Logger.w("JNativeAdRenderHelper", "renderPrepare failed, " + t.getMessage());
            Bundle bundle = new Bundle();
            bundle.putInt("code", 1268);
            bundle.putString("error_message", t.getMessage());
            JMessenger.getInstance().sendMainMessage(JAdGlobal.getContext(), 2, -3201, bundle, ad);
        }
    }

    /**
     * 派发渲染调用，并是否延迟调用
     */
    public final void dispatchRender(Context context, TransferTask ad) {
        String sequence = ad.getSequence();
        // 获取渲染延迟时间，为0则立即渲染
        long delayTime = RenderDelayManager.getInstance().getRenderDelay(context, ad, true);
        String pageName = JAdGlobal.getCurrentPage();
        // The delay only changes the log wording; message 3200 is posted in both cases, with
        // delayTime passed through unchanged.
        if (delayTime > 0) {
            Logger.d("JNativeAdRenderHelper", "render delay after " + delayTime + ", because first on " + pageName + ", sequence:" + sequence);
        } else {
            Logger.d("JNativeAdRenderHelper", "render directly, sequence:" + sequence);
        }
        // Builds the log text from getAdInfo and getRenderInfo, so both must be non-null when
        // dispatching.
        JAdLogger.d("JNativeAdRenderHelper", "event: render\n" +
                "adType: native\n" +
                "renderType: sdk\n" +
                "sequence: " + sequence + "\n" +
                "status: start\n" +
                "delayTime:" + delayTime + "\n" +
                "adPosition:" + ad.getAdPosition() + "\n" +
                "adPositionId:" + ad.getAdInfo().getAdPositionId() + "\n" +
                "currentPage:" + pageName + "\n" +
                "renderInfo:" + ad.getRenderInfo().toString() + "\n" +
                "handle_class:" + NativeAdRenderHelper.class.getCanonicalName());
        JMessenger.getInstance().sendMainMessage(JAdGlobal.getContext(), 2, 3200, null, ad, delayTime);
    }

    /**
     * 渲染准备
     */
    public final boolean prepareRender(Context context, TransferTask ad) {
        // errCode becomes non-zero only in a download step; an empty cachePath means that no
        // usable cached template was found.
        int errCode;
        String cachePath;

        // The MD5 hex of the template URL is the cache key and the file name that
        // downloadH5Template writes, so the same URL always maps to the same entry.
        String tplUrlMD5 = CryptoUtils.md5HexOfString(ad.getRenderInfo().getTemplateUrl());

        // 1. 先读取模板列表，检查本地是否已缓存
        LinkedHashMap<String, TemplateInfo> tplMap = readTemplateList(context);
        TemplateInfo tplInfo = tplMap.get(tplUrlMD5);
        if (tplInfo != null) {
            // 存在模板配置，检查模板文件是否存在
            cachePath = tplInfo.getPath();
            // On a cache hit the ad loads the local file, and both the entry's cacheTime and the
            // file's modified time are set to now, so LRU trimming in saveTemplateList treats the
            // template as newest; code 1283 is reported.
            if (FileUtils.fileExists(cachePath)) {
                // 模板文件存在，直接使用
                ad.getRenderInfo().setLoadUrl("file://" + cachePath);
                tplInfo.setCacheTime(System.currentTimeMillis());
                File cacheFile = new File(cachePath);
                cacheFile.setLastModified(tplInfo.getCacheTime());
                ReportSender.report(context,
                        new ReportBuilder()
                                .setAdInfo(ad.getAdInfo())
                                .setCode(1283)
                );
                // 已经有缓存，直接渲染
                errCode = 0;
                Logger.d("JNativeAdRenderHelper", "render prepare use cache template");
            } else {
                // 模板文件不存在，可能被清理，重新下载
                tplMap.remove(tplUrlMD5);
                // The stale entry is dropped and cachePath cleared, so step 2 downloads the
                // template again and re-adds it; in both branches the updated map is saved right
                // away.
                errCode = 0;
                cachePath = "";
            }
            // 不管怎样，先修改本地模板配置缓存
            saveTemplateList(context, tplMap);
        } else {
            // 不存在模板配置缓存
            errCode = 0;
            cachePath = "";
        }

        // 2. 不存在模板缓存，开始下载模板
        if (TextUtils.isEmpty(cachePath)) {
            // downloadH5Template itself sets the load URL and adds the new entry to tplMap.
            errCode = downloadH5Template(context, ad, tplMap);
        }

        // 检查是否成功
        if (errCode != 0) {
            // 出现错误，更新渲染过程状态
            Bundle bundle = new Bundle();
            // A template failure (1231) posts -3201 with that code and stops before any image is
            // fetched.
            bundle.putInt("code", errCode);
            Logger.w("JNativeAdRenderHelper", "downloadH5Template failed, errCode: " + errCode);
            JMessenger.getInstance().sendMainMessage(JAdGlobal.getContext(), 2, -3201, bundle, ad);
            return false;
        }

        // 3. 模板下载完成，处理图片，下载到本地，替换模版内容图片地址
        errCode = downloadImageResources(context, ad);
        // The image step runs on a cache hit too; a non-zero code (1232) takes the same -3201
        // path.
        if (errCode != 0) {
            // 出现错误，更新渲染过程状态
            Bundle bundle = new Bundle();
            bundle.putInt("code", errCode);
            Logger.w("JNativeAdRenderHelper", "downloadImageResources failed, errCode: " + errCode);
            JMessenger.getInstance().sendMainMessage(JAdGlobal.getContext(), 2, -3201, bundle, ad);
            return false;
        }
        return true;
    }


    /**
     * 下载H5模板
     */
    public final int downloadH5Template(Context context, TransferTask ad, LinkedHashMap<String, TemplateInfo> tplMap) {
        // Returns 0 whenever content was fetched, even if caching it fails. It returns 1231 when
        // the URL is empty, the content is empty, or anything throws, such as a null download
        // result reaching the String constructor.
        try {
            // 读取模版，并写入本地
            String tplUrl = ad.getRenderInfo().getTemplateUrl();

            Logger.d("JNativeAdRenderHelper", "no local template cache, start download template, url: " + tplUrl);
            boolean isSuccess = false;
            String tplHtml = "";
            if (!TextUtils.isEmpty(tplUrl)) {
                byte[] tplBytes = HttpDownloader.download(tplUrl, 3, 1048576);
                tplHtml = new String(tplBytes, "UTF-8");
                if (TextUtils.isEmpty(tplHtml)) {
                    tplHtml = "";
                    isSuccess = false;
                } else {
                    isSuccess = true;
                }
            } else {
                Logger.w("JNativeAdRenderHelper", "template url is empty! Give up to download!");
            }
            String tplUrlMD5 = CryptoUtils.md5HexOfString(ad.getRenderInfo().getTemplateUrl());

            // The file goes to the h5_tpls cache directory as the MD5 plus .html, which is the
            // path the index entry records for prepareRender.
            if (isSuccess) {
                // 将数据写入本地
                String tplFilePath = FileUtils.getCachePath(context, "h5_tpls", "", 20) + tplUrlMD5 + ".html";
                Logger.d("JNativeAdRenderHelper", "template download success, local path: " + tplFilePath);
                // 1273 reports a cached download. 1233 replaces it when the write fails, and the
                // ad then loads the remote template URL instead of a local file.
                int errCode = 1273;
                File tplFile = new File(tplFilePath);
                // 写入文件
                if (FileUtils.writeString(tplFile, tplHtml)) {
                    ad.getRenderInfo().setLoadUrl("file://" + tplFilePath);
                    Logger.d("JNativeAdRenderHelper", "template download success and cache it completed");
                    // 写入模板LRU
                    TemplateInfo templateInfo = new TemplateInfo()
                            .setKey(tplUrlMD5)
                            .setPath(tplFilePath)
                            .setCacheTime(System.currentTimeMillis());
                    // The new entry is stamped with the current time and the index is saved at
                    // once, which may trim the oldest templates beyond 20.
                    tplMap.put(tplUrlMD5, templateInfo);
                    saveTemplateList(context, tplMap);
                } else {
                    // 文件写入失败
                    errCode = 1233;
                    Logger.d("JNativeAdRenderHelper", "download template success, but cache it failed, use web url directly");
                    ad.getRenderInfo().setLoadUrl(ad.getRenderInfo().getTemplateUrl());
                }

                // 上报模板下载结果
                ReportSender.report(context,
                        new ReportBuilder()
                                .setAdInfo(ad.getAdInfo())
                                .setCode(errCode)
                );
                return 0;
            } else {
                Logger.w("JNativeAdRenderHelper", "failed to download html page. Give up this.");
                return 1231;
            }
        } catch (Throwable t) {
            Logger.w("JNativeAdRenderHelper", "downloadH5Template failed: " + t.getMessage());
            return 1231;
        }
    }

    /**
     * 下载H5图片资源
     */
    public final int downloadImageResources(Context context, TransferTask ad) {
        // 模版是否包含图片，有则依次下载并统一替换
        List<JAdImage> tplImages = ad.getImageList();
        // A null or empty image list returns 0 and leaves the template data untouched.
        if (tplImages != null && !tplImages.isEmpty()) {
            String tplPageUrl = ad.getRenderInfo().getTemplateUrl();
            String imageUrlRoot = tplPageUrl.substring(0, tplPageUrl.lastIndexOf("/") + 1);
            ArrayList<String> imagePaths = loadTemplateImages(tplImages, context, imageUrlRoot);
            // null means at least one image failed, giving 1232. Otherwise the paths follow
            // image-list order.
            if (imagePaths != null) {
                // 加载模板图片资源成功，开始注入图片地址到模板body
                Logger.d("JNativeAdRenderHelper", "Loads in-app message image succeed, webView will open cache!");
                String body = ad.getRenderInfo().getTemplateData();
                try {
                    // Paths are stored as in_pic_path1, in_pic_path2 and so on, in list order. If
                    // the template data is not valid JSON, code 1266 is reported but 0 is still
                    // returned and the data stays unchanged.
                    JSONObject bodyJson = new JSONObject(body);
                    for (int i = 0; i < imagePaths.size(); i++) {
                        bodyJson.put("in_pic_path" + (i + 1), imagePaths.get(i));
                    }
                    ad.getRenderInfo().setTemplateData(bodyJson.toString());
                } catch (JSONException e) {
                    Logger.w("JNativeAdRenderHelper", "replace template picture resource failed, " + e.getMessage());
                    ReportSender.report(context,
                            new ReportBuilder()
                                    .setAdInfo(ad.getAdInfo())
                                    .setCode(1266)
                                    .setThrowable(e)
                    );
                }
                return 0;
            } else {
                Logger.w("JNativeAdRenderHelper", "loads in-app message image resources failed, give up this in app!");
                return 1232;
            }
        } else {
            Logger.d("JNativeAdRenderHelper", "template no image resource");
            return 0;
        }
    }

    /**
     * 读取缓存的模板配置列表
     */
    public static LinkedHashMap<String, TemplateInfo> readTemplateList(Context context) {
        // Never returns null: the map is empty when the index file is missing or unreadable, and a
        // parse error partway through keeps the entries read so far.
        LinkedHashMap<String, TemplateInfo> tpls = new LinkedHashMap<>();
        FileInputStream cacheIn = null;
        try {
            File tplConfigFile = FileUtils.getFilesFile(context, "tpl.cfg.cache");
            if (tplConfigFile == null || !tplConfigFile.exists()) {
                return tpls;
            }
            cacheIn = new FileInputStream(tplConfigFile);
            byte[] allData = FileUtils.readAllBytes(cacheIn);
            String tplListJson = new String(allData);
            JSONObject tplListJO = new JSONObject(tplListJson);
            Iterator<String> keys = tplListJO.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Entries are keyed by TemplateInfo.getKey() rather than by the JSON name, and
                // entries for which fromJson returns null are skipped.
                TemplateInfo tplInfo = TemplateInfo.fromJson(tplListJO.getJSONObject(key));
                if (tplInfo == null) {
                    continue;
                }
                tpls.put(tplInfo.getKey(), tplInfo);
            }
        } catch (Throwable t) {
            Logger.w("JNativeAdRenderHelper", "readTemplateList failed, " + t.getMessage());
        } finally {
            FileUtils.closeQuietly(cacheIn);
        }
        return tpls;
    }

    /**
     * 将模板缓存写入本地文件
     */
    public static void saveTemplateList(Context context, LinkedHashMap<String, TemplateInfo> tpls) {
        // Rebuilds the whole index from tpls; if getFilesFile returns null, nothing is written or
        // deleted.
        try {
            File tplConfigFile = FileUtils.getFilesFile(context, "tpl.cfg.cache");
            if (tplConfigFile == null) {
                return;
            }
            // 重新生成配置内容
            JSONObject tplListJO = new JSONObject();

            LinkedHashMap<String, TemplateInfo> tplSortesMap = tpls;
            // 若map中模板缓存数量大于限制，则先进行排序实现LRU
            if (tpls.size() > 20) {
                // Sorting happens only above 20 entries, so insertion order is kept otherwise.
                // With 23 entries sorted newest first, the first 20 are written and the last 3
                // have their files deleted.
                tplSortesMap = sortTemplatesByTime(tpls);
            }

            int index = 0;
            Set<Map.Entry<String, TemplateInfo>> entries = tplSortesMap.entrySet();
            for (Map.Entry<String, TemplateInfo> entry : entries) {
                TemplateInfo tplInfo = entry.getValue();
                // Entries at index 20 and above are left out of the index and their files are
                // removed; the caller's map itself is not changed.
                if (index < 20) {
                    tplListJO.put(entry.getKey(), tplInfo.toJson());
                } else {
                    // 超出html缓存数量，删除最久的
                    String oldTplPath = tplInfo.getPath();
                    // 删除文件
                    File oldTplFile = new File(oldTplPath);
                    if (oldTplFile.exists() && oldTplFile.isFile()) {
                        oldTplFile.delete();
                        Logger.d("JNativeAdRenderHelper", "cache template number large than 20, start to remote old one");
                    }
                }
                index++;
            }

            // The index is written after the loop, so the deletions stand even if this write
            // fails.
            FileUtils.writeString(tplConfigFile, tplListJO.toString());
        } catch (Throwable t) {
            Logger.w("JNativeAdRenderHelper", "save template config to file failed. error: " + t.getMessage());
        }
    }

    /**
     * 加载模板上的图片
     */
    public final ArrayList<String> loadTemplateImages(List<JAdImage> srcImgUrls, Context context, String tplPageUrl) {
        // result turns false on any failed image, but the loop still tries the rest. The list is
        // returned only if every image was cached, so its order matches srcImgUrls; an empty input
        // returns an empty list, not null.
        boolean result = true;
        ArrayList<String> resultPaths = new ArrayList<>();

        if (srcImgUrls.isEmpty()) {
            return resultPaths;
        }

        // An invalid prefix rejects the whole set with null before any download starts.
        if (!SystemUtil.isValidUrl(tplPageUrl)) {
            Logger.w("JNativeAdRenderHelper", "template image url prefix invalid, prefix: " + tplPageUrl);
            return null;
        }

        for (JAdImage srcImageUrl : srcImgUrls) {
            String imageUrl = srcImageUrl.getUrl();
            if (!SystemUtil.isValidUrl(imageUrl)) {
                Logger.w("JNativeAdRenderHelper", "image can't download, because invalid image url, " + imageUrl);
                result = false;
            } else {
                // 下载模板图片
                Logger.d("JNativeAdRenderHelper", "download image resource url: " + imageUrl);
                byte[] imageData = HttpDownloader.download(imageUrl, 3, 1024 * 1024);
                if (imageData != null) {
                    try {
                        // http(s) URLs are saved under their last path segment without the query,
                        // so .../img/p.png?w=2 becomes p.png; other URLs use their whole string as
                        // the file name.
                        String savePicName = srcImageUrl.getUrl();
                        // 如果是http(s)的url，则保存时需要特定命名
                        if (SystemUtil.isValidHttpUrl(imageUrl)) {
                            savePicName = getImageFileName(savePicName);
                        }
                        String imageCacheDir = FileUtils.getCachePath(context, "h5_images", "", 20);
                        String localImagePath = imageCacheDir + savePicName;
                        File localImageFile = new File(localImagePath);
                        // The canonical-path check rejects names that resolve outside h5_images,
                        // such as names containing ../, and counts that image as failed.
                        if (!isInsideFolder(new File(imageCacheDir), localImageFile)) {
                            Logger.w("JNativeAdRenderHelper", "image can't cache, because invalid image file name, " + imageUrl);
                            result = false;
                            continue;
                        }
                        boolean ok = FileUtils.writeBytes(localImageFile, imageData);
                        if (ok) {
                            resultPaths.add(localImagePath);
                            Logger.v("JNativeAdRenderHelper", "succeed cache image to path: " + localImagePath);
                        } else {
                            result = false;
                        }
                    } catch (Throwable t) {
                        Logger.ww("JNativeAdRenderHelper", "loadTemplateImageResources failed: " + t.getMessage());
                        result = false;
                    }
                } else {
                    result = false;
                }
            }
        }
        return result ? resultPaths : null;
    }

    /**
     * Compares canonical paths, so .. and symlinks are resolved first. The added separator stops a
     * sibling such as h5_images2 from matching h5_images. An IOException from canonicalising is
     * caught in loadTemplateImages as a failed image.
     */
    private static boolean isInsideFolder(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * The query is stripped only when ? is past index 0, so a URL starting with ? is kept whole.
     * Without a slash the whole remainder is returned; a URL ending in / gives an empty name,
     * which resolves to the cache directory itself and fails the folder check.
     */
    public final String getImageFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int questionMarkIndex = url.indexOf("?");
        String noParamsUrl;
        if (questionMarkIndex > 0) {
            noParamsUrl = url.substring(0, questionMarkIndex);
            if (TextUtils.isEmpty(noParamsUrl)) {
                return "";
            }
        } else {
            noParamsUrl = url;
        }
        return noParamsUrl.substring(noParamsUrl.lastIndexOf("/") + 1);
    }

    /**
     * 实现根据缓存时间进行排序
     */
    public static LinkedHashMap<String, TemplateInfo> sortTemplatesByTime(LinkedHashMap<String, TemplateInfo> map) {
        // The comparator orders by cacheTime, newest first, and Collections.sort is stable, so
        // equal times keep their earlier relative order. If sorting throws, the returned map is
        // empty.
        LinkedHashMap<String, TemplateInfo> result = new LinkedHashMap<>();
        try {
            Set<Map.Entry<String, TemplateInfo>> entries = map.entrySet();
            List<Map.Entry<String, TemplateInfo>> list = new ArrayList<>(entries);
            Collections.sort(list, new Comparator<Map.Entry<String, TemplateInfo>>() {
                @Override
                public int compare(Map.Entry<String, TemplateInfo> o1, Map.Entry<String, TemplateInfo> o2) {
                    if (o2.getValue().getCacheTime() > o1.getValue().getCacheTime()) {
                        return 1;
                    } else if (o2.getValue().getCacheTime() < o1.getValue().getCacheTime()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
            // 此时list已经按照时间降序排序，最新的在前
            for (Map.Entry<String, TemplateInfo> sortEntry : list) {
                result.put(sortEntry.getKey(), sortEntry.getValue());
            }
        } catch (Throwable t) {
            Logger.w("JNativeAdRenderHelper", "template list sort failed: " + t.getMessage());
        }
        return result;
    }
}
