/*
 * Covers the first step. On Wi-Fi, a tap on start downloads the pack into a .partial file and
 * records the pack's MD5. Without Wi-Fi, with no answer from the server or with too little space,
 * the app returns to the start screen. A later launch that finds a finished recorded download
 * checks its MD5, then either renames the file into place for install or deletes it.
 */
package com.sylerix.gms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import com.sylerix.gms.installer.Md5Checker;
import device.Device;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The service pack is fetched on Wi-Fi, then its MD5 is checked. */
public class DownloadTest extends DeviceTest {
    /**
     * The served copy of the pack. Deleting it leaves the server with nothing to answer.
     */
    private File servedPack() {
        return new File(served, "googleservicepack7.1_old.zip");
    }

    @Test
    public void startDownloadsThePackOnWifi() throws Exception {
        launch();
        click(R.id.btnStart);
        File partial = smartisan("googleservicepack7.1.zip.partial");
        // Waits until the app has started a service, then compares the whole partial file with the
        // served bytes.
        run(() -> shadowOf(app).peekNextStartedService() != null);
        assertArrayEquals(Files.readAllBytes(servedPack().toPath()), Files.readAllBytes(partial.toPath()));
        assertEquals(Md5Checker.computeMd5(servedPack()), prefs().getString("download_md5", ""));
        assertEquals(string(R.string.downlod_status), text(R.id.downloading_info));
        // Before any bytes are counted, the progress screen reads 0MB.
        assertEquals("0MB", text(R.id.downloaded_size));
    }

    @Test
    public void offWifiShowsTheNoticeWithWifiSettings() {
        Device.setWifi(false);
        launch();
        click(R.id.btnStart);
        AlertDialog notice = dialog();
        assertEquals(string(R.string.wlan_notice_title), message(notice));
        press(notice, AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the Wi-Fi settings, and the app's screen stays on start.
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(string(R.string.btn_start), text(R.id.btnStart));
    }

    @Test
    public void noAnswerFromTheServerGoesBackToStart() throws Exception {
        servedPack().delete();
        launch();
        click(R.id.btnStart);
        run(() -> string(R.string.sys_status_timeout).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(string(R.string.btn_start), text(R.id.btnStart));
        // -1 is the default passed to getLong, so this checks that no download id is recorded any
        // more.
        assertEquals(-1, prefs().getLong("download_id_", -1));
    }

    @Test
    public void tooLittleSpaceForThePackWarnsAndGoesBack() throws Exception {
        // 80L << 20 is 80 MB, below the 90 MB the toast asks for, so the download is refused
        // before any partial file is written.
        Device.setFreeStorage(80L << 20);
        launch();
        click(R.id.btnStart);
        run(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Not enough storage: the download needs 90 MB free.", ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.btn_start), text(R.id.btnStart));
        assertFalse(smartisan("googleservicepack7.1.zip.partial").exists());
    }

    /** A recorded download, the launch that finds it, and the check once it has finished. */
    private void downloadedWithMd5(String md5) throws Exception {
        recordDownload(md5);
        launch();
        // The finished download makes the app request an activity start. bringUp delivers that
        // intent to the running MainActivity, where the MD5 check runs.
        run(() -> shadowOf(app).peekNextStartedActivity() != null);
        bringUp();
    }

    @Test
    public void checkedDownloadShowsTheInstallScreen() throws Exception {
        // The upper-cased digest still passes, so the comparison ignores case. On success the
        // .partial file is renamed to the final name.
        downloadedWithMd5(Md5Checker.computeMd5(servedPack()).toUpperCase());
        assertTrue(smartisan("googleservicepack7.1.zip").exists());
        assertFalse(smartisan("googleservicepack7.1.zip.partial").exists());
        assertEquals(string(R.string.btn_install), text(R.id.btnStart));
    }

    @Test
    public void md5MismatchRemovesTheDownload() throws Exception {
        // The test expects this recorded digest to fail the check, which deletes the file and
        // returns to start.
        downloadedWithMd5("00000000000000000000000000000000");
        assertEquals(string(R.string.md5_verification_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(smartisan("googleservicepack7.1.zip").exists());
        assertEquals(string(R.string.btn_start), text(R.id.btnStart));
    }
}
