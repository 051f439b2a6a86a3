/*
 * Holds a lazily created, process-wide record of device identity. OS version, brand and
 * manufacturer are read from Build, and imei and joaid come once from CoreBridgeHelper's device
 * JSON in the constructor. Location is not cached: getLocation asks CoreBridgeHelper on each call.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import cn.jiguang.ads.base.global.JAdGlobal;

import org.json.JSONObject;

public class DeviceInfo {
    /**
     * Set once under double-checked locking; the context of the first caller is kept, and contexts
     * passed later are ignored.
     */
    public static volatile DeviceInfo instance;
    public final Context context;
    public String imei;
    public String joaid;
    public final String brand;
    public final String manufacturer;
    public final String osVersion;

    public DeviceInfo(Context context) {
        this.context = context;
        osVersion = Build.VERSION.RELEASE;
        JAdGlobal.init(context);
        brand = Build.BRAND;
        manufacturer = Build.MANUFACTURER;
        DisplayMetrics dm = SystemUtil.getDisplayMetrics(context);
        int screenWidth = 0;
        int screenHeight = 0;
        if (dm != null) {
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }
        int densityDpi = dm != null ? dm.densityDpi : 0;
        final JSONObject deviceInfo = CoreBridgeHelper.getDeviceInfo(context);
        // With no JSON, imei and joaid stay null; with JSON lacking a key, optString gives an
        // empty string.
        if (deviceInfo == null) {
            return;
        }
        imei = deviceInfo.optString("imei1");
        joaid = deviceInfo.optString("joaid");
    }

    public static DeviceInfo getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo(context);
                }
            }
        }
        return instance;
    }

    public String getImei() {
        return imei;
    }

    // 返回 {经度, 纬度}，无位置时为 200
    public Double[] getLocation() {
        // Both values stay at 200 when the bundle is null or when "lot" and "lat" both read 0,
        // which getDouble also returns for missing keys. One non-zero coordinate is enough for
        // both read values to be used.
        Double latitude = 200D;
        Double longitude = 200D;
        final Bundle location = (Bundle) CoreBridgeHelper.getLocationBundle(context);
        if (location != null) {
            final double lot = location.getDouble("lot");
            final double lat = location.getDouble("lat");
            if (lot != 0 || lat != 0) {
                longitude = lot;
                latitude = lat;
            }
        }
        return new Double[]{longitude, latitude};
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getJoaid() {
        return joaid;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getBrand() {
        return brand;
    }
}
