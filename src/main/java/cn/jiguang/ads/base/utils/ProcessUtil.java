/*
 * Resolves two process-level facts and caches each in a static field: the app's JCommonService
 * subclass name and the current process name. The service lookup first resolves an intent with a
 * fixed action inside the app's own package. It then falls back to scanning the package's declared
 * services for a JCommonService subclass. The process name comes from Application.getProcessName
 * on API 28+, then ActivityThread by reflection, then /proc/self/cmdline. Errors are swallowed, so
 * callers get an empty or null result instead of an exception.
 */
package cn.jiguang.ads.base.utils;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.ads.base.log.Logger;
import cn.jpush.android.service.JCommonService;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 进程判断工具类
 * 1.判断当前进程
 * 2.查找用户的 JCommonService 实现类
 */
public class ProcessUtil {
    public static final String TAG = "ProcessUtil";
    /**
     * null means not looked up yet; an empty string means looked up and nothing found.
     */
    public static String userServiceClass;
    /**
     * Cache for getCurrentProcessName; an empty value counts as not cached and is computed again.
     */
    public static String currentProcessName;

    //查找用户的 JCommonService 实现类
    public static String getCommonServiceClass(Context ctx) {
        try {
            // Any non-null value, even the empty string stored below, ends the lookup here, so a
            // failed search is not retried in this process.
            if (userServiceClass != null) {
                return userServiceClass;
            } else {
                Intent intent = new Intent();
                intent.setAction("cn.jiguang.user.service.action");
                intent.setPackage(ctx.getPackageName());
                List<String> userServices = getCommonServiceNames(ctx, intent, "");
                // Only the first resolved service is tried, and it is kept only if its class loads
                // and extends JCommonService; a class that fails to load lands in the catch and
                // leads to the manifest scan.
                if (userServices != null && userServices.size() >= 1) {
                    if (JCommonService.class.isAssignableFrom(Class.forName
                            (userServices.get(0)))) {
                        userServiceClass = userServices.get(0);
                        Logger.i(TAG, "found userServiceClass: " + userServiceClass + " by getCommonServiceNames");
                    }
                }
            }
        } catch (Throwable throwable) {
            Logger.d(TAG, "getUserServiceClass failed:" + throwable);
        }
        //通过包名和Service类型查找组件信息
        if (TextUtils.isEmpty(userServiceClass)) {
            ComponentInfo componentInfo = getComponentInfo(ctx, ctx.getPackageName(), JCommonService.class);
            if (null != componentInfo) {
                userServiceClass = componentInfo.name;
                Logger.i(TAG, "found userServiceClass :" + userServiceClass + " by getComponentInfo");
            }
        }
        if (TextUtils.isEmpty(userServiceClass)) {
            // Stores an empty string rather than null, so later calls return at once through the
            // null check above.
            userServiceClass = "";
        }
        return userServiceClass;
    }

    /**
     * Returns at most one name, since resolveService gives a single best match. The list is empty,
     * never null, when nothing matches or an error occurs. An empty permission skips the
     * permission check.
     */
    public static List<String> getCommonServiceNames(Context context, Intent intent, String permission) {
        List<String> serviceNames = new ArrayList<String>();
        try {
            PackageManager pm = context.getPackageManager();
            ResolveInfo info = pm.resolveService(intent, 0);
            if (null != info && null != info.serviceInfo) {
                String serviceName = info.serviceInfo.name;
                if (!TextUtils.isEmpty(serviceName)) {
                    boolean allowed = false;
                    if (TextUtils.isEmpty(permission) ||
                            (pm.checkPermission(permission, info.activityInfo.packageName) == PackageManager.PERMISSION_GRANTED)) {
                        allowed = true;
                    }
                    if (allowed) {
                        serviceNames.add(serviceName);
                    }
                }
            }
        } catch (Throwable throwable) {
        }
        return serviceNames;
    }

