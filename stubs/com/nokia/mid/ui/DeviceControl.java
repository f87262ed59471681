package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl: a phone's lights and vibrator can't be had here,
 * so each request is printed and the last one kept.
 */
public class DeviceControl
{
    public static int lightsLevel = -1;
    public static int vibraCount;

    public static void setLights(int num, int level)
    {
        lightsLevel = level;
        System.out.println("DeviceControl: lights " + num + " at " + level);
    }

    public static void startVibra(int freq, long duration)
    {
        vibraCount++;
        System.out.println("DeviceControl: vibra " + freq + " for " + duration + " ms");
    }
}
