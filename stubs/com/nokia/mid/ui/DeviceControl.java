package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl: the backlight and the
 * vibrator are the phone's, so this plain stand-in does nothing.
 */
public final class DeviceControl
{
    private DeviceControl()
    {
    }

    public static void setLights(int num, int level)
    {
    }

    public static void startVibra(int freq, long duration)
    {
    }

    public static void stopVibra()
    {
    }
}
