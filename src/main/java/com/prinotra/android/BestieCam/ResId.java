package com.prinotra.android.BestieCam;

/**
 * Holds the view ids of the two rate-prompt layouts: an icon with Later and Rate buttons in one,
 * and Later and Rate buttons in the other.
 */
public abstract class ResId {
    public static int rateLoveIcon = R.id.rateLoveIcon;
    public static int rateLoveLaterButton = R.id.rateLoveLaterButton;
    public static int rateLoveRateButton = R.id.rateLoveRateButton;
    public static int rateShareLaterButton = R.id.rateShareLaterButton;
    public static int rateShareRateButton = R.id.rateShareRateButton;
}
