/*
 * Parses a server version object into a VersionInfo and sets needUpdate by comparing its code with
 * the installed GMS version. As a side effect, it saves the download size and the latest code to
 * UpdatePrefs. A null or JSON null input returns null.
 */
package com.sylerix.gms.update;

import android.content.Context;

import org.json.JSONObject;

public class VersionInfo {
    public static VersionInfo parse(Context context, JSONObject jsonObject) {
        VersionInfo version = null;
        // JSONObject.NULL is the sentinel for an explicit JSON null, which a plain null check
        // would not catch.
        if (jsonObject != null && jsonObject != JSONObject.NULL) {
            version = new VersionInfo();
            // Missing fields become "" for strings and 0 for ints; a code of 0 is newer only if
            // the installed version code is below 0.
            version.name = jsonObject.optString("version_name");
            version.code = jsonObject.optInt("version_code");
            version.downloadUrl = jsonObject.optString("url");
            version.md5 = jsonObject.optString("md5");
            version.needUpdate = UpdateUtils.isNewerVersion(context, version.code);
            // save
            UpdatePrefs.getInstance(context).setDownloadSize(jsonObject.optInt("size"));
            UpdatePrefs.getInstance(context).setLatestCode(version.code);
        }
        return version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public String getMd5() {
        return md5;
    }

    /**
     * Lets a caller override the comparison result computed in parse.
     */
    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    @Override
    public String toString() {
        // md5 is not part of this string.
        return "VersionInfo [needUpdate=" + needUpdate + ", name=" + name
            + ", code=" + code + ", updateUrl=" + downloadUrl + "]";
    }

    private boolean needUpdate;
    private String name;
    private int code;
    private String downloadUrl;
    private String md5;
}
