/*
 * Runs install and uninstall jobs for a fixed set of packages on the IntentService worker thread,
 * chosen by the integer "action" extra. Install extracts the service-pack zip into the extract
 * directory, then hands each expected APK to PackageManager with a PackageInstallObserver.
 * Uninstall deletes each installed package through a PackageDeleteObserver. The observers count
 * the asynchronous callbacks and call back into the on* methods. Those methods broadcast a local
 * result intent and clear the static busy flags, so a new job is refused until the previous one
 * has reported.
 */
package com.sylerix.gms.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sylerix.gms.StateController;
import com.sylerix.gms.installer.DeviceUtils;
import com.sylerix.gms.installer.InstallerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class InstallService extends IntentService {
    private PackageDeleteObserver deleteObserver;
    private PackageInstallObserver installObserver;
    /**
     * Number of delete requests accepted in the current uninstall; PackageDeleteObserver compares
     * its callback total against it to know when all have reported.
     */
    int pendingDeleteCount;
    /**
     * Static so the busy state is shared across service instances; it is set at job start and
     * cleared only by the result methods, which run from observer callbacks or directly.
     */
    public static boolean installing = false;
    public static boolean uninstalling = false;

    public InstallService() {
        super(InstallService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Action 0 installs and 1 uninstalls; any other value is ignored.
        switch (intent.getExtras().getInt("action")) {
            case 0:
                install();
                break;
            case 1:
                uninstall();
                break;
            default:
                break;
        }
    }

    private void uninstall() {
        if (uninstalling || installing) {
            Log.e("newinstall", "start uninstall while running");
            return;
        }
        Log.d("newinstall", "start uninstall");
        uninstalling = true;
        // Reset for each run, and a fresh observer is created so its success and fail tallies also
        // start at zero.
        pendingDeleteCount = 0;
        deleteObserver = new PackageDeleteObserver(this);
        for (String packageName : InstallerUtils.packageNames) {
            if (InstallerUtils.isPackageInstalled(this, packageName))
                try {
                    // Deletion is asynchronous and its result arrives in
                    // PackageDeleteObserver.packageDeleted; a rejected request is only logged and
                    // not counted, so the observer waits for one callback fewer.
                    getPackageManager().deletePackage(packageName, deleteObserver, 0);
                    ++pendingDeleteCount;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
        }
        // Nothing was installed or every request was rejected, so no callback will come; success
        // is reported here, or the uninstalling flag would stay set.
        if (pendingDeleteCount == 0) {
            onUninstallSuccess();
        }

    }

    private void install() {
        if (uninstalling || installing) {
            Log.e("newinstall", "start install while running");
            return;
        }
        Log.d("newinstall", "start install");
        installing = true;
        // Marks the install as in progress through InstallerUtils; the success, failure and abort
        // methods each clear it again.
        InstallerUtils.setInstallInProgress(this, true);
        if (InstallerUtils.countInstalledPackages(this) == InstallerUtils.packageNames.length) {
            // every package is already installed: report success
            SystemClock.sleep(3000L);
            onInstallSuccess();
            return;
        }
        String gspPath = InstallerUtils.getServicePackPath(this);
        // A failed extraction (missing zip, I/O error, or an entry resolving outside the
        // directory) aborts with result 2.
        if (extractZip(gspPath)) {
            File dir = new File(InstallerUtils.getExtractDir());
            if (dir.exists() && dir.isDirectory()) {
                this.installObserver = new PackageInstallObserver(this);
                File[] files = dir.listFiles();
                // Packages are installed in apkFileNames order rather than directory-listing
                // order. A name with no extracted file is logged and tallied as a failed install.
                for (String apkFileName : InstallerUtils.apkFileNames) {
                    File apk = new File(InstallerUtils.getExtractDir(), apkFileName);
                    if (apk.exists()) {
                        // INSTALL_REPLACE_EXISTING lets an installed package be updated; the
                        // result arrives asynchronously in
                        // PackageInstallObserver.packageInstalled.
                        getPackageManager().installPackage(Uri.fromFile(apk), this.installObserver, PackageManager.INSTALL_REPLACE_EXISTING, getPackageName());
                    } else {
                        Log.e("newinstall", apkFileName + " not exist!");
                        // Feeds a synthetic failure into the same observer under the file name, so
                        // the missing file still counts toward the observer's completion total and
                        // appears in the failure reasons.
                        this.installObserver.packageInstalled(apkFileName, PackageManager.INSTALL_FAILED_INVALID_URI);
                    }
                }
            }
        } else {
            onInstallAborted();
        }
    }

    /**
     * Unpacks every file entry of the zip at srcFilePath into the extract directory, appending
     * entry names to the directory path as given and skipping directory entries; returns true only
     * if the whole archive is read without an exception.
     */
    public boolean extractZip(String srcFilePath) {
        FileInputStream in = null;
        ZipInputStream zipIn = null;
        FileOutputStream out = null;
        File extractDir = new File(InstallerUtils.getExtractDir());
        if (!extractDir.exists()) {
            // mkdir creates only the last level, so the parent of the extract directory must
            // already exist.
            extractDir.mkdir();
        }

        try {
            in = new FileInputStream(srcFilePath);
            zipIn = new ZipInputStream(in);
            ZipEntry entry = null;
            while ((entry = zipIn.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    String fileName = entry.getName();
                    File extractedFile = new File(extractDir + "/" + fileName);
                    // Rejects names such as "../x" that resolve outside the directory; the throw
                    // lands in the generic catch, so the method returns false.
                    if (!isInsideDir(extractDir, extractedFile)) {
                        throw new IOException("zip entry outside extract dir: " + fileName);
                    }
                    // A file left from an earlier run is deleted and recreated before writing.
                    if (extractedFile.exists()) {
                        Log.d("newinstall", "file exist delete it");
                        extractedFile.delete();
                    }
                    Thread.sleep(200);
                    extractedFile.createNewFile();
                    out = new FileOutputStream(extractedFile);
                    byte[] buffer = new byte[1024];
                    int len = -1;
                    // read returns -1 at the end of the current entry, which ends the copy; the
                    // next getNextEntry call moves on.
                    while ((len = zipIn.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    out.close();
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("newinstall", "extract failed");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("newinstall", "extract failed");
            return false;
        } finally {
            // Each stream is closed independently, so a failure while closing one does not skip
            // the others.
            closeQuietly(zipIn);
            closeQuietly(in);
            closeQuietly(out);
        }

    }

    /**
     * Compares canonical paths, so ".", ".." and symbolic links are resolved first. The trailing
     * separator stops a prefix match: for directory /d/ext, the file /d/extra/a.apk is not
     * accepted.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * These close helpers log and swallow IOException, so cleanup in finally never throws.
     */
    private void closeQuietly(InputStream inputStream) {
        try {
            if (inputStream != null)
                inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void closeQuietly(OutputStream outputStream) {
        try {
            if (outputStream != null)
                outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Result 0; it also removes the extracted files and clears the busy flags. It is called from
     * PackageInstallObserver, or directly when everything is already installed.
     */
    final void onInstallSuccess() {
        Intent result = new Intent("install_result");
        result.putExtra("result", 0);
        broadcastResult(result);
        DeviceUtils.deleteSmartisanDir();
        InstallerUtils.deleteExtractDir();
        StateController.setSkipWarning(false);
        installing = false;
        InstallerUtils.setInstallInProgress(this, false);
    }

    /**
     * Result 1, carrying whether any failure was for lack of storage and the newline-separated
     * per-package reasons.
     */
    final void onInstallFailed(boolean spaceNotEnough, String reasons) {
        Intent result = new Intent("install_result");
        result.putExtra("result", 1);
        result.putExtra("space_not_enough", spaceNotEnough);
        result.putExtra("reason", reasons);
        broadcastResult(result);
        InstallerUtils.deleteExtractDir();
        StateController.setSkipWarning(false);
        installing = false;
        InstallerUtils.setInstallInProgress(this, false);
    }

    /**
     * Result 2, used when extraction fails.
     */
    private void onInstallAborted() {
        Intent result = new Intent("install_result");
        result.putExtra("result", 2);
        broadcastResult(result);
        DeviceUtils.deleteSmartisanDir();
        InstallerUtils.deleteExtractDir();
        StateController.setSkipWarning(false);
        installing = false;
        InstallerUtils.setInstallInProgress(this, false);
    }

    /**
     * Results 3 and 4 are sent as "uninstall_result"; only the uninstalling flag is cleared.
     */
    final void onUninstallSuccess() {
        Intent result = new Intent("uninstall_result");
        result.putExtra("result", 3);
        broadcastResult(result);
        uninstalling = false;
    }

    final void onUninstallFailed() {
        Intent result = new Intent("uninstall_result");
        result.putExtra("result", 4);
        broadcastResult(result);
        uninstalling = false;
    }

    /**
     * This is a local broadcast, so only receivers registered within this app's process get the
     * result.
     */
    private void broadcastResult(Intent result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
