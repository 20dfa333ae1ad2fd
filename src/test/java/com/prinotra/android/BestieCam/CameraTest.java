/*
 * Drives BeautyCamera the way a user reaches it: each test launches AppMain with permissions
 * granted, clicks its camera button and builds BeautyCamera from the intent that click started.
 * Tests then press buttons, keys and touches, and check PrefSave values, the shadow camera, saved
 * photos and private fields read through AppStart.field. Photos come from holding the camera
 * helper's background looper, handing the captured picture callback a grey JPEG, then releasing
 * the looper. GL drawing is stepped by calling the renderer directly, since no GL thread runs. The
 * StubServer rule and the two-camera setup run before every test.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.prinotra.android.BestieCam.libapi.MediaHelper;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import app.filter.BeautyFilter;
import app.filter.FilterChain;
import app.filter.GlTextureRenderer;
import app.filter.LookupFilter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The beauty camera's jobs, with Robolectric's shadow camera as a phone's back (0) and front (1) camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * A fresh StubServer per test, with LibNet.baseUrl pointed at it by AppStart.startServer.
     */
    @Rule public final AppStart.Server server = new AppStart.Server();

    @Before
    public void start() {
        // Registers back (id 0, sensor at 90 degrees) and front (id 1, at 270) cameras, then opens
        // each once to give it preview sizes and releases it so the app can open it later.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            info.canDisableShutterSound = true;
            ShadowCamera.addCameraInfo(id, info);
            Camera c = Camera.open(id);
            // The sizes the tests expect to be chosen: 432x240 for 9:16, 288x288 for 1:1, 320x240
            // for 3:4 and the screen ratio.
            c.getParameters().set("preview-size-values", "288x288,320x240,432x240");
            c.release();
        }
    }

    /** AppMain first, then its Camera button; mode replaces CoMode as another app would send it. */
    ActivityController<BeautyCamera> open(String mode) {
        // Launching AppMain first grants the permissions and settles its start-up work, so
        // BeautyCamera starts as it would from the main menu.
        AppMain main = AppStart.launch(AppStart.PERMISSIONS).get();
        main.findViewById(ViewIds.btnCamera).performClick();
        // The click only records the intent in the shadow; the test builds BeautyCamera from it
        // itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // With null the intent stays as AppMain built it.
        if (mode != null) intent.putExtra("CoMode", mode);
        ActivityController<BeautyCamera> c = Robolectric.buildActivity(BeautyCamera.class, intent).setup();
        // settle gives worker threads 500 ms of real time; wait then moves the looper clock 600 ms
        // so tasks posted with a delay also run.
        AppStart.settle(() -> false, 500);
        wait(600);
        return c;
    }

    /**
     * Moves the main looper's clock forward and runs every task due in that span without sleeping;
     * unlike settle it does not wait for other threads.
     */
    static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Camera1Helper helper(BeautyCamera cam) throws Exception {
        return (Camera1Helper) AppStart.field(cam, "cameraHelper");
    }

    static Camera camera(BeautyCamera cam) throws Exception {
        return (Camera) AppStart.field(helper(cam), "camera");
    }

    static OverlayView overlay(BeautyCamera cam) throws Exception {
        return (OverlayView) AppStart.field(cam, "overlayView");
    }

    /** One turn of the GL thread (GLSurfaceView never starts one here): the renderer's queued tasks run. */
    static GlTextureRenderer glTurn(BeautyCamera cam) throws Exception {
        // A null filter means the surface never changed, so one onSurfaceChanged at 320x470 comes
        // before the first draw.
        CameraRenderer r = helper(cam).renderer;
        if (AppStart.field(r, "filter") == null) r.onSurfaceChanged(null, 320, 470);
        r.onDrawFrame(null);
        return (GlTextureRenderer) AppStart.field(r, "filter");
    }

    /**
     * The event is placed at (x, y) from v's top left in the window, or in window coordinates when
     * v is null, and goes through the activity's normal dispatch before being recycled.
     */
    static void touch(Activity a, View v, int action, float x, float y, long downTime, long time) {
        int[] at = new int[2];
        if (v != null) v.getLocationInWindow(at);
        MotionEvent e = MotionEvent.obtain(downTime, time, action, x + at[0], y + at[1], 0);
        a.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A quick swipe over the preview by (dx, dy). */
    static void fling(Activity a, float dx, float dy) {
        // Five events 15 ms apart from (160, 235), half of the 320x470 size glTurn uses: down,
        // three moves, then up at the full offset. For dx -200 the x values run 160, 110, 60, 10,
        // -40.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++)
            touch(a, null, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    160 + dx * i / 4, 235 + dy * i / 4, t, t + 15 * i);
    }

    /**
     * Two 50 ms taps at one point, the second down 150 ms after the first, well inside Android's
     * usual double-tap timeout.
     */
    static void doubleTap(Activity a) {
        long t = SystemClock.uptimeMillis();
        touch(a, null, MotionEvent.ACTION_DOWN, 160, 235, t, t);
        touch(a, null, MotionEvent.ACTION_UP, 160, 235, t, t + 50);
        touch(a, null, MotionEvent.ACTION_DOWN, 160, 235, t + 150, t + 150);
        touch(a, null, MotionEvent.ACTION_UP, 160, 235, t + 150, t + 200);
    }

    /**
     * A down then an up, so handlers acting on either see a whole press.
     */
    static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * Like Runnable but allowed to throw, so shoot takes lambdas that use the reflective helpers.
     */
    interface Press { void run() throws Exception; }

    /**
     * Runs what takes the photo with the camera's picture thread held. The shadow camera hands the
     * program's picture callback an empty picture; the test then hands that same callback the JPEG
     * a device would (picture size, landscape as the sensor gives it) and lets the thread go on.
     */
    static void shoot(BeautyCamera cam, Press press) throws Exception {
        // Pausing the background looper keeps the take-picture task queued so it can be found
        // before it runs.
        Looper bg = helper(cam).backgroundHandler.getLooper();
        shadowOf(bg).pause();
        press.run();
        // A non-null head of the paused queue shows the press posted something to the picture
        // thread.
        assertTrue("no picture was taken", pictureQueued(cam));
        // The head message's callback is the held task; its captured fields are searched for the
        // picture callback.
        Runnable delivery = ((Message) AppStart.field(bg.getQueue(), "mMessages")).getCallback();
        Camera.PictureCallback callback = null;
        // When several fields hold a PictureCallback the last one read is kept; with none,
        // callback stays null and the call below throws NullPointerException.
        for (Field f : delivery.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            if (f.get(delivery) instanceof Camera.PictureCallback) callback = (Camera.PictureCallback) f.get(delivery);
        }
        // A plain grey bitmap at the helper's picture size, compressed at quality 95; the uniform
        // grey lets later checks tell the shot's pixels from a frame's.
        Bitmap shot = Bitmap.createBitmap(helper(cam).getPictureSize().getWidth(), helper(cam).getPictureSize().getHeight(), Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(128, 128, 128));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // Runs on the test thread while the looper is still paused; unPause then lets the held
        // task run.
        callback.onPictureTaken(jpeg.toByteArray(), camera(cam));
        shadowOf(bg).unPause();
    }

    /**
     * True while any message waits in the picture thread's queue; reflective errors become
     * unchecked so this can be called from lambdas and listeners.
     */
    static boolean pictureQueued(BeautyCamera cam) {
        try { return AppStart.field(helper(cam).backgroundHandler.getLooper().getQueue(), "mMessages") != null; }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Checks that the last activity started for a result is DecorPicker with the given DecoType
     * and TabIdx and HasNone set (a missing int extra reads as 0), then answers RESULT_OK with the
     * chosen DecoPath.
     */
    static void decorPickerResult(BeautyCamera cam, int decoType, int tabIdx, String path) {
        ShadowActivity.IntentForResult asked = shadowOf(cam).getNextStartedActivityForResult();
        assertEquals(DecorPicker.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(decoType, asked.intent.getIntExtra("DecoType", 0));
        assertEquals(tabIdx, asked.intent.getIntExtra("TabIdx", 0));
        assertTrue(asked.intent.getBooleanExtra("HasNone", false));
        Intent result = new Intent().putExtra("DecoType", decoType).putExtra("DecoPath", path);
        shadowOf(cam).receiveResult(asked.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void opensFrontCameraWithPreviewForRatioAndClosesOnPause() throws Exception {
        ActivityController<BeautyCamera> c = open(null);
        BeautyCamera cam = c.get();
        for (int id : new int[]{ResourceIds.backButton, ResourceIds.ratioButton, ResourceIds.timerButton,
                ResourceIds.switchButton, ResourceIds.settingButton, ResourceIds.shutterButton, ResourceIds.beautyButton,
                ResourceIds.filterButton, ResourceIds.decoButton, ResourceIds.frameButton})
            assertTrue(cam.findViewById(id).isShown());
        // The front camera opens first: id 1 was the last one opened.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertFalse(helper(cam).isBackCamera());
        Camera camera = camera(cam);
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size preview = camera.getParameters().getPreviewSize();
        assertEquals(432 + "x" + 240, preview.width + "x" + preview.height);   // 9:16, the first ratio
        View shown = cam.findViewById(ResourceIds.aspectLayout);
        // The shown area takes the preview's ratio turned upright: 240 / 432 is about 0.556, width
        // over height, within 0.01.
        assertEquals(240 / 432.0, shown.getWidth() / (double) shown.getHeight(), 0.01);
        // Pausing the activity must release the camera.
        c.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void shutterAndVolumeKeySavePhotosInDcimWithTheFrameDrawnIn() throws Exception {
        BeautyCamera cam = open(null).get();
        // The first frame found in frame_basic is returned as the picker's answer, DecoType 1 and
        // no tab.
        String frame = firstFile("frame_basic");
        cam.findViewById(ResourceIds.frameButton).performClick();
        decorPickerResult(cam, 1, -1, frame);
        Bitmap frameBmp = ResMgr.getBitmapPath(frame, 1);

        ShadowContentResolver cr = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        ByteArrayOutputStream[] saved = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        // Streams are registered for insert URIs ending /1 and /2, the two rows the two shots are
        // expected to create, so the written JPEG bytes can be read back.
        for (int i = 0; i < 2; i++)
            cr.registerOutputStream(Uri.parse(MediaHelper.contentUri + "/" + (i + 1)), saved[i]);
        shoot(cam, () -> cam.findViewById(ResourceIds.shutterButton).performClick());
        // Volume down takes a photo just as the shutter button does.
        shoot(cam, () -> key(cam, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Waits up to 5 s of real time until two update statements have been recorded.
        AppStart.settle(() -> cr.getUpdateStatements().size() == 2, 5000);

        assertEquals(2, cr.getInsertStatements().size());
        for (int i = 0; i < 2; i++) {
            ShadowContentResolver.InsertStatement row = cr.getInsertStatements().get(i);
            assertEquals(MediaHelper.contentUri, row.getUri());
            assertEquals("DCIM/BestieCam", row.getContentValues().getAsString("relative_path"));
            assertTrue(row.getContentValues().getAsString("_display_name").matches("WCAM_\\d{12}\\.jpg"));
            Bitmap photo = BitmapFactory.decodeByteArray(saved[i].toByteArray(), 0, saved[i].size());
            assertEquals("480x640", photo.getWidth() + "x" + photo.getHeight());   // turned upright
            assertColorNear(Color.rgb(128, 128, 128), photo.getPixel(240, 320));   // the shot, inside the frame
            // Near the corner the photo matches the frame bitmap within 12 per channel, so the
            // frame was drawn over the shot.
            assertColorNear(frameBmp.getPixel(1, 1), photo.getPixel(2, 2));
        }
        assertFalse(cam.isFinishing());
    }

    @Test
    public void snapcapSavesToCacheAndReturnsSnapPath() throws Exception {
        // SNAPCAP mode returns the photo path to the caller instead of saving to DCIM.
        ActivityController<BeautyCamera> c = open("SNAPCAP");
        BeautyCamera cam = c.get();
        shoot(cam, () -> cam.findViewById(ResourceIds.shutterButton).performClick());
        AppStart.settle(cam::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
        String path = shadowOf(cam).getResultIntent().getStringExtra("SnapPath");
        // The photo is written to a file named CamImg in the app's cache directory.
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "CamImg").getPath(), new File(path).getPath());
        byte[] jpeg = java.nio.file.Files.readAllBytes(new File(path).toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals("600x800", photo.getWidth() + "x" + photo.getHeight());   // full size in SNAPCAP
        c.pause();
        wait(1100);   // the preview restart a second after the shot finds the camera closed
    }

    @Test
    public void timerCyclesAndCountsDownBeforeTakingThePhoto() throws Exception {
        BeautyCamera cam = open(null).get();
        View timer = cam.findViewById(ResourceIds.timerButton);
        // Each click moves the timer through 3, 6, 9 and 0 seconds and back to 3;
        // Camera_Timer_Value follows every step.
        for (int seconds : new int[]{3, 6, 9, 0, 3}) {
            timer.performClick();
            assertEquals(seconds, PrefSave.getInt("Camera_Timer_Value", -1));
        }
        CounterView counter = cam.findViewById(ResourceIds.counterView);
        TextView label = cam.findViewById(ResourceIds.resIdL1);
        StringBuilder shown = new StringBuilder();   // each second the counter shows; "*" once a photo was taken
        label.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                // A "?" would mark a change seen while the counter is hidden.
                shown.append(s).append(counter.isShown() ? "" : "?").append(pictureQueued(cam) ? "*" : "");
            }
        });
        shoot(cam, () -> {
            cam.findViewById(ResourceIds.shutterButton).performClick();
            // Steps the clock in 100 ms turns, at most 40 of them (4 s), until the counter hides;
            // shoot holds the picture thread all the while.
            for (int i = 0; i < 40 && counter.isShown(); i++) wait(100);
        });
        // Exactly 3, 2, 1 shown with the counter visible and no picture queued during any of them,
        // so the picture is queued only after the countdown.
        assertEquals("321", shown.toString());
    }

    @Test
    public void ratioCyclesAndRestartsCameraAndSwitchOpensTheOtherCamera() throws Exception {
        BeautyCamera cam = open(null).get();
        View ratio = cam.findViewById(ResourceIds.ratioButton);
        String[] sizes = {"320x240", "288x288", "320x240", "432x240"};   // Screen (320x470), 1:1, 3:4, 9:16
        // Camera_Image_Ratio after each click, paired by index with the preview size expected
        // next.
        int[] kept = {100, 11, 34, 916};
        for (int i = 0; i < 4; i++) {
            Camera before = camera(cam);
            ratio.performClick();
            assertEquals(kept[i], PrefSave.getInt("Camera_Image_Ratio", 0));
            // Every ratio change releases the old camera; the new one is read after the clock
            // moves 600 ms.
            assertTrue(shadowOf(before).isReleased());
            wait(600);
            Camera.Size p = camera(cam).getParameters().getPreviewSize();
            assertEquals(sizes[i], p.width + "x" + p.height);
        }
        // Switching opens the back camera, id 0, and starts its preview.
        cam.findViewById(ResourceIds.switchButton).performClick();
        wait(600);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(helper(cam).isBackCamera());
        assertTrue(shadowOf(camera(cam)).isPreviewing());
    }

    @Test
    public void beautyLevelsFiltersAndCompareBuildTheFilterChain() throws Exception {
        BeautyCamera cam = open(null).get();
        cam.findViewById(ResourceIds.beautyButton).performClick();
        assertTrue(cam.findViewById(ResourceIds.beautyPanel).isShown());
        cam.findViewById(ResourceIds.beautyLevel4).performClick();
        assertEquals(4, PrefSave.getInt("Camera_Beauty_Level", -1));
        wait(100);
        SeekBar bar = cam.findViewById(ResourceIds.seekBar);
        assertTrue(bar.isShown());
        long t = SystemClock.uptimeMillis();
        // x lies at 80% of the track between the paddings, so a tap there sets progress 80, as
        // asserted.
        float x = bar.getPaddingLeft() + 0.8f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(cam, bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, t, t);
        touch(cam, bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, t, t + 50);
        assertEquals(80, bar.getProgress());
        // With only a beauty level set, the output stage is a lone BeautyFilter holding level and
        // strength.
        BeautyFilter beauty = (BeautyFilter) glTurn(cam).outputStage;
        assertEquals(4, beauty.level, 0);
        assertEquals(80, beauty.strength);

        cam.findViewById(ResourceIds.filterButton).performClick();
        ViewGroup list = cam.findViewById(ResourceIds.filterList);
        assertEquals(6, list.getChildCount());   // the filters of the packed resource, "Original" first
        // Child 2 is the third row, named Mellow, and its index 2 is what is stored.
        list.getChildAt(2).performClick();
        assertEquals(2, PrefSave.getInt("Camera_Beauty_Filter", -1));
        assertEquals("Mellow", ((TextView) cam.findViewById(ResourceIds.toastText)).getText().toString());
        fling(cam, -200, 0);    // left: next filter
        fling(cam, 0, 200);     // down: one beauty level less
        assertEquals(3, PrefSave.getInt("Camera_Beauty_Filter", -1));
        assertEquals(3, PrefSave.getInt("Camera_Beauty_Level", -1));
        // With a filter chosen too, the output stage becomes a FilterChain: the beauty filter
        // first, then the lookup filter at intensity 0.5.
        FilterChain chain = (FilterChain) glTurn(cam).outputStage;
        assertEquals(3, ((BeautyFilter) chain.filters.get(0)).level, 0);
        assertEquals(0.5f, ((LookupFilter) chain.filters.get(1)).intensity, 1e-6);

        View compare = cam.findViewById(ResourceIds.compareButton);
        t = SystemClock.uptimeMillis();
        // Holding compare turns off the output stage and sets skipFacy on the overlay; lifting
        // after 500 ms restores both.
        touch(cam, compare, MotionEvent.ACTION_DOWN, 5, 5, t, t);
        assertFalse(glTurn(cam).useOutputStage);
        assertTrue((Boolean) AppStart.field(overlay(cam), "skipFacy"));
        touch(cam, compare, MotionEvent.ACTION_UP, 5, 5, t, t + 500);
        assertTrue(glTurn(cam).useOutputStage);
        assertFalse((Boolean) AppStart.field(overlay(cam), "skipFacy"));
    }

    @Test
    public void stickersAndFramesGoOnTheOverlayAndDoubleTapMovesToNextSticker() throws Exception {
        BeautyCamera cam = open(null).get();
        OverlayView overlay = overlay(cam);
        // A double tap steps to the next sticker; from None that is the first catfun sticker.
        doubleTap(cam);
        assertEquals("facy_catfun/facy01.png", overlay.getCatfunItem().path);
        assertTrue(overlay.hasActiveItems());
        assertTrue(helper(cam).sendFrames);   // frames go to face detection while a sticker shows
        doubleTap(cam);
        assertFalse(overlay.hasActiveItems());   // back to None

        cam.findViewById(ResourceIds.decoButton).performClick();
        // The panel is read after the clock moves 700 ms.
        wait(700);
        ViewGroup tabs = cam.findViewById(ResourceIds.quickTabLayout);
        assertEquals(3, tabs.getChildCount());
        // The third tab, "...", asks the picker with TabIdx -1.
        assertEquals("...", ((Button) tabs.getChildAt(2)).getText().toString());
        RecyclerView list = cam.findViewById(ResourceIds.quickList);
        assertEquals(3, list.getAdapter().getItemCount());   // None, a sticker, the "add" cell
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("facy_catfun/facy01.png", overlay.getCatfunItem().path);

        // The add cell asks the picker on tab 0; the chosen sticker becomes a second face item.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        decorPickerResult(cam, 3, 0, "facy_eglass/facy02.png");
        assertEquals(2, overlay.getFacyItems().size());
        assertEquals("facy_eglass/facy02.png", overlay.getFacyItems().get(1).path);
        tabs.getChildAt(2).performClick();
        // Choosing the None path from the "..." picker leaves one valid face item of the two.
        decorPickerResult(cam, 3, -1, "facy_catfun/None");
        assertEquals(1, overlay.getFacyItems().stream().filter(FacyItem::isValid).count());

        cam.findViewById(ResourceIds.frameButton).performClick();
        decorPickerResult(cam, 1, -1, firstFile("frame_love"));
        assertNotNull(overlay.getDecoFrame());
    }

    @Test
    public void settingsSwitchesAreKeptAndAppliedOnReturn() throws Exception {
        ActivityController<BeautyCamera> c = open(null);
        BeautyCamera cam = c.get();
        cam.findViewById(ResourceIds.settingButton).performClick();
        Intent intent = shadowOf(cam).getNextStartedActivity();
        assertEquals(CameraSetting.class.getName(), intent.getComponent().getClassName());
        // BeautyCamera is paused while the settings screen is shown.
        c.pause();
        CameraSetting setting = Robolectric.buildActivity(CameraSetting.class, intent).setup().get();
        // The three clicks turn sound off, the grid on and swipes off, as the asserts below show.
        for (int id : new int[]{ResourceIds.resIdLowerZ, ResourceIds.resIdLowerY, ResourceIds.resIdA})
            setting.findViewById(id).performClick();
        assertEquals(0, PrefSave.getInt("Camera_Sound_Active", 1));
        assertEquals(1, PrefSave.getInt("Camera_Show_Grid", 0));
        assertEquals(0, PrefSave.getInt("Camera_Swipe_Active", 1));
        // This view closes the settings screen.
        setting.findViewById(ResourceIds.resIdLowerP).performClick();
        assertTrue(setting.isFinishing());

        // Resuming reopens the camera, which then plays no shutter sound and draws the grid.
        c.resume();
        wait(600);
        assertFalse(shadowOf(camera(cam)).isShutterSoundEnabled());
        assertTrue((Boolean) AppStart.field(overlay(cam), "showGrid"));
        fling(cam, -200, 0);
        assertEquals(0, PrefSave.getInt("Camera_Beauty_Filter", 0));   // swipes are off
    }

    @Test
    public void tipsShowOnFirstRunOnlyAndBackClosesPanelFirst() throws Exception {
        BeautyCamera cam = open(null).get();
        View tip = cam.findViewById(ResourceIds.tipView);
        TextView tipText = cam.findViewById(ResourceIds.tipText);
        assertTrue(tip.isShown());
        // The tip walks through steps: the swipe-filter text first, the swipe-beauty text after a
        // left fling, hidden after an up fling, with Camera_Tips_Shown then 1.
        assertEquals(cam.getString(ResourceIdTable.tipSwipeFilter), tipText.getText().toString());
        fling(cam, -200, 0);
        assertEquals(cam.getString(ResourceIdTable.tipSwipeBeauty), tipText.getText().toString());
        fling(cam, 0, -200);
        assertFalse(tip.isShown());
        assertEquals(1, PrefSave.getInt("Camera_Tips_Shown", 0));

        cam.findViewById(ResourceIds.beautyButton).performClick();
        // Back first closes the open panel; only a second Back finishes the activity.
        key(cam, KeyEvent.KEYCODE_BACK);
        assertFalse(cam.findViewById(ResourceIds.beautyPanel).isShown());
        assertFalse(cam.isFinishing());
        key(cam, KeyEvent.KEYCODE_BACK);
        assertTrue(cam.isFinishing());

        // A new BeautyCamera with the same intent finds Camera_Tips_Shown set and shows no tip.
        BeautyCamera again = Robolectric.buildActivity(BeautyCamera.class, cam.getIntent()).setup().get();
        assertFalse(again.findViewById(ResourceIds.tipView).isShown());
    }

    /**
     * Collects the folder's file paths through ResMgr and returns the first; an empty folder
     * throws IndexOutOfBoundsException.
     */
    static String firstFile(String folder) {
        java.util.List<String> paths = new java.util.ArrayList<>();
        ResMgr.getFilePaths(folder, paths);
        return paths.get(0);
    }

    /**
     * Compares the blue, green and red bytes (shifts 0, 8, 16) within 12 each and ignores alpha,
     * so JPEG loss does not fail the check.
     */
    static void assertColorNear(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8)
            assertEquals("colour", (expected >> shift) & 0xff, (actual >> shift) & 0xff, 12);
    }
}
