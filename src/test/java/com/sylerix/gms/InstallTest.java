/*
 * Covers installing a pack that is already in place. From API 24, a tap starts InstallService,
 * which extracts the pack, installs its six packages and reports a result; the screen then moves
 * to the installed screen, and any failure brings a dialog naming the cause. Below API 24, the app
 * waits for enough battery, asks to restart and passes the pack path to the updater by broadcast.
 * The tests also check the installed screen when only some packages are present, and the
 * continue-install path.
 */
package com.sylerix.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import com.sylerix.gms.installer.InstallerUtils;
import com.sylerix.gms.service.InstallService;
import device.Device;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Installing the pack's six packages, above and below API 24, and the installed screen. */
public class InstallTest extends DeviceTest {

    /**
     * The installed screen is recognised by its btn_ok view.
     */
    private boolean installedScreen() {
        return controller.get().findViewById(R.id.btn_ok) != null;
    }

    @Test
    public void installPutsTheSixPackagesOnTheDevice() throws Exception {
        File pack = packPresent();
        launch();
        click(R.id.btnStart);
        // Right after the tap, before the service has run, the button reads installing and is
        // disabled.
        assertEquals(string(R.string.txt_installing), text(R.id.btnStart));
        assertFalse(controller.get().findViewById(R.id.btnStart).isEnabled());
        run(this::installedScreen);
        for (String packageName : InstallerUtils.packageNames) {
            assertEquals(app.getPackageName(), pm.getInstallerPackageName(packageName));
        }
        // After a success, the pack, the extract folder and the in-progress flag are all gone, so
        // a later launch does not resume the install.
        assertFalse(pack.exists());
        assertFalse(new File(InstallerUtils.getExtractDir()).exists());
        assertFalse(InstallerUtils.isInstallInProgress(app));
    }

    @Test
    public void tooLittleSpaceToInstallWarns() throws Exception {
        packPresent();
        // 600 MB is free against a 650 MB need. The check fails before the service starts, and the
        // screen stays on install.
        Device.setFreeStorage(600L << 20);
        launch();
        click(R.id.btnStart);
        assertEquals("Not enough storage: the install needs 650 MB free.", ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.btn_install), text(R.id.btnStart));
    }

    @Test
    public void packThatFailsToExtractGoesBackToStart() throws Exception {
        File pack = packPresent();
        try (RandomAccessFile file = new RandomAccessFile(pack, "rw")) {
            // Cutting the pack to half its length makes extraction fail; the app then deletes the
            // pack and returns to start.
            file.setLength(pack.length() / 2);
        }
        launch();
        click(R.id.btnStart);
        run(() -> dialog() != null);
        assertEquals(string(R.string.extract_failed_message), message(dialog()));
        assertEquals(string(R.string.btn_start), text(R.id.btnStart));
        assertFalse(pack.exists());
    }

    @Test
    public void lowStorageInstallFailureOffersStorageSettings() throws Exception {
        packPresent();
        launch();
        click(R.id.btnStart);
        // Free storage drops to zero only after the install has started, so the failure comes from
        // the install itself rather than from the check before it.
        Device.setFreeStorage(0);
        run(() -> dialog() != null);
        AlertDialog failed = dialog();
        assertEquals(string(R.string.space_not_enough_message), message(failed));
        press(failed, AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the storage settings screen, and the app's screen returns to
        // install so the user can retry.
        assertEquals("com.android.settings.deviceinfo.StorageActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(string(R.string.btn_install), text(R.id.btnStart));
    }

    @Test
    public void resumedInstallWithEverythingInstalledReportsSuccessOnce() throws Exception {
        packPresent();
        // All six packages are installed and the in-progress flag is still set, so the launch
        // resumes the install.
        allInstalled(1);
        InstallerUtils.setInstallInProgress(app, true);
        List<Integer> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getIntExtra("result", -1));
            }
        }, new IntentFilter("install_result"));
        launch();
        run(this::installedScreen);
        // Exactly one result of 0 is expected; a second success report would add a second entry to
        // the list.
        assertEquals(Arrays.asList(0), results);
    }

    @Test
    public void packWithoutOneApkReportsTheInstallFailed() throws Exception {
        File pack = packPresent();
        // Rewrites the pack without the first APK entry and copies every other entry unchanged.
        try (ZipFile full = new ZipFile("stubs/data/googleservicepack7.1_old.zip");
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(pack))) {
            for (ZipEntry entry : Collections.list(full.entries())) {
                if (!entry.getName().equals(InstallerUtils.apkFileNames[0])) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    full.getInputStream(entry).transferTo(out);
                }
            }
        }
        launch();
        click(R.id.btnStart);
        run(() -> dialog() != null);
        // The message is the failure text followed by one line per failed file, in the form name :
        // code.
        assertEquals(string(R.string.install_failed_message) + "\n" + InstallerUtils.apkFileNames[0]
                + " : INSTALL_FAILED_INVALID_URI\n", message(dialog()));
        assertFalse(InstallerUtils.isInstallInProgress(app));
        // Even after a failure, the in-progress flag is cleared and the installed screen shows.
        assertTrue(installedScreen());
    }

    private void battery(int level, int status) {
        // Sends a battery level of 15 out of 100 with the given status. Idling the main looper
        // delivers it to the activity's receiver before the asserts run.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void belowApi24TheUpdaterInstallsOnBatteryEnough() throws Exception {
        Device.setSdkInt(23);
        packPresent();
        launch();
        View start = controller.get().findViewById(R.id.btnStart);
        // At 15% and discharging, start stays disabled and the power notice shows. The same level
        // while charging enables start.
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(start.isEnabled());
        assertEquals(string(R.string.power_notice), text(R.id.txtInstallNotice));
        battery(15, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(start.isEnabled());
        click(R.id.btnStart);
        assertEquals(string(R.string.restart_notice), message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The last broadcast sent is the one to the updater, and it carries the pack's path
        // relative to external storage.
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("smartisan_update2", update.getAction());
        assertEquals("/smartisan/googleservicepack7.1.zip", update.getStringExtra("PACKAGE_PATH"));
        assertTrue(prefs().getBoolean("have_installed", false));
    }

    @Test
    public void installedScreenListsWhatIsMissingAndContinuesFromTheDownload() throws Exception {
        // Only the .gms package is present, and another store installed it. The text names it as
        // installed and lists the other five as both missing and to be added.
        installed("com.google.android.gms", 1, "org.other.store");
        launch();
        assertEquals(string(R.string.txt_title), text(R.id.editText1));
        String missing = "Google Login Service, Google Services Framework, Google Calendar Sync, "
                + "Google Contacts Sync, Google Play Store";
        assertEquals("Installed: Google Play services\n\nNot installed: " + missing
                + "\n\nContinue install adds: " + missing, text(R.id.editText2));
        assertEquals(string(R.string.continue_install), text(R.id.btnStart));
        click(R.id.btnStart);
        AlertDialog otherSource = dialog();
        assertNotNull(otherSource);
        // Accepting the warning about the other source leads to the download screen and sets the
        // skip-warning flag.
        press(otherSource, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(controller.get().findViewById(R.id.download_progress_bar));
        assertTrue(StateController.isSkipWarning());
    }

    @Test
    public void continueInstallWithThePackGoesStraightToInstalling() throws Exception {
        packPresent();
        // With the .gms package installed by this app and the pack in place, no warning appears
        // and InstallService starts at once.
        installed("com.google.android.gms", 1, app.getPackageName());
        launch();
        click(R.id.btnStart);
        assertNull(dialog());
        assertEquals(string(R.string.txt_installing), text(R.id.btnStart));
        assertEquals(InstallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
