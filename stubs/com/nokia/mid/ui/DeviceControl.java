// A small replacement of Nokia's UI API (com.nokia.mid.ui), written for this project since no
// registry serves it. The vibra motor is a device: this is a stand-in that does nothing.
package com.nokia.mid.ui;

public final class DeviceControl {

    private DeviceControl() {
    }

    /**
     * Nokia's startVibra throws IllegalArgumentException for a frequency outside 0 to 100 or a
     * negative duration; this one checks neither.
     */
    public static void startVibra(int freq, long duration) {
    }
}
