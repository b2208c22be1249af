/*
 * Static helpers: a shared logger, random ids, the device's standard GMT offset as text, a
 * two-digit millisecond tail, a string hash, and checks for Wi-Fi, any network and screen state.
 * The methods are independent. The only state is the logger and a cached PowerManager. Most
 * helpers catch their own exceptions and return a fixed fallback instead of throwing: true for the
 * network and screen checks, and an empty string for the offset.
 */
package app.athena.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.transsion.core.CoreUtil;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.log.ObjectLogUtils;

import java.util.TimeZone;
import java.util.UUID;

public class AthenaUtil {
    public static ObjectLogUtils logger = new ObjectLogUtils.Builder().setGlobalTag("Athena").setLogHeadSwitch(true).setBorderSwitch(false).create();

    private static PowerManager powerManager = null;

    public static String randomId() {
        try {
            return UUID.randomUUID().toString();
        } catch (Exception e) {
            logger.e(Log.getStackTraceString(e));
        }
        // Fallback id used when UUID generation throws: the hashCode of DeviceInfo's GAId and
        // Android id joined with the current time. It is returned as decimal text that may be
        // negative.
        return String.valueOf((DeviceInfo.getGAIdInThread() + DeviceInfo.getAndroidID() + System.currentTimeMillis()).hashCode());
    }

    public static String getGmtOffset() {
        try {
            // getRawOffset ignores daylight saving, and dividing by 60000 gives whole minutes. For
            // example, +5:30 is 330 and becomes "GMT+05:30", and -3:30 is -210, which flips to 210
            // and prints as "GMT-03:30".
            int minutes = TimeZone.getDefault().getRawOffset() / 60000;
            char sign = '+';
            if (minutes < 0) {
                sign = '-';
                minutes = -minutes;
            }
            final StringBuilder builder = new StringBuilder(9);
            builder.append("GMT").append(sign);
            appendPadded(builder, 2, minutes / 60);
            builder.append(':');
            appendPadded(builder, 2, minutes % 60);
            return builder.toString();
        } catch (Throwable e) {
            logger.e(Log.getStackTraceString(e));
        }
        return "";
    }

    private static void appendPadded(StringBuilder builder, int length, int number) {
        final String string = Integer.toString(number);
        // Left-pads with zeros up to length and appends longer numbers whole: 5 with length 2
        // gives "05", and 123 gives "123".
        for (int i = 0; i < length - string.length(); i++) {
            builder.append('0');
        }
        builder.append(string);
    }

    public static long getMillisTail() {
        // Gives 0 to 99 for any time after the epoch.
        return System.currentTimeMillis() % 100;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connMgr = null;
        try {
            connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            logger.e(Log.getStackTraceString(e));
        }
        if (connMgr == null) {
            return false;
        }
        NetworkInfo wifiInfo = connMgr
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo == null) {
            return false;
        }
        return wifiInfo.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        int networkType = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] networks = null;
                if (connectivityManager != null) {
                    networks = connectivityManager.getAllNetworks();
                }
                if (connectivityManager == null || networks == null) {
                    return false;
                }
                // Bits record what was seen: 1 for a disconnected mobile network, 2 for a
                // connected one, and 4 for any Wi-Fi network whatever its state. Any set bit
                // returns true, so a listed but disconnected network still counts as available.
                for (Network network : networks) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo == null) {
                        continue;
                    }
                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && !networkInfo.isConnected()) networkType |= 1;
                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.isConnected()) networkType |= 2;
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) networkType |= 4;
                }
                return networkType != 0;
            } catch (Exception e) {
                logger.e(Log.getStackTraceString(e));
                // A failure is treated as a network being present, in both branches.
                return true;
            }
        } else {
            logger.i("API level 小于21");
            try {
                // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
                ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Pre-API-21 path: returns true when both the Wi-Fi and mobile infos exist and at
                // least one is connected. It returns false when either info is null or neither is
                // connected.
                if (connectivity == null) {
                    return true;
                } else {
                    // 获取网络连接管理的对象
                    NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (wifiInfo != null && mobileInfo != null) {
                        if (wifiInfo.isConnected() && mobileInfo.isConnected()) {
                            return true;
                        }
                    }
                    if (wifiInfo != null && mobileInfo != null) {
                        if (wifiInfo.isConnected() && !mobileInfo.isConnected()) {
                            return true;
                        }
                    }
                    if (wifiInfo != null && mobileInfo != null) {
                        if (!wifiInfo.isConnected() && mobileInfo.isConnected()) {
                            return true;
                        }

                    }
                }

            } catch (Exception e) {
                logger.e(Log.getStackTraceString(e));
                return true;
            }
        }
        return false;
    }

    public static String hashString(String src) {
        long result = 0;
        try {
            char[] chars = src.toCharArray();
            if (chars.length > 0) {
                for (int i = 0; i < chars.length; i++) {
                    // Polynomial hash with base 101 that wraps silently on long overflow. For
                    // example, "ab" gives 97*101+98 = 9895. An empty string gives "0", and a null
                    // one throws inside the try and also gives "0".
                    result = (result * 101) + chars[i];
                }
            }
        }catch (Exception ignore){}
        return result + "";
    }


    public static boolean isScreenOn() {
        try {
            // The PowerManager is cached in a static field after the first lookup. Any exception
            // reports the screen as on.
            if (powerManager == null) {
                powerManager = (PowerManager) CoreUtil.getContext().getSystemService(Context.POWER_SERVICE);
            }
            return powerManager.isScreenOn();
        } catch (Exception e) {
            return true;
        }
    }

}
