/*
 * Covers the update check from the installed screen. With the .gms package at version 1, the check
 * finds a newer GmsCore.apk on the server, offers it, posts a notification and counts the offer in
 * preferences. At version 2, the check reports the latest version. Installing the update raises
 * the version and clears the count, while a file that is not the package fails. A launcher-ready
 * broadcast gets the stored count back as a badge.
 */
package com.sylerix.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import com.sylerix.gms.installer.InstallerUtils;
import device.Device;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Checking for a newer GMS, installing it, and the launcher's badge. */
public class UpdateTest extends DeviceTest {

    private List<android.app.Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void offered() throws Exception {
        // The button label switches to the update text once the check offers an update.
        run(() -> string(R.string.btn_updategms).equals(text(R.id.btnStart)));
    }

    /** The installed screen's check, by hand, up to the update offer. */
    private void checkedByHand() throws Exception {
        // Version 1 of the .gms package is below the served update, so the check ends on the
        // offer.
        allInstalled(1);
        launch();
        click(R.id.btnStart);
        offered();
    }

    @Test
    public void checkByHandOffersTheUpdateAndNotifies() throws Exception {
        checkedByHand();
        assertEquals("A new version is available. Size: "
                + new File(served, "gms4/GmsCore.apk").length(), text(R.id.editText1));
        assertEquals(string(R.string.txt_notification1), shadowOf(notifications().get(0)).getContentTitle());
        // One offer raises gms_update_count to 1.
        assertEquals(1, prefs().getInt("gms_update_count", 0));
    }

    @Test
    public void installScreenAfterAnUpdateCheckStillInstalls() throws Exception {
        checkedByHand();
        for (String packageName : InstallerUtils.packageNames) {
            // With all six packages removed, the next launch picks the install screen even though
            // the earlier check left update state behind.
            shadowOf(pm).removePackage(packageName);
        }
        packPresent();
        launch();
        click(R.id.btnStart);
        assertEquals(string(R.string.txt_installing), text(R.id.btnStart));
    }

    @Test
    public void latestGmsShowsFinishWhichClosesTheApp() throws Exception {
        allInstalled(2);
        launch();
        click(R.id.btnStart);
        run(() -> string(R.string.txt_latest).equals(text(R.id.editText1)));
        // At version 2 the check reports the latest version, and the finish button then closes the
        // activity.
        assertEquals(string(R.string.btn_finish), text(R.id.btnStart));
        click(R.id.btnStart);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void noFastNetworkForTheCheck() {
        allInstalled(1);
        Device.setWifi(false);
        launch();
        click(R.id.btnStart);
        // Off Wi-Fi, the check is refused with a toast.
        assertEquals(string(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openedFromTheNotificationChecksByItself() throws Exception {
        allInstalled(1);
        launch(new Intent(app, MainActivity.class).putExtra("from_notify", true));
        offered();
        // Opening from the notification runs the check without a tap and leaves no notification
        // posted.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void notificationToTheRunningAppChecksByItself() throws Exception {
        allInstalled(1);
        launch();
        // The same extra delivered through onNewIntent to a running activity also starts the
        // check.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("from_notify", true));
        offered();
    }

    @Test
    public void updateInstallsTheNewGms() throws Exception {
        checkedByHand();
        click(R.id.btnStart);
        run(() -> string(R.string.txt_sucess).equals(text(R.id.editText1)));
        // A successful update leaves the .gms package at version 2 and posts the success
        // notification last.
        assertEquals(2, pm.getPackageInfo("com.google.android.gms", 0).versionCode);
        assertEquals(string(R.string.txt_notification3),
                shadowOf(notifications().get(notifications().size() - 1)).getContentTitle());
        // The count is reset to 0; the -1 default proves that the value was written.
        assertEquals(0, prefs().getInt("gms_update_count", -1));
    }

    @Test
    public void updateFileThatIsNoGmsFails() throws Exception {
        checkedByHand();
        // Overwrites the served update with a file that is not the package, so the install fails
        // and the version stays at 1.
        Files.copy(new File("target/resources.ap_").toPath(), new File(served, "gms4/GmsCore.apk").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        click(R.id.btnStart);
        run(() -> string(R.string.update_fail).equals(text(R.id.editText1)));
        assertEquals(string(R.string.btn_fail), text(R.id.btnStart));
        assertEquals(1, pm.getPackageInfo("com.google.android.gms", 0).versionCode);
    }

    @Test
    public void launcherReadyGetsTheUpdateCount() throws Exception {
        // The badge is sent from a thread of its own: take it as the launcher does, on the main looper.
        List<Intent> badges = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                badges.add(intent);
            }
        }, new IntentFilter("com.smartisanos.launcher.new_message"));
        prefs().edit().putInt("gms_update_count", 1).commit();
        // The ready broadcast makes the app send the stored count of 1, together with its package
        // name.
        app.sendBroadcast(new Intent("com.smartisanos.launcher.ready"));
        run(() -> !badges.isEmpty());
        Intent badge = badges.get(0);
        assertEquals(1, badge.getIntExtra("extra_message_count", -1));
        assertEquals(app.getPackageName(), badge.getStringExtra("extra_packagename"));
    }
}
