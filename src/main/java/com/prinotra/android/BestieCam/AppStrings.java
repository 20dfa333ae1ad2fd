/*
 * Holds the string resource ids used by a removal confirmation and a same-as-photo warning, in
 * static fields that are not final.
 */
package com.prinotra.android.BestieCam;

public abstract class AppStrings {
    public static int removeTitle = R.string.remove_title;
    public static int removeConfirm = R.string.remove_confirm;
    public static int sameAsPhotoWarning = R.string.same_as_photo_warning;
}
