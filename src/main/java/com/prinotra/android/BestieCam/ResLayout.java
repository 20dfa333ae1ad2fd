package com.prinotra.android.BestieCam;

/**
 * Holds the layout resource ids of the two rate-prompt dialogs, love and share.
 */
public abstract class ResLayout {
    public static int rateLoveDialog = R.layout.rate_love_dialog;
    public static int rateShareDialog = R.layout.rate_share_dialog;
}
