/*
 * Static helpers for the update flow: checking network speed, enqueueing the APK download,
 * checking download status, comparing a version code with the installed com.google.android.gms,
 * and driving installation. startInstall clears the stored download id and md5, then runs
 * InstallQueryTask on a new thread, which starts AppInstallTask. resumeInstallIfPending restarts
 * an install that UpdatePrefs marks as pending. The shared installThread field keeps
 * resumeInstallIfPending from starting a second install thread.
 */
package com.sylerix.gms.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

public class UpdateUtils {

    /**
     * Returns true only for a connected Wi-Fi network or one of the listed 3G/4G mobile subtypes.
     * No network, a disconnected network, an unlisted subtype or type, or any exception gives
     * false.
     */
    public static boolean isFastNetwork(Context context) {
        boolean result = false;
        try {
            ConnectivityManager conn =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn != null) {
                NetworkInfo ni = conn.getActiveNetworkInfo();
                if (ni != null && ni.isAvailable()
                    && ni.getState() == NetworkInfo.State.CONNECTED) {
                    switch (ni.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            switch (ni.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_GPRS: // 2.5G
                                case TelephonyManager.NETWORK_TYPE_EDGE: // 2.5G
                                case TelephonyManager.NETWORK_TYPE_CDMA: // 2G
                                case TelephonyManager.NETWORK_TYPE_1xRTT: // 2G
                                case TelephonyManager.NETWORK_TYPE_IDEN: // 2G
                                    result = false;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_UMTS: // 3G
                                case TelephonyManager.NETWORK_TYPE_EVDO_0: // 3G
                                case TelephonyManager.NETWORK_TYPE_EVDO_A: // 3G
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                case TelephonyManager.NETWORK_TYPE_HSPA: // 3G
                                case TelephonyManager.NETWORK_TYPE_LTE: // 4G
                                    result = true;
                                    break;
                                // Mobile subtypes not listed here, including unknown ones, leave
                                // the result false.
                                default:
                                    break;
                            }
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            result = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Queues the file in DownloadManager under the public Downloads directory and returns the id
     * from enqueue, which callers can check with isDownloadPending.
     */
    public static long enqueueDownload(Context context, String uri) {
        Uri srcUri = Uri.parse(uri);
        DownloadManager downloadManager = null;
        DownloadManager.Request request = new DownloadManager.Request(srcUri);

        // Both Wi-Fi and mobile data are allowed, but the download does not run while roaming.
        request.setAllowedNetworkTypes(
            DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The MIME type comes from the URL's extension; a URL with no known extension gives a null
        // type.
        String mimeString = mimeTypeMap.getMimeTypeFromExtension(
            MimeTypeMap.getFileExtensionFromUrl(uri));
        request.setMimeType(mimeString);
        request.setVisibleInDownloadsUi(true);

        // set destination
        String fileName = getFileName(srcUri);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return downloadManager.enqueue(request);
    }

    /**
     * Builds the saved file name from the last path segment, forcing an .apk suffix. For example,
     * ".../gms_v2.apk" stays "gms_v2.apk", ".../gms" becomes "gms.apk", a URI with no path segment
     * gives "update.apk", and a null URI gives null.
     */
    private static String getFileName(Uri uri) {
        String path = null;
        if (uri != null) {
            path = uri.getLastPathSegment();
            if (path == null) {
                path = "update.apk";
            } else {
                if (!path.endsWith(".apk")) {
                    path = path + ".apk";
                }
            }
        }
        return path;
    }

    /**
     * Returns true only if a row exists and its status is pending or running; paused, failed or
     * successful downloads give false. A negative id, such as the stored default of -1, is not
     * queried.
     */
    public static boolean isDownloadPending(Context context, long downId) {
        boolean ret = false;
        if (downId >= 0) {
            DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downId);
            Cursor cursor = dm.query(query);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        ret = status == DownloadManager.STATUS_PENDING ||
                            status == DownloadManager.STATUS_RUNNING;
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    public static boolean isNewerVersion(Context context, int code) {
        // Negative codes are never newer. Otherwise the code must be strictly greater than the
        // installed one; with GMS absent the installed value falls back to 1, so 2 counts as newer
        // but 1 does not.
        if (code >= 0) {
            int current = getGmsVersionCode(context);
            if (code > current) {
                return true;
            }
        }
        return false;
    }

    public static int getGmsVersionCode(Context context) {
        // 1 is the result when the package is not installed.
        int code = 1;
        try {
            PackageInfo packageInfo =
                context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            code = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Utils", "getVersionCode", e);
        }
        return code;
    }

    // return value indicates if installing is pending
    public static boolean resumeInstallIfPending(Context context, Handler pushHandler) {
        boolean installing = UpdatePrefs.getInstance(context).isInstalling();
        if (installing && pushHandler != null) {
            String gmsFile = UpdatePrefs.getInstance(context).getGmsFile();
            if (!gmsFile.equals("") && installThread == null) {
                Runnable gmsRunnable = new AppInstallTask(
                    context, gmsFile, "com.google.android.gms", pushHandler);
                installThread = new Thread(gmsRunnable);
                installThread.start();
            }
        }
        return installing;
    }

    public static void startInstall(Context context, Handler pushHandler) {
        Log.i("gms_install", "in startInstall");
        // With a null handler this call never starts a thread; it only tells whether an install is
        // already pending, and if so no new install begins.
        if (resumeInstallIfPending(context, null)) {
            return;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        // The stored id is read into the query here, before it is reset to -1 below, so resetting
        // it does not change what the query matches.
        query.setFilterById(
            UpdatePrefs.getInstance(context).getDownloadId());
        // Combined with the id filter, the cursor is empty unless this download completed
        // successfully.
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        UpdatePrefs.getInstance(context).setDownloadMd5("");
        UpdatePrefs.getInstance(context).setDownloadId(-1);
        DownloadManager downloadManager =
            (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        Log.i("gms_install", "prepare install");
        // The DownloadManager query runs on a new thread, so the caller does not wait for it.
        new Thread(new InstallQueryTask(
            downloadManager, query, context, pushHandler)).start();

    }

    /**
     * Assigned by InstallQueryTask and resumeInstallIfPending; while it is non-null,
     * resumeInstallIfPending will not start another install.
     */
    public static Thread installThread = null;

}
