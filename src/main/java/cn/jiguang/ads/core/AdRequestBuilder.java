/*
 * Builds ad requests in two layers. The build*Info methods turn the parts into JSON strings, and
 * the body builders pack those strings behind one-byte fields in a fixed order. Body fields have
 * no names, so their order and widths are the whole format.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the ad requests: JSON parts, and bodies whose ints are single bytes and whose strings
 * are a 2-byte length followed by UTF-8.
 */
public class AdRequestBuilder {
    public static volatile AdRequestBuilder instance;

    public static AdRequestBuilder getInstance() {
        if (instance == null) {
            synchronized (AdRequestBuilder.class) {
                instance = new AdRequestBuilder();
            }
        }
        return instance;
    }

    /**
     * org.json's put with a null value removes the key, so a null sequence, position or event is
     * simply left out.
     */
    public String buildAdInfo(Context context, int type, String sequence, String position, String event) throws JSONException {
        return new JSONObject().put("type", type).put("sequence", sequence).put("position", position)
                .put("event", event).toString();
    }

    public String buildDeviceInfo(Context context) throws JSONException {
        DeviceInfo info = DeviceInfo.getInstance(context);
        // Index 0 is written as "lot" and index 1 as "lat", so the array must have at least two
        // entries.
        Double[] location = info.getLocation();
        return new JSONObject().put("imei", info.getImei()).put("joaid", info.getJoaid())
                .put("brand", info.getBrand()).put("manufacturer", info.getManufacturer())
                .put("os_version", info.getOsVersion()).put("lot", location[0]).put("lat", location[1]).toString();
    }

    public JSONObject buildExtraJson(Context context, int render, int platform, int count, int timeout) throws JSONException {
        return new JSONObject().put("render", render).put("platform", platform).put("count", count)
                .put("timeout", timeout);
    }

    /**
     * cmd 34, ver 5.
     */
    public byte[] buildBody(Context context, int adStyle, String adInfo, String deviceInfo, String extra) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits, so an adStyle of 300 would go out as 44.
        out.write(adStyle);
        writeString(out, adInfo);
        writeString(out, deviceInfo);
        writeString(out, extra);
        return out.toByteArray();
    }

    /**
     * cmd 35, ver 6.
     */
    public byte[] buildRequestBody(Context context, int supportInstall, int layoutVersion, int supportNativeAd, int supportNotifyAd,
                                   String packageIndex, String deviceInfo, String adInfo, String extra) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Four flag bytes come first, each cut to its low 8 bits, and then four length-prefixed
        // strings in this order.
        out.write(supportInstall);
        out.write(layoutVersion);
        out.write(supportNativeAd);
        out.write(supportNotifyAd);
        writeString(out, packageIndex);
        writeString(out, deviceInfo);
        writeString(out, adInfo);
        writeString(out, extra);
        return out.toByteArray();
    }

    public static void writeString(ByteArrayOutputStream out, String value) {
        // A null is written as an empty string: just the two prefix bytes 0 and 0.
        byte[] data = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        // The length is big-endian, high byte first. For example, 300 bytes of UTF-8 give the
        // prefix 0x01 0x2C. The prefix keeps only the low 16 bits of the length.
        out.write((data.length >> 8) & 0xff);
        out.write(data.length & 0xff);
        out.write(data, 0, data.length);
    }
}
