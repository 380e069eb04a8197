/*
 * Drives the download screen for the pack zip. If no download id is saved, it runs
 * PackageCheckTask to fetch the checksum and size, and that task calls startDownloadRequest. If an
 * id exists, it polls DownloadManager through ProgressUpdater on the handler and through
 * refreshStatus. A failed or missing download clears the saved id and checksum and returns to
 * WifiCheckState, or to InstalledActivity for an update download. The id is kept in preferences
 * under download_id_, so a new instance picks up the same download.
 */
package com.sylerix.gms;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylerix.gms.installer.DeviceUtils;
import com.sylerix.gms.installer.SharedState;
import com.sylerix.gms.service.MD5CheckService;

import java.io.File;

public class DownloadState extends BaseState implements LifecycleListener {
	/**
	 * destroy sets this to null. PackageCheckTask and the null checks here take a null handler to
	 * mean the state has been torn down.
	 */
	Handler handler = new Handler();
	private PackageCheckTask md5Task;
	/**
	 * Set while PackageCheckTask runs, so resume does not clear the running flag in the middle of
	 * the check.
	 */
	boolean taskRunning = false;
	/**
	 * Time of the last timeout toast. PackageCheckTask uses it to show that toast at most once
	 * every 4 seconds.
	 */
	long lastToastTime = 0L;
	Runnable progressUpdater = new ProgressUpdater(this);
	private ImageView statusImage;
	private DownloadManager dm;
	/**
	 * -1 means no download is queued; the value mirrors preferences under download_id_.
	 */
	long downloadId;
	private Button startButton;

	public DownloadState() {
		dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

		downloadId = controller.getPreferences().getLong(
				"download_id_", -1L);
	}

	public void setupView() {
		// Re-reads the service and the saved id so the screen shows the latest stored download
		// when setup runs.
		dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		downloadId = controller.getPreferences().getLong(
				"download_id_", -1L);

		activity.setContentView(R.layout.download);
		activity.setLifecycleListener(this);

		if (StateController.isUpdateDownload()) {
			activity.findViewById(R.id.editText2).setVisibility(View.VISIBLE);
		}

		statusImage = (ImageView) activity.findViewById(R.id.imageView1);
		startButton = getStartButton();
		// On this screen the button stays disabled and dimmed; only its label follows the status.
		startButton.setEnabled(false);
		startButton.setAlpha(0.5f);
		startButton.setText(R.string.downlod_status2);

		// No download yet: show an indeterminate bar and check the remote pack before queuing
		// anything.
		if (downloadId == -1L) {
			ProgressBar v = (ProgressBar) activity
					.findViewById(R.id.download_progress_bar);
			v.setIndeterminate(true);
			TextView infoView = (TextView) activity.findViewById(R.id.downloading_info);
			infoView.setText(controller.getContext().getResources().getString(R.string.downlod_status2));
			
			md5Task = new PackageCheckTask(this);
			md5Task.execute();
		} else {
			// A download already exists: start polling and update the view once right away.
			handler.post(progressUpdater);
			refreshStatus();
		}
	}
    
