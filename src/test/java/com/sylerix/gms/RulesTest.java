/*
 * Tests the helper rules directly, without the screens. It covers the build name made from
 * release, ABI and signature; the version compare against the installed .gms package; the MD5
 * format and comparison; and extraction refusing an entry outside its folder.
 */
package com.sylerix.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import com.sylerix.gms.installer.DeviceUtils;
import com.sylerix.gms.installer.Md5Checker;
import com.sylerix.gms.service.InstallService;
import com.sylerix.gms.update.UpdateUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;

/** The rules beneath the screens: build names, version order, MD5 and extraction. */
public class RulesTest extends DeviceTest {

    /** Bytes whose Arrays.hashCode, and so Signature.hashCode, is the given value. */
    private static byte[] withHashCode(int hash) {
        // Arrays.hashCode starts at 1 and computes h = 31h + b for each byte. For seven bytes this
        // gives 31^7 plus the sum of bytes[i]*31^(6-i), wrapped to int. The loop writes the
        // difference as seven base-31 digits, last byte first.
        byte[] bytes = new byte[7];
        // The cast wraps the difference into int range, just as the hash wraps. Seven digits from
        // -15 to 15 span about ±13.7 billion, which is wider than int, so every int hash is
        // reachable.
        long rest = (int) (hash - 27512614111L); // 31^7 is the hash of seven zero bytes
        for (int i = 6; i >= 0; i--) {
            // floorMod(rest + 15, 31) - 15 picks the digit in -15..15 that is congruent to rest.
            // Subtracting it leaves a multiple of 31, so the next division is exact.
            bytes[i] = (byte) (Math.floorMod(rest + 15, 31) - 15);
            rest = (rest - bytes[i]) / 31;
        }
        return bytes;
    }

    @Test
    public void buildVersionTakesTheReleaseTheArmSuffixAndTheFormalKey() {
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(withHashCode(1710020004))};
        assertEquals("7.1", DeviceUtils.getBuildVersion(app, false));
        // With this signature, the boolean argument adds the _k suffix.
        assertEquals("7.1_k", DeviceUtils.getBuildVersion(app, true));
        ShadowSystemProperties.override("ro.build.version.release", "5.1.1");
        ShadowSystemProperties.override("ro.product.cpu.abi", "armeabi-v7a");
        // Release 5.1.1 is cut to 5.1, and a 32-bit ARM ABI adds _32.
        assertEquals("5.1_32", DeviceUtils.getBuildVersion(app, false));
    }

    @Test
    public void newerVersionIsAboveTheInstalledGmsOrOneWithout() {
        // With no .gms package installed, any version above 1 counts as newer. Once version 5 is
        // installed, only 6 and above do.
        assertTrue(UpdateUtils.isNewerVersion(app, 2));
        assertFalse(UpdateUtils.isNewerVersion(app, 1));
        installed("com.google.android.gms", 5, null);
        assertFalse(UpdateUtils.isNewerVersion(app, 5));
        assertTrue(UpdateUtils.isNewerVersion(app, 6));
    }

    @Test
    public void md5KeepsLeadingZerosAndIgnoresCase() throws Exception {
        File file = File.createTempFile("md5", ".bin");
        Files.write(file.toPath(), "jk8ssl".getBytes("US-ASCII"));
        // The expected digest starts with zeros, so the hex form must be padded to 32 characters.
        // The comparison ignores case but does not strip leading zeros, and an empty digest or a
        // missing file gives false.
        assertEquals("0000000018e6137ac2caab16074784a6", Md5Checker.computeMd5(file));
        assertTrue(Md5Checker.verifyMd5("0000000018E6137AC2CAAB16074784A6", file));
        assertFalse(Md5Checker.verifyMd5("18e6137ac2caab16074784a6", file));
        assertFalse(Md5Checker.verifyMd5("", file));
        assertFalse(Md5Checker.verifyMd5("0000000018e6137ac2caab16074784a6", new File(file + ".missing")));
    }

    @Test
    public void extractRefusesAnEntryOutsideItsFolder() throws Exception {
        smartisan("").mkdirs();
        File zip = File.createTempFile("pack", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry starting with ../ would land beside the extract folder. extractZip must
            // return false and write nothing there.
            out.putNextEntry(new ZipEntry("../outside.apk"));
            out.write(1);
        }
        InstallService service = Robolectric.buildService(InstallService.class).create().get();
        assertFalse(service.extractZip(zip.getPath()));
        assertFalse(smartisan("outside.apk").exists());
    }
}
