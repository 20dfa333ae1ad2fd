package com.prinotra.android.BestieCam;

/**
 * Holds string resource ids: the no-internet message, also held by StringIds.noInternet, and six
 * entries whose names start with key, all in fields that can be reassigned.
 */
public abstract class ResString {
    public static int noInternet = R.string.noInternet;
    public static int keyAlphabet = R.string.keyAlphabet;
    public static int keyTable1 = R.string.keyTable1;
    public static int keyTable2 = R.string.keyTable2;
    public static int keyTable3 = R.string.keyTable3;
    public static int keyFileName = R.string.keyFileName;
    public static int keySeed = R.string.keySeed;
}
