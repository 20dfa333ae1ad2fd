package com.prinotra.android.BestieCam;

/**
 * Holds the layout resource id of the more-apps screen.
 */
public abstract class Layouts {
    public static int resIdMoreApps = R.layout.more_apps;
}
