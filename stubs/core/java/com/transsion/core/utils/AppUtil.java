/*
 * Stand-in for the device core library's AppUtil: the host app's package and version.
 */
package com.transsion.core.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.transsion.core.CoreUtil;

public class AppUtil {

    public static int getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getPkgName() {
        return CoreUtil.getContext().getPackageName();
    }

    private static PackageInfo packageInfo() {
        try {
            return CoreUtil.getContext().getPackageManager().getPackageInfo(getPkgName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
