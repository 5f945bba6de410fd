/*
 * Persists a list of strings as one JSON array under a single key in the private ditu_messages
 * preferences file. store_message overwrites the whole list, so adding a message means reading,
 * appending and storing again. retrieve_message returns the strings in stored order.
 */
package com.alvarex.ditucuba;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class Storator {
    private static final String PREFS_NAME = "ditu_messages";
    private static final String KEY = "messages";
    private SharedPreferences prefs;

    Storator(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    List<String> retrieve_message() {
        String serialized = prefs.getString(KEY, null);
        // Nothing stored yet gives null, not an empty list.
        if (serialized == null)
            return null;
        try {
            JSONArray array = new JSONArray(serialized);
            List<String> messages = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                messages.add(array.getString(i));
            return messages;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    void store_message(List<String> messages) {
        prefs.edit().putString(KEY, new JSONArray(messages).toString()).apply();
    }
}
