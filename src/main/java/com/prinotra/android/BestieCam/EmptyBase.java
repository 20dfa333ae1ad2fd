/*
 * An abstract class with no members, so subclasses inherit nothing from it.
 */
package com.prinotra.android.BestieCam;

abstract public class EmptyBase {
}
