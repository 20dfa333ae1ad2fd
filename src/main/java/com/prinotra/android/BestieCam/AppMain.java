/*
 * Runs the home screen: onCreate sets up the shared helpers, registers a LibNet listener, wires
 * the buttons and asks for storage permission before initApp runs, either at once or from the
 * permission callback. The listener applies each config section in the server response, then shows
 * at most one of the news popup or the rating dialog and hands refreshAds to it as a callback;
 * otherwise it refreshes ads directly. initApp reads the CPU type from native code, creates cache
 * folders, starts a background task that extracts model files, loads the native model and deletes
 * the files again, configures the image loader, and routes the launch intent. onResume records
 * launch and offline counts in PrefSave on the first resume only, and exitApp schedules a reminder
 * alarm that onCreate cancels on the next start. The dialog field holds only the news popup, so
 * isDialogShowing and closeDialog see that popup and none of the other dialogs.
 */
package com.prinotra.android.BestieCam;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BackgroundTask;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.LibNet;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MediaHelper;
import com.prinotra.android.BestieCam.libapi.NewsMgr;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.io.File;

import org.json.JSONObject;

public class AppMain extends AppCompatActivity {
    // Enable System and ads logging
    public static boolean isBetaVersion() {
        // Constant false, so each isBetaVersion branch below takes its release path: Log.level 0,
        // no debug listener on the logo, a 24-hour alarm period, and the offline warning shown
        // when AppHelper allows it.
        return false;
    }

    static {
        // Runs once when the class is initialised, so the native library is loaded before any
        // instance method of this activity runs.
        System.loadLibrary("BestieCam");
    }

    private final String TAG="AppMain";
    /**
     * The three request codes let onRequestPermissionsResult tell apart which request finished;
     * the values only need to differ from one another.
     */
    private final int STORAGE_PERMISSION_REQ = 2001;
    private final int CAMERA_PERMISSION_REQ = 2002;
    private final int NOTIF_PERMISSION_REQ = 2003;
    /**
     * The rating dialog appears when the stored launch total is a multiple of this, for example at
     * totals 0, 15 and 30.
     */
    private final int LAUNCH_INTERVAL_COUNT = 15;
    /**
     * Number of launches in a row without internet before the offline warning appears; any online
     * launch resets the count to 0.
     */
    private final int OFFLINE_WARN_COUNT = 20;

    /**
     * Self reference assigned at the start of onCreate; null before that, so nothing that uses it
     * may run earlier.
     */
    private AppMain activity = null;
    /**
     * Stays 0 until the first onResume ends, which lets onResume run the launch statistics only
     * once per instance.
     */
    private int resumeCount = 0;

    /**
     * Read from PrefSave in onCreate with default 1; public static so it can be read without an
     * instance.
     */
    public static int beautyHighRes;
    /**
     * Index into cpuNames returned by NativeFunc.initApp; stays 0 until initApp runs, so isWeakCpu
     * is false until then.
     */
    private static int cpuType = 0;
    /**
     * A cpuType outside 0..4 throws when initApp logs the name, which sends initApp to its catch
     * and the error dialog.
     */
    final String[] cpuNames = {"Unknown", "ARM7", "ARM8", "x86", "x86_64"};

    /**
     * Returns true when the camera permission is held; otherwise it starts the request and returns
     * false, and the grant later arrives in onRequestPermissionsResult, which then opens the
     * camera. If the check throws, it still returns true.
     */
    private boolean checkCameraPermission() {
        try {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQ);
                return false;
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return true;
    }

