/*
 * Drives the crop screen and the decor picker under Robolectric, building each activity from an
 * Intent with the extras its caller sends, then reading the result code, the result Intent and the
 * static photo handoff. openCrop and openPicker build and start the activity; cropView, touch,
 * tapItem and assertPicked reach into it or check its answer. Every test launches AppMain first,
 * because both open helpers build their Intents from the main field. The Server rule holds the
 * replies that the app's launch request reads, and the last test changes one of them.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The crop screen and the decor picker, opened with the Intents their callers send. */
@RunWith(RobolectricTestRunner.class)
public class CropDecorTest {
    /**
     * JUnit builds a fresh test instance for each test method, so every test gets its own rule and
     * reply table.
     */
    @Rule public final AppStart.Server server = new AppStart.Server();
    /**
     * Must be set before openCrop or openPicker, which use it as the Intent's context and for the
     * cache directory.
     */
    AppMain main;

    /** The Intent of BeautyEditor's Crop (tool 1) and Rotate (tool 2), or PTourMaker's crop (tool 3, with Skip). */
    CropMaker openCrop(Bitmap photo, int tool) throws Exception {
        // Only tool 3 asks for the Skip button.
        Intent intent = new Intent(main, CropMaker.class).putExtra("ShowTitle", "Crop")
                .putExtra("HasSkip", tool == 3).putExtra("ShowTool", tool);
        // Tools 1 and 2 hand the bitmap over through CropMaker's static slot before the activity
        // starts; tool 3 must instead be decoded by CropMaker from the Intent's Uri.
        if (tool != 3)
            CropMaker.setPhoto(photo);
        else { // the scene maker sends the picked photo's Uri
            File f = new File(main.getCacheDir(), "picked.png");
            // Lossless PNG at quality 100, so decoded pixels keep the exact colours the assertions
            // compare.
            try (FileOutputStream out = new FileOutputStream(f)) { photo.compress(Bitmap.CompressFormat.PNG, 100, out); }
            intent.setData(Uri.fromFile(f));
        }
        // The photo may still be loading when setup() returns, so the next line waits until the
        // crop view holds a bitmap and fails the test if AppStart.settle reports false.
        CropMaker crop = Robolectric.buildActivity(CropMaker.class, intent).setup().get();
        assertTrue(AppStart.settle(() -> cropView(crop).getPhotoBitmap() != null, 3000));
        return crop;
    }

    static CropView cropView(CropMaker crop) {
        // The CropView is taken as the container's first child; any other first child would break
        // the cast.
        return (CropView) ((ViewGroup) crop.findViewById(R.id.crop_container)).getChildAt(0);
    }

