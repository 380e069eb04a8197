/*
 * First screen of the flow. A click while on Wi-Fi marks the download as running and moves to a
 * new DownloadState. Off Wi-Fi, a click shows a dialog that offers the Wi-Fi settings.
 */
package com.sylerix.gms;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.widget.Button;

import com.sylerix.gms.installer.DeviceUtils;

public class WifiCheckState extends BaseState {
	private boolean busy = false;
	private long lastToastTime = 0L;
	
    public void setupView()
    {
    	activity.setContentView(R.layout.main);
    }
	
	public void onButtonClick()
	{
		if(!DeviceUtils.isOnWifi(context)){
			Resources r = context.getResources();
			// The shared context is the MainActivity passed to StateController, so the dialog can
			// be shown from it.
			AlertDialog.Builder b = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			b.setMessage(r.getString(R.string.wlan_notice_title));
			b.setNegativeButton(r.getString(R.string.wlan_notice_cancel), new WifiNoticeCancelListener(this));		
			b.setPositiveButton(r.getString(R.string.wlan_notice_setting), new WifiSettingsListener(this, r));		
			b.show();		
		}else{
			controller.setDownloadRunning(true);
			goToNextState();
		}
	}

	public Button getStartButton()
	{
		Button btn = (Button)activity.findViewById(R.id.btnStart);
		return btn;
	}
	
	public void goToNextState()
	{
		DownloadState ds = new DownloadState();
	    controller.setState(ds);
	}    	
}
