/*
 * Receives the new need_update value each time that preference changes, delivered through
 * PreferenceChangeListener.
 */
package com.sylerix.gms.update;

public interface UpdateCallback {
    public void onUpdateChanged(boolean needUpdate);
}