    /**
     * Looks up downloadId and maps its status onto the views, closing the cursor on each path that
     * opens it. A missing row or STATUS_FAILED cancels the download. A finished download starts
     * MD5CheckService with the id, except for update downloads, which tear down and go to
     * InstalledActivity. A null dm, set by destroy, skips the query.
     */
    final void refreshStatus()
    {
		if (dm != null) {
			DownloadManager.Query q = (new DownloadManager.Query()).setFilterById(downloadId);
			Cursor c = dm.query(q);
	
			if (c != null) {
				if (c.moveToFirst()) {
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
					String localFilename = c.getString(columnIndex);
	
					int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
	
					if (status == DownloadManager.STATUS_FAILED) {
						c.close();
						cancelDownload();
	
						return;
					}
	
					if (localFilename != null) {
						if (status == DownloadManager.STATUS_SUCCESSFUL) {

							if (StateController.isUpdateDownload()) {
								c.close();
								destroy();
								goToErrorState();
								return;
							}
							Intent md5Intent = new Intent(controller.getContext(), MD5CheckService.class);
							md5Intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId);
							controller.getContext().startService(md5Intent);
						}
					}
					
					if (localFilename != null) {
						if (status == DownloadManager.STATUS_RUNNING) {
							controller.setDownloadRunning(true);
						}
					}
					
					ProgressBar pb = (ProgressBar) activity
							.findViewById(R.id.download_progress_bar);
					TextView infoView = (TextView) activity
							.findViewById(R.id.downloading_info);
					TextView allSizeView = (TextView) activity
							.findViewById(R.id.all_size);
					TextView downloadedSizeView = (TextView) activity
							.findViewById(R.id.downloaded_size);
	
					// Paused while off Wi-Fi shows the timeout error look, because the request
					// allows only Wi-Fi. The running flag stays set, so polling continues and can
					// bring back the normal look.
					if (localFilename != null && status == DownloadManager.STATUS_PAUSED) {
						boolean bOnWifi = DeviceUtils.isOnWifi(controller
								.getContext());

						if (!bOnWifi) {
							controller.setDownloadRunning(true);
							pb.setProgressDrawable(controller
									.getContext()
									.getResources()
									.getDrawable(
											R.drawable.progres_bg_error));
							infoView.setText(R.string.downlod_status_timeout);
							allSizeView.setVisibility(View.GONE);
							downloadedSizeView.setVisibility(View.GONE);
							statusImage.setImageResource(R.drawable.error_03);
							startButton.setText(R.string.downlod_status3);
						}
					} else {
						// The normal look is restored only if the error look hid the size views,
						// so widgets are not reset on every poll.
						if (allSizeView.getVisibility() == View.GONE) {
							pb.setProgressDrawable(controller
									.getContext()
									.getResources()
									.getDrawable(R.drawable.progres_bg));
							statusImage.setImageResource(R.drawable.down_03);
							infoView.setText(R.string.downlod_status);
							allSizeView.setVisibility(View.VISIBLE);
							downloadedSizeView.setVisibility(View.VISIBLE);
							startButton.setText(R.string.downlod_status2);
						}
					}
					c.close();
				} else {
					c.close();
					cancelDownload();
				}
			}
		}
	}

	public void goToNextState() {
		Log.i("gms_downloading", "setNextState");
		InstallState next = InstallState.getInstance();
		controller.setState(next);
	}

	/**
	 * setState runs setupView first, so showInstalling has to come after it.
	 */
	public void goToErrorState() {
		Log.i("gms_downloading", "setNextStateEx");
		InstalledActivity installed = InstalledActivity.getInstance();
		controller.setState(installed);		
		installed.showInstalling();
	}

	/**
	 * Removes the download, stops polling, clears the saved id and checksum, and leaves the
	 * screen. A failure to remove is ignored so the reset still happens, for example when the id
	 * is already -1.
	 */
	final void cancelDownload() {
		Log.i("gms_downloading", "stopdownload");

		try {
			dm.remove(downloadId);
		} catch (Exception e) {
		}
		if(handler != null)
			handler.removeCallbacks(progressUpdater);
		downloadId = -1L;

		controller.setDownloadRunning(false);
		controller.getPreferences().edit().putLong("download_id_", downloadId)
				.apply();
		controller.getPreferences().edit().putString("download_md5", "")
			.apply();
		   
		if (StateController.isUpdateDownload()) {
			goToErrorState();
		} else {
			controller.setState(new WifiCheckState());
		}
	}

	public void pause() {
		if(handler != null)
			handler.removeCallbacks(progressUpdater);
	}

	public void resume() {
		// Re-reads the saved id so a download that was cleared or started while paused is noticed.
		downloadId = controller.getPreferences().getLong(
				"download_id_", -1L);

		if (downloadId != -1L) {
			refreshStatus();
			if(handler != null)
				handler.post(progressUpdater);
		} else if (!taskRunning)
			controller.setDownloadRunning(false);
	}

	/**
	 * Queues the pack only when no id is saved, so calling this again does not start a second
	 * download. It empties the target folder first, allows only Wi-Fi, and stores the new id.
	 */
	final void startDownloadRequest() {
		if (controller.getPreferences().getLong(
				"download_id_", -1L) == -1L) {

			controller.getPreferences().edit().putBoolean("downloaded", false)
					.apply();

			PackageManager pm = context.getPackageManager();
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/smartisan";
			File d = new File(path);
			if (!d.exists()) {
				d.mkdirs();
			} else {
				File[] files = d.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					files[i].delete();
				}
			}

			// The .partial suffix keeps this file apart from the finished .zip name that
			// InstallState and StateController check for.
			String destination = 
				"file://"
				+ Environment.getExternalStorageDirectory()
						.getAbsolutePath()
				+ "/smartisan/"
				+ "googleservicepack"
				+ DeviceUtils.getBuildVersion(context, true)
				+ ".zip"
				+ ".partial";

			DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://dl.vendor.example/shuaji/" + SharedState.getPackFileName()));
			request.addRequestHeader("Cache-Control", "no-cache");

			try {
				// The User-Agent is packageName/versionName; if the lookup fails, the header is
				// just left out.
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				request.addRequestHeader("User-Agent",
						pi.packageName + "/" + pi.versionName);
			} catch (PackageManager.NameNotFoundException e) {
			}

			request.setTitle(context.getString(R.string.app_name));
			request.setDescription("googleservicepack.zip");
			request.setDestinationUri(Uri.parse(destination));
			request.setVisibleInDownloadsUi(false);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
			request.setAllowedOverMetered(true);

			downloadId = ((DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
			controller.setDownloadRunning(true);
			controller.getPreferences().edit()
					.putLong("download_id_", downloadId).apply();
		}
	}

	public Button getStartButton() {
		Button btn = (Button) activity.findViewById(R.id.btnStart);
		return btn;
	}

	/**
	 * The handler null check makes repeat calls do nothing. The handler set to null also tells
	 * PackageCheckTask to drop its result.
	 */
	@Override
	public void destroy() {

		if(handler != null){
			handler.removeCallbacks(progressUpdater);
			handler = null;
			progressUpdater = null;
			dm = null;
			if(md5Task != null){
				md5Task.cancel(true);
			}
		}			
	}
	
	public void finish() {
		super.finish();
		destroy();
	}	
}
