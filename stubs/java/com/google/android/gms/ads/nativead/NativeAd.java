// Stand-in for the Google Mobile Ads SDK (not served): only the members the app calls; no ad ever loads.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

public abstract class NativeAd {
    public interface OnNativeAdLoadedListener { void onNativeAdLoaded(NativeAd ad); }

    public abstract static class Image { public abstract Drawable a(); }

    public abstract void a();
    public abstract String b();
    public abstract String c();
    public abstract String d();
    public abstract String e();
    public abstract Image f();
    public abstract MediaContent g();
    public abstract String h();
    public abstract Double j();
    public abstract String k();
}
