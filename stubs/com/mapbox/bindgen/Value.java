// Stand-in for Mapbox bindgen (not served): Value, a JSON value (object, array, string, number, boolean or null).
package com.mapbox.bindgen;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;

/**
 * A parsed JSON value. It is built from JSON text and written back as JSON text.
 */
public final class Value {

    private final JsonElement element;

    private Value(JsonElement element) {
        this.element = element;
    }

    /**
     * Parses strict JSON. Text that is not one complete JSON value gives an error message.
     */
    public static Expected<String, Value> fromJson(String json) {
        if (json == null) {
            return Expected.ofError("JSON text is null");
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.setStrictness(Strictness.STRICT);
            JsonElement element = new Gson().getAdapter(JsonElement.class).read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                return Expected.ofError("Unexpected text after the JSON value");
            }
            return Expected.ofValue(new Value(element));
        } catch (Exception e) {
            return Expected.ofError("Invalid JSON: " + e.getMessage());
        }
    }

    public String toJson() {
        return element.toString();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
