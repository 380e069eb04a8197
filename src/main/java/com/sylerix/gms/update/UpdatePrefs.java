/*
 * Lazily created singleton over the GoogleInstaller shared preferences file, holding download,
 * install and version state for the update flow. Every setter commits synchronously before it
 * returns. At first creation a PreferenceChangeListener is registered, which forwards need_update
 * changes to the callback field.
 */
package com.sylerix.gms.update;

import android.content.Context;
import android.content.SharedPreferences;

public class UpdatePrefs {
    private SharedPreferences prefs;
    /**
     * The listener is kept in a field because SharedPreferences holds registered listeners only
     * weakly; without this reference it could be garbage collected and callbacks would stop.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    private UpdatePrefs() {
    }

    private SharedPreferences getSharedPreferences() {
        return prefs;
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their context.
     */
    public static UpdatePrefs getInstance(Context context) {
        if (instance == null) {
            instance = new UpdatePrefs();
            instance.init(context);
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    private void init(Context context) {
        // MODE_MULTI_PROCESS makes the file reload changes written by other processes of the app.
        prefs = context.getSharedPreferences(
            "GoogleInstaller",
            Context.MODE_MULTI_PROCESS);

        prefsListener = new PreferenceChangeListener(this);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    public void setDownloadMd5(String md5) {
        // commit() blocks until the write finishes; its boolean result is ignored by every setter
        // here.
        getSharedPreferences().edit().putString("download_md5", md5).commit();
    }

    public void setUpdateTime(long time) {
        getSharedPreferences().edit().putLong("update_time", time).commit();
    }

    public void setShowDialog(boolean showDialog) {
        getSharedPreferences().edit().putBoolean("show_dialog", showDialog).commit();
    }


    public void setInstalling(boolean installing) {
        getSharedPreferences().edit().putBoolean("installing", installing).commit();
    }

    public boolean isInstalling() {
        return getSharedPreferences().getBoolean("installing", false);
    }

    public String getGmsFile() {
        // The empty-string default means no file, which is how resumeInstallIfPending tests for a
        // pending install.
        return getSharedPreferences().getString("gms_file", "");
    }

    public void setGmsFile(String content) {
        getSharedPreferences().edit().putString("gms_file", content).commit();
    }

    public void setUpdated(boolean b) {
        getSharedPreferences().edit().putBoolean("updated", b).commit();
    }

    public void setNeedUpdate(boolean b) {
        getSharedPreferences().edit().putBoolean("need_update", b).commit();
    }

    public void setDownloadId(long id) {
        // The key ends in an underscore; getDownloadId reads the same key.
        getSharedPreferences().edit().putLong("download_id_", id).commit();
    }

    public void setDownloadSize(int size) {
        getSharedPreferences().edit().putInt("download_size", size).commit();
    }

    public void setLatestCode(int code) {
        getSharedPreferences().edit().putInt("latest_code", code).commit();
    }

    public long getDownloadId() {
        // The -1 default means no download: isDownloadPending skips negative ids, and startInstall
        // resets the value to -1.
        return getSharedPreferences().getLong("download_id_", -1);
    }

    public void setGmsUpdateCount(int count) {
        getSharedPreferences().edit().putInt("gms_update_count", count).commit();
    }

    /**
     * Set by code in this package; while it is null, need_update changes reach nobody.
     */
    UpdateCallback callback;
    private static UpdatePrefs instance;

}
