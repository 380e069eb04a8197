package com.sylerix.gms.installer;

public class SharedState {
    private static String value = "";

    public static String getValue() {
        return value;
    }

    public static void setValue(String value) {
        SharedState.value = value;
    }
}
