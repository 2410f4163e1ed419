/*
 * HashMap keyed by strings, with accessor names used across the MRGS classes; getFromPath reaches
 * into nested maps such as the GET and POST parameter maps.
 */
package ru.pelraro.mrgservice;

import java.util.HashMap;
import java.util.Map;

/**
 * The map in which the MRGS classes pass parameters and parsed JSON objects around.
 */
public class MRGSMap extends HashMap<String, Object> {

    /**
     * addObject, objectForKey and valueForKey are plain put and get under other names.
     */
    public void addObject(String key, Object value) {
        put(key, value);
    }

    public Object objectForKey(String key) {
        return get(key);
    }

    public Object valueForKey(String key) {
        return get(key);
    }

    /**
     * Follows the keys through nested maps. Null when a key is missing or a value on the way is
     * no map.
     */
    public Object getFromPath(String... keys) {
        // Starts from this map, so no keys gives the map itself; e.g. getFromPath("POST",
        // "billing") gives "google" on {POST={billing=google}} and null on {POST="x"}.
        Object value = this;
        for (String key : keys) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }
}