    /** A touch at a point of the photo, in its pixels, mapped to the view as the user sees it. */
    static void touch(CropView view, int action, float px, float py) {
        float[] p = {px, py};
        // Maps photo pixels to view coordinates, so callers can name points in the photo no matter
        // how the view scales or offsets it.
        view.getViewMatrix().mapPoints(p);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p[0], p[1], 0));
    }

    @Test
    public void cropSetsAspectMovesAndSizesFrameAndReturnsCroppedPhoto() throws Exception {
        main = AppStart.launch(AppStart.PERMISSIONS).get();
        // The pixels form four known blocks: yellow for x < 300 and y < 200, red for x < 300 and y
        // >= 200, green for x >= 300 and y < 200, black for the rest.
        Bitmap src = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 300; y++)
                src.setPixel(x, y, Color.rgb(x < 300 ? 255 : 0, y < 200 ? 255 : 0, 0));
        CropMaker crop = openCrop(src, 1);
        CropView view = cropView(crop);
        // With no aspect chosen, the frame starts as the whole 400x300 photo.
        assertEquals(new Rect(0, 0, 400, 300), view.getCropRect());
        crop.findViewById(R.id.btn_aspect_3).performClick();
        // The third aspect button gives a 300x300 square centred across the width: (400 - 300) / 2
        // = 50 on each side, full height.
        assertEquals(new Rect(50, 0, 350, 300), view.getCropRect());
        // shown: the photo inside the frame, darkened outside it
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        float[] in = {200, 100}, out = {20, 100};
        view.getViewMatrix().mapPoints(in);
        view.getViewMatrix().mapPoints(out);
        assertEquals(Color.YELLOW, shot.getPixel((int) in[0], (int) in[1]));
        // Photo point (20, 100) is yellow in the photo but lies left of x = 50, outside the frame,
        // so its drawn red channel must fall below 128 from the darkening.
        assertTrue(Color.red(shot.getPixel((int) out[0], (int) out[1])) < 128);
        // drag the frame right, then its top-left corner inwards
        touch(view, MotionEvent.ACTION_DOWN, 200, 150);
        touch(view, MotionEvent.ACTION_MOVE, 300, 150);
        touch(view, MotionEvent.ACTION_UP, 300, 150);
        // A +100 drag would move 50..350 to 150..450; the frame is held inside the photo, so it
        // stops at 100..400.
        assertEquals(new Rect(100, 0, 400, 300), view.getCropRect());
        touch(view, MotionEvent.ACTION_DOWN, 100, 0);
        touch(view, MotionEvent.ACTION_MOVE, 200, 120);
        touch(view, MotionEvent.ACTION_UP, 200, 120);
        // The corner moved by (+100, +120), but the expected frame moved it by 100 on both axes,
        // keeping the frame square at 200x200.
        assertEquals(new Rect(200, 100, 400, 300), view.getCropRect());

        crop.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertEquals("Crop", shadowOf(crop).getResultIntent().getStringExtra("CropAction"));
        // The result is photo rect (200,100)-(400,300): (0,0) maps to photo (200,100), yellow;
        // (150,50) to (350,150), green; (50,150) to (250,250), red; (199,199) to (399,299), black.
        Bitmap out1 = CropMaker.getClearPhoto();
        assertEquals(200, out1.getWidth());
        assertEquals(200, out1.getHeight());
        assertEquals(Color.YELLOW, out1.getPixel(0, 0));
        assertEquals(Color.GREEN, out1.getPixel(150, 50));
        assertEquals(Color.RED, out1.getPixel(50, 150));
        assertEquals(Color.BLACK, out1.getPixel(199, 199));
        // The handoff is read once: a second call right after gives null.
        assertNull(CropMaker.getClearPhoto());

        // the scene maker's crop: Skip, and Back
        crop = openCrop(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 3);
        // Skip returns the photo uncropped, still 40 wide, through the same static slot even
        // though it arrived as a Uri.
        crop.findViewById(R.id.btn_skip).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertEquals("Skip", shadowOf(crop).getResultIntent().getStringExtra("CropAction"));
        assertEquals(40, CropMaker.getClearPhoto().getWidth());
        crop = openCrop(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 3);
        crop.findViewById(R.id.btn_back).performClick();
        // Back finishes with RESULT_CANCELED and sets no result Intent.
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertNull(shadowOf(crop).getResultIntent());
    }

    @Test
    public void rotateAndFlipTurnThePhotoAndConfirmReturnsIt() throws Exception {
        main = AppStart.launch(AppStart.PERMISSIONS).get();
        Bitmap src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.WHITE);
        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 10; y++)
                src.setPixel(x, y, Color.RED);
        // An immutable copy, so the rotate and flip steps are checked on a bitmap that cannot be
        // changed in place.
        CropMaker crop = openCrop(src.copy(Bitmap.Config.ARGB_8888, false), 2);
        CropView view = cropView(crop);
        crop.findViewById(R.id.btn_rotate_right).performClick();
        Bitmap shown = view.getPhotoBitmap();
        // Rotating right turns 40x20 into 20x40; the red block at x 0..9, y 0..9 moves to x = 19 -
        // y, y = x, that is x 10..19, y 0..9, so (15,5) is red and (5,5) white.
        assertEquals(20, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(15, 5));
        assertEquals(Color.WHITE, shown.getPixel(5, 5));
        crop.findViewById(R.id.btn_rotate_left).performClick();
        assertEquals(Color.RED, view.getPhotoBitmap().getPixel(5, 5));
        crop.findViewById(R.id.btn_flip_h).performClick();
        crop.findViewById(R.id.btn_flip_v).performClick();

        // After left rotation undoes the right one, the two flips carry the red block from the
        // top-left corner to x 30..39, y 10..19, which the checks below read at (35,15).
        crop.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertEquals("Crop", shadowOf(crop).getResultIntent().getStringExtra("CropAction"));
        Bitmap out = CropMaker.getClearPhoto();
        assertEquals(40, out.getWidth());
        assertEquals(Color.RED, out.getPixel(35, 15));
        assertEquals(Color.WHITE, out.getPixel(5, 5));
    }

    /** The Intent of BeautyCamera's sticker (3) and frame (1) buttons, and of PTourMaker's pickers (TabIdx -1). */
    DecorPicker openPicker(int type, boolean hasNone, String... extra) {
        Intent intent = new Intent(main, DecorPicker.class).putExtra("DecoType", type)
                .putExtra("HasNone", hasNone).putExtra("TabIdx", -1);
        // Each extra name becomes a boolean flag set to true, such as HasGallery.
        for (String e : extra)
            intent.putExtra(e, true);
        DecorPicker picker = Robolectric.buildActivity(DecorPicker.class, intent).setup().get();
        // The condition never holds, so this only lets 300 ms of pending work run before the test
        // reaches for tabs and list items.
        AppStart.settle(() -> false, 300);
        return picker;
    }

    static void tapItem(DecorPicker picker, int position) {
        RecyclerView list = picker.findViewById(IDS.recyclerView);
        // findViewHolderForAdapterPosition returns null for an item that is not laid out, so the
        // position must be on screen.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static void assertPicked(DecorPicker picker, int code, int type, String path, int idx, int tab) {
        Intent r = shadowOf(picker).getResultIntent();
        assertEquals(code, shadowOf(picker).getResultCode());
        // -9 is only the default, so an expected -9 for idx or tab means the result carries no
        // such extra; a null path means no DecoPath.
        assertEquals(type, r.getIntExtra("DecoType", -9));
        assertEquals(path, r.getStringExtra("DecoPath"));
        assertEquals(idx, r.getIntExtra("DecoIdx", -9));
        assertEquals(tab, r.getIntExtra("DecoTab", -9));
    }

    @Test
    public void pickerShowsTypeTabsOnLastTabAndReturnsThePick() {
        main = AppStart.launch(AppStart.PERMISSIONS).get();
        DecorPicker picker = openPicker(3, true);
        ViewGroup tabs = picker.findViewById(IDS.tabContainer);
        // Type 3 with HasNone shows four tabs, the third labelled as the hat and bow tab.
        assertEquals(4, tabs.getChildCount());
        assertEquals(main.getString(R.string.tab_hatbow), ((Button) tabs.getChildAt(2)).getText().toString());
        tabs.getChildAt(2).performClick();
        AppStart.settle(() -> false, 200);
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back cancels but still reports the type and the tab last shown, 2.
        assertPicked(picker, Activity.RESULT_CANCELED, 3, null, -9, 2);

        picker = openPicker(3, true);
        tapItem(picker, 2);
        // Reopened, the picker starts on tab 2, where it was left, and item 2 comes back as that
        // tab's second face file.
        assertPicked(picker, Activity.RESULT_OK, 3, "facy_hatbow/facy02.png", 2, 2);
        picker = openPicker(1, true);
        picker.findViewById(IDS.cancelButton).performClick();
        // Cancel on a frame picker reports tab 0 and no item.
        assertPicked(picker, Activity.RESULT_CANCELED, 1, null, -9, 0);

        // the scene maker's scene button: Gallery opens the system picker and returns its Uri
        picker = openPicker(8, false, "HasGallery");
        tapItem(picker, 0);
        // With HasGallery, item 0 asks the system document picker for a file instead of returning
        // an item.
        ShadowActivity.IntentForResult asked = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(picker).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The picked Uri is returned as the DecoPath with idx -1 and tab 0.
        assertPicked(picker, Activity.RESULT_OK, 8, photo.toString(), -1, 0);

        picker = openPicker(-1, false);
        // An unknown type shows the invalid-type toast and closes the picker.
        assertEquals(main.getString(StringIds.invalidTypeMsg), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void launchReplySetsDecorTabsAndOnlineItemsComeFirst() {
        AppStart.launch(AppStart.PERMISSIONS); // the first run, where DecorMgr resets its settings
        // The assertions below show the effect of these two values: type 2's tabs become deco_xmas
        // then deco_love, and an online face file is fetched.
        server.s.replies.put("launch", "{\"DcrCfg\": \"2|0|1|0\", \"StiCfg\": \"2|xmas-love|xmas-love|1\"}");
        main = AppStart.launch(AppStart.PERMISSIONS).get();
        String[] sticker = {"deco_xmas", "deco_love"};
        // Waits for both the download of the online face file and the new sticker tabs, for at
        // most 3000 ms.
        assertTrue(AppStart.settle(() -> server.s.log.contains("file=/files/decor/facy_online02.png")
                && Arrays.equals(sticker, DecorMgr.getTabs(2, true)), 3000));

        DecorPicker picker = openPicker(2, false);
        ViewGroup tabs = picker.findViewById(IDS.tabContainer);
        assertEquals(main.getString(R.string.tab_xmas), ((Button) tabs.getChildAt(0)).getText().toString());
        tapItem(picker, 0);
        // The first tab is labelled xmas, yet item 0 as the list opens comes back as deco_love's
        // first sticker on tab 1.
        assertPicked(picker, Activity.RESULT_OK, 2, "deco_love/stick01.png", 0, 1);

        picker = openPicker(3, true);
        tapItem(picker, 0);
        String path = shadowOf(picker).getResultIntent().getStringExtra("DecoPath");
        // Item 0 of the face list is a downloaded file under decor/Facy, and it must be on disk
        // and not empty.
        assertTrue(path, path.matches(".*/decor/Facy/facy_online0[12].png"));
        assertTrue(new java.io.File(path).length() > 0);
    }
}
