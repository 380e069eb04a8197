/*
 * Background check run before a download starts. It fetches the pack checksum and remote size and
 * saves them. On the UI thread it then either starts the download or cancels it. The result is the
 * size in bytes, or -1 when either lookup fails.
 */
package com.sylerix.gms;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import com.sylerix.gms.installer.DeviceUtils;
import com.sylerix.gms.installer.Md5Checker;
import com.sylerix.gms.installer.SharedState;

import java.text.MessageFormat;
import java.util.Date;

class PackageCheckTask extends AsyncTask<Void, Void, Integer> {
	PackageCheckTask(DownloadState downloadState) {
		owner = downloadState;
	}
	
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		
		owner.taskRunning = false;
		
		// The owning DownloadState was destroyed in the meantime, so its handler is gone.
		if(owner.handler == null)
			return;

		Resources res = BaseState.controller.getContext().getResources();
		if (result > 0) {
			long freeStorage = DeviceUtils.getFreeStorageBytes();
			
			// Requires the pack size plus 90 MB free. For example, a 300 MB pack needs 390 MB, and
			// the toast shows 390.
			if (freeStorage < (90 * 1024 * 1024) + result) {					
				String warningFormat = res.getString(R.string.warning1);
				String warning = 
					MessageFormat.format(warningFormat, 
										 String.
										 valueOf(90 + (result / 1024 / 1024)));
				Toast.makeText(BaseState.controller.getContext(), warning, Toast.LENGTH_SHORT).show();
				owner.cancelDownload();
				
			} else {
				owner.startDownloadRequest();
				TextView infoView = (TextView) BaseState.activity
						.findViewById(R.id.downloading_info);
				infoView.setText(BaseState.activity.getResources().getString(
						R.string.downlod_status));
				owner.handler.post(owner.progressUpdater);
				owner.refreshStatus();
			}
		} else {
			Date now = new Date();

			// The timeout toast appears at most once every 4 seconds across retries; the download
			// is cancelled either way.
			if (owner.lastToastTime == 0L || now.getTime() - owner.lastToastTime > 4000L) {
				Toast.makeText(BaseState.controller.getContext(), res.getText(R.string.sys_status_timeout), 
					Toast.LENGTH_SHORT)
					.show();
				owner.lastToastTime = now.getTime();
			}

			owner.cancelDownload();
		}
	}

	protected Integer doInBackground(Void[] params) {
		owner.taskRunning = true;

		String type = DeviceUtils.getSignatureType(BaseState.context);
		String md5 = Md5Checker.fetchUpdateInfo(
				DeviceUtils.getBuildVersion(BaseState.context, false), 
				type);
		
		Integer filesize = DeviceUtils.getRemoteFileSize("https://dl.vendor.example/shuaji/" + SharedState.getPackFileName());

		// Values are saved only when both lookups succeed; an empty checksum or a size of -1 makes
		// the result -1.
		if (md5.equals("") || filesize == -1) {
			filesize = -1;
		} else {
			BaseState.controller.getPreferences().edit()
				.putInt("download_size", filesize)
				.apply();
			BaseState.controller.getPreferences().edit()
				.putString("download_md5", md5)
				.apply();
		}

		return filesize;
	}

	final DownloadState owner;
}
