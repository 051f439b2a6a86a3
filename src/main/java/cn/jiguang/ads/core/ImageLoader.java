/*
 * Fetches an image in a single try, refusing bodies over maxBytes, and decodes it into a bitmap.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageLoader {

    /**
     * The image at url, or null when it cannot be fetched or decoded.
     */
    public static Bitmap loadBitmap(Context context, String url, int maxBytes) {
        try {
            byte[] data = HttpDownloader.download(url, 1, maxBytes);
            // decodeByteArray itself returns null for data it cannot decode.
            return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Throwable e) {
            return null;
        }
    }
}
