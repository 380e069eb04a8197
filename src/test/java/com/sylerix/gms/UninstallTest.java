/*
 * Covers uninstalling from the installed screen's btn_ok, which opens a confirm dialog. From API
 * 24, the packages are deleted and the app returns to start; a failed delete offers the
 * app-management settings. Below API 24, the app writes an uninstall pack and hands its path to
 * the updater by broadcast.
 */
package com.sylerix.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import com.sylerix.gms.installer.InstallerUtils;
import device.Device;
import java.util.List;
import org.junit.Test;

/** Uninstalling the packages, above and below API 24. */
public class UninstallTest extends DeviceTest {

    /**
     * The shared opening: launch on the installed screen, tap btn_ok, check the dialog text and
     * accept.
     */
    private void confirmUninstall(int expectedMessage) {
        launch();
        click(R.id.btn_ok);
        assertEquals(string(expectedMessage), message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void uninstallRemovesThePackagesAndGoesToStart() throws Exception {
        allInstalled(1);
        confirmUninstall(R.string.uninstall_dialog_message);
        assertEquals(string(R.string.uninstalling), text(R.id.editText1));
        run(() -> string(R.string.btn_start).equals(text(R.id.btnStart)));
        assertEquals(0, InstallerUtils.countInstalledPackages(app));
    }

    @Test
    public void failedDeleteOffersTheAppSettings() throws Exception {
        allInstalled(1);
        // With the app's requested permissions emptied, the test expects the delete to fail.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        confirmUninstall(R.string.uninstall_dialog_message);
        run(() -> dialog().isShowing() && string(R.string.uninstall_failed_message).equals(message(dialog())));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Accepting the failure dialog opens the app-management settings and finishes the
        // activity.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void belowApi24TheUpdaterGetsTheUninstallPack() throws Exception {
        Device.setSdkInt(23);
        for (String packageName : new String[] {"com.google.android.gsf.login", "com.google.android.gsf",
                "com.android.vending"}) {
            installed(packageName, 1, app.getPackageName());
        }
        // Installs an updater package at version 2 alongside three of the six packages.
        installed("com.smartisanos.updater", 2, null);
        smartisan("").mkdirs();
        confirmUninstall(R.string.restart_notice2);
        assertTrue(smartisan("uninstallgms.zip").exists());
        // Waits for the last package to be removed before reading the broadcasts.
        run(() -> !InstallerUtils.isPackageInstalled(app, "com.android.vending"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent update = sent.get(sent.size() - 1);
        assertEquals("smartisan_update", update.getAction());
        assertEquals("/smartisan/uninstallgms.zip", update.getStringExtra("PACKAGE_PATH"));
        // have_installed is read with true as the default, so false here proves it was written.
        assertFalse(prefs().getBoolean("have_installed", true));
    }
}
