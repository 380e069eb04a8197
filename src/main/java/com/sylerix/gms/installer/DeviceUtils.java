/*
 * Answers device questions for the installer: whether two framework packages are present, the
 * Android release and CPU type, free external storage, network type, remote file size and this
 * app's signing key. getSignatureType caches its result in a static field for the whole process,
 * and getBuildVersion and extractUninstallPack both depend on it. extractUninstallPack picks a zip
 * from the APK assets by release and key, then copies it out through copyAssetToFile to a fixed
 * file under external storage.
 */
package com.sylerix.gms.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;

public class DeviceUtils {

    /**
     * Cache for getSignatureType: null before the first call, then "formal", "odm" or "old".
     */
    private static String signatureType;

    /**
     * True only when both packages resolve; the first missing one throws NameNotFoundException, so
     * having just one of them gives false.
     */
    public static boolean hasGsfInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.google.android.gsf.login",
                    PackageManager.GET_GIDS);
            pm.getPackageInfo("com.google.android.gsf",
                    PackageManager.GET_GIDS);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * getInputStream is what sends the HEAD request, with a one-second connect timeout. The result
     * is Content-Length, or -1 both when that header is absent and on any IOException.
     */
    public static int getRemoteFileSize(String serverUrl) {
        HttpURLConnection urlHttpConn = null;
        try {
            URL url = new URL(serverUrl);
            urlHttpConn = (HttpURLConnection) url.openConnection();
            urlHttpConn.setRequestMethod("HEAD");
            urlHttpConn.setConnectTimeout(1000);
            urlHttpConn.getInputStream();
            return urlHttpConn.getContentLength();
        } catch (IOException e) {
            return -1;
        } finally {
            urlHttpConn.disconnect();
        }
    }

    /**
     * Removes the direct children of the fixed folder under external storage but keeps the folder
     * itself; File.delete fails on a non-empty subfolder, so only files and empty folders go.
     */
    public static void deleteSmartisanDir() {
        String smartisanPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/smartisan";
        File smartisanDir = new File(smartisanPath);
        if (smartisanDir.exists()) {
            File[] files = smartisanDir.listFiles();
            for (int i = 0; files != null && i < files.length; i++)
                files[i].delete();
        }
    }

    public static long getFreeStorageBytes() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are long so the product cannot overflow int: 4096-byte blocks times
        // 1,000,000 free blocks is 4,096,000,000, above the int maximum.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return blockSize*availableBlocks;
    }

    /**
     * True only when an asset was opened and fully copied; any IOException, such as a missing
     * asset or a missing parent folder, is logged and gives false.
     */
    public static boolean extractUninstallPack(Context context) {
        boolean result = false;
        AssetManager am = context.getAssets();
        AssetFileDescriptor fd = null;
        final String signatureType = getSignatureType(context);

        try {
            final String buildVersion = getBuildVersion(context, false);
            // "5.1_32" takes the first asset and "5.1" the second; only release keys starting with
            // 6 to 9 reach the key-specific assets.
            if (buildVersion.startsWith("5.") && buildVersion.endsWith("_32")) {
                fd = am.openFd("uninstallgms5_32.zip");
            }else if (buildVersion.startsWith("5.")) {
                fd = am.openFd("uninstallgms5.zip");
            } else if (buildVersion.matches("^[6-9].*")) {
                if (signatureType.equals("formal")) {
                    fd = am.openFd("uninstallgms6_formal.zip");
                } else if (signatureType.equals("odm")) {
                    fd = am.openFd("uninstallgms6_odm.zip");
                } else {
                    fd = am.openFd("uninstallgms6.zip");
                }
            } else {
                fd = am.openFd("uninstallgms.zip");
            }
            File extFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/smartisan/uninstallgms.zip");
            extFile.createNewFile();
            copyAssetToFile(fd, extFile);
            result = true;
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fd != null) fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Cuts the release property to three characters, so "5.1.1" becomes "5.1", and an empty
     * property gives "". A 5.x release on armeabi-v7a gets "_32", and with signatureKey set and
     * the "formal" key "_k" follows, giving "5.1_32_k".
     */
    public static String getBuildVersion(Context context, boolean signatureKey) {
        String buildVersion = SystemProperties.get("ro.build.version.release");
        final String androidCpuAbi = SystemProperties.get("ro.product.cpu.abi");

        if (buildVersion != null && buildVersion.length() != 0)
            buildVersion = buildVersion.substring(0, Math.min(3, buildVersion.length()));
        else
            buildVersion = "";

        if(buildVersion.startsWith("5.") && androidCpuAbi.equals("armeabi-v7a")) {
            buildVersion += "_32";
        }

        if (signatureKey && getSignatureType(context).equals("formal")) {
            buildVersion += "_k";
        }
        return buildVersion;
    }

    /**
     * Returns the first name only when the updater package is installed with versionCode 2; a
     * missing package or any other version gives the second.
     */
    public static String getUpdaterAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo("com.smartisanos.updater", 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (packageInfo != null) {
            if (packageInfo.versionCode == 2) {
                return "smartisan_update";
            }
        }
        return "smartisan_update2";
    }


    /**
     * An asset descriptor points into the APK file, so the copy must begin at getStartOffset and
     * take getLength bytes; transferTo with an explicit position reads that slice whatever the
     * stream's own position.
     */
    private static void copyAssetToFile(AssetFileDescriptor fd, File file) throws IOException {
        FileInputStream inputStream = new FileInputStream(fd.getFileDescriptor());
        FileOutputStream outputStream = new FileOutputStream(file);
        FileChannel src = inputStream.getChannel();
        FileChannel dst = outputStream.getChannel();
        try {
            src.transferTo(fd.getStartOffset(), fd.getLength(), dst);
        } finally {
            if (src != null) src.close();
            if (dst != null) dst.close();
        }
    }

    /**
     * Compares the hashCode of the first signature with three fixed values. The cache is set to
     * "old" first, so an unknown hash, no signatures or a failed lookup all leave "old"; only an
     * unknown hash is logged.
     */
    public static String getSignatureType(Context context) {
        if (signatureType != null) {
            return signatureType;
        }
        signatureType = "old";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                Signature[] signatures = packageInfo.signatures;
                if (signatures != null && signatures.length > 0) {
                    switch (signatures[0].hashCode()) {
                        case 1710020004:
                            signatureType = "formal";
                            break;
                        case -853932358:
                            signatureType = "odm";
                            break;
                        case -1706120211:
                            signatureType = "old";
                            break;
                        default:
                            Log.e("GoogleInstaller", "unknown key type!");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return signatureType;
    }

    /**
     * True only for an active, connected network of Wi-Fi type.
     */
    public static boolean isOnWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = manager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return netInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }
}
