/*
 * Wraps a SharedPreferences store behind the KeyValueDatabase interface, reading straight from the
 * store and writing through one lazily created Editor. Each put has a two-argument form that
 * commits at once and a three-argument form whose commit flag lets callers batch several writes
 * and commit them together; remove and clear always commit.
 */
package com.lorvirio.alarmmobile.core.database;

import android.content.SharedPreferences;

import java.util.Set;

public class BasePreferencesAdapter implements KeyValueDatabase {

    /**
     * Created on first write and reused afterwards, so uncommitted changes from earlier calls stay
     * pending in it until some later call commits.
     */
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mSharedPreferences;

    public BasePreferencesAdapter(SharedPreferences sharedPreferences) {
        mSharedPreferences = sharedPreferences;
    }

    public BasePreferencesAdapter() {

    }

    /**
     * Needs mSharedPreferences to be set; the editor is made only once so that batched writes
     * share it.
     */
    private void ensureEditor() {
        if (mEditor == null) {
            mEditor = mSharedPreferences.edit();
        }
    }

    /**
     * Keys come from a getAll snapshot, so changes still staged in the editor are not included.
     */
    public Set<String> getKeySet() {
        return mSharedPreferences.getAll().keySet();
    }

    @Override
    public void putString(String key, String value) {
        putString(key, value, true);
    }

    /**
     * With commit false the value is only staged; for example putString(a, x, false) followed by
     * putInt(b, 1) writes both in the second call's commit.
     */
    public void putString(String key, String value, boolean commit) {
        ensureEditor();
        mEditor.putString(key, value);
        if (commit) mEditor.commit();
    }

    @Override
    public String getString(String key, String def) {
        return mSharedPreferences.getString(key, def);
    }

    public void putLong(String key, long value) {
        putLong(key, value, true);
    }

    public void putLong(String key, long value, boolean commit) {
        ensureEditor();
        mEditor.putLong(key, value);
        if (commit) mEditor.commit();
    }

    public long getLong(String key, long def) {
        return mSharedPreferences.getLong(key, def);
    }

    @Override
    public void putInt(String key, int value) {
        putInt(key, value, true);
    }

    public void putInt(String key, int value, boolean commit) {
        ensureEditor();
        mEditor.putInt(key, value);
        if (commit) mEditor.commit();
    }

    @Override
    public int getInt(String key, int def) {
        return mSharedPreferences.getInt(key, def);
    }

    public void putStringSet(String key, Set<String> value) {
        putStringSet(key, value, true);
    }

    public void putStringSet(String key, Set<String> value, boolean commit) {
        ensureEditor();
        mEditor.putStringSet(key, value);
        if (commit) mEditor.commit();
    }

    public Set<String> getStringSet(String key, Set<String> def) {
        return mSharedPreferences.getStringSet(key, def);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        putBoolean(key, value, true);
    }

    public void putBoolean(String key, boolean value, boolean commit) {
        ensureEditor();
        mEditor.putBoolean(key, value);
        if (commit) mEditor.commit();
    }

    @Override
    public boolean getBoolean(String key, boolean def) {
        return mSharedPreferences.getBoolean(key, def);
    }

    /**
     * Commits at once, which also writes any changes staged earlier with commit false.
     */
    public void remove(String key) {
        ensureEditor();
        mEditor.remove(key);
        mEditor.commit();
    }

    @Override
    public void clear() {
        ensureEditor();
        mEditor.clear();
        mEditor.commit();
    }

    public boolean contains(String key) {
        return mSharedPreferences.contains(key);
    }

    @Override
    public String getStringOrNull(String key) {
        return mSharedPreferences.getString(key, null);
    }
}
