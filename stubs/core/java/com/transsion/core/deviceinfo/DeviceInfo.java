/*
 * Stand-in for the device core library's DeviceInfo: device ids read from the platform. The
 * advertising id belongs to an ad service that isn't rebuilt here, so it is always "".
 */
package com.transsion.core.deviceinfo;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.transsion.core.CoreUtil;

public class DeviceInfo {

    public static String getAndroidID() {
        String id = Settings.Secure.getString(CoreUtil.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getSimOperator() {
        String operator = telephony().getSimOperator();
        return operator == null ? "" : operator;
    }

    public static String getIMEI() {
        try {
            String imei = telephony().getImei();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getGAIdInThread() {
        return "";
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) CoreUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }
}
