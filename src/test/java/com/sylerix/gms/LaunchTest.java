/*
 * Checks that a launch shows, in rising priority: the start screen; the install screen when a pack
 * is present; the installed screen when a package is present; the installing screen when the
 * install flag is set; and the download screen when a download is recorded. Each step keeps the
 * state of the step before it, so the later reason must win. A two-digit release string must still
 * launch to start.
 */
package com.sylerix.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sylerix.gms.installer.InstallerUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

/** The launch picks the screen from what the device holds, the stronger reason winning. */
public class LaunchTest extends DeviceTest {

    @Test
    public void launchPicksTheScreen() throws Exception {
        launch();
        assertEquals(string(R.string.btn_start), text(R.id.btnStart));

        packPresent();
        launch();
        assertEquals(string(R.string.btn_install), text(R.id.btnStart));

        installed("com.google.android.gms", 1, app.getPackageName());
        launch();
        assertNotNull(controller.get().findViewById(R.id.btn_ok));

        InstallerUtils.setInstallInProgress(app, true);
        launch();
        assertEquals(string(R.string.txt_installing), text(R.id.btnStart));

        recordDownload("");
        launch();
        assertNotNull(controller.get().findViewById(R.id.download_progress_bar));
    }

    @Test
    public void launchOnATwoDigitRelease() {
        ShadowSystemProperties.override("ro.build.version.release", "10");
        launch();
        assertEquals(string(R.string.btn_start), text(R.id.btnStart));
    }
}
