package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.MediaHelper;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Editor jobs: flare and colour filters, frames and stickers, text, save and share (rate-to-unlock in force). */
@RunWith(RobolectricTestRunner.class)
public class EditorDecorTest {
    @Rule public final AppStart.Server server = new AppStart.Server();
    GalleryTest.Media store;

    @Before
    public void setUp() throws Exception {
        // The server's share settings lock Taller, Spark and Text (lock days 0, beauty lock on).
        server.s.replies.put("launch", server.s.reply("launch").replace("100-60-0-50-0-0-0", "0-60-0-50-0-1"));
        store = Robolectric.setupContentProvider(GalleryTest.Media.class, MediaStore.AUTHORITY);
    }

    /** The MediaStore row last saved. */
    static Uri lastSaved() {
        Cursor c = MediaHelper.context.getContentResolver().query(MediaHelper.contentUri, new String[]{"_id"}, null, null, "_id DESC");
        assertTrue(c.moveToFirst());
        return ContentUris.withAppendedId(MediaHelper.contentUri, c.getLong(0));
    }

    /** AppMain as launched, then the editor with the Intent a gallery photo's Edit sends. */
    BeautyEditor openEditor() throws Exception {
        AppStart.launch(AppStart.PERMISSIONS);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Bitmap bm = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.rgb(40, 80, 120));
        try (FileOutputStream out = new FileOutputStream(f)) { bm.compress(Bitmap.CompressFormat.JPEG, 95, out); }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeautyEditor.class)
                .putExtra("CoMode", "EDIT").setData(Uri.fromFile(f));
        BeautyEditor ed = Robolectric.buildActivity(BeautyEditor.class, intent).setup().get();
        assertTrue(AppStart.settle(() -> ed.canvasView.photoBitmap != null && DlgUtil.loadingDialog == null, 3000));
        assertTrue(AppShare.isFeatureLock(1));
        return ed;
    }

    static void click(BeautyEditor ed, int id) {
        ed.findViewById(id).performClick();
        AppStart.settle(() -> DlgUtil.loadingDialog == null, 3000);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Drags the editor's slider to percent, as a finger does. */
    static void slide(BeautyEditor ed, int percent) {
        SeekBar sb = ed.findViewById(ResourceIds.seekBar);
        float x = sb.getPaddingLeft() + (sb.getWidth() - sb.getPaddingLeft() - sb.getPaddingRight()) * percent / 100f;
        touch(sb, MotionEvent.ACTION_DOWN, x, sb.getHeight() / 2f);
        touch(sb, MotionEvent.ACTION_UP, x, sb.getHeight() / 2f);
        AppStart.settle(() -> DlgUtil.loadingDialog == null, 3000);
    }

    /** Taps a locked tool, which asks to rate: Later leaves it locked; Rate opens the store page and unlocks
     *  it (the tool opens on the next tap). */
    static void rateToUnlock(BeautyEditor ed, int id) {
        assertEquals(IdResIds.buttonLocked, shadowOf(ed.findViewById(id).getBackground()).getCreatedFromResId());
        click(ed, id);
        ShadowDialog.getLatestDialog().findViewById(ResId.rateShareLaterButton).performClick();
        assertTrue(AppShare.isFeatureLock(1));
        click(ed, id);
        assertEquals(0, ed.currentMode);
        ShadowDialog.getLatestDialog().findViewById(ResId.rateShareRateButton).performClick();
        assertTrue(shadowOf(ed).getNextStartedActivity().getData().toString().contains(ed.getPackageName()));
        assertFalse(AppShare.isFeatureLock(1));
        assertEquals(IdResIds.buttonUnlocked, shadowOf(ed.findViewById(id).getBackground()).getCreatedFromResId());
        click(ed, id);
    }

    @Test
    public void flareBlendsAtChosenOpacityAndFiltersApplyByName() throws Exception {
        BeautyEditor ed = openEditor();
        click(ed, ResourceIds.tabInstagram);
        int before = ed.canvasView.photoBitmap.getPixel(150, 100);
        click(ed, ResourceIds.btnFilterFlare);
        assertEquals(30, ed.currentMode);
        slide(ed, 80);
        click(ed, ResourceIds.btnEditApply);
        // Sunny (the preselected flare) is screened over the photo at the slider's 80% and burnt in.
        Bitmap sunny = ResMgr.getBitmapPath("edecor_flare/Sunny.jpg", 1);
        int flare = sunny.getPixel(sunny.getWidth() / 2, sunny.getHeight() / 2);
        int after = ed.canvasView.photoBitmap.getPixel(150, 100);
        for (int sh = 0; sh <= 16; sh += 8) {
            float d = (before >> sh & 255) / 255f, f = (flare >> sh & 255) / 255f;
            assertEquals(255 * (d + f * 0.8f * (1 - d)), after >> sh & 255, 4);
        }

        click(ed, ResourceIds.btnFilterSweet);
        assertEquals("Sweet", ((TextView) ed.findViewById(ResourceIds.toastText)).getText().toString());
        click(ed, ResourceIds.btnEditApply);
        rateToUnlock(ed, ResourceIds.btnFilterSpark);
        assertEquals(41, ed.currentMode);
        assertEquals("Spark", ((TextView) ed.findViewById(ResourceIds.toastText)).getText().toString());
    }

    /** The result Intent as DecorPicker returns it for a picked item. */
    static Intent picked(int type, String path, int tab) {
        return new Intent().putExtra("DecoType", type).putExtra("DecoPath", path).putExtra("DecoIdx", 0).putExtra("DecoTab", tab);
    }

    /** Answers the DecorPicker the editor started last, checking the decor type it was asked for. */
    static void pick(BeautyEditor ed, int type, String path) {
        Intent asked = shadowOf(ed).getNextStartedActivity();
        assertEquals(DecorPicker.class.getName(), asked.getComponent().getClassName());
        assertEquals(type, asked.getIntExtra("DecoType", 0));
        shadowOf(ed).receiveResult(asked, Activity.RESULT_OK, picked(type, path, asked.getIntExtra("TabIdx", -1)));
        AppStart.settle(() -> false, 100);
    }

    static List<StickerItem> stickers(BeautyEditor ed) throws Exception {
        return (List<StickerItem>) AppStart.field(ed.canvasView.getStickTune(), "items");
    }

    /** One finger from (x, y) to (x + dx, y + dy) on the editor's window. */
    static void drag(BeautyEditor ed, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        ed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ed.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        ed.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        ed.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        AppStart.settle(() -> false, 50);
    }

    /** The photo's pixel under a point of the view. */
    static int photoPixel(BeautyEditor ed, float x, float y) {
        Matrix inv = new Matrix();
        ed.canvasView.getViewMatrix().invert(inv);
        float[] p = {x, y};
        inv.mapPoints(p);
        return ed.canvasView.photoBitmap.getPixel((int) p[0], (int) p[1]);
    }

    /** Near the colour (stickers are drawn slightly see-through). */
    static void assertColor(int expected, int actual) {
        for (int sh = 0; sh <= 16; sh += 8)
            assertEquals(Integer.toHexString(actual), expected >> sh & 255, actual >> sh & 255, 30);
    }

    @Test
    public void framesStickersAndStampsComeFromPickerAndAreDrawnIn() throws Exception {
        BeautyEditor ed = openEditor();
        click(ed, ResourceIds.tabCreation);
        click(ed, ResourceIds.btnFlare);
        pick(ed, 1, "frame_basic/frame01.png");
        assertNotNull(ed.canvasView.getDecoFrame());

        // Stickers open the picker: the sticker is moved, made wider, rotated; a second one, from the
        // strip's first tab, asks before it goes.
        click(ed, ResourceIds.btnDecors);
        pick(ed, 2, "deco_basic/stick01.png");
        StickerItem sticker = stickers(ed).get(0);
        RectF r = sticker.copyBounds();
        drag(ed, r.centerX(), r.centerY(), -20, -30);   // up, so that growing keeps it above the tool bar
        assertEquals(r.top - 30, sticker.copyBounds().top, 0.5f);
        r = sticker.copyBounds();
        drag(ed, r.right, r.centerY(), 30, 0);
        assertEquals(r.width() + 30, sticker.copyBounds().width(), 0.5f);
        r = sticker.copyBounds();
        drag(ed, r.right, r.bottom, -40, 20);
        assertNotEquals(0f, sticker.rotation, 1f);
        ((ViewGroup) ed.findViewById(ResourceIds.itemContainer)).getChildAt(0).performClick();
        pick(ed, 2, "deco_basic/stick02.png");
        RectF second = stickers(ed).get(1).copyBounds();
        drag(ed, second.left, second.top, 0, 0);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(ed.getString(ResourceIdTable.removeQuestion), ((TextView) ask.findViewById(ResourceIds.txtMessage)).getText().toString());
        ask.findViewById(ResourceIds.btnOk).performClick();
        assertEquals(1, stickers(ed).size());
        click(ed, ResourceIds.btnEditApply);
        assertColor(0xf2623c, photoPixel(ed, r.centerX(), r.centerY()));

        // A face sticker (no face found: placed as a plain sticker), drawn in on Apply.
        click(ed, ResourceIds.btnFrames);
        pick(ed, 3, "facy_catfun/facy01.png");
        RectF face = stickers(ed).get(0).copyBounds();
        click(ed, ResourceIds.btnEditApply);
        assertColor(0xbdf23c, photoPixel(ed, face.centerX(), face.centerY()));

        // Stamps along a drag with the first brush.
        click(ed, ResourceIds.btnBrush);
        drag(ed, 60, 180, 0, 100);
        click(ed, ResourceIds.btnEditApply);
        assertColor(0xecf23c, photoPixel(ed, 60, 180));
        assertColor(0xecf23c, photoPixel(ed, 60, 280));

        // The frame is burnt in when the photo is saved.
        click(ed, ResourceIds.btnSave);
        assertColor(0x3caef2, BitmapFactory.decodeFile(store.file(lastSaved()).getPath()).getPixel(1, 1));
    }

    /** Pixels of a bitmap near the colour. */
    static int count(Bitmap b, int rgb) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y), d = 0;
                for (int sh = 0; sh <= 16; sh += 8) d = Math.max(d, Math.abs((c >> sh & 255) - (rgb >> sh & 255)));
                if (d < 40) n++;
            }
        return n;
    }

    static Bitmap shot(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Opens the text colour picker; touches its hue bar at hue (of 256) unless negative, then its Select. */
    static void pickColor(BeautyEditor ed, int hue) {
        click(ed, ResourceIds.btnSayingColor);
        View picker = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        picker = ((ViewGroup) picker).getChildAt(1);
        float pad = AppUtil.dp2Px(5), bar = AppUtil.dp2Px(1.1f) * 256, barTop = AppUtil.dp2Px(5);
        if (hue >= 0) touch(picker, MotionEvent.ACTION_UP, pad + bar * hue / 256, barTop + 5);
        touch(picker, MotionEvent.ACTION_UP, pad + bar * 3 / 4, barTop * 3 + AppUtil.dp2Px(25 + 130) + 5);
    }

    @Test
    public void textTakesTypedTextFontAndColourAndIsDrawnIn() throws Exception {
        BeautyEditor ed = openEditor();
        click(ed, ResourceIds.tabCreation);
        rateToUnlock(ed, ResourceIds.btnSaying);
        assertEquals(33, ed.currentMode);
        assertEquals(View.VISIBLE, ed.findViewById(ResourceIds.sayingPanel).getVisibility());
        pickColor(ed, -1);   // Select at once keeps the text's colour
        int pink = count(shot(ed.canvasView), 0xfd006a);
        assertTrue(pink > 20);
        ((EditText) ed.findViewById(ResourceIds.sayingInput)).setText("Hello there");
        assertNotEquals(pink, count(shot(ed.canvasView), 0xfd006a));

        pickColor(ed, 172);   // green
        int green = count(shot(ed.canvasView), 0x00ff00);
        assertTrue(green > 20);

        // A font from the font list changes how the text is drawn.
        click(ed, ResourceIds.btnSayingFont);
        ListView fonts = ShadowDialog.getLatestDialog().findViewById(ResourceIds.listItems);
        int i = 0;
        while (!((TextView) fonts.getAdapter().getView(i, null, fonts).findViewById(ResourceIds.rowTitle)).getText().toString().equals("Wedding"))
            i++;
        fonts.performItemClick(fonts.getAdapter().getView(i, null, fonts), i, 0);
        assertNotEquals(green, count(shot(ed.canvasView), 0x00ff00));

        click(ed, ResourceIds.btnEditApply);
        assertTrue(count(ed.canvasView.photoBitmap, 0x00ff00) > 20);
    }

    @Test
    public void saveWritesJpegAndSharesItClosingAsksToSave() throws Exception {
        BeautyEditor ed = openEditor();
        click(ed, ResourceIds.btnSave);
        Cursor row = MediaHelper.context.getContentResolver().query(MediaHelper.contentUri,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        assertTrue(row.moveToFirst());
        String name = row.getString(0);
        assertTrue(name, name.matches("Photo_\\d{12}\\.jpg"));
        assertEquals("DCIM/BestieCam", row.getString(1));
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        BitmapFactory.decodeFile(store.file(lastSaved()).getPath(), jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        assertEquals(300, jpeg.outWidth);
        assertEquals(View.VISIBLE, ed.findViewById(ResourceIds.saveView).getVisibility());
        assertEquals(name, ((TextView) ed.findViewById(ResourceIds.textFileName)).getText().toString());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(ResourceIds.imageSaved));

        // Share saves again under the same name (the earlier entry goes) and opens the chooser with it.
        click(ed, ResourceIds.btnShare);
        Intent chooser = shadowOf(ed).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(lastSaved(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(List.of(name), GalleryTest.stored());
        click(ed, ResourceIds.btnShareInstagram);   // Instagram is not installed: its store page
        assertEquals("market://details?id=com.instagram.android", shadowOf(ed).getNextStartedActivity().getDataString());

        // An applied tool leaves unsaved changes: Close asks; Cancel stays, Save saves and closes.
        click(ed, ResourceIds.btnHideSave);
        click(ed, ResourceIds.tabInstagram);
        click(ed, ResourceIds.btnFilterSweet);
        click(ed, ResourceIds.btnEditApply);
        click(ed, ResourceIds.btnClose);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull(ask.findViewById(ResourceIds.btnDialogExit));
        ask.findViewById(ResourceIds.btnDialogCancel).performClick();
        assertFalse(ask.isShowing() || ed.isFinishing());
        click(ed, ResourceIds.btnClose);
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.btnDialogOk).performClick();
        AppStart.settle(ed::isFinishing, 3000);
        assertEquals(ed.getString(ResourceIdTable.savedToast), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(name), GalleryTest.stored());
    }
}
