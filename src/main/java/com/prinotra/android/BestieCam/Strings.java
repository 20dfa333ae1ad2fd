/*
 * Aliases the Install and Open button labels that StringIds also holds.
 */
package com.prinotra.android.BestieCam;

public abstract class Strings {
    public static int resIdInstall = R.string.btnInstall;
    public static int resIdOpen = R.string.btnOpen;
}
