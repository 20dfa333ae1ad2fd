/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.prinotra.android.BestieCam;

public abstract class BaseMarker {
}
