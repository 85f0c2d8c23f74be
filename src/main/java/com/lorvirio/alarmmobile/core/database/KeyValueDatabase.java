package com.lorvirio.alarmmobile.core.database;

/**
 * A store of values by key, such as the app's shared preferences.
 */
public interface KeyValueDatabase {
    void putString(String key, String value);

    String getString(String key, String def);

    void putInt(String key, int value);

    int getInt(String key, int def);

    void putBoolean(String key, boolean value);

    boolean getBoolean(String key, boolean def);

    void clear();

    String getStringOrNull(String key);
}
