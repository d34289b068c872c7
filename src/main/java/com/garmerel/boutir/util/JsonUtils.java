/*
 * Reads a string from a Gson JsonObject by a dot-separated path, returning null when a step is
 * missing or not an object.
 */
package com.garmerel.boutir.util;

import com.google.gson.JsonObject;

public class JsonUtils {
    public static String getNullableStringFromJson(JsonObject jsonObject, String key) {
        // A key like a.b.c walks into a, then b, and reads c; a key made only of dots splits into
        // an empty array and falls through to the final null.
        String[] splitters = key.split("\\.");

        for (int i = 0; i < splitters.length; i++) {
            String field = splitters[i];

            if (i == splitters.length - 1) {
                // Only the last field is read as a string; errors from getAsString on it are
                // outside the try and reach the caller.
                return (jsonObject.get(field) == null) ? null : jsonObject.get(field).getAsString();
            } else {
                // A missing step makes get return null and a non-object step makes getAsJsonObject
                // throw; both end here as null.
                try {
                    jsonObject = jsonObject.get(field).getAsJsonObject();
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }
}
