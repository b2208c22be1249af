/*
 * Reads two region values for the device report. The first is the mobile country code, taken as
 * the first three digits of the network operator code. The second is the default locale written as
 * country_language, for example US_en.
 */
package com.transsion.ga;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.transsion.core.CoreUtil;

import java.util.Locale;

/**
 * Region values of the device report.
 */
class RegionInfo {

    /**
     * The first three digits of the network operator, "" without one.
     */
    static String getMcc() {
        TelephonyManager manager = (TelephonyManager) CoreUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager == null ? null : manager.getNetworkOperator();
        // No telephony service, or an operator string shorter than three characters, gives "".
        if (operator == null || operator.length() < 3) {
            return "";
        }
        return operator.substring(0, 3);
    }

    static String getCountryLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getCountry() + "_" + locale.getLanguage();
    }
}
