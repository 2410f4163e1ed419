/*
 * Converts JSON text to MRGSMap and back: fromJson walks a parsed object recursively, turning
 * objects into MRGSMaps, arrays into ArrayLists and JSON null into null. Parse failures are logged
 * and give null instead of throwing.
 */
package ru.pelraro.mrgservice;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between JSON text and MRGSMap.
 */
public class MRGSJson {

    /**
     * Parses a JSON object into an MRGSMap, its arrays into lists. Null when the text is no JSON
     * object.
     */
    public static Object mapWithString(String json) {
        try {
            // A top-level array or bare value is no JSON object, throws JSONException and gives
            // null.
            return fromJson(new JSONObject(json));
        } catch (JSONException e) {
            MRGSLog.error("MRGSJson can`t parse " + json, e);
            return null;
        }
    }

    public static String stringWithMap(MRGSMap map) {
        // new JSONObject(map) also turns nested maps and collections into JSON.
        return new JSONObject(map).toString();
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            MRGSMap map = new MRGSMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // Strings, numbers and booleans are kept as org.json gave them; e.g.
        // {"status":"ok","list":[1,{"a":null}]} gives an MRGSMap with status "ok" and list [1,
        // MRGSMap{a=null}].
        return value == JSONObject.NULL ? null : value;
    }
}