    /**
     * Picks the PackageManager flag from the kind of component cls is and reads only that array.
     * It returns the first declared component whose class, loaded without initialization through
     * cls's class loader, is assignable to cls. Returns null for bad input, a class of none of the
     * four kinds, no match, or any error.
     */
    public static ComponentInfo getComponentInfo(Context context, String pkg, Class<?> cls) {
        if (context == null ||
                TextUtils.isEmpty(pkg) || cls == null) {
            Logger.w(TAG, "Action - hasComponent, invalide param, context:"
                    + context + ",packageName:" + pkg + ",cls:" + cls);
            return null;
        }
        try {
            int flags = 0;
            ComponentInfo[] components = null;
            PackageManager pm = context.getPackageManager();
            if (Service.class.isAssignableFrom(cls)) {
                flags = PackageManager.GET_SERVICES;
            } else if (BroadcastReceiver.class.isAssignableFrom(cls)) {
                flags = PackageManager.GET_RECEIVERS;
            } else if (Activity.class.isAssignableFrom(cls)) {
                flags = PackageManager.GET_ACTIVITIES;
            } else if (ContentProvider.class.isAssignableFrom(cls)) {
                flags = PackageManager.GET_PROVIDERS;
            }
            PackageInfo packageInfo = pm.getPackageInfo(pkg, flags);
            // If cls is none of the four component kinds, flags stays 0, components stays null and
            // the method returns null.
            switch (flags) {
                case PackageManager.GET_PROVIDERS:
                    components = packageInfo.providers;
                    break;
                case PackageManager.GET_RECEIVERS:
                    components = packageInfo.receivers;
                    break;
                case PackageManager.GET_SERVICES:
                    components = packageInfo.services;
                    break;
                case PackageManager.GET_ACTIVITIES:
                    components = packageInfo.activities;
                    break;
                default:
                    break;
            }
            if (components == null) {
                return null;
            }
            for (ComponentInfo component : components) {
                try {
                    // A component whose class cannot be loaded is skipped, and the search goes on
                    // with the next one.
                    if (cls.isAssignableFrom(Class.forName(component.name, false, cls.getClassLoader()))) {
                        return component;
                    }
                } catch (Throwable t) {
                }
            }
        } catch (Throwable t) {
            Logger.w(TAG, "hasComponent error:" + t.getMessage());
        }
        return null;
    }

    //根据cmdline文件判断进程名字
    public static String getCurProcessNameByCmd() {
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");
            byte[] b = new byte[256];
            int i = 0;
            int nextByte;
            while ((nextByte = in.read()) > 0 && i < 256) {
                b[i++] = (byte) nextByte;
            }
            if (i > 0) {
                return new String(b, 0, i, "UTF-8");
            }
        } catch (Throwable t) {
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (Throwable e) {
                }
            }
        }
        // Reached on any read error or when no byte was read.
        return "";
    }

    /**
     * Tries the three sources in order and caches the first non-empty result; when all fail it
     * stores an empty string, which the isEmpty check lets the next call retry.
     */
    public static String getCurrentProcessName(Context context) {
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }
        currentProcessName = getCurrentProcessNameByApplication();
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }
        currentProcessName = getCurrentProcessNameByActivityThread();
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }
        currentProcessName = getCurProcessNameByCmd();
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }
        currentProcessName = "";
        return currentProcessName;
    }

    public static String getCurrentProcessNameByActivityThread() {
        String processName = null;
        try {
            // ActivityThread is a hidden framework class, so its static currentProcessName is
            // reached by reflection; any failure is logged and gives null.
            final Method declaredMethod = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader()).getDeclaredMethod("currentProcessName");
            declaredMethod.setAccessible(true);
            final Object result = declaredMethod.invoke(null);
            if (result instanceof String) {
                processName = (String) result;
            }
        } catch (Throwable e) {
            Logger.w(TAG, "getCurrentProcessNameByActivityThread failed, " + e.getMessage());
        }
        return processName;
    }

    public static String getCurrentProcessNameByApplication() {
        // Application.getProcessName exists only from API 28; older devices get null and fall
        // through to the next source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return null;
    }
}
