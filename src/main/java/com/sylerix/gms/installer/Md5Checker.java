/*
 * Verifies downloaded files against an MD5 hex string and asks a remote endpoint for update
 * details. computeMd5 streams a file through MessageDigest and returns a zero-padded 32-character
 * lowercase hex digest, which verifyMd5 compares case-insensitively with the provided one.
 * fetchUpdateInfo stores the first response line as the pack file name in SharedState and returns
 * the second.
 */
package com.sylerix.gms.installer;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Checker {
    /**
     * Gives false without hashing when the digest is null or empty or the file is null or missing;
     * a null computed digest also gives false. A read error inside computeMd5 escapes as
     * RuntimeException.
     */
    public static boolean verifyMd5(String providedDigest, File file) {
        String calculatedDigest = null;
        boolean result = false;

        if (providedDigest != null && !providedDigest.equals("")
                && file != null && file.exists()) {
            calculatedDigest = computeMd5(file);
            if (calculatedDigest == null) {
                Log.e("GoogleInstaller_MD5", "calculatedDigest NULL");
            } else {
                Log.i("GoogleInstaller_MD5", "Calculated digest: " + calculatedDigest);
                Log.i("GoogleInstaller_MD5", "Provided digest: " + providedDigest);
                result = calculatedDigest.equalsIgnoreCase(providedDigest);
            }
        } else {
            Log.e("GoogleInstaller_MD5", "MD5 String NULL or UpdateFile NULL");
        }

        return result;
    }

    /**
     * Any IOException leaves the result ""; a response with no lines stores null as the pack file
     * name, and one with a single line returns "".
     */
    public static String fetchUpdateInfo(String apkVersion, String keyType) {
        String urlstr = "https://update.vendor.example/getgoogle/getgoogle.php?av="
                + apkVersion + "&key=" + keyType;
        String result = "";
        HttpURLConnection urlHttpConn = null;
        try {

            URL url = new URL(urlstr);
            urlHttpConn = (HttpURLConnection) url.openConnection();
            urlHttpConn.setConnectTimeout(1000);
            urlHttpConn.connect();
            DataInputStream input = new DataInputStream(urlHttpConn.getInputStream());
            SharedState.setPackFileName(input.readLine());
            String tmpString = null;
            if ((tmpString = input.readLine()) != null) {
                result = tmpString;
            }
        } catch (IOException e) {
        } finally {
            urlHttpConn.disconnect();
        }
        return result;
    }

    /**
     * Returns null when MD5 is unavailable or the file cannot be opened.
     */
    public static String computeMd5(File file) {

        InputStream fis = null;
        String calculatedDigest = null;
        int numRead;
        byte[] buffer = new byte[8192];
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("GoogleInstaller_MD5", "Exception while getting Digest", e);
            return calculatedDigest;
        }

        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e("GoogleInstaller_MD5", "Exception while getting FileInputStream", e);
            return calculatedDigest;
        }

        try {
            while((numRead = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, numRead);
            }

            byte[] b = digest.digest();
            // Signum 1 keeps the value positive, but toString(16) drops leading zeros: a digest
            // starting with byte 0x0a gives 31 digits, and the padding below restores the leading
            // 0.
            BigInteger bigInt = new BigInteger(1, b);
            calculatedDigest = bigInt.toString(16);
            //Avoid truncating a leading 0
            calculatedDigest = String.format("%32s", calculatedDigest).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                Log.e("GoogleInstaller_MD5", "Exception on closing MD5 input stream", e);
            }
        }

        return calculatedDigest;
    }
}
