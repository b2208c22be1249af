/*
 * Keeps a duplicate-free list of app id prefixes. add cuts each id to its first four digits, so
 * tid 10260001 becomes 1026 and 12 stays 12.
 */
package com.transsion.athena.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app ids in use: the first four digits of each app id or tid added.
 */
public class AppIdRegistry {
    private static final List<Integer> appIds = new CopyOnWriteArrayList<>();

    public static synchronized void add(int id) {
        String text = String.valueOf(id);
        Integer appId = Integer.valueOf(text.substring(0, Math.min(4, text.length())));
        if (!appIds.contains(appId)) {
            appIds.add(appId);
        }
    }

    public static boolean contains(String appId) {
        // A non-numeric string throws NumberFormatException here.
        return appIds.contains(Integer.valueOf(appId));
    }

    public static List<Integer> getAppIds() {
        return appIds;
    }
}
