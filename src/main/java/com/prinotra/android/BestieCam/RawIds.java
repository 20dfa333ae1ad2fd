package com.prinotra.android.BestieCam;

/**
 * Holds a single raw resource id, the one named header.
 */
public abstract class RawIds {
    public static int header = R.raw.header;
}
