/*
 * Gives each test a fresh app process. The @Before step clears the app's static singletons and
 * flags, copies stubs/data into a temporary folder and starts VendorServer on that folder. The
 * @After step waits for the device to go idle before it stops the server. Subclasses drive
 * MainActivity through launch, click and the dialog helpers, and read the screen back through text
 * and string. They seed device state with helpers that write the pack file, a recorded download or
 * installed packages. launch must run before text, click or bringUp, since all three read
 * controller.
 */
package com.sylerix.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import com.sylerix.gms.installer.DeviceUtils;
import com.sylerix.gms.installer.InstallerUtils;
import com.sylerix.gms.service.InstallService;
import com.sylerix.gms.update.UpdatePrefs;
import com.sylerix.gms.update.UpdateUtils;
import device.Device;
import device.DeviceRunner;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import vendor.VendorServer;

/** A fresh app process on the stand-in device, with the vendor server serving a copy of stubs/data. */
@RunWith(DeviceRunner.class)
public abstract class DeviceTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final PackageManager pm = app.getPackageManager();
    /**
     * The temporary copy that the vendor server reads from. Tests delete or overwrite files here
     * to change what the server answers.
     */
    protected File served;
    protected ActivityController<MainActivity> controller;
    private VendorServer vendor;

    @Before
    public void freshProcess() throws Exception {
        // Static singletons outlive a single test within the JVM, so each field named instance is
        // set back to null. Without this, a test would start from the previous test's objects.
        for (Class<?> type : new Class<?>[] {InstallState.class, InstalledActivity.class, UpdatePrefs.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(InstalledActivity.class, "updateTask", null);
        ReflectionHelpers.setStaticField(DeviceUtils.class, "signatureType", null);
        // LocalBroadcastManager caches one instance bound to the application it first saw.
        // Clearing it makes getInstance build a new one for this test's app, so receivers from an
        // earlier test do not hear this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        StateController.setUpdateDownload(false);
        StateController.setSkipWarning(false);
        InstallService.installing = false;
        InstallService.uninstalling = false;
        UpdateUtils.installThread = null;
        // Each test gets its own copy, so a test that deletes or replaces a served file leaves
        // stubs/data unchanged for the next test.
        served = Files.createTempDirectory("served").toFile();
        copy(new File("stubs/data"), served);
        vendor = VendorServer.start(served);
        Device.ready();
    }

    @After
    public void settle() throws Exception {
        // Lets background work started by the test finish before the server goes away. Unlike run,
        // this does not assert the result of runUntil.
        Device.runUntil(Device::isIdle);
        vendor.stop();
    }

    /**
     * Copies the tree recursively, creating folders first. Files.copy is called without options,
     * so it throws if a target file already exists; the fresh temporary folder avoids that.
     */
    protected static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    protected void launch() {
        launch(new Intent(app, MainActivity.class));
    }

    protected void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    protected void run(BooleanSupplier done) throws Exception {
        // Fails the test when runUntil returns false for the given condition.
        assertTrue("the device did not get there", Device.runUntil(done));
    }

    /** Delivers the activity start a service asked for to the running MainActivity. */
    protected void bringUp() {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call would
        // return the next intent. The assert checks that the intent targets MainActivity before
        // the controller hands it to onNewIntent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        controller.newIntent(started);
    }

    /** The text of a view of the screen shown, null while the screen has no such view. */
    protected String text(int id) {
        // Any view with this id is cast to TextView. findViewById returns null when the current
        // layout lacks the id, and that null is how tests tell which screen is showing.
        TextView view = (TextView) controller.get().findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    protected void click(int id) {
        controller.get().findViewById(id).performClick();
    }

    protected String string(int id) {
        return app.getString(id);
    }

    protected SharedPreferences prefs() {
        // Opens the app's own preference file, so tests read and write the same keys the app uses,
        // such as download_id_, download_md5 and gms_update_count.
        return app.getSharedPreferences("GoogleInstaller", 0);
    }

    protected static AlertDialog dialog() {
        // Returns null when no dialog has been shown, which InstallTest relies on.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The click handler is posted to the main looper; idling the looper runs it, so its
        // effects can be checked as soon as press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    protected static File smartisan(String name) {
        // The folder on external storage where the app keeps the pack and its partial download. An
        // empty name gives the folder itself.
        return new File(Environment.getExternalStorageDirectory(), "smartisan/" + name);
    }

    /** The pack's download enqueued and recorded as DownloadState does, with the MD5 to expect. */
    protected void recordDownload(String md5) {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request goes to the platform DownloadManager and saves to the .partial file. The
        // returned id and the expected digest are stored under the keys the app reads at launch.
        long id = downloads.enqueue(new DownloadManager.Request(
                Uri.parse("https://dl.vendor.example/shuaji/googleservicepack7.1_old.zip"))
                .setDestinationUri(Uri.fromFile(smartisan("googleservicepack7.1.zip.partial"))));
        prefs().edit().putLong("download_id_", id).putString("download_md5", md5).commit();
    }

    /** The service pack, downloaded and checked, where the app keeps it. */
    protected static File packPresent() throws Exception {
        File pack = smartisan("googleservicepack7.1.zip");
        pack.getParentFile().mkdirs();
        // Copies the pack from stubs/data straight into place, so a launch finds it without
        // downloading. The parent folder is created first because Files.copy does not create
        // folders.
        Files.copy(new File("stubs/data/googleservicepack7.1_old.zip").toPath(), pack.toPath());
        return pack;
    }

    protected void installed(String packageName, int versionCode, String installer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // Registers the package with the shadow package manager, then records the installer for
        // that package.
        shadowOf(pm).installPackage(info);
        pm.setInstallerPackageName(packageName, installer);
    }

    /** The six packages, installed by this app, Google Play services at the given version. */
    protected void allInstalled(int gmsVersion) {
        for (String packageName : InstallerUtils.packageNames) {
            // A package whose name ends in .gms gets gmsVersion; every other package gets version
            // 1. UpdateTest uses allInstalled(1) to get an update offer and allInstalled(2) to get
            // the latest-version message.
            installed(packageName, packageName.endsWith(".gms") ? gmsVersion : 1, app.getPackageName());
        }
    }
}
