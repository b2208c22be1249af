/*
 * Writer that adds its fields in place to an event's JSON object.
 */
package com.transsion.athena.entry.params;

import org.json.JSONObject;

/**
 * Writes its values into each event before the event is stored.
 */
public interface BasicEventWriter {
    void write(JSONObject object);
}
