// Stand-in for the Samsung handset API's backlight control, so that the game builds and runs off the
// phone. There is no light: it only keeps whether the light was last switched on or off.
package com.samsung.util;

public class LCDLight {

    private static boolean lit;

    public static boolean isSupported() {
        // This is fixed at true here, while the handset API reports whether the device supports
        // the light.
        return true;
    }

    public static void on(int time) {
        lit = true;
    }

    public static void off() {
        lit = false;
    }
}
