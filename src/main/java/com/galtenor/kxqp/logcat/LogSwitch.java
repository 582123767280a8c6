package com.galtenor.kxqp.logcat;

public class LogSwitch {

    public static void setEnabled(boolean enabled) {
        LogSwitch.enabled = enabled;
    }

    private static boolean enabled;

}
