/*
 * Returns the sensor-driven landscape and portrait screen orientation constants from ActivityInfo.
 */
package com.ralvavan.utils.wrapper;

import android.content.pm.ActivityInfo;

/** Values that differ between system versions. */
public class AFMultiOSWrapper
{
    public static int getScreenOrientationLandscapeSensor()
    {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    public static int getScreenOrientationPortraitSensor()
    {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }
}
