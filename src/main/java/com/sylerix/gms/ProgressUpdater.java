/*
 * A polling step posted on DownloadState's handler. While the progress bar exists and a download
 * is marked running, it reads bytes done and the total from DownloadManager and refreshes the
 * status. It then updates the bar and size labels and reposts itself every second.
 */
package com.sylerix.gms;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.ProgressBar;
import android.widget.TextView;

class ProgressUpdater implements Runnable {
	ProgressUpdater(DownloadState downloadState) {
		this.owner = downloadState;
	}
	
	public void run() {
		if(BaseState.activity.findViewById(R.id.download_progress_bar) != null && BaseState.controller.isDownloadRunning()){
		DownloadManager manager = (DownloadManager)BaseState.context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(owner.downloadId);
		Cursor cursor = manager.query(query);
		// If the download row is gone, the download is cancelled and polling stops.
		if (!cursor.moveToFirst ()) {
			cursor.close();
			owner.cancelDownload ();
			
			return;
		}
		owner.refreshStatus();

		int bytesSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
		int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		cursor.close();

		ProgressBar progressBar = (ProgressBar) BaseState.activity.findViewById(R.id.download_progress_bar);
		TextView allSizeView = (TextView) BaseState.activity.findViewById(R.id.all_size);
		TextView downloadedSizeView = (TextView) BaseState.activity.findViewById(R.id.downloaded_size);
		if (progressBar == null) {
			owner.cancelDownload ();
			return;
		}

		// An unknown total makes the bar indeterminate; more bytes than the total cancels the
		// download.
		if (totalBytes < 0) {
			progressBar.setIndeterminate(true);
		} else {		
			if (bytesSoFar > totalBytes) {
				owner.cancelDownload ();
			}
		}

		if (bytesSoFar > 0) {
			// Uses the size saved by PackageCheckTask when DownloadManager has no total yet.
			if ( totalBytes <= 0)
				totalBytes = BaseState.controller.getPreferences().getInt("download_size", -1);

			progressBar.setMax(totalBytes);
			String totalSizeText = "/"+ String.valueOf(totalBytes / 1024 / 1024)+"MB";
			allSizeView.setText(totalSizeText);
			// show at least 1.5% so the bar is visibly started
			int minProgress =(int)((double)totalBytes * 0.015);
			if(minProgress > bytesSoFar){
				progressBar.setProgress(minProgress);
			} else {
				progressBar.setProgress(bytesSoFar);
			}
			progressBar.setIndeterminate(false);
		}
		downloadedSizeView.setText(bytesSoFar / 1024 / 1024 + "MB");
		}
		// The condition is checked again because refreshStatus or cancelDownload may have cleared
		// the running flag.
		if(BaseState.activity.findViewById(R.id.download_progress_bar) != null && BaseState.controller.isDownloadRunning()){
			owner.handler.postDelayed(this, 1000L);
		}
	}

	final DownloadState owner;
}
