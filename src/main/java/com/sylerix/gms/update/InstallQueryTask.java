/*
 * Looks up a download with a prepared DownloadManager query and, if a row matches, starts
 * installing its file. It records the file path and sets the installing flag in UpdatePrefs, tells
 * the handler with message 3, and then runs AppInstallTask on a new thread. That thread is stored
 * in UpdateUtils.installThread, which resumeInstallIfPending checks before it starts a second
 * install.
 */
package com.sylerix.gms.update;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

//query downloaded success
final class InstallQueryTask implements Runnable {

    InstallQueryTask(DownloadManager downloadManager,
                     DownloadManager.Query query, Context context, Handler handler) {
        this.downloadManager = downloadManager;
        this.query = query;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        Cursor cursor = downloadManager.query(query);
        if (cursor != null) {
            try {
                // Only the first row is used. An empty cursor, such as a download that has not
                // succeeded or an id of -1, does nothing and leaves the installing flag unchanged.
                if (cursor.moveToFirst()) {
                    String filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    // The path and the flag are saved before the thread starts, so
                    // resumeInstallIfPending can find the pending file later.
                    UpdatePrefs.getInstance(context).setGmsFile(filePath);
                    UpdatePrefs.getInstance(context).setInstalling(true);
                    // A null handler only skips the message; the install still starts.
                    if (handler != null) {
                        Message msg = Message.obtain(handler, 3);
                        handler.sendMessage(msg);
                    }

                    Log.i("gms_install", "create install thread");
                    Runnable gmsRunnable = new AppInstallTask(
                        context, filePath, "com.google.android.gms", handler);
                    // This shares the static field with resumeInstallIfPending; a non-null value
                    // there stops it from starting another install thread.
                    UpdateUtils.installThread = new Thread(gmsRunnable);
                    UpdateUtils.installThread.start();
                }
            } finally {
                cursor.close();
            }
        }
    }

    final DownloadManager downloadManager;
    final DownloadManager.Query query;
    final Context context;
    final Handler handler;
}
