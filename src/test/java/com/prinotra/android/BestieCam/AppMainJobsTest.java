/*
 * Drives AppMain and the screens it opens under Robolectric the way a user would, against the
 * AppStart.Server rule. The rule's replies map sets the answer for a command such as launch or
 * moreapps, and its log records each request. Each test first seeds counters in the app's
 * preference file with pref, then launches and waits for asynchronous work with AppStart.settle.
 * It then checks dialogs through find or await and started activities through started or
 * startedOf. goOffline and goOnline switch the shadow network state and LibNet.baseUrl together,
 * so the app sees no connection and a failing server at the same time.
 */
package com.prinotra.android.BestieCam;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotra.android.BestieCam.libapi.LibNet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the start screen, options, about, more apps, browser and reminders, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class AppMainJobsTest {
    /**
     * Appears in the expected store links for the app's own page.
     */
    static final String PKG = "com.prinotra.android.BestieCam";
    final Application app = RuntimeEnvironment.getApplication();
    final ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Captured at construction so goOnline can restore it after goOffline has cleared it.
     */
    final NetworkInfo online = net.getActiveNetworkInfo();
    /**
     * JUnit builds a new test instance, and so a new rule object, for each test.
     */
    @Rule public final AppStart.Server server = new AppStart.Server();

    /**
     * This is the file whose counters and configs the tests seed and then read back after the app
     * writes them.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
    }

    void pref(String key, int value) {
        // Uses commit rather than apply, so the value is written before the next launch reads it.
        prefs().edit().putInt(key, value).commit();
    }

    /** No network and no server; goOnline brings both back. */
    void goOffline() {
        shadowOf(net).setActiveNetworkInfo(null);
        // Points at loopback port 1, so server requests fail instead of reaching the rule's
        // server.
        LibNet.baseUrl = "http://127.0.0.1:1";
    }

    void goOnline() {
        shadowOf(net).setActiveNetworkInfo(online);
        LibNet.baseUrl = server.s.baseUrl();
    }

    AppMain launch() {
        // Grants every permission in AppStart.PERMISSIONS and returns the activity from AppStart's
        // controller.
        return AppStart.launch(AppStart.PERMISSIONS).get();
    }

    AppMain launch(Intent intent) {
        shadowOf(app).grantPermissions(AppStart.PERMISSIONS);
        // setup() takes the activity through create, start and resume with the given intent before
        // the wait begins.
        AppMain main = Robolectric.buildActivity(AppMain.class, intent).setup().get();
        // The condition never holds, so the wait runs its full 1500 ms and lets the launch-time
        // work finish.
        AppStart.settle(() -> false, 1500);
        return main;
    }

    /** The latest dialog on screen holding the view id, or null. */
    static Dialog find(int id) {
        // Searches from the newest dialog and skips dismissed ones, so a dialog that was already
        // closed is never returned.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null)
                return shown.get(i);
        return null;
    }

    static Dialog await(int id) {
        // Returns null if no dialog holding the id appears within 5000 ms.
        AppStart.settle(() -> find(id) != null, 5000);
        return find(id);
    }

    static String text(Object owner, int id) {
        // The id must name a TextView or a subclass of it, such as Button.
        View v = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((android.app.Activity) owner).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    static void click(android.app.Activity owner, int id) {
        owner.findViewById(id).performClick();
        // The short wait lets work posted by the click, such as starting an activity, run.
        AppStart.settle(() -> false, 50);
    }

    Intent started() {
        // Removes the intent it returns, so each started activity is seen only once, and null
        // means nothing further was started.
        return shadowOf(app).getNextStartedActivity();
    }

    Intent startedOf(Class<?> screen) {
        Intent it = started();
        // Use this only for intents that name a component; store links are URI intents and are
        // read with started() instead.
        assertEquals(screen.getName(), it.getComponent().getClassName());
        return it;
    }

    // Job 1: the launch call's reply is stored and used; its NewsCfg shows the news popup with its image.
    @Test
    public void launchReplyIsStoredAndItsNewsPopupOpensTheLink() {
        pref("App_Launch_Total", 14); // the 15th launch: the news popup takes the rate prompt's turn
        // The test reads the pipe-separated NewsCfg fields as follows: the second is the package
        // for the store link, the third the image URL, the fourth the button label and the fifth
        // the title.
        server.s.replies.put("launch", "{\"AppCfg\": \"1-7-1-0\", \"ShareCfg\": \"90-30-0-50-1-0-0\","
                + " \"AdsCfg\": \"1-2-3-4-5-1\","
                + " \"NewsCfg\": \"0|com.prinotra.android.YouFace|{base}/files/news.png|Install|New app|Try it\"}");
        launch();
        Dialog news = await(R.id.btnNewsAction);
        assertNotNull(news);
        // The launch request is logged with its command and app name first.
        assertTrue(server.s.log.stream().anyMatch(l -> l.startsWith("cmd=launch app=BestieCam")));
        // The three config strings from the reply are each saved under their own preference key.
        assertEquals("1-7-1-0", prefs().getString("AppCfg_Config", null));
        assertEquals("90-30-0-50-1-0-0", prefs().getString("AppShare_Config", null));
        assertEquals("1-2-3-4-5-1", prefs().getString("Ads_Config", null));
        assertNull(find(R.id.rateLoveLaterButton));
        assertTrue(((ImageView) news.findViewById(R.id.newsImage)).getDrawable() instanceof BitmapDrawable);
        assertEquals("New app", text(news, R.id.txtTitle));
        assertEquals("Install", text(news, R.id.btnNewsAction));
        // With flag 0, the action closes the popup and opens the store page of the package named
        // in NewsCfg.
        news.findViewById(R.id.btnNewsAction).performClick();
        assertFalse(news.isShowing());
        assertEquals("market://details?id=com.prinotra.android.YouFace", started().getDataString());
    }

    // Job 2: every 15th launch without news shows the rate prompt.
    @Test
    public void rateDialogOnEvery15thLaunchLaterClosesRateOpensStore() {
        // With the default server reply, a count of 14 makes the next launch the 15th, which shows
        // the rate prompt. Later closes the prompt and starts nothing.
        pref("App_Launch_Total", 14);
        launch();
        Dialog rate = await(R.id.rateLoveLaterButton);
        rate.findViewById(R.id.rateLoveLaterButton).performClick();
        assertFalse(rate.isShowing());
        assertNull(started());
        // A count of 29 makes the next launch the 30th, the next multiple of 15, where Rate closes
        // the prompt and opens the app's own store page.
        pref("App_Launch_Total", 29);
        launch();
        Dialog rate2 = await(R.id.rateLoveLaterButton);
        rate2.findViewById(R.id.rateLoveRateButton).performClick();
        assertFalse(rate2.isShowing());
        assertEquals("market://details?id=" + PKG, started().getDataString());
    }

    // Job 3: from the 20th launch in a row without the server a warning shows, closable until the 24th; online resets the count.
    @Test
    public void offlineWarningFromThe20thLaunchForcedFromThe24thResetOnline() {
        // Each offline launch adds one to the count: 18 becomes 19 with no warning yet, and the
        // next launch reaches 20 and shows it.
        pref("App_Offline_Count", 18);
        goOffline();
        launch();
        assertEquals(19, prefs().getInt("App_Offline_Count", 0));
        assertNull(find(R.id.dlgTitle));
        launch();
        Dialog warn = await(R.id.dlgTitle);
        assertEquals(20, prefs().getInt("App_Offline_Count", 0));
        assertEquals(app.getString(R.string.noInternet), text(warn, R.id.dlgTitle));
        warn.findViewById(R.id.btnCancel).performClick();
        assertFalse(warn.isShowing());
        // Setting 23 makes the next launch the 24th, where the warning is forced: it has no Cancel
        // button, cannot be cancelled, and while offline its OK only shows a toast.
        pref("App_Offline_Count", 23);
        pref("App_ShowForce_Count", 4);
        launch();
        warn = await(R.id.dlgTitle);
        assertEquals(View.GONE, warn.findViewById(R.id.btnCancel).getVisibility());
        assertFalse(shadowOf(warn).isCancelable());
        warn.findViewById(R.id.btnOk).performClick();
        assertTrue(warn.isShowing());
        assertEquals(app.getString(R.string.noInternet), ShadowToast.getTextOfLatestToast());
        goOnline();
        // Once online, the same OK closes the forced warning.
        warn.findViewById(R.id.btnOk).performClick();
        assertFalse(warn.isShowing());
        launch();
        // The default of -1 would fail the check if the key were missing, so the online launch
        // must have written 0.
        assertEquals(0, prefs().getInt("App_Offline_Count", -1));
    }

    @Test
    public void forcedNewsPopupCannotBeClosedAndFlag2AsksForTheUpdateOffline() {
        // Flag 2, with AppUrl in the package field and None for the image, hides Share and Submit
        // and makes the popup non-cancellable. Its action opens the app's own store page while the
        // popup stays open.
        server.s.replies.put("launch", "{\"NewsCfg\": \"2|AppUrl|None|Update|Update needed|None\"}");
        launch();
        Dialog news = await(R.id.btnNewsAction);
        assertEquals(View.GONE, news.findViewById(R.id.btnShare).getVisibility());
        assertEquals(View.GONE, news.findViewById(R.id.btnSubmit).getVisibility());
        assertFalse(shadowOf(news).isCancelable());
        news.findViewById(R.id.btnNewsAction).performClick();
        assertTrue(news.isShowing());
        assertEquals("market://details?id=" + PKG, started().getDataString());
        goOffline(); // the flag 2 is kept: an offline launch (no reply) asks for the update
        launch();
        // Without a reply, the stored flag brings up a separate dialog titled newsOfflineTitle
        // whose OK reads btnUpdate. The OK shows a toast and starts nothing while offline, and
        // opens the store once online.
        Dialog update = await(R.id.dlgTitle);
        assertEquals(app.getString(R.string.newsOfflineTitle), text(update, R.id.dlgTitle));
        assertEquals(app.getString(R.string.btnUpdate), text(update, R.id.btnOk));
        update.findViewById(R.id.btnOk).performClick();
        assertEquals(app.getString(R.string.noInternet), ShadowToast.getTextOfLatestToast());
        assertNull(started());
        goOnline();
        update.findViewById(R.id.btnOk).performClick();
        assertEquals("market://details?id=" + PKG, started().getDataString());
    }

    // Job 4: the main menu.
    @Test
    public void mainMenuButtonsOpenTheirScreens() {
        // CAMERA is left out of the grant, so the camera button has to ask for it.
        AppMain main = AppStart.launch(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS).get();
        // Each row gives a button id, the screen it should open, and the expected CoMode extra,
        // which is null when the intent carries none.
        Object[][] menu = {{R.id.btnOptions, AppOptions.class, null}, {R.id.btnEditor, BeautyEditor.class, "NEW"},
                {R.id.btnSceneTour, PTourMaker.class, "NEW"}, {R.id.btnMoreApps, MoreApps.class, null},
                {R.id.btnGallery, AppGallery.class, null}};
        for (Object[] m : menu) {
            click(main, (int) m[0]);
            assertEquals(m[2], startedOf((Class<?>) m[1]).getStringExtra("CoMode"));
        }
        // The camera request is answered first with a denial, then with a grant.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            click(main, R.id.btnCamera);
            ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
            assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
            main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{answer});
            AppStart.settle(() -> false, 100);
        }
        // The latest toast is still the denial's, and only the grant started BeautyCamera.
        assertEquals(app.getString(R.string.cameraDenied), ShadowToast.getTextOfLatestToast());
        assertEquals("NEW", startedOf(BeautyCamera.class).getStringExtra("CoMode"));
    }

    // Job 5: options.
    @Test
    public void optionsSwitchesKeepTheirStateAndItemsOpenTheirPages() {
        click(launch(), R.id.btnOptions);
        Intent toOptions = startedOf(AppOptions.class);
        // Builds the options screen from the intent AppMain sent; the same intent is reused below
        // for the second instance.
        AppOptions opt = Robolectric.buildActivity(AppOptions.class, toOptions).setup().get();
        // This toggles the switch once, from on to off, as the check after the restart confirms.
        click(opt, R.id.switchShowHomepage);
        click(opt, R.id.switchBeautyHighRes); // on (the default) -> off
        assertNull(find(R.id.txtMessage));
        click(opt, R.id.switchBeautyHighRes); // off -> on, with its message
        // The message resource is HTML, so both sides are compared as rendered text.
        assertEquals(android.text.Html.fromHtml(app.getString(R.string.msgImageHighRes)).toString(),
                text(find(R.id.txtMessage), R.id.txtMessage));
        click(opt, R.id.switchBeautyHighRes); // on -> off
        click(opt, R.id.helpItemAbout);
        assertEquals("Start", startedOf(AppAbout.class).getStringExtra("Mode"));
        click(opt, R.id.helpItemHelpManual);
        assertEquals("https://www.appmaker.example/apps/bestiecam/help.php", startedOf(InAppBrowser.class).getStringExtra("WebUrl"));
        click(opt, R.id.helpItemLegal);
        // The legal and privacy items pass key names rather than URLs, and the browser turns them
        // into pages, as the browser test shows.
        assertEquals("LegalNotices", startedOf(InAppBrowser.class).getStringExtra("WebUrl"));
        click(opt, R.id.helpItemPrivacyPolicy);
        assertEquals("PrivacyPolicy", startedOf(InAppBrowser.class).getStringExtra("WebUrl"));
        click(opt, R.id.helpItemRate);
        assertEquals("market://details?id=" + PKG, started().getDataString());
        click(opt, R.id.helpItemFacebookFan);
        assertEquals("https://www.facebook.com/brightleafapps", started().getDataString());
        click(opt, R.id.helpItemEmail);
        // The email item starts a wrapper intent, and the SEND intent is inside its EXTRA_INTENT.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"support@appmaker.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        click(opt, R.id.btnClose);
        assertTrue(opt.isFinishing());
        // After a restart both switches show off, and AppMain opens the camera at once.
        AppOptions again = Robolectric.buildActivity(AppOptions.class, toOptions).setup().get();
        // getCreatedFromResId reports which drawable resource each switch background was loaded
        // from.
        for (int id : new int[]{R.id.switchShowHomepage, R.id.switchBeautyHighRes})
            assertEquals(R.drawable.switch_off, shadowOf(again.findViewById(id).getBackground()).getCreatedFromResId());
        launch();
        startedOf(BeautyCamera.class);
        // With the high-resolution option off, AppMain's static field reads 0.
        assertEquals(0, AppMain.beautyHighRes);
    }

    // Job 6: about.
    @Test
    public void aboutShowsTheAppVersion() throws Exception {
        launch();
        AppAbout about = Robolectric.buildActivity(AppAbout.class,
                new Intent(app, AppAbout.class).putExtra("Mode", "Start")).setup().get();
        // The label is built from the versionName of the installed package.
        assertEquals("Version: " + app.getPackageManager().getPackageInfo(PKG, 0).versionName, text(about, R.id.versionText));
        click(about, R.id.closeButton);
        assertTrue(about.isFinishing());
    }

    List<ViewGroup> moreAppsRows(MoreApps more) {
        LinearLayout list = more.findViewById(R.id.resIdAppList);
        // Waits up to 5000 ms for the list to fill, since rows are added after loading; if none
        // arrive it returns an empty list.
        AppStart.settle(() -> list.getChildCount() > 0, 5000);
        List<ViewGroup> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add((ViewGroup) list.getChildAt(i));
        return rows;
    }

    static String title(ViewGroup row) {
        // Child 1 of a row is its title, and child 0 is its icon.
        return ((TextView) row.getChildAt(1)).getText().toString();
    }

    // Job 7: more apps from the server.
    @Test
    public void moreAppsListsTheServersAppsWithIconBadgeAndInstallOrOpen() {
        // Installing this package makes its row offer Open instead of Install.
        PackageInfo youFace = new PackageInfo();
        youFace.packageName = "com.prinotra.android.YouFace";
        youFace.setLongVersionCode(3);
        shadowOf(app.getPackageManager()).installPackage(youFace);
        click(launch(), R.id.btnMoreApps);
        MoreApps more = Robolectric.buildActivity(MoreApps.class, startedOf(MoreApps.class)).setup().get();
        List<ViewGroup> rows = moreAppsRows(more);
        // The default moreapps reply yields two rows, and only the first has a badge and a
        // downloaded bitmap icon.
        assertEquals(2, rows.size());
        assertEquals("PhotoWonder - Collage Maker", title(rows.get(0)));
        assertTrue(((ImageView) rows.get(0).getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        assertEquals(4, rows.get(0).getChildCount()); // icon, title, NEW badge, button
        assertEquals(3, rows.get(1).getChildCount()); // no badge
        Button install = (Button) rows.get(0).getChildAt(3);
        assertEquals("Install", install.getText().toString());
        assertEquals("Open", ((Button) rows.get(1).getChildAt(2)).getText().toString());
        install.performClick();
        assertEquals("market://details?id=com.prinotra.android.YubiCollage", started().getDataString());
        ComponentName youFaceMain = new ComponentName(youFace.packageName, youFace.packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER activity gives the installed package something for Open to start.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(youFaceMain);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(youFaceMain, launcher);
        ((Button) rows.get(1).getChildAt(2)).performClick();
        assertEquals(youFaceMain, started().getComponent());
        click(more, R.id.resIdClose);
        assertTrue(more.isFinishing());
    }

    @Test
    public void moreAppsWithoutServerListShowTheFetchedFeedItemThenBuiltIns() {
        // An empty server list makes the screen fetch the promo feed instead, which is logged as
        // cmd=newspromo.
        server.s.replies.put("moreapps", "[]");
        click(launch(), R.id.btnMoreApps);
        Intent toMore = startedOf(MoreApps.class);
        // Waits for the feed icon to be requested, then another 300 ms for it to be handled,
        // before the screen is built.
        AppStart.settle(() -> server.s.log.contains("file=/files/icon_promo.png"), 3000);
        AppStart.settle(() -> false, 300);
        assertTrue(server.s.log.stream().anyMatch(l -> l.startsWith("cmd=newspromo app=BestieCam")));
        List<ViewGroup> rows = moreAppsRows(Robolectric.buildActivity(MoreApps.class, toMore).setup().get());
        assertEquals(1, rows.size());
        assertEquals("PhotoWonder Promo - Collage Maker", title(rows.get(0)));
        // The one feed item is offered once per load; the next visit shows the built-ins.
        rows = moreAppsRows(Robolectric.buildActivity(MoreApps.class, toMore).setup().get());
        assertEquals(Arrays.asList("PhotoWonder - Collage Maker", "YouFace Makeup - Makeover Studio"),
                Arrays.asList(title(rows.get(0)), title(rows.get(1))));
    }

    // Job 8: the in-app browser.
    @Test
    public void inAppBrowserOpensItsPageShowsProgressAndCloses() {
        String help = "https://www.appmaker.example/apps/bestiecam/help.php";
        // Each row gives the WebUrl extra, the URL expected to load and the expected title. Key
        // names map to fixed pages and titles, while a plain URL loads as it is and takes its
        // title from WebTitle.
        String[][] pages = {{"LegalNotices", "https://www.appmaker.example/legal_notice.php", "Legal Notices"},
                {"PrivacyPolicy", "https://www.appmaker.example/privacy_notice.php", "Privacy Policy"},
                {help, help, "Help Manual"}};
        List<InAppBrowser> browsers = new ArrayList<>();
        WebView web = null;
        for (String[] p : pages) {
            Intent it = new Intent(app, InAppBrowser.class).putExtra("WebUrl", p[0]);
            InAppBrowser b = Robolectric.buildActivity(InAppBrowser.class, p[0].equals(help) ? it.putExtra("WebTitle", p[2]) : it).setup().get();
            // The WebView is the first child of webLayout, and after the loop web belongs to the
            // third browser, the help page.
            web = (WebView) ((ViewGroup) b.findViewById(R.id.webLayout)).getChildAt(0);
            assertEquals(p[1], shadowOf(web).getLastLoadedUrl());
            assertEquals(p[2], text(b, R.id.titleText));
            browsers.add(b);
        }
        View bar = browsers.get(2).findViewById(R.id.progressBar);
        // Calls the page client directly: finishing a page hides the progress bar, and starting
        // one shows it again.
        shadowOf(web).getWebViewClient().onPageFinished(web, help);
        AppStart.settle(() -> false, 50);
        assertEquals(View.GONE, bar.getVisibility());
        shadowOf(web).getWebViewClient().onPageStarted(web, help, null);
        AppStart.settle(() -> false, 50);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The top close button and the top back button each finish their browser.
        click(browsers.get(0), R.id.btnTopClose);
        click(browsers.get(1), R.id.btnTopBack);
        assertTrue(browsers.get(0).isFinishing() && browsers.get(1).isFinishing());
    }

    // Job 9: exit, the reminder alarm, its notification, and a tap on it.
    @Test
    public void backTwiceSchedulesTheReminderWhoseNotificationOpensItsScreen() {
        pref("AlarmPush_MsgIdx", 0); // the next reminder is type 1, the editor
        AppMain main = launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The first Back press only shows a warning and schedules no reminder yet.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertNull(alarms.peekNextScheduledAlarm());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The second Back press schedules a wakeup alarm 86400000 ms (24 hours) ahead, finishes
        // the activity and kills the process. Robolectric's clock does not advance by itself, so
        // the exact trigger time can be compared.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(SystemClock.elapsedRealtime() + 86400000L, alarm.triggerAtTime);
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        alarms.fireAlarm(alarm);
        // Idling the main looper lets the alarm's receiver post the notification.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(2334);
        assertEquals("bestiecam_channel", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("bestiecam_channel"));
        // Reminder type 1 reads index 1 of both string arrays.
        assertEquals(app.getResources().getStringArray(R.array.alarmTitles)[1], n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getResources().getStringArray(R.array.alarmTexts)[1], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getLargeIcon());
        // Launching with the notification's tap intent hands it to AppMain, which then opens the
        // editor with CoMode NEW.
        launch(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("NEW", startedOf(BeautyEditor.class).getStringExtra("CoMode"));
    }

    @Test
    public void remindersRotateTheirTypesAndATapOpensTheTypesScreen() {
        ActivityController<AppMain> ctl = AppStart.launch(AppStart.PERMISSIONS);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Expected screen for each call, indexed by call number: alarm_type runs 0 to 4 and back
        // to 0, and type 0 opens no screen.
        Class<?>[] screens = {null, BeautyEditor.class, PTourMaker.class, BeautyCamera.class, AppGallery.class, null};
        for (int i = 0; i < screens.length; i++) {
            // Six calls in a row yield alarm types 0, 1, 2, 3, 4 and then 0 again.
            ctl.get().scheduleAlarmPush();
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertEquals(i % 5, shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarm_type", -1));
            alarms.fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
            // newIntent delivers the tap to the running activity instead of building a new one.
            ctl.newIntent(shadowOf(nm.getNotification(2334).contentIntent).getSavedIntent()); // tapped while AppMain is open
            Intent opened = started();
            // Compares class names, with null meaning no screen was started.
            assertEquals(screens[i] == null ? null : screens[i].getName(), opened == null ? null : opened.getComponent().getClassName());
        }
    }

    // Job 10: a photo shared to the app.
    @Test
    public void photoSharedToTheAppOpensTheEditorOnIt() {
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // A VIEW intent that carries an image content URI and a JPEG type.
        launch(new Intent(Intent.ACTION_VIEW).setDataAndType(photo, "image/jpeg"));
        Intent edit = startedOf(BeautyEditor.class);
        // The editor opens in EDIT mode with the shared URI passed on unchanged as its data.
        assertEquals("EDIT", edit.getStringExtra("CoMode"));
        assertEquals(photo, edit.getData());
    }
}
