/*
 * Holds the ids of the string arrays that give the reminder notifications their titles and texts.
 */
package com.prinotra.android.BestieCam;

public abstract class ArrayIds {
    public static int alarmTitles = R.array.alarmTitles;
    public static int alarmTexts = R.array.alarmTexts;
}
