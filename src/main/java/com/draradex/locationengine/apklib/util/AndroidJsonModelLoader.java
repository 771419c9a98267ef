/*
 * Adapts Android's org.json to the engine's JsonModelLoader, JsonObject and JsonArray. getObject
 * parses the text once, and the wrappers then read from the parsed tree on each call. Every
 * JSONException is turned into an IllegalArgumentException that keeps it as the cause.
 */
package com.draradex.locationengine.apklib.util;

import com.draradex.locationengine.lib.json.JsonArray;
import com.draradex.locationengine.lib.json.JsonModelLoader;
import com.draradex.locationengine.lib.json.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonModelLoader over Android's org.json. A missing or malformed member throws, except in
 * getArray, which gives null for a missing key.
 */
public final class AndroidJsonModelLoader extends JsonModelLoader {

    /**
     * Malformed text, such as a lone "{", fails here rather than on a later read.
     */
    @Override
    public JsonObject getObject(String text) {
        try {
            return new AndroidJsonObject(new JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static final class AndroidJsonObject implements JsonObject {
        final JSONObject object;

        AndroidJsonObject(JSONObject object) {
            this.object = object;
        }

        /**
         * org.json coerces here: 3.7 reads as 3, and the string "3" reads as 3; a missing key or a
         * non-numeric value throws.
         */
        @Override
        public int getInt(String name) {
            try {
                return object.getInt(name);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public double getDouble(String name) {
            try {
                return object.getDouble(name);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public JsonArray getArray(String name) {
            // optJSONArray gives null both for an absent key and for a key whose value is not an
            // array, such as a number.
            JSONArray array = object.optJSONArray(name);
            return array != null ? new AndroidJsonArray(array) : null;
        }
    }

    static final class AndroidJsonArray implements JsonArray {
        final JSONArray array;

        AndroidJsonArray(JSONArray array) {
            this.array = array;
        }

        @Override
        public int length() {
            return array.length();
        }

        /**
         * An index at or past length() throws, and so does a non-numeric element.
         */
        @Override
        public int getInt(int index) {
            try {
                return array.getInt(index);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public double getDouble(int index) {
            try {
                return array.getDouble(index);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Nested objects are wrapped in the same AndroidJsonObject class, so the same coercion and
         * exception rules hold at every depth.
         */
        @Override
        public JsonObject getObject(int index) {
            try {
                return new AndroidJsonObject(array.getJSONObject(index));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
