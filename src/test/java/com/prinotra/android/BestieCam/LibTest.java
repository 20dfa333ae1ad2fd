/*
 * Robolectric tests for library rules the screens depend on: AppShare's feature lock driven by a
 * dash-separated config and install and reset times kept in PrefSave, AdsMgr's parsing and
 * reloading of a dash-separated server config, NewsMgr saving a promo list to a file and reading
 * it back into typed lists, DlgUtil's float dialog, and LibNet downloads from the rule's server.
 * Each test sets up a plain Activity and hands it to PrefSave before any library call.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.LibNet;
import com.prinotra.android.BestieCam.libapi.MoreAppInfo;
import com.prinotra.android.BestieCam.libapi.NewsMgr;
import com.prinotra.android.BestieCam.libapi.PrefSave;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.*;

/** The library rules that the screens rest on: feature lock, ads config, promo list, dialogs, downloads. */
@RunWith(RobolectricTestRunner.class)
public class LibTest {
    /**
     * One day in milliseconds.
     */
    static final long DAY = 86400000L;
    @Rule public final AppStart.Server server = new AppStart.Server();
    Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // AppShare and AdsMgr keep their state through PrefSave, so it needs this context first.
        PrefSave.getInstance().setContext(activity);
    }

    @Test
    public void featureLockNeedsConfigAndLockDaysOpensOnUnlockAndLocksAgainAfterReset() {
        AppShare.init();
        long now = System.currentTimeMillis();
        // Installed 6 days back, between the 5 and 7 lock days tried below.
        PrefSave.setLong("AppShare_InstallTime", now - 6 * DAY);
        assertFalse(AppShare.isFeatureLock(1));            // default config: lock settings 0
        // The true flag also stores the config, which the later init reads back.
        AppShare.setShareCfg("7-60-0-50-0-1", true);
        assertFalse(AppShare.isFeatureLock(1));            // 6 of 7 lock days
        AppShare.setShareCfg("5-60-0-50-0-1", true);
        assertFalse(AppShare.isFeatureLock(0));            // feature 0 not set
        assertTrue(AppShare.isFeatureLock(1));
        AppShare.unlockFeature(1);
        assertFalse(AppShare.isFeatureLock(1));
        PrefSave.setLong("AppShare_ResetTime", now - 61 * DAY);
        AppShare.init();                                    // next launch, stored config, 60-day reset passed
        assertTrue(AppShare.isFeatureLock(1));
    }

    /**
     * Fixed order, matching the config fields' positions.
     */
    static int[] adsValues() {
        return new int[]{AdsMgr.intersIntervalMinutes, AdsMgr.nativeIntervalMinutes,
                AdsMgr.intersCountThreshold, AdsMgr.clickIntersCountThreshold, AdsMgr.bannerIntervalMinutes};
    }

    @Test
    public void serverAdsConfigIsParsedAndReloadedOnNextStart() {
        AdsMgr.init(activity);
        // The first five numbers fill the five fields in order; the sixth changes none of them.
        AdsMgr.onServerAdsCfg("2-3-4-5-1-1");
        assertArrayEquals(new int[]{2, 3, 4, 5, 1}, adsValues());
        AdsMgr.onServerAdsCfg("7-8-9");                    // too short: nothing changes
        assertArrayEquals(new int[]{2, 3, 4, 5, 1}, adsValues());
        // Four fields are accepted; after init reloads the stored config, the missing fifth reads
        // as 0.
        AdsMgr.onServerAdsCfg("1-2-3-4");
        AdsMgr.init(activity);
        assertArrayEquals(new int[]{1, 2, 3, 4, 0}, adsValues());
    }

    static MoreAppInfo promo(String type, String title) {
        MoreAppInfo m = new MoreAppInfo();
        m.newsType = type; m.title = title; m.rate = 100;
        m.storeUrl = "market://details?id=" + title; m.iconUrl = "/icons/" + title + ".png";
        return m;
    }

    @Test
    public void savedPromoListIsLoadedBackIntoItsLists() {
        String dir = activity.getFilesDir().getPath();
        NewsMgr.init(dir);
        // Written to the file "newspromo" in the directory given to init.
        assertTrue(NewsMgr.saveNewsToFile(Arrays.asList(promo("FEED", "Collage"), promo("POPUP", "Face")), "newspromo"));
        // A second init reads the saved file back and sorts items by type: FEED into feeds, POPUP
        // into popups.
        NewsMgr.init(dir);
        MoreAppInfo feed = NewsMgr.getNextFeeds();
        assertEquals("Collage", feed.title);
        assertEquals("market://details?id=Collage", feed.storeUrl);
        assertEquals("/icons/Collage.png", feed.iconUrl);
        // Loaded items carry no icon resource, shown as -1.
        assertEquals(-1, feed.iconResId);
        assertEquals("Face", NewsMgr.getNextPopups(true).title);
        // No NEWS item was saved, so the news list is empty.
        assertNull(NewsMgr.getNextNews());
    }

    @Test
    public void floatDialogRunsItsActionOnlyFromOk() {
        int[] runs = {0};
        DlgUtil.showFloatDlg(activity, null, "Delete this photo?", "Delete", () -> runs[0]++);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals("Delete this photo?", ((TextView) dlg.findViewById(ResourceIds.txtMessage)).getText().toString());
        // Cancel closes the dialog without running the action.
        dlg.findViewById(ResourceIds.btnCancel).performClick();
        assertFalse(dlg.isShowing());
        // This overload takes x and y, here 10 and 20.
        DlgUtil.showFloatDlg(activity, 10, 20, "Delete this photo?", "Delete", () -> runs[0]++);
        dlg = ShadowDialog.getLatestDialog();
        assertEquals(0, runs[0]);
        TextView ok = dlg.findViewById(ResourceIds.btnOk);
        assertEquals("Delete", ok.getText().toString());
        // OK shows the given label, closes the dialog and runs the action once.
        ok.performClick();
        assertFalse(dlg.isShowing());
        assertEquals(1, runs[0]);
    }

    @Test
    public void downloadSucceedsOnlyWhenTheFileIsServed() throws Exception {
        File out = new File(activity.getFilesDir(), "news.png");
        // A file the server does not serve returns false and leaves no file behind.
        assertFalse(LibNet.downloadFile(server.s.baseUrl() + "/files/missing.png", out.getPath()));
        assertFalse(out.exists());
        assertTrue(LibNet.downloadFile(server.s.baseUrl() + "/files/news.png", out.getPath()));
        assertTrue(out.length() > 0);
    }
}
