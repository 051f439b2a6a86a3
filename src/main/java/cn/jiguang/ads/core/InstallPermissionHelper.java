/*
 * Decides whether the app may install packages. Below Android N the answer is always yes; from N
 * on it requires both the REQUEST_INSTALL_PACKAGES permission and file provider info from
 * SystemUtil.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Build;

/**
 * 安装权限校验工具类
 */
public class InstallPermissionHelper {

    /**
     * Android 7及以上需要检测安装权限
     *
     * @return true：已有安装应用权限 false：没有安装应用权限
     */
    public static boolean canInstallPackages(Context mContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Android N 以下，默认可以安装应用
            return true;
        }
        if (!SystemUtil.hasPermission(mContext, "android.permission.REQUEST_INSTALL_PACKAGES", false)) {
            // 没有安装权限
            return false;
        }
        return SystemUtil.getFileProviderInfo(mContext) != null;
    }
}
