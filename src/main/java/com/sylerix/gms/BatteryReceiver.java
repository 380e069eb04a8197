/*
 * Handles battery-changed broadcasts for one InstallState. It records on the owner whether the
 * battery is good enough to install. Below API 23 it also enables or dims the start button and
 * switches the notice text to match.
 */
package com.sylerix.gms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import com.sylerix.gms.installer.InstallerUtils;

public class BatteryReceiver extends BroadcastReceiver {

	public BatteryReceiver(InstallState installState) {
		super();
		owner = installState;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		float percentage = (float) level / (float) scale;
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL;

		// The battery is not ok only when it is below 20% and not charging. For example, level 15
		// of scale 100 gives 0.15, which blocks an unplugged device. A charging or full battery
		// always passes.
		if(percentage < 0.2 && !isCharging){
			owner.batteryOk = false;
		} else {
			owner.batteryOk = true;
		}
		
		View startBtn = BaseState.activity.findViewById(R.id.btnStart);
		TextView txtInstallNotice = (TextView)BaseState.activity.findViewById(R.id.txtInstallNotice);
		 
		if(startBtn != null ){
			// From API 23 on, the button is left alone and the notice keeps the text that
			// setupView set.
			if (txtInstallNotice != null && !InstallerUtils.isAboveApi23()) {
				startBtn.setEnabled(owner.batteryOk);
				
				if(owner.batteryOk){
					txtInstallNotice.setText(R.string.txt_detail2);
					startBtn.setAlpha(1.0f);
				} else {
					txtInstallNotice.setText(R.string.power_notice);
					startBtn.setAlpha(0.5f);
				}
			}
		}
	}

	final InstallState owner;
}
