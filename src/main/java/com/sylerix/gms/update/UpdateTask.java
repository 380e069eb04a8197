/*
 * Checks for an update in the background and, when asked, downloads it. startUpdateCheck runs the
 * task only on a fast network; doInBackground fetches a JSON document, parses it into VersionInfo
 * and saves its MD5, update flag and check time. onUpdateResult then posts 1 to the handler for an
 * update or 0 for none. startDownload needs the info stored by onUpdateResult, queues the download
 * and registers a receiver that starts installation once a download completes.
 */
package com.sylerix.gms.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.sylerix.gms.R;
import com.sylerix.gms.installer.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Async update check routine
 */
public class UpdateTask extends AsyncTask<Void, Void, VersionInfo> {
    private String updateUrl;
    private VersionInfo updateInfo;
    private Context mContext;
    private boolean verbose;
    private boolean byHand = false;
    private DownloadCompleteReceiver receiver;
    Handler mHandler;

    /**
     * The endpoint depends on the release key from getBuildVersion: 5.x on armeabi-v7a, other 5.x,
     * and everything else each use their own URL.
     */
    public UpdateTask(Context context, boolean byHand, Handler handler) {
        String buildVersion = DeviceUtils.getBuildVersion(context, false);
        if (buildVersion.startsWith("5.") && buildVersion.endsWith("_32")) {
            updateUrl = "https://update.vendor.example/getgoogle/gms5_32/update_info";
        } else if (buildVersion.startsWith("5.")) {
            updateUrl = "https://update.vendor.example/getgoogle/gms5/update_info";
        } else {
            updateUrl = "https://update.vendor.example/getgoogle/gms4/update_info";
        }
        this.byHand = byHand;
        mContext = context;
        // Always true here, so the no-update message and the no-network toast are always produced.
        verbose = true;
        mHandler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected VersionInfo doInBackground(Void... params) {
        VersionInfo ret = null;
        // Do not perform update check if download is still running.
        UpdatePrefs prefs = UpdatePrefs.getInstance(mContext);
        final long downloadId = prefs.getDownloadId();
        // Returning null makes onUpdateResult do nothing, so no message reaches the handler while
        // a download is pending.
        if (UpdateUtils.isDownloadPending(mContext, downloadId)) {
            return ret;
        }
        UrlStreamFetcher fetcher = new UrlStreamFetcher();
        InputStream stream = null;
        try {
            stream = fetcher.fetchStreamWithRetry(updateUrl);
            // After three failed attempts the check counts as no update: the flag is saved as
            // false and a VersionInfo with needUpdate false is returned, which leads to message 0.
            if (stream == null) {
                UpdatePrefs.getInstance(mContext).setNeedUpdate(false);
                VersionInfo info = new VersionInfo();
                info.setNeedUpdate(false);
                return info;
            }
            StringBuffer sb = new StringBuffer();
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            char[] buf = new char[10240];
            int len = 0;
            // Reads the whole body as UTF-8 in chunks of up to 10240 chars before parsing.
            while ((len = reader.read(buf)) > 0) {
                sb.append(buf, 0, len);
            }
            String jsonStr = sb.toString();
            JSONObject jobj = new JSONObject(jsonStr);
            ret = VersionInfo.parse(mContext, jobj);
            prefs.setDownloadMd5(ret.getMd5());
            prefs.setNeedUpdate(ret.isNeedUpdate());
            prefs.setUpdateTime(System.currentTimeMillis());
        } catch (Exception e) {
            ret = null;
            Log.e("ApkUpdater", "update error", e);
            prefs.setNeedUpdate(false);
            prefs.setUpdateTime(System.currentTimeMillis());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * False until onPostExecute has run with a result that needs an update.
     */
    public boolean hasUpdate() {
        return updateInfo != null ? updateInfo.isNeedUpdate() : false;
    }

    /**
     * This method will be called after doInBackground is finished.
     */
    @Override
    protected void onPostExecute(VersionInfo info) {
        onUpdateResult(info);
    }

    protected void onUpdateResult(VersionInfo info) {
        super.onPostExecute(info);
        if (info != null && mContext != null) {
            if (info.isNeedUpdate()) {
                // The notification is shown only for a check started by hand; the count and
                // message are sent either way.
                if (byHand) {
                    NotificationHelper.showUpdateNotification(mContext);
                }
                updateInfo = info;
                UpdatePrefs.getInstance(mContext).setGmsUpdateCount(1);
                UpdateNotifier.sendUpdateCountAsync(mContext);
                if (mHandler != null) {
                    Message msg = Message.obtain(mHandler, 1);
                    mHandler.sendMessage(msg);
                }
            } else if (verbose && mHandler != null) {
                Message msg = Message.obtain(mHandler, 0);
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Start the update check routine using AsyncTask
     *
     * @return true for task started properly
     */
    public boolean startUpdateCheck() {
        // An AsyncTask instance can be executed only once, so each check needs a new UpdateTask.
        if (UpdateUtils.isFastNetwork(mContext)) {
            this.execute();
            return true;
        }
        if (verbose) {
            String str = mContext.getString(R.string.no_network);
            Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    private void registerDownloadReceiver() {
        if (mContext != null) {
            receiver = new DownloadCompleteReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            mContext.registerReceiver(receiver, filter);
        }
    }

    final void unregisterDownloadReceiver() {
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
        }
    }

    /**
     * Requires an earlier check that found an update, since otherwise updateInfo is null. The
     * download ID is stored so later checks skip while it is pending.
     */
    public void startDownload() {
        long id = UpdateUtils.enqueueDownload(mContext,
                updateInfo.getDownloadUrl());
        UpdatePrefs.getInstance(mContext).setDownloadId(id);
        UpdatePrefs.getInstance(mContext).setShowDialog(true);
        registerDownloadReceiver();
    }
}
