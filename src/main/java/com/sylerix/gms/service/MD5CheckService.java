/*
 * Handles a download-complete broadcast for the download whose id is stored in shared preferences.
 * It promotes the finished file by dropping its ".partial" suffix and checks the file against the
 * stored MD5. On a mismatch or a failed download it removes the download and shows a toast, then
 * brings MainActivity forward. The stored id and hash are cleared once the download row is found,
 * so a later broadcast for the same id is ignored.
 */
package com.sylerix.gms.service;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sylerix.gms.MainActivity;
import com.sylerix.gms.R;
import com.sylerix.gms.installer.DeviceUtils;
import com.sylerix.gms.installer.Md5Checker;

import java.io.File;

/**
 * Checks the MD5 hash of a completed download.
 * <p/>
 * If the check fails or the download failed, the download is removed
 * and a toast is shown. The main activity is brought up afterwards.
 */
public class MD5CheckService extends IntentService {

    private static String TAG = "MD5CheckService";
    private String localPath;
    private SharedPreferences prefs;
    private long downloadId;

    public MD5CheckService() {
        super(MD5CheckService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Context context = getApplicationContext();
        // MODE_MULTI_PROCESS makes this read reload values that another process may have written.
        prefs = context.getSharedPreferences("GoogleInstaller", Context.MODE_MULTI_PROCESS);
        final long downloadManagerId = prefs.getLong("download_id_", -1);
        final long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2);
        // The defaults -1 and -2 differ, so a missing stored id and a missing extra can never
        // match each other.
        if (downloadManagerId != -1 && completedId != -2 && completedId == downloadManagerId) {
            downloadId = completedId;
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(completedId);
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = dm.query(query);
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String md5 = prefs.getString("download_md5", "");
                // Both values are cleared before verifying, so each recorded download is checked
                // at most once.
                prefs.edit().putString("download_md5", "").apply();
                prefs.edit().putLong("download_id_", -1).apply();
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    String tempLocalPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    // For example "x.zip.partial" becomes "x.zip"; every occurrence of ".partial"
                    // is removed.
                    localPath = tempLocalPath.replace(".partial", "");
                    File from = new File(tempLocalPath);
                    File to = new File(localPath);
                    from.renameTo(to);
                    if (!Md5Checker.verifyMd5(md5, to)) {
                        // A mismatch removes the download record and has DeviceUtils delete its
                        // directory.
                        cancelDownload(context);
                        showToast(context, R.string.md5_verification_failed, Toast.LENGTH_LONG);
                    }
                } else if (status == DownloadManager.STATUS_FAILED) {
                    cancelDownload(context);
                    showToast(context, R.string.unable_to_download_file, Toast.LENGTH_LONG);
                }
                // Runs for every status, including pending or running ones, as long as the
                // download row exists.
                Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                closeDialogs.putExtra("reason", "shortcuts");
                context.sendBroadcast(closeDialogs);
                Intent mainIntent = new Intent(context, MainActivity.class);
                // NEW_TASK is required to start an activity from a service context; SINGLE_TOP
                // reuses an instance already on top.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainIntent);

            }
            cursor.close();
        }
    }

    private void showToast(Context c, int messageRes, int duration) {
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new ToastRunnable(this, c, messageRes, duration));
    }

    /**
     * Relies on downloadId having been set in onHandleIntent.
     */
    private void cancelDownload(Context context) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.remove(downloadId);
        DeviceUtils.deleteSmartisanDir();
    }
}
