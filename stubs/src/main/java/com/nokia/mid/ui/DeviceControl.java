/*
 * Stand-in for the Nokia UI API, which no registry serves: only what the reader uses.
 * The backlight is a device that is not rebuilt here; the call is printed so a run shows it.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }
}
