package com.prinotra.android.BestieCam;

public abstract class ResStyle {
    public static int dialogTheme = R.style.resource_id; // the dialog theme pinned for ExtraResourceIdTable.resourceId
}
