package com.prinotra.android.BestieCam.libapi;

/**
 * The key file stays hidden: nothing is decoded, so AppHelper.loadAppKeys ends on its caught path.
 */
public class XXTEA {
    public static String decryptString(String data, String key) {
        throw new UnsupportedOperationException("XXTEA decoding is not provided");
    }
}
