package com.jalredex.education.weex.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences so they live across starts. A value comes back with the type it was
 * put with; a key never put gives the default.
 */
public class KeyStore {
    private final SharedPreferences preferences;

    private KeyStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("KeyStore", Context.MODE_PRIVATE);
    }

    public static KeyStore getInstance(Context context) {
        return new KeyStore(context);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        return preferences.contains(key) ? (T) preferences.getAll().get(key) : defaultValue;
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // null removes the key
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        editor.apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
