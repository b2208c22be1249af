/*
 * Builds an event's values as JSON. Each key is stored under the name the AthenaAnalytics
 * translator gives it, each value is wrapped by JSONObject.wrap, and add returns this for
 * chaining.
 */
package com.transsion.athena.data;

import android.os.Bundle;

import app.athena.util.AthenaUtil;

import com.transsion.ga.AthenaAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The values of one event. Every key passes through AthenaAnalytics' translator.
 */
public class TrackData {
    private final JSONObject jsonObject = new JSONObject();

    public TrackData() {
    }

    public TrackData(Bundle bundle) {
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Each Bundle entry goes through add, so its key is translated like any other.
                add(key, bundle.get(key));
            }
        }
    }

    public TrackData add(String key, Object value) {
        try {
            jsonObject.put(AthenaAnalytics.getTranslator().translate(key), JSONObject.wrap(value));
        } catch (JSONException e) {
            AthenaUtil.logger.e(e.getMessage());
        }
        return this;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
