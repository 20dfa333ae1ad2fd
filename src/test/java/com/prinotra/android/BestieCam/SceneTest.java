/*
 * Robolectric tests drive the scene maker the way a user starts it from AppMain, and check the
 * resulting view, its stickers, its tools, the saved file and the share intents. start() runs
 * before each test: it rewrites the server's launch reply, registers the MediaStore provider and
 * launches AppMain. startTour() then builds the tour activity. next() and answer() handle each
 * activity the tour starts for a result, such as the photo picker, the crop screen and the deco
 * pickers. They feed it a reply and then wait, through settle(), for the loading dialog to close.
 * Every helper that reads tour must run after startTour().
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.MediaHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The scene maker's jobs, as a user runs them from AppMain's Scene tour button. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    /**
     * The launch reply must be rewritten before AppStart.launch in start(), or the app would read
     * the unlocked settings and the check on the lock feature would time out.
     */
    @Rule public final AppStart.Server server = new AppStart.Server();
    /**
     * Registered under MediaStore.AUTHORITY, so the app's MediaStore writes land here; savedRows()
     * queries its db and store.file() maps a row's uri to the bytes on disk.
     */
    GalleryTest.Media store;
    AppMain main;
    /**
     * Set only by startTour(), and each call replaces it; next(), answer(), click(int) and touch()
     * all act on whichever tour was built last.
     */
    PTourMaker tour;
    /**
     * The uri handed back from the picker; it is passed on to the crop request, and after Skip the
     * view keeps it as fileUri.
     */
    static final Uri PICKED = Uri.parse("content://media/external_primary/images/media/99");

    @Before
    public void start() throws Exception {
        // the server's share settings lock feature 0 (lock days 0, lock0 1): tests begin behind the lock
        server.s.replies.put("launch", server.s.reply("launch").replaceAll("\"ShareCfg\": \"[^\"]*\"", "\"ShareCfg\": \"0-60-0-50-1-0-0\""));
        // The provider must be in place before AppMain launches, so that every resolver call in
        // the app reaches this store.
        store = Robolectric.setupContentProvider(GalleryTest.Media.class, MediaStore.AUTHORITY);
        main = AppStart.launch(AppStart.PERMISSIONS).get();
        // Waits up to 3000 ms for the share settings to take effect, and fails unless feature 0
        // ends up locked.
        assertTrue(AppStart.settle(() -> AppShare.isFeatureLock(0), 3000));
    }

    /** AppMain's Scene tour button: the scene maker as AppMain starts it. */
    PTourMaker startTour() {
        main.findViewById(ViewIds.btnSceneTour).performClick();
        // The click only records the start intent. Building the activity from that same intent and
        // calling setup() takes it through create, start and resume, as the system would.
        return tour = Robolectric.buildActivity(PTourMaker.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    IntentForResult next() {
        return shadowOf(tour).getNextStartedActivityForResult();
    }

    /**
     * receiveResult matches the request by its intent and calls the tour's result handler;
     * settle() then lets that step's background work finish before the test looks at the view.
     */
    void answer(IntentForResult asked, int code, Intent result) {
        shadowOf(tour).receiveResult(asked.intent, code, result);
        settle();
    }

    /** Lets the worker threads of a step finish: the program shows its loading dialog until they have. */
    static void settle() {
        // The condition is never true, so this call always runs its full 300 ms. That gives a step
        // time to put up its loading dialog before the next call checks whether it is gone.
        AppStart.settle(() -> false, 300);
        AppStart.settle(() -> DlgUtil.loadingDialog == null, 10000);
    }

    /**
     * Builds a picker reply; the type must match the request, e.g. 8 for a scene, 2 for a sticker
     * and 1 for a frame, as the asserts on requests show.
     */
    static Intent deco(int type, String path) {
        return new Intent().putExtra("DecoType", type).putExtra("DecoPath", path);
    }

    /** A tap, then the time its delayed steps and panel animations take. */
    void click(View v) {
        v.performClick();
        // 1200 ms covers the delayed steps and panel animations before settle() checks for
        // background work.
        wait(1200);
        settle();
    }

    void click(int id) {
        click(tour.findViewById(id));
    }

    void touch(int action, float x, float y) {
        // downTime is 0 and metaState is 0; sending the event through the activity lets the view
        // hierarchy route it to the view under (x, y) in window coordinates.
        tour.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    void drag(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The halfway move gives the gesture code two move events, so it sees a real drag rather
        // than a jump.
        touch(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
        AppStart.settle(() -> false, 100);
    }

    static void wait(int ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A person on a see-through background, so the stand-in's cut-out (the photo itself) leaves the scene in view. */
    static Bitmap photo(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Only the left half is painted opaque red; the right half stays transparent. For
        // 2400x1600 the red covers x 0..1199, so the cut-out of the person leaves the scene
        // visible on the right.
        c.clipRect(0, 0, w / 2, h);
        c.drawColor(Color.RED);
        return b;
    }

    /** The user's steps to a scene: pick a photo, skip the crop, choose the first nature scene. */
    ScenePhotoView makeScene() {
        startTour();
        IntentForResult pick = next();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        answer(pick, Activity.RESULT_OK, new Intent().setData(PICKED));
        IntentForResult crop = next();
        assertEquals(CropMaker.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(PICKED, crop.intent.getData());
        assertTrue(crop.intent.getBooleanExtra("HasSkip", false));
        // The photo has to be set before the Skip result is delivered, so it is ready when the
        // tour handles that result.
        CropMaker.setPhoto(photo(2400, 1600));
        answer(crop, Activity.RESULT_OK, new Intent().putExtra("CropAction", "Skip"));
        IntentForResult scene = next();
        // The scene request is marked as required, so the user cannot finish without choosing a
        // scene.
        assertEquals(8, scene.intent.getIntExtra("DecoType", -1));
        assertTrue(scene.intent.getBooleanExtra("DecoMust", false));
        answer(scene, Activity.RESULT_OK, deco(8, "scene_nature/scene01.png"));
        // The scene view is the first child of that container once the scene has been applied.
        return (ScenePhotoView) ((ViewGroup) tour.findViewById(ResourceIds.resIdLowerI1)).getChildAt(0);
    }

    static List<StickerItem> stickers(ScenePhotoView view) throws Exception {
        // Reads the sticker controller's items list through AppStart.field, so the count and the
        // identity of stickers can be checked.
        return (List<StickerItem>) AppStart.field(view.stickTune, "items");
    }

    @Test
    public void startSceneCutsOutThePhotoOverTheChosenScene() {
        startTour();
        // A cancelled first step ends the tour; the second startTour() builds a new activity for
        // the next path.
        answer(next(), Activity.RESULT_CANCELED, null);                   // the picker cancelled
        assertTrue(tour.isFinishing());
        startTour();
        answer(next(), Activity.RESULT_OK, new Intent().setData(PICKED));
        answer(next(), Activity.RESULT_CANCELED, null);                   // the crop cancelled
        assertTrue(tour.isFinishing());

        ScenePhotoView view = makeScene();
        Bitmap shown = view.getPhotoBitmap();
        // The 2400x1600 photo is shown at 1920x1280, a factor of 0.8 that keeps the 3:2 shape.
        assertEquals(1920, shown.getWidth());
        assertEquals(1280, shown.getHeight());
        assertTrue(view.hasObjectBitmap());
        assertEquals(PICKED.toString(), view.fileUri);                       // Skip keeps the photo's uri
        // x 10 falls in the red half of the photo, at any scale.
        assertEquals(Color.RED, shown.getPixel(10, 640));                 // the cut-out
        // x 1910 falls in the transparent half, so the scene's own pixel shows there unchanged.
        assertEquals(0xff3c71f2, shown.getPixel(1910, 640));              // the scene, at full strength
        assertFalse(tour.isFinishing());
    }

    @Test
    public void scenesStickersAndFramesFromPickerAndQuickPanel() throws Exception {
        ScenePhotoView view = makeScene();
        click(ResourceIds.resIdX);
        // The sticker button asks for deco type 2.
        IntentForResult asked = next();
        assertEquals(2, asked.intent.getIntExtra("DecoType", -1));
        answer(asked, Activity.RESULT_OK, deco(2, "deco_love/stick01.png"));
        assertEquals(1, stickers(view).size());

        click(ResourceIds.resIdW);
        asked = next();
        assertEquals(1, asked.intent.getIntExtra("DecoType", -1));
        assertTrue(asked.intent.getBooleanExtra("HasNone", false));
        answer(asked, Activity.RESULT_OK, deco(1, "frame_basic/frame01.png"));
        assertNotNull(view.getDecoFrame());

        // The photo is inserted before the scene picker opens, and its uri string comes back as
        // the DecoPath of a type 8 reply.
        Uri gallery = galleryPhoto(Color.GREEN);
        click(ResourceIds.resIdY);
        asked = next();
        assertTrue(asked.intent.getBooleanExtra("HasGallery", false));
        answer(asked, Activity.RESULT_OK, deco(8, gallery.toString()));
        // The green gallery photo replaces the scene behind the cut-out, at the same point checked
        // in the first test.
        assertEquals(Color.GREEN, view.getPhotoBitmap().getPixel(1910, 640));

        // quick panel: two sticker tabs and "..."; a tab shows its stickers, the last cell is "+"
        ViewGroup tabs = tour.findViewById(ResourceIds.resIdLowerV1);
        assertEquals(3, tabs.getChildCount());
        assertEquals("...", ((Button) tabs.getChildAt(2)).getText().toString());
        RecyclerView list = tour.findViewById(ResourceIds.resIdLowerO1);
        click(tabs.getChildAt(1));
        assertTrue(list.isShown());
        // The tab holds one sticker cell and the trailing "+" cell.
        assertEquals(2, list.getChildCount());
        click(list.getChildAt(0));
        assertEquals(2, stickers(view).size());
        click(list.getChildAt(1));
        asked = next();
        assertEquals(2, asked.intent.getIntExtra("DecoType", -1));
        // "+" opens the full sticker picker on the tab it came from, index 1.
        assertEquals(1, asked.intent.getIntExtra("TabIdx", -1));
        click(tabs.getChildAt(2));
        // "..." opens the picker at a later tab, and the quick list hides.
        assertTrue(next().intent.getIntExtra("TabIdx", -1) >= 2);   // a tab with no quick button
        assertFalse(list.isShown());
        // This button toggles the quick list: shown, hidden, then shown again before the tap
        // below.
        click(ResourceIds.resIdLowerD0);
        assertTrue(list.isShown());
        click(ResourceIds.resIdLowerD0);
        assertFalse(list.isShown());
        click(ResourceIds.resIdLowerD0);
        // A tap at (5, 80) hits no sticker, and it still closes the quick list.
        touch(MotionEvent.ACTION_DOWN, 5, 80);                     // off the photo: no sticker takes the tap
        touch(MotionEvent.ACTION_UP, 5, 80);
        wait(1200);
        assertFalse(list.isShown());

        // stickers: drag the middle to move, an edge to resize, the bottom-right corner to rotate,
        // the top-left corner to remove after the question. Stickers land at random: the move goes
        // toward the canvas middle, so the handles stay off the tool column right of the canvas
        StickerItem s = stickers(view).get(1);
        RectF b = s.copyBounds();
        // Each offset points toward the canvas middle: a centre left of the middle moves +20, one
        // right of it moves -20, and likewise 10 vertically.
        float dx = b.centerX() < view.getWidth() / 2f ? 20 : -20, dy = b.centerY() < view.getHeight() / 2f ? 10 : -10;
        drag(b.centerX(), b.centerY(), dx, dy);
        // A plain move shifts the bounds by exactly the drag offset, within half a pixel.
        assertEquals(b.left + dx, s.copyBounds().left, 0.5);
        assertEquals(b.top + dy, s.copyBounds().top, 0.5);
        b = s.copyBounds();
        drag(b.right, b.centerY(), 16, 0);
        // A 16 px drag on the right edge must widen the sticker by more than 10 px.
        assertTrue(s.copyBounds().width() > b.width() + 10);
        b = s.copyBounds();
        drag(b.right, b.bottom, -30, 20);
        // The delta of 1 means the rotation must differ from 0 by more than one degree.
        assertNotEquals(0, s.rotation, 1);
        b = s.copyBounds();
        // A zero-length drag on the top-left handle acts as a tap, which asks before removing.
        drag(b.left, b.top, 0, 0);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(ResourceIds.btnOk).performClick();
        assertEquals(1, stickers(view).size());
        assertFalse(stickers(view).contains(s));
    }

    @Test
    public void toolsMoveTrimScaleAndScaleDownBehindTheRateLock() {
        ScenePhotoView view = makeScene();
        ViewGroup tools = tour.findViewById(ResourceIds.resIdLowerN1);   // Move, Trim, Scale up, Scale down
        click(tools.getChildAt(1));
        // Trim switches the scene type to crop-end; a second tap switches it back to sketch.
        assertEquals(AppHelper.scTypeCropEnd, view.getSceneType());
        click(tools.getChildAt(1));
        assertEquals(AppHelper.scTypeSketch, view.getSceneType());
        float scale = view.getScale();
        click(tools.getChildAt(2));
        // Scale up multiplies the scale by 1.25, e.g. 1.0 becomes 1.25.
        assertEquals(scale * 1.25f, view.getScale(), 0.001);

        click(tools.getChildAt(0));
        assertTrue(view.isEditMode());
        RectF cut = view.getObjRect();
        RectF shown = view.getShowRect();
        drag(shown.centerX(), shown.centerY(), 30, 0);
        // In edit mode, a 30 px drag on the shown cut-out moves its rect by more than 10 px.
        assertTrue(view.getObjRect().left > cut.left + 10);
        cut = view.getObjRect();
        click(tools.getChildAt(2));
        assertTrue(view.getObjRect().width() > cut.width());

        // Scale down is locked by the share settings: the rate dialog, and Rate unlocks it
        cut = view.getObjRect();
        // The button's background resource shows the lock state; after Rate it changes to the
        // other resource.
        assertEquals(IdResIds.ID_LOWER_S, shadowOf(tools.getChildAt(3).getBackground()).getCreatedFromResId());
        click(tools.getChildAt(3));
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // While locked, the tap only shows the dialog; the cut-out keeps its size.
        assertEquals(cut, view.getObjRect());
        rate.findViewById(ResId.rateShareRateButton).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(tour).getNextStartedActivity().getAction());
        // The lock clears at once, although the app only opened a view intent and got no answer
        // back.
        assertFalse(AppShare.isFeatureLock(0));
        assertEquals(IdResIds.ID_LOWER_Q, shadowOf(tools.getChildAt(3).getBackground()).getCreatedFromResId());
        click(tools.getChildAt(3));
        assertTrue(view.getObjRect().width() < cut.width());
    }

    @Test
    public void saveWritesOneJpegToDcimAndShares() throws Exception {
        makeScene();
        View overlay = tour.findViewById(ResourceIds.resIdLowerP1);
        click(ResourceIds.resIdLowerH0);
        // Saving runs in the background; the overlay appears when it finishes, which is polled for
        // up to 3000 ms.
        assertTrue(AppStart.settle(overlay::isShown, 3000));
        Dialog savedDialog = ShadowDialog.getLatestDialog();
        wait(3000);                                         // its close button comes after 3 s
        click(savedDialog.findViewById(ResourceIds.resIdLowerO));
        assertFalse(savedDialog.isShowing());
        assertEquals("Album: /DCIM/BestieCam", ((TextView) tour.findViewById(ResourceIds.resIdQ1)).getText().toString());
        Cursor c = savedRows();
        String name = c.getString(1);
        // The name is passed as the message, so a failure shows the actual name.
        assertTrue(name, name.matches("WPhoto_\\d{12}\\.jpg"));
        assertEquals("DCIM/BestieCam", c.getString(2));
        // An is_pending of 0 means the row was released after its bytes were written.
        assertEquals(0, c.getInt(3));
        Uri first = ContentUris.withAppendedId(MediaHelper.contentUri, c.getLong(0));
        byte[] jpeg = Files.readAllBytes(store.file(first).toPath());
        // The first two bytes, read big-endian, must be the JPEG start marker 0xFFD8.
        assertEquals(0xFFD8, ((jpeg[0] & 0xff) << 8) | (jpeg[1] & 0xff));
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1920, saved.getWidth());
        // JPEG is lossy, so the colours are compared within a tolerance rather than exactly.
        assertNear(Color.RED, saved.getPixel(10, 640));
        assertNear(0xff3c71f2, saved.getPixel(1910, 640));

        // the saved overlay's buttons: Instagram (the store page when it is missing), share
        click(ResourceIds.resIdLowerR0);
        // With no Instagram app in the sandbox, the button opens its store page instead.
        assertEquals("market://details?id=com.instagram.android", shadowOf(tour).getNextStartedActivity().getDataString());
        click(ResourceIds.resIdLowerS0);
        // The share stream is the uri of the row that was just saved.
        assertEquals(first, sharedStream());

        // back to editing, a new sticker, Save again: the one photo is replaced
        click(ResourceIds.resIdLowerN0);
        click(ResourceIds.resIdX);
        answer(next(), Activity.RESULT_OK, deco(2, "deco_love/stick01.png"));
        click(ResourceIds.resIdLowerL0);                   // Share saves first, then the chooser
        c = savedRows();
        // savedRows() still finds exactly one row with the same name: the second save replaced the
        // first rather than adding a file.
        assertEquals(name, c.getString(1));
        Uri second = ContentUris.withAppendedId(MediaHelper.contentUri, c.getLong(0));
        // The added sticker changes the encoded bytes, which shows the file was rewritten.
        assertFalse(Arrays.equals(jpeg, Files.readAllBytes(store.file(second).toPath())));
        assertEquals(second, sharedStream());

        // Back with changes asks: Cancel stays, Save and exit saves again and leaves
        click(ResourceIds.resIdX);
        answer(next(), Activity.RESULT_OK, deco(2, "deco_love/stick02.png"));
        click(ResourceIds.resIdV1);
        Dialog ask = ShadowDialog.getLatestDialog();
        // Cancel closes the question and leaves the tour open.
        click(ask.findViewById(ResourceIds.resIdB));
        assertFalse(ask.isShowing());
        assertFalse(tour.isFinishing());
        click(ResourceIds.resIdV1);
        // Save and exit saves the new sticker, then the tour finishes and shows the saved toast.
        click(ShadowDialog.getLatestDialog().findViewById(ResourceIds.resIdLowerB0));
        assertTrue(AppStart.settle(tour::isFinishing, 3000));
        assertEquals(tour.getString(ResourceIdTable.resourceIdC0), ShadowToast.getTextOfLatestToast());
        // Even after a third save, exactly one app photo remains.
        savedRows();
    }

    /** The app's photos in the MediaStore stand-in: exactly one, on its row. */
    Cursor savedRows() {
        // The column order fixes the indices the callers read: 0 is the id, 1 the name, 2 the path
        // and 3 is_pending.
        Cursor c = store.db.query("images", new String[]{"_id", "_display_name", "relative_path", "is_pending"},
                "_display_name LIKE 'WPhoto%'", null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        return c;
    }

    Uri sharedStream() {
        Intent chooser = shadowOf(tour).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent under EXTRA_INTENT, and the image uri sits in
        // that inner intent's EXTRA_STREAM.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    static void assertNear(int expected, int actual) {
        // Sums the absolute differences of red, green and blue and ignores alpha; e.g. channel
        // offsets of 5, 5 and 5 sum to 15 and pass, while 6, 6 and 4 sum to 16 and fail.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected)
                - Color.green(actual)) + Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    /** A photo another app saved, as the system picker hands it to the scene picker's Gallery item. */
    Uri galleryPhoto(int color) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "gallery.png");
        v.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
        // The row goes into the external primary volume under DCIM/Camera, so its name does not
        // match the WPhoto filter in savedRows().
        Uri uri = main.getContentResolver().insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), v);
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // Try-with-resources closes the stream, so the PNG bytes are complete before the uri is
        // handed to the picker reply.
        try (OutputStream os = main.getContentResolver().openOutputStream(uri)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return uri;
    }
}
