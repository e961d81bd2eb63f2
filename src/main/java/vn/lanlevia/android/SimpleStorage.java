/*
 * Thin wrapper over one private SharedPreferences file, named by BConsts.SharedPreferencesName,
 * with typed get and set calls by key.
 */
package vn.lanlevia.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import vn.lanlevia.configs.BConsts;

/**
 * The entire point of this class is to allow us to use
 * SharedPreferences in a quick and dirty way.
 */
public class SimpleStorage {

    private SharedPreferences mSharedPreferences;
    public SimpleStorage(Context context) {
        mSharedPreferences = context.getSharedPreferences(BConsts.SharedPreferencesName,
                        Context.MODE_PRIVATE);
    }

    public String getStringVal(String key) {
        // Returns null when the key is absent.
        return mSharedPreferences.getString(key, null);
    }

    public void setStringVal(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // the next read already sees the new value.
        mSharedPreferences.edit().putString(key, value).apply();
    }

    public void setIntVal(String key, int value) {
        mSharedPreferences.edit().putInt(key, value).apply();
    }

    public int getIntVal(String key, int defaultValue) {
        return mSharedPreferences.getInt(key, defaultValue);
    }

    public void setLongVal(String key, long value) {
        mSharedPreferences.edit().putLong(key, value).apply();
    }

    public long getLongVal(String key, long defaultValue) {
        return mSharedPreferences.getLong(key, defaultValue);
    }

    public Map<String, ?> listAll() {
        // Holds every stored key with its current value, whatever its type.
        return mSharedPreferences.getAll();
    }

    public void removeKey(String key) {
        // Removing a key that is not present has no effect.
        mSharedPreferences.edit().remove(key).apply();
    }

}
