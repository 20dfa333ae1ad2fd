// Stand-in for the Google Mobile Ads SDK (not served): only the members the app calls; no ad ever loads.
package com.google.android.gms.ads.internal.util;

import android.view.WindowManager;

public class d2_2 {
    /** Sets the window's display cutout mode (e.g. 1 = short edges). */
    public static void a(WindowManager.LayoutParams lp, int mode) { lp.layoutInDisplayCutoutMode = mode; }
}
