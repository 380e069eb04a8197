/*
 * Main state for the installed screen, kept as one lazily created instance. setupView inflates the
 * layout and, on newer Android versions, checks which target packages are present and who
 * installed them. It then either resumes a pending install, or wires the buttons and chooses
 * between an update result, an available update and an automatic check. Button clicks, dialog
 * listeners and InstalledHandler messages call back into its package-private methods to move to
 * DownloadState or InstallActivity, start an UpdateTask, or run an uninstall.
 */
package com.sylerix.gms;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylerix.gms.installer.DeviceUtils;
import com.sylerix.gms.installer.InstallerUtils;
import com.sylerix.gms.update.UpdateTask;
import com.sylerix.gms.update.UpdateUtils;
import com.sylerix.gms.service.InstallService;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class InstalledActivity extends BaseState {

	/**
	 * Last started update check. It is null when there is none or after checkUpdateResult has used
	 * its outcome, and it is static, so it outlives a rebuild of the view and is shared with
	 * UpdateClickListener.
	 */
	static UpdateTask updateTask;
	AlertDialog dialog = null;
	/**
	 * Singleton slot filled by getInstance; the private constructor forces all callers through it.
	 */
	private static InstalledActivity instance = null;	

	TextView statusText;
	TextView okButton;
	Button actionButton;
	TextView detailText;
	private ImageView iconView;

	private UninstallResultReceiver uninstallReceiver;
	/**
	 * Keeps registration and unregistration of uninstallReceiver balanced across repeated
	 * setupView and finish calls.
	 */
	private boolean receiverRegistered;

	/**
	 * Set only on API above 23 in setupView: allInstalled turns false when any target package is
	 * missing, and allInstalledTrusted turns false when any present one was not installed by this
	 * app.
	 */
	private boolean allInstalled;
	private boolean allInstalledTrusted;
	View progressView;

	/**
	 * Turns update-check, install and uninstall progress messages into calls on this object; the
	 * codes are listed in InstalledHandler.
	 */
	final Handler mHandler =  new InstalledHandler(this);

	private InstalledActivity() {

	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards, so the view
	 * fields set by setupView are the ones the receivers and listeners see.
	 */
	public static InstalledActivity getInstance() {
		if (instance == null)
			instance = new InstalledActivity();
		return instance;
	}

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * The stored download_size, 0 when absent, fills argument {0} of the update text.
	 */
	final void showUpdateAvailable() {
		iconView.setImageResource(R.drawable.down_03);
		String downloadSize = String.valueOf(controller.getPreferences().getInt(
				"download_size", 0));
		String text = MessageFormat.format(context.getResources().getString(R.string.txt_updateinfo),
				downloadSize);
		statusText.setText(text);
		actionButton.setEnabled(true);
		actionButton.setAlpha(1f);
		actionButton.setText(R.string.btn_updategms);
		detailText.setVisibility(View.GONE);
		// Clicking starts the download of updateTask and switches to DownloadState.
		actionButton.setOnClickListener(new UpdateClickListener(this));
	}	

	/**
	 * Runs after an update attempt. It clears "updated" first so the next setupView does not
	 * repeat this, then checks latest_code (0 if absent) with UpdateUtils.isNewerVersion: false
	 * gives the success text and a finish button, true gives the failure text and a retry button.
	 */
	final void checkUpdateResult() {

		controller.getPreferences().edit().putBoolean("updated", false)
				.commit();
		int version = controller.getPreferences().getInt("latest_code", 0);

		boolean shouldUpdate = UpdateUtils.isNewerVersion(context, version);

		if (!shouldUpdate) {
			statusText.setText(R.string.txt_sucess);
			// Dropping the task keeps setupView from offering the same update again.
			updateTask = null;
			actionButton.setText(R.string.btn_finish);
			actionButton.setOnClickListener(new ExitClickListener(this));
		} else {
			statusText.setText(R.string.update_fail);
			updateTask = null;
			actionButton.setText(R.string.btn_fail);
			actionButton.setOnClickListener(new RetryClickListener(this));
		}

	}

	/**
	 * Locks the button while an install is pending or running; the listener is left unchanged, but
	 * the button is disabled.
	 */
	public void showInstalling() {
		statusText.setText(R.string.txt_installing);
		actionButton.setEnabled(false);
		actionButton.setAlpha(0.5f);
		actionButton.setText(R.string.txt_installing);
		detailText.setVisibility(View.GONE);
	}	

	final void showLatest() {
		statusText.setText(R.string.txt_latest);
		actionButton.setEnabled(true);
		actionButton.setAlpha(1f);
		actionButton.setText(R.string.btn_finish);
		actionButton.setOnClickListener(new DoneClickListener(this));
	}

	@Override
	public void setupView() {
		activity.setContentView(R.layout.installed);
		iconView = (ImageView) activity.findViewById(R.id.imageView1);		
		statusText = (TextView) activity.findViewById(R.id.editText1);
		detailText = (TextView) activity.findViewById(R.id.editText2);	
		iconView.setImageResource(R.drawable.GMS_03);
		progressView = activity.findViewById(R.id.progress);
		actionButton = getStartButton();
		okButton = (TextView) activity.findViewById(R.id.btn_ok);

		// Package presence is checked only on API above 23; older devices go straight to the
		// pending-install check.
		if (InstallerUtils.isAboveApi23()) {
			registerUninstallReceiver();
			allInstalled = true;
			allInstalledTrusted = true;
			List<String> notInstalledList = new ArrayList<String>();
			List<String> installedList = new ArrayList<String>();
			// Splits the target packages by presence and collects their display names. Example: if
			// A is present but installed by another app and B is missing, allInstalled and
			// allInstalledTrusted are both false, A is in the installed list and B is in the
			// missing list.
			for (String packageName : InstallerUtils.packageNames) {
				if (!InstallerUtils.isPackageInstalled(context, packageName)) {
					allInstalled = false;
					notInstalledList.add(InstallerUtils.getAppName(context, packageName));
				} else {
					if (!InstallerUtils.isInstalledByThisApp(context, packageName)) allInstalledTrusted = false;
					installedList.add(InstallerUtils.getAppName(context, packageName));
				}
			}
			if (!allInstalled) {
				iconView.setImageResource(R.drawable.down_03);
				statusText.setText(R.string.txt_title);
				// The missing names appear twice, once in the summary and once in the
				// continue-install tip.
				detailText.setText(context.getString(R.string.installed_app)
						+ TextUtils.join(", ", installedList)
						+ "\n\n"
						+ context.getString(R.string.not_installed_app)
						+ TextUtils.join(", ", notInstalledList)
						+ "\n\n"
						+ context.getString(R.string.continue_to_install_tip)
						+ TextUtils.join(", ", notInstalledList));
				getStartButton().setText(R.string.continue_install);
			}
		}
		// When an install is pending it is resumed with mHandler and the screen shows installing;
		// the buttons get no listeners in that case.
		boolean hasPending = UpdateUtils.resumeInstallIfPending(context,
				mHandler);
		if (hasPending) {
			showInstalling();
		} else {
			okButton.setVisibility(View.VISIBLE);
			okButton.setBackgroundResource(R.drawable.selector_title_button_ok);			
			okButton.setOnClickListener(new UninstallClickListener(this));
			getStartButton().setOnClickListener(new ActionClickListener(this));
			if (!InstallerUtils.isAboveApi23()) DeviceUtils.deleteSmartisanDir();
			// Order matters: a finished update is reported first, then an update that updateTask
			// already found, and a fresh check starts automatically only when
			// controller.fromNotify is set.
			if (controller.getPreferences().getBoolean("updated", false)) {
				checkUpdateResult();
			} else {
				if (updateTask != null && updateTask.hasUpdate()) {
					showUpdateAvailable();
				} else {
					if (controller.fromNotify) {
						startCheck(false);
					}
				}
			}
		}
	}

	/**
	 * Looks for the uninstall package at a fixed path under external storage; on older APIs the
	 * package is deleted on confirm only when this returns true.
	 */
	final boolean hasUninstallFile() {
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/smartisan/uninstallgms.zip");
		return file.exists();
	}	

	/**
	 * Runs when PackageDeleteObserver posts message 6. It broadcasts to the action named by
	 * DeviceUtils.getUpdaterAppName with the relative uninstall package path, then records
	 * have_installed as false with an asynchronous apply.
	 */
	final void sendUninstallBroadcast() {
		Intent broadcast = new Intent();
		broadcast
				.setAction(DeviceUtils.getUpdaterAppName(controller
						.getContext()));
		broadcast.putExtra("PACKAGE_PATH", "/smartisan/uninstallgms.zip");
		controller.getContext().sendBroadcast(broadcast);
		controller.getPreferences().edit().putBoolean("have_installed", false)
				.apply();
	}
	
	/**
	 * Unregisters after the base finish so the uninstall result receiver stops getting broadcasts
	 * once this state is left.
	 */
	@Override
	public void finish() {
		super.finish();
		unregisterUninstallReceiver();
	}

	/**
	 * Older devices extract the uninstall package before the dialog so that hasUninstallFile can
	 * find it on confirm. The message differs by API level; cancel does nothing and confirm runs
	 * UninstallConfirmListener.
	 */
	final void uninstall() {
		if (!InstallerUtils.isAboveApi23()) DeviceUtils.extractUninstallPack(controller.getContext());
		Resources res = controller.getContext().getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle(res.getString(R.string.settings_label2));

		String message = InstallerUtils.isAboveApi23() ? res.getString(R.string.uninstall_dialog_message) : res
				.getString(R.string.restart_notice2);
		builder.setMessage(message);
		builder.setNegativeButton(res.getString(R.string.wlan_notice_cancel), new DialogCancelListener(this));
		builder.setPositiveButton(res.getString(R.string.restart_notice_btn), new UninstallConfirmListener(this));
		// show is skipped while the activity is finishing, and any exception from show is logged
		// instead of thrown, leaving dialog unchanged.
		try {
			if (!activity.isFinishing()) {
				dialog = builder.show();
			}
		} catch (Exception e) {
			Log.e("installed", e.toString());
		}
	}

	/**
	 * Three branches. An available update starts its download and goes to DownloadState. On API
	 * above 23 with packages missing, installation starts, after a warning if some present package
	 * came from another source. Otherwise a manual update check runs.
	 */
	@Override
	public void onButtonClick() {
		if (null != updateTask && updateTask.hasUpdate()) {
			updateTask.startDownload();
			controller.setDownloadRunning(true);
			DownloadState next = new DownloadState();
			StateController.setUpdateDownload(true);
			controller.setState(next);
		} else if (InstallerUtils.isAboveApi23() && !allInstalled) { // api level above 23, but not all packages installed
			// Without braces, the whole warning-or-install block is the body of this check, so
			// nothing happens while an uninstall is running.
			if (!InstallService.uninstalling)
				if (!allInstalledTrusted) { // Prompt the user if some apk were
											// not installed by this app.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle(R.string.from_other_source_title);
					builder.setMessage(R.string.from_other_source_message);
					builder.setPositiveButton(R.string.continue_install,
							new ContinueInstallListener(this));
					builder.setNegativeButton(R.string.wlan_notice_cancel,
							new CancelListener(this));
					builder.setCancelable(false);
					builder.show();
				} else {
					startInstall();
				}
		} else {
			startCheck(true);
		}

	}

	/**
	 * If the service pack is missing, the state goes to DownloadState with the warning skipped;
	 * otherwise it goes straight to InstallActivity, which starts InstallService.
	 */
	final void startInstall() {
		if (!InstallerUtils.isServicePackDownloaded(context)) {
			controller.setDownloadRunning(true);
			DownloadState next = new DownloadState();
			StateController.setSkipWarning(true);
			controller.setState(next);
		} else {
			InstallActivity next = new InstallActivity();
			controller.setState(next);
		}
	}

	/**
	 * The button label decides the action: the finish text closes the activity, while any other
	 * label locks the UI and starts a new UpdateTask with mHandler. byHand is passed to UpdateTask
	 * unchanged.
	 */
	public void startCheck(boolean byHand) {
		String finishText = context.getResources().getString(R.string.btn_finish);
		CharSequence buttonText = getStartButton().getText();

		if (buttonText.equals(finishText)) { //点击完成按钮的时候
			activity.finish();
		} else { //点击重新检测的时候
			detailText.setVisibility(View.GONE);
			statusText.setText(R.string.txt_checking);
			getStartButton().setEnabled(false);
			getStartButton().setAlpha(0.5f);

			updateTask = new UpdateTask(context, byHand, mHandler);
			updateTask.startUpdateCheck();
		}
	}

	@Override
	public Button getStartButton() {
		return (Button) activity.findViewById(R.id.btnStart);
	}

	/**
	 * Uses the local broadcast manager, so only "uninstall_result" broadcasts sent inside this
	 * app's process reach UninstallResultReceiver.
	 */
	private void registerUninstallReceiver() {
		IntentFilter filter = new IntentFilter(
				"uninstall_result");
		if (uninstallReceiver == null)
			uninstallReceiver = new UninstallResultReceiver(this);
		if (!receiverRegistered) {
			LocalBroadcastManager.getInstance(context).registerReceiver(uninstallReceiver,
					filter);
			receiverRegistered = true;
		}
	}

	private void unregisterUninstallReceiver() {
		if (receiverRegistered && uninstallReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(uninstallReceiver);
			receiverRegistered = false;
		}
	}

}
