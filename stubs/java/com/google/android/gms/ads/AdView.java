// Stand-in for the Google Mobile Ads SDK (not served): only the members the app calls; no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) { super(context); }

    public void setAdUnitId(String id) {}
    public void setAdSize(AdSize size) {}
    public void loadAd(AdRequest request) {}
    public void pause() {}
    public void resume() {}
}
