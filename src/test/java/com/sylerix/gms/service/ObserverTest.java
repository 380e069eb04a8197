/*
 * Feeds results straight to the install and delete observers of a created InstallService and
 * collects the local broadcasts they cause. The install observer reports once, after the sixth
 * package: result 1 when a package failed, a flag for low storage, and one reason line per
 * failure. The delete observer reports once pendingDeleteCount deletes have arrived.
 */
package com.sylerix.gms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sylerix.gms.DeviceTest;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The install and delete observers' tallies, which decide the result InstallService reports. */
public class ObserverTest extends DeviceTest {
    private final List<Intent> results = new ArrayList<>();
    private InstallService service;

    @Before
    public void listen() {
        // The service is created but never started, so only the observers' reporting is under
        // test.
        service = Robolectric.buildService(InstallService.class).create().get();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        };
        // One receiver listens to both actions, so results holds install and uninstall reports in
        // arrival order.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("install_result"));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("uninstall_result"));
    }

    private List<Intent> results() {
        // Local broadcasts are delivered through the main looper; idling it first makes the list
        // complete.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void installTallyWaitsForAllSixAndNamesTheFailures() {
        PackageInstallObserver observer = new PackageInstallObserver(service);
        // Five results leave nothing reported; the sixth triggers the single report.
        observer.packageInstalled("a", PackageManager.INSTALL_SUCCEEDED);
        // ALREADY_EXISTS and VERSION_DOWNGRADE are missing from the reason below, so the tally
        // does not count them as failures.
        observer.packageInstalled("b", PackageManager.INSTALL_FAILED_ALREADY_EXISTS);
        observer.packageInstalled("c", PackageManager.INSTALL_FAILED_VERSION_DOWNGRADE);
        observer.packageInstalled("d", PackageManager.INSTALL_SUCCEEDED);
        observer.packageInstalled("e", PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE);
        assertTrue(results().isEmpty());
        observer.packageInstalled("f", PackageManager.INSTALL_FAILED_INVALID_APK);
        assertEquals(1, results().size());
        Intent result = results.get(0);
        assertEquals(1, result.getIntExtra("result", -1));
        // The insufficient-storage code on e sets space_not_enough.
        assertTrue(result.getBooleanExtra("space_not_enough", false));
        assertEquals("e : INSTALL_FAILED_INSUFFICIENT_STORAGE\nf : INSTALL_FAILED_INVALID_APK\n",
                result.getStringExtra("reason"));
    }

    @Test
    public void deleteTallyFailsWhenAnyDeleteFailed() {
        // The service expects two deletes, so the report waits for both.
        service.pendingDeleteCount = 2;
        PackageDeleteObserver observer = new PackageDeleteObserver(service);
        observer.packageDeleted("a", PackageManager.DELETE_SUCCEEDED);
        assertTrue(results().isEmpty());
        observer.packageDeleted("b", PackageManager.DELETE_FAILED_INTERNAL_ERROR);
        // One failed delete out of two makes the uninstall result 4.
        assertEquals(4, results().get(0).getIntExtra("result", -1));
    }
}
