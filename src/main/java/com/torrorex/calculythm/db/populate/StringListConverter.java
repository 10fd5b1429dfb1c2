package com.torrorex.calculythm.db.populate;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Turns a list of strings into one JSON string for a TEXT column, and back.
 */
public class StringListConverter {

    /**
     * One Gson instance is reused for every conversion by this converter.
     */
    private final Gson gson = new Gson();

    /**
     * A null list gives null, which the DAOs bind as SQL NULL.
     */
    public String fromList(ArrayList<String> list) {
        if (list == null) {
            return null;
        }
        // For example, a list of "a" and "b" becomes the text ["a","b"].
        return gson.toJson(list);
    }

    /**
     * A null column gives null.
     */
    public ArrayList<String> fromString(String value) {
        // The TypeToken subclass keeps the generic type, so the elements come back typed as
        // String.
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(value, type);
    }
}
