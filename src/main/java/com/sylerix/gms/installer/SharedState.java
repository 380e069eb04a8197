/*
 * Process-wide holder for the pack file name, set by fetchUpdateInfo; empty until then.
 */
package com.sylerix.gms.installer;

public class SharedState {
    private static String packFileName = "";

    public static String getPackFileName() {
        return packFileName;
    }

    public static void setPackFileName(String packFileName) {
        SharedState.packFileName = packFileName;
    }
}
