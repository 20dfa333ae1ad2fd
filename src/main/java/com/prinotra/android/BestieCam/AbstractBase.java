/*
 * Declares an empty abstract base type that has no fields, methods or behavior of its own.
 */
package com.prinotra.android.BestieCam;

public abstract class AbstractBase {
}
