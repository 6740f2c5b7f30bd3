/*
 * Wraps the private "userstore" preferences with one Editor created in the constructor and reused.
 * putString only stages a value on that editor; commit writes it, and getString sees only
 * committed values.
 */
package com.torsaren.yima.pszx.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的键值（SharedPreferences），putString 之后 commit 才写入。
 */
public class UserStore {
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    public UserStore(Context context) {
        preferences = context.getSharedPreferences("userstore", Context.MODE_PRIVATE);
        // One editor per instance, so several putString calls gather up and are all written by a
        // single commit.
        editor = preferences.edit();
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public boolean commit() {
        // Writes synchronously and returns true on success.
        return editor.commit();
    }
}
