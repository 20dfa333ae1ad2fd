/*
 * Drives BeautyEditor under Robolectric on a 240x160 photo that is grey on its left half and blue
 * on its right, opened through AppMain's Editor button with the editor's gallery request answered
 * by a file Uri. Helpers synthesise taps on tool strips, seek-bar drags, one-finger drags and
 * two-finger pinches as MotionEvents, and each ends by calling idle so that later assertions see
 * the finished edit. Pixels are read from the editor's working bitmap either by photo coordinates
 * or through the inverse view matrix from window points. The tests cover loading and its failures,
 * beauty and retouch tools, crop and rotate through CropMaker's static photo slot, drawing and
 * colour adjustments, and apply, cancel, undo, compare, zoom and pan.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorToolsTest {
    /**
     * Fully opaque, and the photo is saved as PNG, so exact equality with loaded pixels holds.
     */
    static final int GREY = 0xFF808080, BLUE = 0xFF4060A0;
    @Rule public final AppStart.Server server = new AppStart.Server();
    AppMain main;

    /**
     * Every test starts with AppMain launched, because openEditor clicks its Editor button.
     */
    @Before
    public void start() throws Exception {
        main = AppStart.launch(AppStart.PERMISSIONS).get();
    }

    /** A 240x160 PNG photo: grey left half, blue right half. */
    static Uri photo() throws Exception {
        Bitmap b = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        b.eraseColor(GREY);
        // Columns 120..239 are blue, so x = 120 is the boundary between the halves.
        for (int y = 0; y < 160; y++) for (int x = 120; x < 240; x++) b.setPixel(x, y, BLUE);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return Uri.fromFile(f);
    }

    BeautyEditor ed;

    /** The Editor button of AppMain, then the gallery picker answered with the photo. */
    void openEditor() throws Exception {
        main.findViewById(ViewIds.btnEditor).performClick();
        ed = Robolectric.buildActivity(BeautyEditor.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(ed).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        shadowOf(ed).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo()));
        assertTrue(AppStart.settle(() -> ed.canvasView.getPhotoBitmap() != null, 3000));
        idle();
    }

    void idle() {
        // First lets 250 ms of queued work run, since the condition never holds, then waits up to
        // 3000 ms for the loading dialog to close.
        AppStart.settle(() -> false, 250);
        AppStart.settle(() -> DlgUtil.loadingDialog == null, 3000);
    }

    void click(int id) {
        ed.findViewById(id).performClick();
        idle();
    }

    /** Taps the i-th cell of the open tool's strip. */
    void item(int i) {
        ((ViewGroup) ed.findViewById(ResourceIds.itemContainer)).getChildAt(i).performClick();
        idle();
    }

    static MotionEvent ev(int action, float x, float y) {
        // Time 0 and no meta state; the helpers only need the action and the point.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** Drags the seek bar's thumb to the given value, as a finger does. */
    void seek(int value) {
        SeekBar sb = ed.findViewById(ResourceIds.seekBar);
        float w = sb.getWidth() - sb.getPaddingLeft() - sb.getPaddingRight(), y = sb.getHeight() / 2f;
        // The finger goes down on the thumb's current place, computed as progress / 100 of the
        // track, so the bar sees a drag rather than a jump; this mapping assumes a maximum of 100.
        sb.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, sb.getPaddingLeft() + sb.getProgress() / 100f * w, y));
        sb.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, sb.getPaddingLeft() + value / 100f * w, y));
        sb.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, sb.getPaddingLeft() + value / 100f * w, y));
        // The finger must land exactly on the asked value, or the test fails before waiting.
        assertEquals(value, sb.getProgress());
        idle();
    }

    /** One finger across the canvas, in window coordinates. */
    void drag(float x1, float y1, float x2, float y2) {
        ed.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, x1, y1));
        // Ten evenly spaced moves, so tools that work along the path get points between the ends.
        for (int i = 1; i <= 10; i++)
            ed.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10));
        ed.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, x2, y2));
        idle();
    }

    int px(int x, int y) {
        return ed.canvasView.getPhotoBitmap().getPixel(x, y);
    }

    /** Two fingers: the first stays at (x, y), the second moves along the row from spacing d1 to d2. */
    void pinch(float x, float y, float d1, float d2) {
        ed.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, x, y));
        // The second finger goes down as pointer index 1, carried in the action's pointer-index
        // bits.
        ed.dispatchTouchEvent(ev2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + d1));
        for (int i = 1; i <= 5; i++)
            ed.dispatchTouchEvent(ev2(MotionEvent.ACTION_MOVE, x, y, x + d1 + (d2 - d1) * i / 5));
        // The second finger lifts before the first, mirroring the order of the downs.
        ed.dispatchTouchEvent(ev2(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + d2));
        ed.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, x, y));
        idle();
    }

    /**
     * Both pointers share the row y: ids 0 and 1, both fingers, the first at x and the second at
     * x2, sent as touchscreen input.
     */
    static MotionEvent ev2(int action, float x, float y, float x2) {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i].x = i == 0 ? x : x2;
            pc[i].y = y;
        }
        return MotionEvent.obtain(0, 0, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** The photo pixel under a window point. */
    int pxAt(float x, float y) {
        // Reuses the other editor test's mapping: window point through the inverted view matrix to
        // a photo pixel.
        return EditorDecorTest.photoPixel(ed, x, y);
    }

    boolean undoLive() {
        ImageButton undo = ed.findViewById(ResourceIds.btnUndo);
        // The undo button counts as live only when its tint multiplies by rgb(211, 32, 122); any
        // other multiply colour means no step to undo.
        return ((LightingColorFilter) undo.getColorFilter()).getColorMultiply() == Color.rgb(211, 32, 122);
    }

    static void near(int expected, int actual) {
        // Compares all four channels, alpha included, within 1 each.
        for (int s = 0; s < 32; s += 8)
            assertEquals(Integer.toHexString(actual), (expected >> s) & 255, (actual >> s) & 255, 1);
    }

    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void openPhotoFromEditorButton() throws Exception {
        // A static field keeps whatever an earlier test in the same process left, so it is reset
        // to get the first-launch sparkles.
        BeautyEditor.firstLaunch = true;   // as in a fresh process
        openEditor();
        assertEquals(GREY, px(10, 10));
        assertEquals(BLUE, px(200, 150));
        assertTrue(ed.findViewById(ResourceIds.beautyPanel).isShown());
        assertNotNull(ed.canvasView.twinkleAnim);   // the first-launch sparkles
    }

    @Test
    public void openPhotoFailuresCloseTheEditor() {
        // NEW, and the picker cancelled: the editor closes
        BeautyEditor picking = Robolectric.buildActivity(BeautyEditor.class, new Intent().putExtra("CoMode", "NEW")).setup().get();
        // With no photo chosen, the picker cancelled with null data closes the editor.
        shadowOf(picking).receiveResult(shadowOf(picking).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(picking.isFinishing());

        // a photo that can't be read: the load-failed message, and the editor closes
        Uri bad = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.jpg"));
        BeautyEditor failed = Robolectric.buildActivity(BeautyEditor.class, new Intent().putExtra("CoMode", "EDIT").setData(bad)).setup().get();
        // A file that does not exist cannot be read, so the editor shows the load-failed toast and
        // closes, checked within 3000 ms.
        assertTrue(AppStart.settle(failed::isFinishing, 3000));
        assertEquals(failed.getString(ResourceIdTable.loadFailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beautyTools() throws Exception {
        openEditor();
        TwinkleAnim twinkle = ed.canvasView.twinkleAnim;
        click(ResourceIds.btnBeautyAuto);                 // presets: the pick sparkles when done
        item(2);
        seek(60);
        // Choosing a preset and moving its slider starts a new sparkle animation, so the object
        // differs from the one seen at load.
        assertNotSame(twinkle, ed.canvasView.twinkleAnim);
        click(ResourceIds.btnEditApply);

        click(ResourceIds.btnBeautySmooth);               // each of the three sliders keeps its value
        item(1);
        // Each of the smoothing tool's three sliders keeps its own value: the second starts at 30,
        // the third at 0, and the first shows 70 again after switching back.
        assertEquals(30, ed.getSeekProgress());
        item(0);
        seek(70);
        item(2);
        assertEquals(0, ed.getSeekProgress());
        item(0);
        assertEquals(70, ed.getSeekProgress());
        click(ResourceIds.btnEditApply);

        click(ResourceIds.btnBeautyFlesh);
        item(1);
        seek(80);
        click(ResourceIds.btnEditApply);

        click(ResourceIds.btnTool12);                     // face reshape: help, then the level
        item(0);
        // The first item opens a tips dialog whose title ends with the face reshape caption.
        assertTrue(dialogText(ResourceIds.tipsTitle).endsWith(ed.getString(ResourceIdTable.faceReshapeTitle)));
        seek(5);
        click(ResourceIds.btnEditApply);

        // slim, blemish, whiten, darken, lighten, heal: a drag edits, undo takes it back
        int[] tools = {ResourceIds.btnTool13, ResourceIds.btnTool14, ResourceIds.btnTool15, ResourceIds.btnTool16, ResourceIds.btnTool17, ResourceIds.btnTool18};
        // Each tool must make undo live after a drag, clear it after one undo, and return to mode
        // 0 on Apply.
        for (int t : tools) {
            click(t);
            drag(80, 200, 200, 230);
            assertTrue("tool " + ed.currentMode, undoLive());
            click(ResourceIds.btnUndo);
            assertFalse("tool " + ed.currentMode, undoLive());
            click(ResourceIds.btnEditApply);
            assertEquals(0, ed.currentMode);
        }

        click(ResourceIds.btnTool19);                     // taller: the band (rows 80-120) grows by 20%
        seek(20);
        click(ResourceIds.btnEditApply);
        // The band of rows 80..120 is 40 rows; growing it by 20% adds 8, so 160 + 8 = 168 rows,
        // with the bottom-left still grey and the top-right still blue.
        assertEquals(168, ed.canvasView.getPhotoHeight());
        assertEquals(GREY, px(10, 167));
        assertEquals(BLUE, px(200, 0));
    }

    @Test
    public void cropAndRotate() throws Exception {
        openEditor();
        Bitmap shown = ed.canvasView.getPhotoBitmap();
        click(ResourceIds.btnCrop);
        ShadowActivity.IntentForResult crop = shadowOf(ed).getNextStartedActivityForResult();
        assertEquals(CropMaker.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(1, crop.intent.getIntExtra("ShowTool", 0));
        // The editor hands over the very bitmap it shows, not a copy.
        assertSame(shown, CropMaker.photo);
        // CropMaker's answer: the photo cropped to its blue half
        CropMaker.setPhoto(Bitmap.createBitmap(shown, 120, 0, 120, 160));
        shadowOf(ed).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("CropAction", "Crop"));
        idle();
        assertEquals(120, ed.canvasView.getPhotoWidth());
        assertEquals(BLUE, px(10, 10));
        click(ResourceIds.btnAdjust);                     // tools start from the cropped photo
        click(ResourceIds.btnEditCancel);
        // Cancelling a tool goes back to the cropped photo, so the crop became the tools' starting
        // point.
        assertEquals(BLUE, px(10, 10));

        click(ResourceIds.btnRotate);                     // cancelled: the photo stays
        ShadowActivity.IntentForResult rotate = shadowOf(ed).getNextStartedActivityForResult();
        assertEquals(2, rotate.intent.getIntExtra("ShowTool", 0));
        Bitmap cropped = ed.canvasView.getPhotoBitmap();
        shadowOf(ed).receiveResult(rotate.intent, Activity.RESULT_CANCELED, null);
        // A cancelled rotate leaves the same bitmap object in place.
        assertSame(cropped, ed.canvasView.getPhotoBitmap());

        click(ResourceIds.btnRotate);                     // turned a quarter
        rotate = shadowOf(ed).getNextStartedActivityForResult();
        Matrix quarter = new Matrix();
        quarter.setRotate(90);
        // A quarter turn of the 120x160 crop gives 160x120, which the editor must take as its new
        // size.
        CropMaker.setPhoto(Bitmap.createBitmap(CropMaker.photo, 0, 0, 120, 160, quarter, false));
        shadowOf(ed).receiveResult(rotate.intent, Activity.RESULT_OK, new Intent().putExtra("CropAction", "Crop"));
        idle();
        assertEquals(160, ed.canvasView.getPhotoWidth());
        assertEquals(120, ed.canvasView.getPhotoHeight());
    }

    @Test
    public void drawAdjustSharpenFocus() throws Exception {
        openEditor();
        click(ResourceIds.btnDraw);
        item(0);                                          // pen style: normal
        // The pen style list opens as an alert dialog; its first entry is the normal pen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        item(1);                                          // colour: a shade picked, then Select
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        View picker = ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        picker.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 255, 100));
        picker.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 255, 100));
        picker.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 200, 185));
        picker.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 200, 185));
        // The shade the colour picker touches above should give.
        int red = 0xFF800202;
        seek(80);                                         // width 20 px on screen, 15 on the photo
        // Window row 200 maps to photo row 54; a 15-pixel pen spans about rows 47 to 61, so rows
        // 54 and 60 are painted and row 64 is not, on both halves.
        drag(40, 200, 280, 200);                          // photo row 54
        click(ResourceIds.btnEditApply);
        assertEquals(red, px(60, 54));
        assertEquals(red, px(180, 60));
        assertEquals(GREY, px(60, 64));

        click(ResourceIds.btnAdjust);                     // brightness +64 shows live, hue keeps its slider
        seek(75);
        Bitmap shot = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        ed.canvasView.draw(new Canvas(shot));
        // Brightness +64 turns grey 0x80 into 0x80 + 0x40 = 0xC0 in the live view before Apply.
        near(0xFFC0C0C0, shot.getPixel(40, 300));
        item(1);                                          // contrast at its lowest greys both halves alike, never inverts
        seek(0);
        ed.canvasView.draw(new Canvas(shot));
        // At the lowest contrast the grey and blue halves must draw as the same colour.
        assertEquals(shot.getPixel(40, 300), shot.getPixel(280, 300));
        // Contrast goes back to 50 so that only brightness is left in the applied result.
        seek(50);
        item(3);
        seek(60);
        item(0);
        // The brightness and hue sliders each keep their own value when the tool switches between
        // them.
        assertEquals(75, ed.getSeekProgress());
        item(3);
        assertEquals(60, ed.getSeekProgress());
        click(ResourceIds.btnEditApply);
        // Photo (30,120) is on the grey half away from the stroke, so it shows the brightness step
        // alone.
        near(0xFFC0C0C0, px(30, 120));
        // The stroke colour after adjusting, used as the reference for the next tools.
        int stroke = px(60, 54);

        click(ResourceIds.btnFrame);                      // sharpen: tips, then the level
        item(0);
        assertTrue(dialogText(ResourceIds.tipsTitle).endsWith(ed.getString(R.string.decor_caption_sharpen)));
        seek(70);
        click(ResourceIds.btnEditApply);
        // The inside of the stroke is one flat colour and must come through sharpening unchanged.
        assertEquals(stroke, px(60, 54));

        click(ResourceIds.btnFocus);                      // focus blur: rectangle, level, inverted
        // The focus tool shows the redo button, which here inverts the focus area rather than
        // redoing a step.
        assertTrue(ed.findViewById(ResourceIds.btnRedo).isShown());
        item(1);
        seek(30);
        click(ResourceIds.btnRedo);
        click(ResourceIds.btnEditApply);
        // The stroke pixel must still equal its colour after the focus blur is applied.
        assertEquals(stroke, px(60, 54));

        click(ResourceIds.btnFocus2);                     // focus 2: Apply outlines the spot in white
        seek(100);
        click(ResourceIds.btnEditApply);
        // At level 100, Apply leaves a white outline that crosses photo (48,100), while (100,100)
        // keeps the brightened grey.
        assertEquals(Color.WHITE, px(48, 100));
        near(0xFFC0C0C0, px(100, 100));
    }

    @Test
    public void applyCancelUndoCompareZoom() throws Exception {
        openEditor();
        click(ResourceIds.btnDraw);
        drag(40, 200, 280, 200);
        // With no colour chosen in this test, the pen draws plain red.
        assertEquals(Color.RED, px(60, 54));
        click(ResourceIds.btnUndo);                       // undo: the photo before the stroke
        assertEquals(GREY, px(60, 54));
        float fit = ed.canvasView.getScale();
        pinch(100, 230, 60, 120);                         // two fingers zoom, even inside a tool
        // The spacing goes from 60 to 120, twice as wide, so the scale doubles from the fitted
        // one.
        assertEquals(2 * fit, ed.canvasView.getScale(), 0.01);
        drag(40, 220, 280, 220);                          // and drawing goes on after them
        // After the pinch the view matrix has changed, so the painted pixel is found by window
        // point, not photo point.
        assertEquals(Color.RED, pxAt(160, 220));
        click(ResourceIds.btnEditCancel);                 // cancel: the photo as it was
        // Cancel drops every change made since the tool opened, zooming aside.
        assertEquals(GREY, pxAt(160, 220));

        click(ResourceIds.btnDraw);
        drag(40, 220, 280, 220);
        click(ResourceIds.btnEditApply);
        click(ResourceIds.btnDraw);
        drag(40, 300, 280, 300);
        View original = ed.findViewById(ResourceIds.btnOriginal);
        // While Original is held, the view shows the photo as it was when this tool opened: the
        // applied stroke at 220 stays, the new one at 300 does not.
        original.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 5, 5));   // held: the photo at tool start
        assertEquals(GREY, pxAt(160, 300));
        assertEquals(Color.RED, pxAt(160, 220));
        original.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 5, 5));
        assertEquals(Color.RED, pxAt(160, 300));
        // Back cancels the open tool just as Cancel does.
        ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));   // Back cancels too
        idle();
        assertEquals(GREY, pxAt(160, 300));
        View compare = ed.findViewById(ResourceIds.btnCompare);
        // While Compare is held, the view shows the photo as loaded, without even the applied
        // stroke.
        compare.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 5, 5));    // held: the photo as loaded
        assertEquals(GREY, pxAt(160, 220));
        compare.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 5, 5));
        assertEquals(Color.RED, pxAt(160, 220));

        pinch(100, 230, 120, 15);                          // zoom out stops at half size
        // Shrinking the spacing from 120 to 15 would go far below half size, so the scale stops at
        // an absolute 0.5.
        assertEquals(0.5, ed.canvasView.getScale(), 0.01);
        ed.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 160, 230));      // one finger pans with no tool open
        ed.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 200, 260));
        // With no tool open, a one-finger move of (40, 30) shifts the shown photo's centre by 40
        // across.
        assertEquals(40, ed.canvasView.getShowRect().centerX() - 160, 0.5);
        ed.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 200, 260));        // and the photo settles back
        // On release the photo goes back to its centre at x = 160.
        assertEquals(160, ed.canvasView.getShowRect().centerX(), 0.5);

        ed.findViewById(ResourceIds.btnClose).performClick();  // an applied edit, then a cancelled tool: still asks to save
        // An applied edit was never saved, so Close asks before it closes, even though the last
        // tool was cancelled.
        assertFalse(ed.isFinishing());
        assertEquals(ed.getString(ResourceIdTable.askSaveTitle), dialogText(ResourceIds.dialogTitle));
    }
}
