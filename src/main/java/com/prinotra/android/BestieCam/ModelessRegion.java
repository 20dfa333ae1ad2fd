/*
 * Declares an abstract class that has no members and does nothing.
 */
package com.prinotra.android.BestieCam;

public abstract class ModelessRegion {}
