/*
 * Screen state shown while packages are installed. setupView shows the installing layout with a
 * disabled button, listens for local "install_result" broadcasts, and starts InstallService with
 * action 0 unless InstallService.installing says a run is already in progress.
 * InstallResultReceiver reacts to the broadcast by calling showResultDialog and switching the
 * shared controller to the next state. finish unregisters the receiver, so setupView and finish
 * must be called in pairs to keep the registration balanced.
 */
package com.sylerix.gms;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;

import com.sylerix.gms.service.InstallService;

public class InstallActivity extends BaseState {

	private InstallResultReceiver installReceiver;
	/**
	 * Guards against registering the same receiver twice when setupView runs again, and against
	 * unregistering one that was never registered.
	 */
	private boolean receiverRegistered = false;
	private Button actionButton;

	@Override
	public Button getStartButton() {
		return (Button) activity.findViewById(R.id.btnStart);
	}

	@Override
	public void setupView() {
		activity.setContentView(R.layout.installing);
		activity.loadUrl(null);
		actionButton = getStartButton();
		actionButton.setEnabled(false);
		actionButton.setAlpha(0.5f);
		ImageView iconView = (ImageView) activity.findViewById(R.id.imageView1);
		iconView.setImageResource(R.drawable.GMS_03);
		registerInstallReceiver();
		if (!InstallService.installing) {
			Intent intent = new Intent(context, InstallService.class);
			// Action 0 asks the service to install; UninstallConfirmListener uses action 1 to
			// uninstall.
			intent.putExtra("action", 0);
			context.startService(intent);
		} else {
			Log.d("newinstall", "installing already started");
		}
	}

	@Override
	public void finish() {
		super.finish();
		unregisterInstallReceiver();
	}

	final void showResultDialog(String title, String message,
			boolean withOpenStorage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(
				withOpenStorage ? context.getText(R.string.go_now)
						: context.getText(R.string.confirm),
				new OpenStorageListener(this, withOpenStorage));
		// Only the storage variant offers a cancel button, and with no listener that button just
		// dismisses the dialog.
		if (withOpenStorage) {
			builder.setNegativeButton(context.getString(R.string.wlan_notice_cancel), null);
		}
		builder.setCancelable(false);
		builder.show();
	}

	private void registerInstallReceiver() {
		IntentFilter filter = new IntentFilter(
				"install_result");
		if (installReceiver == null)
			installReceiver = new InstallResultReceiver(this);
		if (!receiverRegistered) {
			LocalBroadcastManager.getInstance(context).registerReceiver(installReceiver,
					filter);
			receiverRegistered = true;
		}
	}

	private void unregisterInstallReceiver() {
		if (receiverRegistered && installReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(installReceiver);
			receiverRegistered = false;
		}
	}

}
