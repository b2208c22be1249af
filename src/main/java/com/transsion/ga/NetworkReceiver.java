package com.transsion.ga;

import app.athena.util.AthenaUtil;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.transsion.athena.data.AthenaSettings;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class NetworkReceiver extends BroadcastReceiver {

    public NetworkReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AthenaUtil.logger.i("Athena service receive net state change.");
        // Only a change to an available network clears the blocked flag and triggers submitAll.
        // Losing the network does not set it here.
        if (AthenaUtil.isNetworkAvailable(context)) {
            AthenaSettings.setBlocked(false);
            AthenaAnalytics.submitAll();
        }
    }

}
