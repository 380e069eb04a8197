/*
 * Handles a finished download. If StateController reports an update download, it starts
 * installation with the handler of the InstalledActivity instance. Otherwise it hands the download
 * id to MD5CheckService for verification.
 */
package com.sylerix.gms.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sylerix.gms.InstalledActivity;
import com.sylerix.gms.StateController;
import com.sylerix.gms.service.MD5CheckService;
import com.sylerix.gms.update.UpdateUtils;

public class DownloadCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (StateController.isUpdateDownload()) {
            UpdateUtils.startInstall(context, InstalledActivity.getInstance().getHandler());
        } else {
            Intent md5Intent = new Intent(context, MD5CheckService.class);
            // If the broadcast carries no download id, -2 is forwarded, so the service can tell a
            // missing extra from the -1 that UpdatePrefs stores when there is no download.
            md5Intent.putExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID, intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2));
            context.startService(md5Intent);
        }
    }

}
