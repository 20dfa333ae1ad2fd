/*
 * Holds one reassignable static field set to the galleryA view id.
 */
package com.prinotra.android.BestieCam;

public abstract class ResIdsSecondary {
    public static int resIdA = R.id.galleryA;
}
