/*
 * Stand-in for the Android 7.1 device the app runs on, for what Robolectric does not do: its
 * Wi-Fi, its free storage (StatFs), a 7.x ro.build.version.release (SDK_INT stays 35 unless a
 * test of the older paths lowers it), running the services the app starts (Robolectric only
 * records startService), completing package deletes, and installing an APK for the installer
 * call DeviceRunner intercepts.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;
import android.os.StatFs;
import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

public final class Device {
    private Device() {
    }

    /** The threads that AsyncTasks and downloads run on. */
    static ThreadPoolExecutor background;

    /** A 7.1 device on Wi-Fi with 4 GiB free, its SDK_INT that of Robolectric's SDK. */
    public static void ready() {
        background = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowSystemProperties.override("ro.build.version.release", "7.1.1");
        setSdkInt(RuntimeEnvironment.getApiLevel());
        setWifi(true);
        setFreeStorage(4L << 30);
    }

    /** Build.VERSION.SDK_INT, lower for the app's older paths. */
    public static void setSdkInt(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    public static void setWifi(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)
                : null);
    }

    public static void setFreeStorage(long bytes) {
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    /**
     * Lets the device work, as time passes: runs the main looper's tasks, the started services and
     * the package deletes, until done says yes after the looper ran; false after ten seconds.
     */
    public static boolean runUntil(BooleanSupplier done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                runService(intent);
            }
            shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();
        }
        return false;
    }

    /** No download and no AsyncTask is running on the device's background threads. */
    public static boolean isIdle() {
        return background.getActiveCount() == 0 && background.getQueue().isEmpty();
    }

    private static void runService(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<IntentService> type = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
        ServiceController<IntentService> service = Robolectric.buildService(type, intent).create();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service.get(), intent);
        service.destroy();
    }

    /** The installer: reads the APK, checks the space, and registers the package and its installer. */
    public static void installPackage(PackageManager pm, Uri uri, IPackageInstallObserver observer, int flags,
            String installer) throws RemoteException {
        File apk = new File(uri.getPath());
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
        if (info == null) {
            observer.packageInstalled(null, PackageManager.INSTALL_FAILED_INVALID_APK);
        } else if (new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes() < apk.length()) {
            observer.packageInstalled(info.packageName, PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE);
        } else {
            shadowOf(pm).installPackage(info);
            pm.setInstallerPackageName(info.packageName, installer);
            observer.packageInstalled(info.packageName, PackageManager.INSTALL_SUCCEEDED);
        }
    }
}
