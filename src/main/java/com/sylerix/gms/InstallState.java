/*
 * The screen shown once the pack zip is on storage. It is one shared instance. setupView registers
 * a BatteryReceiver that gates the button below API 23, and destroy unregisters it. A click checks
 * free space; then from API 23 it moves to InstallActivity, and below that it asks for a restart
 * so the system updater installs the zip. Resuming without the zip returns to WifiCheckState.
 */
package com.sylerix.gms;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Environment;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylerix.gms.installer.DeviceUtils;
import com.sylerix.gms.installer.InstallerUtils;

import java.io.File;
import java.text.MessageFormat;

public class InstallState extends BaseState implements LifecycleListener {
	boolean batteryOk = false;
	private BatteryReceiver batteryReceiver = null;
	AlertDialog dialog = null;
	/**
	 * The instance is reused across state changes, so fields such as dialog and batteryOk keep
	 * their values between uses.
	 */
	private static InstallState instance = null;

	public static InstallState getInstance() {
		if (instance == null) {
			instance = new InstallState();
		}

		return instance;
	}

    public void pause() {
    	super.pause();
    }

    public void resume() {
    	super.resume();
   
		// If the zip is gone when the screen resumes, the flow starts again from the Wi-Fi check.
		if (!isZipPresent()) {
			if (dialog != null) {
				dialog.dismiss();
			}

			controller.setState(new WifiCheckState());
		}
    }

	/**
	 * Looks only for the finished zip named after the build version; the .partial download file
	 * does not count.
	 */
	final boolean isZipPresent() {
		String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
				+ "/smartisan/"
				+ "googleservicepack"
				+ DeviceUtils.getBuildVersion(context, true)
				+ ".zip";

		File zipFile = new File(path);
		if (!zipFile.exists()) {
			return false;
		} else {
			return true;
		}
	}
    
    /**
     * The null check stops a second call, from finish and then onDestroy, from unregistering
     * twice.
     */
    public void destroy() {
    	if (batteryReceiver != null)
    		controller.getContext().unregisterReceiver(batteryReceiver);
    	batteryReceiver = null;
    }
	
	private InstallState() {
	}
	
	public void setupView()
	{
		activity.setContentView(R.layout.startinstall);  	
		activity.setLifecycleListener(this);
		ImageView imageView = (ImageView)activity.findViewById(R.id.imageView1);
		imageView.setImageResource(R.drawable.GMS_03);
		batteryReceiver = new BatteryReceiver(this);
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level at once and
		// sets the button right after setup.
		controller.getContext().registerReceiver(
					batteryReceiver, 
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
				);
		if (InstallerUtils.isAboveApi23() ) {
			TextView txtInstallNotice = (TextView)activity.findViewById(R.id.txtInstallNotice);
			txtInstallNotice.setText(R.string.do_not_kill_process);
		}				
	}
	
    public void onButtonClick()
    {
		Resources res = controller.getContext().getResources();
		// The space needed is the download size plus 50 MB, and from API 23 the size is fixed at
		// 600 MB. For example, 600 MB needs 650 MB free, and the toast shows 650. If no size is
		// saved, -1 makes the toast show 50.
		int dlSize = controller.getPreferences().getInt("download_size", -1);
		if (InstallerUtils.isAboveApi23()) {
			dlSize = 600 * 1024 * 1024;
		}
		
		if ( DeviceUtils.getFreeStorageBytes() < (dlSize + 50 * 1024*1024) ) {
			String warningFormat = res.getString(R.string.warning2);
			String warning = 
				MessageFormat.format(warningFormat, 
									 String.valueOf(50 + (dlSize / 1024 / 1024)));
			Toast.makeText(controller.getContext(), warning, Toast.LENGTH_SHORT).show();			
		} else if (InstallerUtils.isAboveApi23()) {
			// If the zip is missing, the click does nothing on this path.
			if ( isZipPresent() ) {
				controller.setState(new InstallActivity());
			}
		} else {
			AlertDialog.Builder b = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	       	b.setTitle(res.getString(R.string.settings_label));
	       	b.setMessage(res.getString(R.string.restart_notice));
	       	b.setNegativeButton(res.getString(R.string.wlan_notice_cancel), new RestartCancelListener(this));
	       	b.setPositiveButton(res.getString(R.string.restart_notice_btn), new RestartConfirmListener(this));
			// The dialog is shown only while the activity is not finishing. If show fails, the
			// error is ignored and dialog keeps its old value.
			try {
				if (! activity.isFinishing() ) {
					dialog = b.show();
				}
			} catch (Exception ex) {
			}	
		}			
	}

	public Button getStartButton()
	{
		Button btn = (Button)activity.findViewById(R.id.btnStart);
		return btn;
	}
	
	public void finish() {
		super.finish();
		destroy();
	}	
}
