/*
 * Static helpers for package, device, network, permission and WebView queries. appVersionCode,
 * appVersionName, romVersion and currentProcessName are cached in static fields after the first
 * non-empty read, so later calls with another package name or brand get the first answer. Most
 * helpers catch Throwable and return a fallback such as "", 0, null or false instead of throwing.
 * getFileProviderInfo and hasFileProviderResolves together decide whether the app has a file
 * provider that grants URI permissions, and the WebView helpers set up the template WebViews of
 * NativeAdSdkRenderer.
 */
package cn.jiguang.ads.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.base.utils.ProcessUtil;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class SystemUtil {
    /**
     * Cached values; zero, null or empty means not read yet, so a failed read is retried on the
     * next call.
     */
    public static String appVersionName;
    public static int appVersionCode;
    public static String romVersion;
    public static String currentProcessName;
    /**
     * Both arrays are turned into names by ByteArrayUtil.decode inside enableWebSettingsFlag.
     */
    public static final byte[] classNameData = {105, 120, 117, 66, 79, 112, 108, 56, 102, 85, 66, 114, 97, 98, 63, 103, 69, 123, 91, 115, 101, 68, 73, 119, 111, 101};
    public static final byte[] methodNameData = {83, 124, 124, 87, 125, 92, 79, 110, 78, 127, 125, 85, 97, 122, 107, 115, 98, 67};

    /**
     * A null context returns dp unchanged; otherwise the scaled value is truncated, so 10 dp at
     * density 2.75 becomes 27.
     */
    public static int dpToPx(Context context, int dp) {
        if (context == null) {
            return dp;
        }
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getAppVersionCode(Context context, String packageName) {
        // The cache ignores packageName, and a real version code of 0 is read again on every call.
        int cached = appVersionCode;
        if (cached != 0) {
            return cached;
        }
        try {
            return appVersionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Throwable throwable) {
            Logger.w("SystemUtil", "getAppVersionCode error: " + throwable.getMessage());
            return 0;
        }
    }

    /**
     * A failed read returns "" without caching; a null versionName is stored and returned as null.
     */
    public static String getAppVersionName(Context context, String packageName) {
        if (!TextUtils.isEmpty(appVersionName)) {
            return appVersionName;
        }
        try {
            return appVersionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Throwable throwable) {
            Logger.w("SystemUtil", "getAppVersionName error: " + throwable.getMessage());
            return "";
        }
    }

    /**
     * wifi maps to 1 and 2g to 5g map to 2 to 5; "unknown" and any other name map to 0.
     */
    public static int getNetworkTypeCode(Context context) {
        String networkTypeName = getNetworkTypeName(context);
        if (TextUtils.isEmpty(networkTypeName)) {
            return 0;
        }
        if ("wifi".equals(networkTypeName)) {
            return 1;
        }
        if ("2g".equals(networkTypeName)) {
            return 2;
        }
        if ("3g".equals(networkTypeName)) {
            return 3;
        }
        if ("4g".equals(networkTypeName)) {
            return 4;
        }
        return "5g".equals(networkTypeName) ? 5 : 0;
    }

    /**
     * No active network, a type other than wifi or mobile, and a thrown error such as a missing
     * permission all give "unknown".
     */
    public static String getNetworkTypeName(Context context) {
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "wifi";
                }
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return getNetworkClass(activeNetworkInfo.getSubtype());
                }
            }
        } catch (Throwable throwable) {
            Logger.w("SystemUtil", "get current net type no permission, " + throwable.getMessage());
        }
        return "unknown";
    }

    // Reads the vendor-specific ROM version property for the given brand
    public static String getRomVersion(Context context, String brand) {
        // Only a non-empty value is reused, so a brand whose property reads empty is looked up
        // again on every call.
        if (!TextUtils.isEmpty(romVersion)) {
            return romVersion;
        }
        // brand must not be null, since switching on a null string throws outside any catch, and
        // must equal a lowercase label; any other brand returns "" and caches nothing.
        switch (brand) {
            case "blackshark":
                String blacksharkVersion = getSystemProperty(context, "ro.joyui.ui.version.code");
                romVersion = blacksharkVersion;
                return blacksharkVersion;
            case "huawei":
                String huaweiVersion = getSystemProperty(context, "ro.build.version.emui");
                if (TextUtils.isEmpty(huaweiVersion)) {
                    // Huawei falls back to a second property when the first is empty.
                    huaweiVersion = getSystemProperty(context, "hw_sc.build.platform.version");
                }
                romVersion = huaweiVersion;
                return huaweiVersion;
            case "meizu":
                String meizuVersion = getSystemProperty(context, "ro.flyme.version.id");
                romVersion = meizuVersion;
                return meizuVersion;
            case "xiaomi":
                String xiaomiVersion = getSystemProperty(context, "ro.miui.ui.version.name");
                romVersion = xiaomiVersion;
                return xiaomiVersion;
            case "honor":
                String honorVersion = getSystemProperty(context, "ro.build.version.magic");
                romVersion = honorVersion;
                return honorVersion;
            case "oneplus":
                String oneplusVersion = getSystemProperty(context, "ro.rom.version");
                // OnePlus tries three properties in turn and keeps the first non-empty one.
                if (TextUtils.isEmpty(oneplusVersion)) {
                    oneplusVersion = getSystemProperty(context, "ro.oxygen.version");
                }
                if (TextUtils.isEmpty(oneplusVersion)) {
                    oneplusVersion = getSystemProperty(context, "ro.build.version.opporom");
                }
                romVersion = oneplusVersion;
                return oneplusVersion;
            case "oppo":
                String oppoVersion = getSystemProperty(context, "ro.build.version.opporom");
                romVersion = oppoVersion;
                return oppoVersion;
            case "vivo":
                String vivoVersion = getSystemProperty(context, "ro.vivo.os.build.display.id");
                romVersion = vivoVersion;
                return vivoVersion;
            case "realme":
                String realmeVersion = getSystemProperty(context, "ro.build.version.realmeui");
                romVersion = realmeVersion;
                return realmeVersion;
            default:
                return "";
        }
    }

    /**
     * android.os.SystemProperties is loaded through the context's class loader and its static
     * get(String) called by reflection, so the receiver passed to invoke is ignored; any failure
     * returns "".
     */
    public static String getSystemProperty(Context context, String key) {
        try {
            Class<?> systemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
            return (String) systemProperties.getMethod("get", String.class).invoke(systemProperties, key);
        } catch (Throwable throwable) {
            Logger.w("SystemUtil", "getPropertiesStringValue failed " + throwable.getMessage());
            return "";
        }
    }

    public static void showToast(Context context, String message) {
        // Nothing happens outside the main process, for a non-Activity context, or for an activity
        // that is finishing.
        if (JAdGlobal.isMainProcess(context) && (context instanceof Activity)) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The toast is built on the UI thread, and any exception it throws is
                        // swallowed.
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
    }

    public static Bitmap getAppIconBitmap(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            Drawable applicationIcon = packageManager.getApplicationIcon(packageManager.getApplicationInfo(packageName, 0));
            if (applicationIcon == null) {
                return null;
            }
            // A BitmapDrawable's own bitmap is returned directly, not a copy.
            if (applicationIcon instanceof BitmapDrawable) {
                return ((BitmapDrawable) applicationIcon).getBitmap();
            }
            // Other drawables are drawn into a new ARGB_8888 bitmap of their intrinsic size; a
            // drawable without one reports -1, createBitmap throws, and null is returned.
            Bitmap bitmap = Bitmap.createBitmap(applicationIcon.getIntrinsicWidth(), applicationIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            applicationIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            applicationIcon.draw(canvas);
            return bitmap;
        } catch (Throwable throwable) {
            Logger.w("SystemUtil", "getTargetAppBitmap failed " + throwable.getMessage());
            return null;
        }
    }

    /**
     * Maps a TelephonyManager subtype to a generation name. GSM and TD_SCDMA are handled after the
     * main groups, 19 is grouped with IWLAN as "4g", and unlisted subtypes give "unknown", which
     * getNetworkTypeCode turns into 0.
     */
    public static String getNetworkClass(int networkType) {
        Logger.v("SystemUtil", "getNetworkClass networkType:" + networkType);
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "unknown";
        }
    }

    // Prefers the SDK's own provider authority, otherwise any FileProvider subclass declared in the manifest
    public static ProviderInfo getFileProviderInfo(Context context) {
        ProviderInfo providerInfo;
        ProviderInfo matchedProvider = null;
        if (context != null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager == null) {
                    Logger.w("SystemUtil", "[getProviderInfo] getPackageManager pm is null");
                    return null;
                }
                String packageName = context.getPackageName();
                // Before KitKat the authority lookup is skipped and only the manifest scan below
                // runs.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    providerInfo = null;
                } else {
                    // For package com.a the authority tried is com.a.file.provider; a hit is
                    // returned at once without the manifest scan.
                    providerInfo = packageManager.resolveContentProvider(packageName + ".file.provider", 0);
                    Logger.d("SystemUtil", "find provider by resolveContentProvider providerInfo=" + providerInfo);
                }
                if (providerInfo != null) {
                    return providerInfo;
                }
                // For package com.a this is com.a.JAdFileProvider.
                String sdkAuthority = packageName + ".JAdFileProvider";
                List<Class<?>> fileProviderClasses = getFileProviderClasses();
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
                // An app that declares no providers gives null.
                if (packageInfo.providers == null || packageInfo.providers.length == 0) {
                    Logger.w("SystemUtil", "getProviderInfo no provider find from manifest.xml");
                    return null;
                }
                int length = packageInfo.providers.length;
                int index = 0;
                while (true) {
                    if (index >= length) {
                        break;
                    }
                    ProviderInfo candidate = packageInfo.providers[index];
                    // Only providers that run in the main process, whose process name equals the
                    // package name, are considered.
                    if (candidate.processName.equals(packageName)) {
                        // A provider with the SDK authority wins over any earlier match and ends
                        // the scan.
                        if (sdkAuthority.equals(candidate.authority)) {
                            Logger.d("SystemUtil", "find provider by queryContentProviders, className: " + candidate.name + ", className: " + candidate.getClass().getCanonicalName());
                            matchedProvider = candidate;
                            break;
                        } else if (matchedProvider == null) {
                            Iterator<Class<?>> it = fileProviderClasses.iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                }
                                Class<?> next = it.next();
                                // forName with initialize false loads the class without running
                                // its static code, using the loader of the FileProvider class
                                // being tested. A class that cannot be loaded throws to the catch,
                                // which abandons the remaining candidates and returns the match
                                // found so far.
                                if (next.isAssignableFrom(Class.forName(candidate.name, false, next.getClassLoader()))) {
                                    Logger.d("SystemUtil", "find provider for user FileProvider, className: " + candidate.name);
                                    matchedProvider = candidate;
                                    break;
                                }
                            }
                        }
                    }
                    index++;
                }
                return matchedProvider;
            } catch (Throwable throwable) {
                Logger.w("SystemUtil", "find provider failed, " + throwable.getMessage());
                return matchedProvider;
            }
        }
        Logger.w("SystemUtil", "[getProviderInfo] unexpected error context is null");
        return null;
    }

    /**
     * A missing status_bar_height resource or any other failure gives 96 pixels.
     */
    public static int getStatusBarHeight(Context context) {
        try {
            return context.getResources().getDimensionPixelSize(context.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        } catch (Throwable ignored) {
            return 96;
        }
    }

    /**
     * Below Android N the answer is true without any lookup; from N on, a provider must be found
     * and must grant URI permissions.
     */
    public static boolean hasFileProviderResolves(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Logger.d("SystemUtil", "current android version low N, not check FileProvider");
                return true;
            } else if (context == null) {
                Logger.w("SystemUtil", "[hasFileProviderResolves] unexpected context is null");
                return false;
            } else {
                ProviderInfo fileProviderInfo = getFileProviderInfo(context);
                if (fileProviderInfo == null) {
                    return false;
                }
                if (fileProviderInfo.grantUriPermissions) {
                    Logger.d("SystemUtil", "find authority: " + fileProviderInfo.authority + " and uri permission is ok");
                    return true;
                }
                Logger.w("SystemUtil", "find provider, but no authority: " + fileProviderInfo.authority + ", not grant uri permission");
                return false;
            }
        } catch (Throwable throwable) {
            Logger.w("SystemUtil", "[hasFileProviderResolves] failed:" + throwable.getMessage());
        }
        return false;
    }

    /**
     * With checkRuntime on Android M or later the runtime grant is asked; otherwise only the
     * manifest's requested permissions are searched. An app that requests none has a null array,
     * the loop throws, and the answer is false.
     */
    public static boolean hasPermission(Context context, String permission, boolean checkRuntime) {
        try {
            if (checkRuntime && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
            for (String requested : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (TextUtils.equals(permission, requested)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * An absent package makes getPackageInfo throw, which gives false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True if the package is installed; otherwise true only if the URI resolves to an activity of
     * that package.
     */
    public static boolean isAppOrUrlOpenable(Context context, String packageName, String uri) {
        try {
            if (isPackageInstalled(context, packageName)) {
                return true;
            }
            Logger.d("SystemUtil", "p not: " + packageName);
            return canResolveIntentUri(context, uri, packageName);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean canResolveIntentUri(Context context, String uri, String packageName) {
        try {
            Intent intent;
            // A URI starting with "#Intent" or "intent:#Intent" is parsed as an intent URI;
            // anything else becomes an ACTION_VIEW on the parsed Uri.
            if (!uri.startsWith("#Intent") && !uri.startsWith("intent:#Intent")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            } else {
                intent = Intent.parseUri(uri, 0);
            }
            // setPackage limits resolution to that package, and setFlags replaces any flags the
            // parsed URI carried. A null uri throws inside the try and gives false.
            intent.setPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static boolean isValidHttpUrl(String url) {
        // The scheme must be http or https in any letter case, and the whole string must match.
        // url must not be null, since no null check or catch guards the matcher; the pattern is
        // compiled again on every call.
        return Pattern.compile("^([hH][tT]{2}[pP]://|[hH][tT]{2}[pP][sS]://)(([A-Za-z0-9-~]+).)+([A-Za-z0-9-~\\\\/])+$").matcher(url).matches();
    }

    /**
     * The name is cached once non-empty; on failure the cached value is returned as it stands,
     * which may be null.
     */
    public static String getCurrentProcessName(Context context) {
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }
        try {
            currentProcessName = ProcessUtil.getCurrentProcessName(context);
            return currentProcessName;
        } catch (Throwable throwable) {
            Logger.ww("SystemUtil", "#unexcepted - getCurProcessName failed:" + throwable.getMessage());
            return currentProcessName;
        }
    }

    /**
     * The result is the MD5 hex of the first signature. A null PackageInfo gives null, while any
     * exception, including an absent package, gives "".
     */
    public static String getAppSignMd5(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                return null;
            }
            return CryptoUtils.md5Hex(packageInfo.signatures[0].toByteArray());
        } catch (Throwable throwable) {
            Logger.d("SystemUtil", "[getAppSignMD5] failed :" + throwable.getMessage());
            return "";
        }
    }

    public static boolean isSdcardMounted() {
        boolean mounted = false;
        // With JAdGlobal.IG set the answer is false without asking the storage state.
        if (JAdGlobal.IG) {
            return false;
        }
        try {
            mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        } catch (Throwable throwable) {
            Logger.w("SystemUtil", "isSdcardExist exception: " + throwable);
        }
        if (!mounted) {
            Logger.d("SystemUtil", "SDCard is not mounted");
        }
        return mounted;
    }

    /**
     * The launcher intent gets NEW_TASK so it can be started from a non-activity context. An empty
     * package name or no launcher activity gives null; on an exception the intent is returned as
     * far as it was built.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent intent = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getApplicationContext().getPackageName();
            if (TextUtils.isEmpty(packageName)) {
                Logger.ww("SystemUtil", "The package with the given name cannot be found!");
                return null;
            }
            intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                Logger.ww("SystemUtil", "Can't get launch intent for this package!");
                return null;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Throwable throwable) {
            Logger.w("SystemUtil", "getLaunchIntent error:" + throwable.getMessage());
        }
        return intent;
    }

    /**
     * The real metrics of the current activity's display, including system decoration areas.
     * Without a current activity or window manager the DisplayMetrics comes back with every field
     * 0, and null is returned only after an exception.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            if (JAdGlobal.getCurrentActivity() != null) {
                WindowManager windowManager = (WindowManager) JAdGlobal.getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
                if (windowManager != null) {
                    windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
                }
            }
            return displayMetrics;
        } catch (Throwable throwable) {
            Logger.w("SystemUtil", "getDisplayMetrics failed " + throwable.getMessage());
            return null;
        }
    }

    public static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String trim = url.trim();
        boolean matches = trim.matches("^https?://.*");
        if (!matches) {
            Logger.w("SystemUtil", "Invalid url - " + trim);
        }
        return matches;
    }

    // Invokes a boolean setter whose class and method names are stored encoded
    public static void enableWebSettingsFlag(WebSettings webSettings) {
        // The decoded class is looked up with forName and its public one-argument boolean method
        // is invoked on webSettings with true; any failure is only logged. NativeAdSdkRenderer
        // calls this after configureWebSettings.
        try {
            Class.forName(ByteArrayUtil.decode(classNameData)).getMethod(ByteArrayUtil.decode(methodNameData), new Class[]{Boolean.TYPE}).invoke(webSettings, new Object[]{Boolean.TRUE});
        } catch (Throwable throwable) {
            Logger.w("SystemUtil", "something is wrong:" + throwable.getMessage());
        }
    }

    /**
     * Only on Android P and later, and only when the process name differs from the package name,
     * the process name becomes the WebView data directory suffix. It must run before any WebView
     * is used in the process, or the platform throws and the catch only logs it.
     */
    public static void fixWebViewProcess(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = getCurrentProcessName(context);
                String packageName = context.getPackageName();
                if (processName != null && packageName != null && !packageName.equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                    Logger.d("SystemUtil", "setDataDirectorySuffix =" + processName);
                }
            }
        } catch (Throwable throwable) {
            Logger.e("SystemUtil", "fixWebViewProcess e:" + throwable);
        }
    }

    /**
     * Removes three named JavaScript interfaces and, from Lollipop on, forbids mixed content.
     */
    public static void fixWebViewSecurity(final WebView webView) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.removeJavascriptInterface("searchBoxJavaBridge_");
                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
        } catch (Throwable throwable) {
            Logger.e("SystemUtil", "fixSecure failed, error:" + throwable);
            // When the direct calls throw, removal is tried again by reflection once the view is
            // attached to a window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                // Retry removing the interfaces by reflection once the view is attached
                webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    public void onViewAttachedToWindow(View view) {
                        WebSettings settings = webView.getSettings();
                        if (settings != null) {
                            try {
                                Method declaredMethod = webView.getClass().getMethod("removeJavascriptInterface", new Class[]{String.class});
                                if (declaredMethod != null) {
                                    declaredMethod.invoke(webView, new Object[]{"searchBoxJavaBridge_"});
                                    declaredMethod.invoke(webView, new Object[]{"accessibility"});
                                    declaredMethod.invoke(webView, new Object[]{"accessibilityTraversal"});
                                }
                            } catch (Throwable reflectionError) {
                                Logger.e("SystemUtil", "removeJavascriptInterface failed, error:" + reflectionError);
                            }
                        }
                    }

                    public void onViewDetachedFromWindow(View view) {
                    }
                });
            }
        }
    }

    /**
     * A null context or an empty name is logged and gives false. Unlike hasPermission, only the
     * manifest is checked, never the runtime grant, and a miss is logged.
     */
    public static boolean hasPermissionDefined(Context context, String permission) {
        if (context == null || TextUtils.isEmpty(permission)) {
            Logger.w("SystemUtil", "[hasPermissionDefined] unexpected error, context: " + context + ", thePermission: " + permission);
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                for (String requested : packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
                    if (permission.equals(requested)) {
                        Logger.d("SystemUtil", "find permission: " + permission);
                        return true;
                    }
                }
            }
        } catch (Throwable throwable) {
            Logger.ww("SystemUtil", "hasPermissionDefined error:" + throwable.getMessage());
        }
        Logger.w("SystemUtil", "not find permission: " + permission);
        return false;
    }

    /**
     * Compares year and day of year in the default time zone, so 23:59 and 00:01 of the next day
     * are different days.
     */
    public static boolean isSameDay(long timeMillis) {
        Calendar now = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(timeMillis);
        if (now.get(Calendar.YEAR) != target.get(Calendar.YEAR)) {
            return false;
        }
        return now.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isValidImageUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        boolean valid = false;
        try {
            String trim = url.trim();
            valid = trim.matches("^https?(.*)\\.(png|jpg|jpeg)(\\?.*)?$");
            if (!valid) {
                Logger.w("SystemUtil", "Invalid url - " + trim);
            }
        } catch (Throwable ignored) {
        }
        return valid;
    }

    /**
     * Holds whichever of the two FileProvider classes can be loaded, possibly none; with none,
     * getFileProviderInfo can match only by authority.
     */
    public static List<Class<?>> getFileProviderClasses() {
        ArrayList arrayList = new ArrayList();
        try {
            arrayList.add(Class.forName("androidx.core.content.FileProvider"));
        } catch (Throwable ignored) {
        }
        try {
            arrayList.add(Class.forName("android.support.v4.content.FileProvider"));
        } catch (Throwable ignored) {
        }
        return arrayList;
    }

    public static void configureWebSettings(WebSettings webSettings) {
        webSettings.setAllowFileAccess(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
    }

    /**
     * An empty uri gives null; a malformed one throws URISyntaxException to the caller.
     */
    public static Intent parseIntentUri(String uri, int flags) throws URISyntaxException {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        Intent parsed = Intent.parseUri(uri, flags);
        // Works on a copy that adds BROWSABLE and clears component and selector, so only the
        // action, data and categories decide which app opens it.
        Intent intent = new Intent(parsed);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setSelector(null);
        }
        return intent;
    }

    public static boolean isTranslucentTheme(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            // The indices read below follow the order of this attribute array.
            TypedArray attributes = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowNoTitle, android.R.attr.windowContentOverlay, android.R.attr.windowBackground, android.R.attr.windowIsTranslucent, android.R.attr.colorBackgroundCacheHint});
            boolean noTitle = attributes.getBoolean(0, false);
            Drawable contentOverlay = attributes.getDrawable(1);
            int color = attributes.getColor(2, -1);
            boolean translucent = attributes.getBoolean(3, false);
            Drawable cacheHint = attributes.getDrawable(4);
            attributes.recycle();
            // All five must hold: no title, translucent window, no content overlay, no cache-hint
            // drawable, and a window background color equal to the transparent color.
            if (noTitle && translucent && contentOverlay == null && cacheHint == null && color == activity.getResources().getColor(android.R.color.transparent)) {
                Logger.d("SystemUtil", "activity is Translucent theme");
                return true;
            }
        } catch (Throwable throwable) {
            Logger.d("SystemUtil", "check TranslucentNotitleTheme failed: " + throwable.getMessage());
        }
        return false;
    }
}