    private boolean checkStoragePermission() {
        try {
            // Below API 33 the legacy write permission is asked for; from API 33 on, the image
            // read permission takes its place.
            String permission = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU ?
                    Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_IMAGES;
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission}, STORAGE_PERMISSION_REQ);
                // Returning false makes onCreate skip initApp; the permission callback runs it
                // instead once the user grants access.
                return false;
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return true;
    }

    private boolean checkNotificationPermission() {
        try {
            // Before API 33 posting notifications needs no runtime grant, so it counts as granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                return true;

            String permission = Manifest.permission.POST_NOTIFICATIONS;
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, NOTIF_PERMISSION_REQ);
                return false;
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return true;
    }

    /**
     * Only showNewsPopupDialog stores its dialog here; the offline dialogs stay local and are
     * invisible to isDialogShowing and closeDialog.
     */
    private Dialog dialog = null;
    private void closeDialog() {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            // Cleared even when the dialog was not showing, so isDialogShowing reports false
            // afterwards.
            dialog = null;
        }
        catch (Exception e){AppUtil.handleException(e);}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // The notification result needs no follow-up; the app works the same either way.
            case NOTIF_PERMISSION_REQ: {
                break;
            }
            case STORAGE_PERMISSION_REQ: {
                try {
                    // An empty result array, as when the request is interrupted, throws here and
                    // is caught, so neither initApp nor finish runs.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        initApp();
                    else {
                        DlgUtil.showToast(activity, getString(StringIds.storageDenied));
                        // Without the storage grant initApp never runs, so the home screen closes
                        // instead of staying open without its data.
                        finish();
                    }
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
                break;
            }
            case CAMERA_PERMISSION_REQ: {
                try {
                    // A denial only shows a toast; the home screen stays usable.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        startBeautyCamera();
                    else {
                        DlgUtil.showToast(activity, getString(StringIds.cameraDenied));
                    }
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initLayout looks up its views by id.
        setContentView(LayoutIds.appMain);
        Log.d(TAG, "# onCreate... true");

        activity = this;
        try
        {
            Log.init(false);
            resumeCount = 0;

            // PrefSave gets its context before the PrefSave.getInt reads further down.
            PrefSave.getInstance().setContext(activity);
            AppUtil.getInstance();
            AppUtil.init(activity);

            AdsMgr.init(activity);
            LibNet.getInstance();
            // All dialog and ad work inside the callback is posted with runOnUiThread, so the
            // callback can run on any thread.
            LibNet.init("BestieCam", isBetaVersion(), new LibNet.LibNetListener()
            {
                @Override
                public void onResponse(String response, String err)
                {
                    // Set when a popup takes over the ad refresh through its callback, so that ads
                    // are refreshed exactly once per response.
                    boolean done = false;
                    try
                    {
                        // A null response posts the offline dialog when there is no network,
                        // refreshes ads, and returns before the final done check, so ads are not
                        // refreshed twice.
                        if(response == null) {
                            Log.addTst(activity, "Server Error! " + err);
                            if(!AppUtil.hasInternet(activity)) {
                                runOnUiThread(() -> showOfflineNewsDialog());
                            }
                            runOnUiThread(() -> refreshAds());
                            return;
                        }

                        Log.addMsg("Server OK: " + response);
                        JSONObject jsonData = new JSONObject(response);

                        // Each section is optional; a missing key leaves that part of the config
                        // as it was.
                        if(jsonData.has("AppCfg"))
                            AppHelper.loadAppConfig(jsonData.getString("AppCfg"), true);
                        if(jsonData.has("ShareCfg"))
                            AppShare.setShareCfg(jsonData.getString("ShareCfg"), true);
                        if(jsonData.has("AdsCfg"))
                            AdsMgr.onServerAdsCfg(jsonData.getString("AdsCfg"));
                        if(jsonData.has("DcrCfg"))
                            DecorMgr.onServerDecorCfg(jsonData.getString("DcrCfg"));
                        // The tab type codes 2, 1 and 8 are the same values listed in decoTypes in
                        // prepareAppData.
                        if(jsonData.has("StiCfg"))
                            DecorMgr.onServerDecoTabCfg(2, jsonData.getString("StiCfg"));
                        if(jsonData.has("FrmCfg"))
                            DecorMgr.onServerDecoTabCfg(1, jsonData.getString("FrmCfg"));
                        if(jsonData.has("ScnCfg"))
                            DecorMgr.onServerDecoTabCfg(8, jsonData.getString("ScnCfg"));

                        if(jsonData.has("NewsCfg")) {
                            String ncfg = jsonData.getString("NewsCfg");
                            // The character class splits on a literal pipe. With fewer than six
                            // fields no popup is shown and the rating check runs instead; for
                            // example "1|AppUrl|none|Update|None|None" gives six fields and a
                            // popup with no image.
                            String []ncfgs = ncfg.split("[|]");
                            if (ncfgs != null && ncfgs.length >= 6) {
                                Bitmap ncfgb = null;
                                String loUrl = ncfgs[2].trim();
                                // Only an http or https image field is downloaded; any other value
                                // leaves the bitmap null and the popup shows without an image.
                                if(loUrl.startsWith("http:") || loUrl.startsWith("https:")) {
                                    String nfile = AppUtil.getFileName(loUrl);
                                    // The cache path, not MediaHelper.dataPath: initApp may not have
                                    // run yet while the storage permission is pending.
                                    String npath = AppUtil.getCachePath(activity) + "news/";
                                    MediaHelper.createFolder(npath);
                                    npath += nfile;
                                    Log.d(TAG, " Checking news file: " + npath);
                                    // The bitmap is decoded only when checkDownloadFile returns
                                    // true; otherwise the popup still shows, without an image.
                                    if(AppHelper.checkDownloadFile(loUrl, npath)) {
                                        ncfgb = BitmapHelper.decodeBitmapFromFile(npath, 1);
                                    }
                                }
                                final Bitmap newsBitmap = ncfgb;
                                // refreshAds is passed as the callback, so ads refresh only when
                                // the user closes the popup with one of its buttons.
                                runOnUiThread(() -> showNewsPopupDialog(ncfgs, newsBitmap, () -> refreshAds()));
                                done = true;
                            }
                        }

                        if(!done) {
                            // For example, a stored total of 30 gives 30 % 15 == 0 and the rating
                            // dialog shows, while 31 falls through to a direct ad refresh.
                            int runCount = PrefSave.getInt("App_Launch_Total", 0);
                            if((runCount % LAUNCH_INTERVAL_COUNT) == 0) {
                                runOnUiThread(() -> AppHelper.showRateLoveDialog(activity, () -> refreshAds()));
                                done = true;
                            }
                        }
                    }
                    catch (Exception e) {AppUtil.handleException(e);}
                    // An exception while parsing leaves done false, so ads are still refreshed.
                    if(!done)
                        runOnUiThread(() -> refreshAds());
                }

                @Override
                public void onError(int code, String err)
                {
                    // A transport error is only logged; no popup and no ad refresh follow from it.
                    Log.addTst(activity, "ServerError! [" + code + "] " + err);
                }
            });
            AppShare.getInstance();
            AppShare.init();
            AppHelper.getInstance().initApp(activity);

            // Each start cancels the reminder alarm scheduled by exitApp and clears this app's
            // notifications.
            cancelAlarmPush();
            beautyHighRes = PrefSave.getInt("BeautyImage_HighRes", 1);
        }
        catch (Exception e){AppUtil.handleException(e);}
        // Outside the try, so the buttons are wired even when the setup above threw.
        initLayout();

        // When the permission is still missing, initApp runs later from
        // onRequestPermissionsResult.
        if(checkStoragePermission())
            initApp();

        AdsMgr.onAdsCreate(activity);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long cTime = System.currentTimeMillis();
            long dTime = cTime - lastBackPressTime;
            // Exit needs a second press within 2000 ms: a press at 1500 ms after the last one
            // exits, one at 2500 ms shows the toast again. The first press always toasts because
            // lastBackPressTime starts at 0.
            if(lastBackPressTime > 0 && dTime < 2000) { //2secs
                exitApp();
            }
            else {
                String msgText = "Press again to exit";
                Toast.makeText(activity, msgText, Toast.LENGTH_SHORT).show();
            }
            // Updated on every press, so the 2-second window always counts from the most recent
            // press.
            lastBackPressTime = cTime;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private long lastBackPressTime = 0;

    // A reminder tap while AppMain is alive (SINGLE_TOP|CLEAR_TOP) arrives here.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the alarm reminder path is checked here; initApp handles the intent that started
        // the activity.
        handleAlarmPushIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The first resume only updates launch statistics and leaves the ad refresh to the
            // server response; later resumes refresh ads unless the news popup is showing.
            if (resumeCount == 0) {
                handleLaunchStats();
            }
            else
            {
                if(!AppUtil.hasInternet(activity))
                    showOfflineNewsDialog();

                if(!isDialogShowing())
                    refreshAds();
            }
            AppUtil.seedRand();
        }
        catch (Exception e){AppUtil.handleException(e);}
        // Incremented even after an exception, so the launch statistics still run only once.
        resumeCount++;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ViewGroup adsViewTop = findViewById(ViewIds.adsTop);
        // Only the top ad view is paused here, while refreshAds resumes both the top and bottom
        // views.
        AdsMgr.onAdsPause(activity, adsViewTop);
    }

    /**
     * Values 1 and 3 are the ARM7 and x86 entries of cpuNames.
     */
    public static boolean isWeakCpu(){return (cpuType==1 || cpuType==3);}

    public void handleLaunchStats() {
        Log.d(TAG, "# doActionFirstLaunch... ");
        try {
            boolean forceWarnOff = false;
            int rc = PrefSave.getInt("App_Launch_Total", 0);
            int iwc = PrefSave.getInt("App_ShowForce_Count", 0);
            int nwc = PrefSave.getInt("App_Offline_Count", 0);

            long cTime = System.currentTimeMillis();
            // The current time serves as the default, so equality means no install time was stored
            // yet and this launch records it.
            long iTime = PrefSave.getLong("App_Install_Time", cTime);
            if(iTime == cTime)
                PrefSave.setLong("App_Install_Time", cTime);
            // Logged with the total from before this launch is added.
            LibNet.logLaunchApp(activity, rc);

            boolean hasNet = AppUtil.hasInternet(activity);
            // Any online launch resets both the offline streak and the forced-warning count.
            nwc = hasNet ? 0 : (nwc + 1);
            iwc = hasNet ? 0 : iwc;
            rc += 1;
            PrefSave.setInt("App_Launch_Total", rc);
            PrefSave.setInt("App_Offline_Count", nwc);

            //Count launches that keep showing the offline warning
            if(nwc >= OFFLINE_WARN_COUNT && !AppUtil.hasInternet(activity)) {
                iwc += 1;
            }
            PrefSave.setInt("App_ShowForce_Count", iwc);
            Log.addMsg(String.format("RunCnt: %d. OffCnt: %d", rc, nwc));
            if(nwc >= OFFLINE_WARN_COUNT) {
                // Once iwc reaches 5 the warning is shown without its Close button, so only a
                // retry with a working connection dismisses it.
                forceWarnOff = iwc >= 5;
                //Show warn if enabled and in RELEASE mode
                if(!isBetaVersion() && AppHelper.hasWarnOffline())
                    showOfflineWarnDialog(forceWarnOff);
            }
        } catch(Exception e){AppUtil.handleException(e);}
    }

    public void prepareAppData(final String dataPath) {
        Log.d(TAG, "# doPrepareAppData... " + dataPath);

        // The loading indicator spans the background work: it is shown in onPreExecute and hidden
        // in onPostExecute whatever the result.
        new BackgroundTask() {
            @Override
            protected void onPostExecute(Object result) {
                onTaskDone((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading(activity);
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    ResMgr.loadHeader(activity, RawIds.header);
                    String newsPath = dataPath + "news/";
                    MediaHelper.createFolder(newsPath);
                    NewsMgr.getInstance();
                    NewsMgr.init(newsPath);
                    NewsMgr.doGetNewsConfig(24);

                    //Scenes, Frames, Decors, Effect stickers
                    int decoTypes[] = {8, 1, 2, 3};
                    String decs[] = {"scene_", "frame_", "deco_", "facy_"};
                    // One entry per decoTypes index; the entry for type 1 is null.
                    String decoTabs[] = {"4|nature-xmas-build-place|nature-xmas-build-place|-1", null,
                            "5|basic-xmas-love-days-tato|popu-xmas-love-days-tato|-1", "4|catfun-eglass-hatbow-fmask|catfun-eglass-hatbow-fmask|-1"};
                    DecorMgr.getInstance();
                    DecorMgr.init(activity, decoTypes, decs, decoTabs);

                    //Check valid face modes
                    boolean faceOnly = !AppHelper.landmarkMode;
                    String extFile[] = {"lbpface.xml", "facenet.dmx", "segnet.dmx"};
                    String fetPath = dataPath + "models/";
                    MediaHelper.createFolder(fetPath);
                    for (int i = 0; i < extFile.length; i++) {
                        String fileName = extFile[i];
                        String destPath = fetPath + fileName;
                        File args = new File(destPath);
                        // Only missing files are extracted, but the models folder is deleted at
                        // the end of each run, so in practice the files are extracted on every
                        // call.
                        if (!args.exists()) {
                            Log.d(TAG, " Extract file " + fileName);
                            ResMgr.writeToFile("models/" + fileName, destPath);
                        }
                    }

                    String landPath = "none";
                    if(!faceOnly)
                        landPath = "venus";
                    String landPathIn = dataPath + landPath + "/";
                    if(!faceOnly) {
                        MediaHelper.createFolder(landPathIn);
                        ResMgr.unZipFiles("models/venus_reg.fml", landPathIn);
                    }

                    NativeFunc.setDetType(0);
                    // The extracted model and landmark files are deleted only after loadAppModel
                    // returns.
                    NativeFunc.loadAppModel(dataPath, "ObbNone", landPath);
                    Log.d(TAG, "Cleaning facial files.. ");
                    if(!faceOnly)
                        MediaHelper.deleteFolder(landPathIn);
                    MediaHelper.deleteFolder(fetPath);
                    return true;
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
                // Reached only after an exception; onTaskDone hides the loading indicator either
                // way.
                return false;
            }

            protected void onTaskDone(Boolean bResult) {
                DlgUtil.hideLoading();
            }
        }.execute(activity);
    }

    public void exitApp() {
        try {
            // The alarm is scheduled first because killProcess ends the process and nothing after
            // it runs; AlarmManager keeps the pending broadcast outside the process.
            scheduleAlarmPush();
            NativeFunc.exitApp();
            AdsMgr.onExitApp();
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        catch(Exception e){AppUtil.handleException(e);}
    }

    private void onUpdateClick(View v) {
        // Without internet the store is not opened; with internet it opens this app's own package
        // page.
        if(!AppUtil.hasInternet(activity))
            DlgUtil.showToast(activity, getString(StringIds.noInternet));
        else
            AppHelper.openPlayStore(activity, getPackageName());
    }

    private static void dismissExitDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    public boolean isDialogShowing() {
        try
        {
            if (dialog != null && dialog.isShowing())
                return true;
        }
        catch (Exception e){AppUtil.handleException(e);}
        return false;
    }

    public void initApp() {
        Log.d(TAG, "# initApp...");
        try {
            // Release builds run at log level 0.
            Log.level = isBetaVersion() ? 3 : 0;
            cpuType = NativeFunc.initApp(isBetaVersion());
            Log.addMsg(" CPU type: " + cpuNames[cpuType]);

            String dataPath = AppUtil.getCachePath(activity);
            Log.d(TAG, " cachePath = " + dataPath);
            MediaHelper.init(activity, "BestieCam", dataPath);
            // Subfolders are created under the cache path that MediaHelper was given as its data
            // path.
            String []pathNames = {"downloads", "news", "items", "decor"};
            MediaHelper.createFolders(dataPath, pathNames);
            BitmapHelper.getInstance();
            BitmapHelper.init(activity);

            // prepareAppData returns at once; the rest of initApp runs while the models are still
            // loading in the background.
            prepareAppData(dataPath);

            //UIL loader for URL loading
            ImageLoaderConfiguration configuration =
                    new ImageLoaderConfiguration.Builder(activity)
                            .memoryCacheExtraOptions(170, 170)
                            .diskCacheExtraOptions(256, 256, null)
                            .threadPoolSize(3)
                            .denyCacheImageMultipleSizesInMemory()
                            .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                            .tasksProcessingOrder(QueueProcessingType.LIFO)
                            .build();
            ImageLoader.getInstance().init(configuration);

            Intent intent = getIntent();
            // Checks run in priority order: a reminder tap, then an image shared from another app,
            // and only a plain launch asks for the notification permission.
            if(!handleAlarmPushIntent(intent))
                if(!handleExternalImageIntent(intent))
                    checkNotificationPermission();

            if (isBetaVersion()) {
                String msgText = String.format("App version: %s. Device API=%d.", AppUtil.versionName, android.os.Build.VERSION.SDK_INT);
                Log.addTst(activity, msgText);
                msgText = String.format("Screen: [%d, %d].\nCache: %s", AppUtil.screenWidth, AppUtil.screenHeight, dataPath);
                Log.addMsg(msgText);
                Log.addMsg("Language: " + AppUtil.getLangFlag());

                //Delay check for hardware accelerated canvas
                new Handler(Looper.getMainLooper()).postDelayed(() -> logHardwareAcceleration(), 100);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
            // Any failure in initApp ends in this message dialog; the activity stays open.
            String err_msg = "Some data went wrong! Maybe app not working!";
            DlgUtil.showMsgDlg(activity, "Oops! Un-expected", err_msg);
        }
    }

    private void logHardwareAcceleration() {
        boolean hwAccelerated = getWindow().getDecorView().isHardwareAccelerated();
        Log.addMsg("HW Accelerated: " + hwAccelerated);
    }

    public boolean handleExternalImageIntent(Intent intent) {
        try {
            String mtype = intent.getType();
            Uri uri = intent.getData();
            // Needs both a data URI and an image MIME type; the resolved file path is only logged,
            // and the editor receives the URI itself.
            if(uri != null && mtype != null && mtype.startsWith("image/")) {
                //Open from external app
                String filePath = MediaHelper.getFileNameGallery(uri);
                Log.addMsg("Open external: " + uri + ". File: " + filePath);
                Intent eIntent = new Intent(activity, BeautyEditor.class);
                eIntent.putExtra("CoMode", "EDIT");
                eIntent.setData(uri);
                startActivity(eIntent);
                return true;
            }
        }
        catch (Exception e){AppUtil.handleException(e);}
        return false;
    }

    public boolean handleAlarmPushIntent(Intent intent) {
        try {
            String openMode = intent.getStringExtra("OpenMode");
            // A missing OpenType reads as -1 and a missing title as null, and either one makes
            // this return false.
            if(openMode != null && openMode.equals("AlarmPush")) {
                int openType = intent.getIntExtra("OpenType", -1);
                String openTitle = intent.getStringExtra("OpenTitle");
                if(openType >= 0 && openTitle != null) {
                    String mode;
                    switch (openType) {
                        // Types other than 1 to 4, for example 0 or 5, open nothing but still
                        // return true, so initApp skips the other intent handlers.
                        default: return true;
                        case 1: mode = "Beauty:"; break;
                        case 2: mode = "SceneTour:"; break;
                        case 3: mode = "Camera:"; break;
                        case 4: mode = "Gallery:"; break;
                    }
                    openDeepLink(mode);
                    return true;
                }
            }
        }
        catch (Exception e){AppUtil.handleException(e);}
        return false;
    }

    public void initLayout() {
        Log.d(TAG, "# initLayout... ");
        try
        {
            if(isBetaVersion())
            {
                findViewById(ViewIds.imgLogo).setOnClickListener(v -> onDebugButtonClick(v));
            }
            findViewById(ViewIds.btnOptions).setOnClickListener(v -> onOptionsClick(v));
            findViewById(ViewIds.btnEditor).setOnClickListener(v -> onBeautyEditorClick(v));
            findViewById(ViewIds.btnSceneTour).setOnClickListener(v -> onSceneTourClick(v));
            findViewById(ViewIds.btnCamera).setOnClickListener(v -> onCameraClick(v));
            findViewById(ViewIds.btnMoreApps).setOnClickListener(v -> onMoreAppsClick(v));
            findViewById(ViewIds.btnGallery).setOnClickListener(v -> onGalleryClick(v));
            //Auto start camera
            boolean showHome = PrefSave.getInt("App_Show_Homepage", 5) > 0;
            if(!showHome) {
                if(checkCameraPermission())
                    startBeautyCamera();
            }

            Typeface assetFont = Typeface.createFromAsset(getAssets(), "fonts/Jester.ttf");
            if (assetFont != null) {
                TextView textView = findViewById(ViewIds.txtTitle);
                textView.setTypeface(assetFont);
            }
            Typeface assetFont2 = Typeface.createFromAsset(getAssets(), "fonts/Wedding.ttf");
            if (assetFont2 != null) {
                TextView textView = findViewById(ViewIds.txtSubtitle);
                textView.setTypeface(assetFont2);
            }
    }
    catch (Exception e){AppUtil.handleException(e);}
}

    private void onDebugButtonClick(View v){
        showOfflineWarnDialog(false);
    }

    private void onOptionsClick(View v){
        Intent intent = new Intent(activity, AppOptions.class);
        startActivity(intent);
    }

    private void onBeautyEditorClick(View v){
        startBeautyEditor();
    }
    private void onSceneTourClick(View v){
        startSceneTour();
    }
    private void onCameraClick(View v){
        if(checkCameraPermission())
            startBeautyCamera();
    }
    private void onMoreAppsClick(View v){
        Intent intent = new Intent(activity, MoreApps.class);
        startActivity(intent);
    }
    private void onGalleryClick(View v){
        Intent intent = new Intent(activity, AppGallery.class);
        startActivity(intent);
    }

    private void startBeautyCamera()
    {
        Intent intent = new Intent(activity, BeautyCamera.class);
        intent.putExtra("CoMode", "NEW");
        startActivity(intent);
    }

    private void startBeautyEditor()
    {
        Intent intent = new Intent(activity, BeautyEditor.class);
        intent.putExtra("CoMode", "NEW");
        startActivity(intent);
    }

    private void startSceneTour()
    {
        Intent intent = new Intent(activity, PTourMaker.class);
        intent.putExtra("CoMode", "NEW");
        startActivity(intent);
    }

    public void openDeepLink(String deepLink) {
        try {
            // Store or web links go to openPlayStore; a link with none of the known prefixes does
            // nothing.
            if (deepLink.startsWith("market") || deepLink.startsWith("http")) {
                AppHelper.openPlayStore(activity, deepLink);
            }
            else if(deepLink.startsWith("Camera:")) {
                if(checkCameraPermission())
                    startBeautyCamera();
            } else if(deepLink.startsWith("Beauty:"))
                startBeautyEditor();
            else if(deepLink.startsWith("SceneTour:"))
                startSceneTour();
            else if(deepLink.startsWith("Gallery:")) {
                Intent intent = new Intent(activity, AppGallery.class);
                intent.putExtra("Mode", "Start");
                startActivity(intent);
            }
        }
        catch (Exception e){AppUtil.handleException(e);}
    }

    public void scheduleAlarmPush() {
        // 86400 seconds is 24 hours.
        final int ALARM_PERIOD = isBetaVersion() ? 10 : 86400; //time=10 secs for debugging, 24Hours for release
        try {
            String[] titles = getResources().getStringArray(ArrayIds.alarmTitles);
            String[] texts = getResources().getStringArray(ArrayIds.alarmTexts);
            int index = PrefSave.getInt("AlarmPush_MsgIdx", -1);
            // The message index rotates through texts: a stored -1 becomes 0, and with 4 texts the
            // sequence is 0, 1, 2, 3, 0. titles must have at least as many entries as texts.
            if (index < 0 || index >= (texts.length - 1))
                index = 0;
            else
                index++;
            PrefSave.setInt("AlarmPush_MsgIdx", index);

            Intent intent = new Intent(this, PushReceiver.class);
            intent.putExtra("alarm_type", index);
            intent.putExtra("alarm_title", titles[index]);
            intent.putExtra("alarm_text", texts[index]);

            int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE :
                    PendingIntent.FLAG_UPDATE_CURRENT;
            // Request code 2334 and the PushReceiver target match cancelAlarmPush; extras play no
            // part in PendingIntent matching, and FLAG_UPDATE_CURRENT replaces the extras of an
            // existing one. API 31 and later require an explicit mutability flag.
            PendingIntent pIntent = PendingIntent.getBroadcast(activity, 2334, intent, flags);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Elapsed realtime fits the ELAPSED_REALTIME_WAKEUP type: it keeps counting while the
            // device sleeps, and the alarm wakes the device.
            long alarmTime = SystemClock.elapsedRealtime() + 1000L * ALARM_PERIOD;

            //Allow alarm trigger even when device is in doze mode (from Marshmallow)
            if (Build.VERSION.SDK_INT >= 23)
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pIntent);
            else
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pIntent);

            Log.d(TAG, "## setAlarmPush... done! " + texts[index]);
        }
        catch(SecurityException se){AppUtil.handleException(se);}
        catch (Exception e){AppUtil.handleException(e);}
    }

    public void cancelAlarmPush() {
        try {
            // An intent with no extras still matches the one scheduled with extras, since matching
            // ignores extras.
            Intent intent = new Intent(activity, PushReceiver.class);
            int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE :
                    PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pIntent = PendingIntent.getBroadcast(activity, 2334, intent, flags);
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pIntent);

            //Clear all notifications on NotificationBar
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception e){AppUtil.handleException(e);}
    }

    /**
     * The dialog is local and not cancelable. Retry closes it only when the network is back, and
     * when _noRetyAction is true the Close button stays hidden.
     */
    public void showOfflineWarnDialog(final boolean _noRetyAction)
    {
        try {
            // custom dialog
            final Dialog dlg = new Dialog(activity, StyleIds.dialogTheme);
            dlg.setContentView(LayoutIds.dlgWarning);
            dlg.setCancelable(false);

            TextView txtWarn = dlg.findViewById(ViewIds.dlgTitle);
            txtWarn.setText(StringIds.noInternet);
            ImageView imgWarn = dlg.findViewById(ViewIds.dlgIcon);
            imgWarn.setImageResource(DrawableIds.warnIcon);
            TextView txtText = dlg.findViewById(ViewIds.dlgText);
            txtText.setText(StringIds.offlineText);

            Button btnSubmit = dlg.findViewById(ViewIds.btnSubmit);
            btnSubmit.setVisibility(View.GONE);
            Button btnRetry = dlg.findViewById(ViewIds.btnOk);
            btnRetry.setText(StringIds.offlineRetry);
            btnRetry.setBackgroundResource(DrawableIds.dialogButtonBackground);
            btnRetry.setTextColor(Color.WHITE);
            btnRetry.setOnClickListener(v -> onOfflineRetryClick(dlg, v));
            Button btnCancel = dlg.findViewById(ViewIds.btnCancel);
            btnCancel.setVisibility(View.GONE);
            if(!_noRetyAction) {
                btnCancel.setText(StringIds.btnClose);
                btnCancel.setOnClickListener(v -> dismissExitDialog(dlg, v));
                btnCancel.setVisibility(View.VISIBLE);
            }
            Button btnShare = dlg.findViewById(ViewIds.btnShare);
            btnShare.setVisibility(View.GONE);

            dlg.show();
        }
        catch (Exception e){AppUtil.handleException(e);}
    }

    public boolean showOfflineNewsDialog() {
        Log.d(TAG, "# checkShowWarnNewsOffline...");
        try
        {
            // App_NewsPopup_Force is written by showNewsPopupDialog from the server config; only
            // the value 2 enables this dialog.
            int force = PrefSave.getInt("App_NewsPopup_Force", 0);
            //Only force download app option
            if (force != 2)
                return false;

            final Dialog dlg = new Dialog(activity, StyleIds.dialogTheme);
            dlg.setContentView(LayoutIds.dlgWarning);
            dlg.setCancelable(false);

            TextView txtWarn = dlg.findViewById(ViewIds.dlgTitle);
            txtWarn.setText(StringIds.newsOfflineTitle);
            ImageView imgWarn = dlg.findViewById(ViewIds.dlgIcon);
            imgWarn.setImageResource(DrawableIds.warnIcon);
            TextView txtText = dlg.findViewById(ViewIds.dlgText);
            txtText.setText(StringIds.newsOfflineText);

            Button btnSubmit = dlg.findViewById(ViewIds.btnSubmit);
            btnSubmit.setVisibility(View.GONE);
            Button btnUpdate = dlg.findViewById(ViewIds.btnOk);
            btnUpdate.setText(StringIds.btnUpdate);
            // onUpdateClick never dismisses, so this non-cancelable dialog stays until the app
            // exits.
            btnUpdate.setOnClickListener(v -> onUpdateClick(v));
            btnUpdate.setVisibility(View.VISIBLE);

            Button btnCancel = dlg.findViewById(ViewIds.btnCancel);
            btnCancel.setVisibility(View.GONE);
            Button btnShare = dlg.findViewById(ViewIds.btnShare);
            btnShare.setVisibility(View.GONE);

            dlg.show();
            // Returns true only when the dialog was shown.
            return true;
        }
        catch (Exception e){AppUtil.handleException(e);}
        return false;
    }

    private void onOfflineRetryClick(Dialog dlg, View v) {
        if(!AppUtil.hasInternet(activity))
            DlgUtil.showToast(activity, getString(StringIds.noInternet));
        else {
            DlgUtil.showToast(activity, getString(StringIds.offlineRetry));
            dlg.dismiss();
        }
    }

    public void showNewsPopupDialog(String[] cfgs, Bitmap img, Runnable cb) {
        Log.d(TAG, "# showNewsPopupDialog...");
        try {
            // Config fields: force flag | app url | image url | button type | title | text
            int nfc = AppUtil.parseInt(cfgs[0].trim());
            String nfu = cfgs[1].trim();
            String nfi = cfgs[2].trim();
            String nfb = cfgs[3].trim();
            String nft = cfgs[4].trim();
            String nfx = cfgs[5].trim();

            // "AppUrl" or any value without a dot is replaced by this app's own package name.
            if(nfu.equals("AppUrl") || nfu.indexOf(".") < 0)
                nfu = getPackageName();

            dialog = new Dialog(this, StyleIds.dialogTheme);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup contentView = (ViewGroup) inflater.inflate(LayoutIds.dlgNewsPopup, null);
            // Width is the screen minus 40 dp and height is the screen minus 200 dp, capped at
            // twice the width. For example, with a 1080x2340 screen where 40 dp is 120 px and 200
            // dp is 600 px: width 960, height min(1920, 1740) = 1740.
            int dlogW = AppUtil.screenWidth - AppUtil.dp2Px(40);
            int dlogH = AppUtil.screenHeight - AppUtil.dp2Px(200);
            dlogH = Math.min(dlogW * 2, dlogH);
            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(dlogW, dlogH);
            dialog.addContentView(contentView, param);

            // Stored so showOfflineNewsDialog can later act on a value of 2.
            PrefSave.setInt("App_NewsPopup_Force", nfc);
            // Only a force flag of 0 shows the two buttons that run cb and close the popup. With
            // any other value the popup has no button that closes it, and cb never runs.
            if(nfc==0){
                Button btnSubmit = dialog.findViewById(ViewIds.btnSubmit);
                btnSubmit.setOnClickListener(v -> onNewsPopupAction(cb, v));
                btnSubmit.setVisibility(View.VISIBLE);
                Button btnShare = dialog.findViewById(ViewIds.btnShare);
                btnShare.setText(StringIds.btnClose);
                btnShare.setOnClickListener(v -> onNewsPopupSecondaryAction(cb, v));
                btnShare.setVisibility(View.VISIBLE);
            }

            if (img != null) {
                ImageView newsImg = dialog.findViewById(ViewIds.newsImage);
                newsImg.setImageBitmap(img);
            }
            TextView newsTitle = dialog.findViewById(ViewIds.txtTitle);
            // A title or text starting with "None" hides that view.
            if(nft == null || nft.startsWith("None"))
                newsTitle.setVisibility(View.GONE);
            else
                newsTitle.setText(nft);
            TextView newsText = (TextView) dialog.findViewById(ViewIds.dlgText);
            if(nfx == null || nfx.startsWith("None"))
                newsText.setVisibility(View.GONE);
            else
                newsText.setText(nfx);
            Button btnNewsAction = dialog.findViewById(ViewIds.btnNewsAction);
            // Label chosen by prefix: "Update", "Trynow" and "Install" get their own labels, and
            // any other value gets the Open label.
            int nbtn = nfb.startsWith("Update") ? StringIds.btnUpdate :
                    (nfb.startsWith("Trynow") ? StringIds.btnTryNow :
                        (nfb.startsWith("Install") ? StringIds.btnInstall :
                            StringIds.btnOpen));
            btnNewsAction.setText(nbtn);
            // An effectively final copy, because nfu is reassigned above and the lambda cannot
            // capture it.
            String finalNfu = nfu;
            btnNewsAction.setOnClickListener(v -> onNewsUpdateClick(nfc, finalNfu, v));

            dialog.show();
        }
        catch (Exception e){AppUtil.handleException(e);}
    }

    private void onNewsPopupAction(Runnable cb, View v) {
        cb.run();
        closeDialog();
    }

    private void onNewsPopupSecondaryAction(Runnable cb, View v) {
        cb.run();
        closeDialog();
    }

    private void onNewsUpdateClick(int nfc, String nfu, View v){
        // The popup closes only when the force flag is 0, and the store opens in every case;
        // unlike the other two buttons this one does not run cb.
        if(nfc == 0) {
            //Close dialog in non-forceUpgrade
            closeDialog();
        }
        AppHelper.openPlayStore(activity, nfu);
    }

    private void refreshAds() {
        try {
            ViewGroup adsViewTop = findViewById(ViewIds.adsTop);
            ViewGroup adsViewBot = findViewById(ViewIds.adsBottom);
            // Resumes ads in both the top and bottom views; onPause pauses only the top one.
            AdsMgr.onAdsResume(activity, adsViewTop, adsViewBot);
        }
        catch (Exception e){AppUtil.handleException(e);}
    }
}
