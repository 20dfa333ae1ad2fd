package com.prinotra.android.BestieCam;

/**
 * Holds the view id of the countdown text shown by the camera timer.
 */
public abstract class Ids {

    // camera (TimerView)
    public static int tvTimerCount = R.id.tvTimerCount;
}
