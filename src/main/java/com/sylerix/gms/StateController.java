/*
 * Owns the current state and the shared preferences. init picks the first state from the saved
 * download id, the installed packages and the zip on storage, then shows it. setState finishes the
 * old state before setting up the next one. It also hands the context and itself to BaseState for
 * all states.
 */
package com.sylerix.gms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Button;

import com.sylerix.gms.installer.DeviceUtils;
import com.sylerix.gms.installer.InstallerUtils;

import java.io.File;

public class StateController {
	private SharedPreferences preferences;
	BaseState currentState = null;
	private boolean downloadRunning = false;
	private long downloadId;
	public boolean fromNotify = false;
	private Context mContext;
	/**
	 * Static, so the flag outlives the controller instance.
	 */
	private static boolean updateDownload = false;
	private static boolean skipWarning = false;
	
	public static void setUpdateDownload(boolean b) {
		updateDownload = b;
	}
	
	public static boolean isUpdateDownload() {
		return updateDownload;
	}
	
	public static void setSkipWarning(boolean b) {
		skipWarning = b;
	}
	
	public static boolean isSkipWarning() {
		return skipWarning;
	}
	
	public Context getContext()
	{
		return mContext;	
	}
	
	public SharedPreferences getPreferences()
	{
		return preferences;
	}
	
	public StateController(Context context) {
		preferences = context.getSharedPreferences("GoogleInstaller", 
			Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
				
		mContext = context;
	}

	public void init() {
		chooseState();
		initState();
	}
	
	/**
	 * Order of checks: a saved download id resumes DownloadState. Next, from API 23 with an
	 * install in progress or warnings skipped, a downloaded pack goes to InstallActivity.
	 * Otherwise it checks installed packages, then the zip, then falls back to WifiCheckState.
	 */
	public void chooseState() {
		boolean gmsInstalled;
	
		if (InstallerUtils.isAboveApi23()) {
			int pkgCount = InstallerUtils.countInstalledPackages(mContext);
			gmsInstalled = pkgCount > 0;
		} else {
			gmsInstalled = DeviceUtils.hasGsfInstalled(mContext);
		}
		
		boolean zipPresent = new File(Environment.getExternalStorageDirectory().
				getAbsolutePath ()+"/smartisan/"+"googleservicepack"+
				DeviceUtils.getBuildVersion(mContext, true)+".zip")
			.exists();
		File uninstallZip = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()+"/smartisan/"+"uninstallgms.zip");		
		
		if (uninstallZip != null && uninstallZip.exists()) {
			uninstallZip.delete();
		}
				
		downloadId = preferences.getLong("download_id_", -1L);
		// Set before any state is built, because DownloadState's constructor reads these statics.
		BaseState.context = mContext;
		BaseState.controller = this;
		
		// Finishes the old state so its receiver and polling stop before the new choice.
		if (currentState != null)
			currentState.finish();
		
		currentState = null;
		if (downloadId != -1L) {
			setDownloadRunning(true);
			currentState = new DownloadState();
	    } else {
			if(InstallerUtils.isAboveApi23() 
				&& ( InstallerUtils.isInstallInProgress(mContext) || isSkipWarning() ) ){
				if (InstallerUtils.isServicePackDownloaded(mContext)) {
					InstallActivity ia = new InstallActivity();
					currentState = ia;
					return;
				}
				// The pack is missing, so the in-progress flag is cleared and the normal choice
				// follows.
				InstallerUtils.setInstallInProgress(mContext, false);
			} 
			
			if (gmsInstalled) {
				currentState = InstalledActivity.getInstance();
			} else if (zipPresent) {
				currentState = InstallState.getInstance();
			} else {
				currentState = new WifiCheckState();
			}
		}
	}
	
	public void initState()
	{
		if(currentState ==null)
			return;
			
		currentState.setupView();
		Button btn = currentState.getStartButton();
		
		if(btn!=null){
			// A new listener on each setup, because each state sets a new layout.
			btn.setOnClickListener(new ButtonClickListener(this));
		}
	}
	
	public void setState(BaseState state)
	{
		if(currentState!=null)
			currentState.finish();
			
		currentState = state;
		initState();
	}
	
	public boolean isDownloadRunning() {
		return downloadRunning;
	}
	
	public void setDownloadRunning(boolean running) {
		downloadRunning = running;
	}
}
