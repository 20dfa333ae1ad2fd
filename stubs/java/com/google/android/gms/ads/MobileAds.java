// Stand-in for the Google Mobile Ads SDK (not served): only the members the app calls; no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public interface OnInitializationCompleteListener { void onInitializationComplete(Object status); }

    public static String getVersion() { return "0.0.0 (stand-in)"; }

    public static void initialize(Context context, OnInitializationCompleteListener l) { l.onInitializationComplete(null); }
}
