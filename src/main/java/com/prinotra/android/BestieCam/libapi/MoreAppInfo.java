package com.prinotra.android.BestieCam.libapi;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One app or promo entry from the server (LibNet) or built in (MoreApps). iconUrl holds the local
 * icon path once downloaded; iconResId -1 means no drawable.
 */
public class MoreAppInfo {
    public String title, badge, appDesc, version, packageName, iconUrl, storeUrl, newsType;
    public int rate;
    public int iconResId = -1;
    public Bitmap iconBitmap;

    public void writeData(DataOutputStream out) throws IOException {
        for (String s : new String[]{title, badge, appDesc, version, packageName, iconUrl, storeUrl, newsType})
            out.writeUTF(s == null ? "" : s);
        out.writeInt(rate);
    }

    public void readData(DataInputStream in) throws IOException {
        title = in.readUTF(); badge = in.readUTF(); appDesc = in.readUTF(); version = in.readUTF();
        packageName = in.readUTF(); iconUrl = in.readUTF(); storeUrl = in.readUTF(); newsType = in.readUTF();
        rate = in.readInt();
    }
}
