/*
 * Forwards changes to the need_update key to the callback of the owning UpdatePrefs, reading the
 * new value with false as the default. Changes to other keys, or a null callback, are ignored.
 */
package com.sylerix.gms.update;

import android.content.SharedPreferences;

class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    PreferenceChangeListener(UpdatePrefs prefs) {
        owner = prefs;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("need_update".equals(key) && owner.callback != null) {
            owner.callback.onUpdateChanged(prefs.getBoolean(key, false));
        }
    }

    final UpdatePrefs owner;
}
