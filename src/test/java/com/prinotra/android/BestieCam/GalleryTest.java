/*
 * Robolectric tests that drive the app's gallery grid and photo viewer against an in-memory image
 * provider registered under the media authority. Each test saves photos through MediaHelper, opens
 * the gallery from the main screen's button, opens the viewer by clicking a grid cell, and checks
 * order, thumbnails, paging, sharing, editing, info and deleting. Every step that loads photos
 * waits, through AppStart.settle, until the main looper has run far enough for DlgUtil's loading
 * dialog to clear.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinotra.android.BestieCam.libapi.MediaHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Rule public final AppStart.Server server = new AppStart.Server();
    /**
     * Main activity launched fresh in start; openGallery clicks its gallery button and reads the
     * intent it starts.
     */
    AppMain main;

    /** MediaStore for the test: image rows in SQLite, each row's bytes in a file; saves a second apart. */
    public static class Media extends ContentProvider {
        SQLiteDatabase db;
        /**
         * Seconds since the epoch; insert pre-increments it, so rows saved at clock T get T+1,
         * T+2, T+3 and newest-first order never ties.
         */
        long clock = System.currentTimeMillis() / 1000;

        @Override public boolean onCreate() {
            // An in-memory database, so each test's provider starts with an empty table.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, relative_path TEXT,"
                    + " bucket_display_name TEXT, is_pending INTEGER, date_modified INTEGER, _size INTEGER)");
            return true;
        }
        /**
         * A row URI such as .../images/5 ends in digits; a collection URI does not.
         */
        boolean isRow(Uri uri) { return uri.getLastPathSegment().matches("\\d+"); }
        /**
         * Row 5's bytes live in the cache directory as media5.
         */
        File file(Uri uri) { return new File(getContext().getCacheDir(), "media" + uri.getLastPathSegment()); }
        @Override public Uri insert(Uri uri, ContentValues cv) {
            String path = cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            // The bucket is the part after the last slash: "DCIM/Camera" gives "Camera". A row
            // inserted without a relative path throws NullPointerException here.
            cv.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, path.substring(path.lastIndexOf('/') + 1));
            cv.put(MediaStore.MediaColumns.DATE_MODIFIED, ++clock);
            // db.insert returns the new rowid, which is appended to the collection URI to name the
            // row.
            Uri row = ContentUris.withAppendedId(uri, db.insert("images", null, cv));
            // Streams by supplier: ParcelFileDescriptor can't be closed on this JVM without --add-opens.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> stream(row, true));
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(row, () -> stream(row, false));
            return row;
        }
        <T> T stream(Uri row, boolean out) {
            try {
                // The unchecked cast lets one method feed both suppliers; an output stream creates
                // or truncates the file, and an input stream on a file never written throws, which
                // is rethrown unchecked.
                return (T) (out ? new FileOutputStream(file(row)) : new FileInputStream(file(row)));
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        @Override public int update(Uri uri, ContentValues cv, String s, String[] a) {
            // _size is always taken from the file's current length, so an update after the app
            // writes its bytes records how many were written, and 0 if nothing was.
            cv.put(MediaStore.MediaColumns.SIZE, file(uri).length());
            // Only the row id in the URI selects; a collection URI's last segment is not numeric,
            // so it matches no row.
            return db.update("images", cv, "_id = ?", new String[]{uri.getLastPathSegment()});
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
            // A row URI ignores the caller's selection and order; a collection URI passes them to
            // SQLite.
            return isRow(uri) ? db.query("images", p, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null)
                    : db.query("images", p, s, a, null, null, order);
        }
        @Override public int delete(Uri uri, String s, String[] a) {
            return isRow(uri) ? db.delete("images", "_id = ?", new String[]{uri.getLastPathSegment()}) : db.delete("images", s, a);
        }
        /**
         * Every URI is reported as a JPEG.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    @Before
    public void start() throws Exception {
        // Registered before the app launches, so its media queries reach this provider.
        Robolectric.buildContentProvider(Media.class).create("media");
        main = AppStart.launch(AppStart.PERMISSIONS).get();
    }

    /** A photo saved by the app, w x 4w/3 pixels so the viewer's photo tells which one it shows. */
    static void save(String name, int w) {
        // The height is w*4/3 in integer arithmetic: 40 gives 53 and 60 gives 80, the sizes the
        // info dialog reports.
        MediaHelper.saveImageGallery(Bitmap.createBitmap(w, w * 4 / 3, Bitmap.Config.ARGB_8888), name, 90);
    }

    /**
     * Display names of every row, the app's and other apps', in insert order.
     */
    static List<String> stored() {
        List<String> names = new ArrayList<>();
        Cursor c = MediaHelper.context.getContentResolver().query(MediaHelper.contentUri,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, "_id");
        while (c.moveToNext())
            names.add(c.getString(0));
        return names;
    }

    static boolean loaded() {
        // Runs 20 ms of main-looper time per poll, and reports true once no loading dialog
        // remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return DlgUtil.loadingDialog == null;
    }

    ActivityController<AppGallery> openGallery() {
        main.findViewById(ViewIds.btnGallery).performClick();
        // setup takes the gallery through create, start and resume before the wait for its load.
        ActivityController<AppGallery> gallery =
                Robolectric.buildActivity(AppGallery.class, shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(AppStart.settle(GalleryTest::loaded, 3000));
        return gallery;
    }

    static ImageViewer openViewer(AppGallery gallery, int position) {
        GridView grid = gallery.findViewById(ResourceIds.galleryGrid);
        // The position doubles as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class,
                shadowOf(gallery).getNextStartedActivity()).setup().get();
        shown(viewer);
        return viewer;
    }

    /** Width of the photo the viewer shows, once it has loaded. */
    static int shown(ImageViewer viewer) {
        assertTrue(AppStart.settle(GalleryTest::loaded, 3000));
        ViewGroup layout = viewer.findViewById(ResourceIds.photoLayout);
        // The viewer's first photo child reports the width of the photo it shows, which tells 40,
        // 50 and 60 apart.
        return ((EffectImageView) layout.getChildAt(0)).getPhotoWidth();
    }

    static TextView find(View v, String text) {
        // Depth-first; the first TextView whose text matches exactly wins, and null means no
        // match.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null)
                return t;
        }
        return null;
    }

    /** Taps the row with this text in the menu just shown. */
    static void tapMenu(String text) {
        ((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).getParent()).performClick();
    }

    /** Answers the delete question with its OK button. */
    static void confirmDelete() {
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals("Delete this photo?", ((TextView) question.findViewById(ResourceIds.txtMessage)).getText().toString());
        question.findViewById(ResourceIds.btnOk).performClick();
    }

    static void touch(Activity activity, long down, long at, int action, float x) {
        // y is fixed at 150 with no meta state; the gesture's down time is passed to each event.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, 150, 0));
    }

    @Test
    public void listShowsAppPhotosNewestFirstWithThumbnailsAndRelistsOnReturn() {
        ActivityController<AppGallery> gallery = openGallery();
        GridView grid = gallery.get().findViewById(ResourceIds.galleryGrid);
        // Nothing saved yet, so the grid starts empty.
        assertEquals(0, grid.getCount());

        saveThreeAndOtherAppPhoto("d.jpg");
        // Cycling the activity through stop and restart makes it list again and pick up the photos
        // saved meanwhile.
        gallery.pause().stop().restart().start().resume();
        assertTrue(AppStart.settle(GalleryTest::loaded, 3000));

        // c was saved last, so it has the largest date_modified; d.jpg in DCIM/Camera is not
        // listed.
        assertEquals(Arrays.asList("c.jpg", "b.jpg", "a.jpg"),
                Arrays.asList(grid.getItemAtPosition(0), grid.getItemAtPosition(1), grid.getItemAtPosition(2)));
        assertEquals(3, grid.getCount());
        assertEquals(3, grid.getNumColumns());
        // Thumbnails load asynchronously; waits up to 5 seconds for all three cells to hold a
        // bitmap.
        assertTrue(AppStart.settle(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (int i = 0; i < 3; i++) {
                View cell = grid.getChildAt(i);
                if (cell == null || !(((ImageView) cell.findViewById(ResourceIds.itemThumbnail)).getDrawable() instanceof BitmapDrawable))
                    return false;
            }
            return true;
        }, 5000));
        // Equal tops mean the first and third cells sit in one row of the three columns.
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(2).getTop());
    }

    @Test
    public void viewerStepsThroughPhotosWrappingRoundAndBackCloses() {
        save("a.jpg", 40);
        save("b.jpg", 50);
        save("c.jpg", 60);
        // Newest first the grid is c(60), b(50), a(40), so position 1 is b.
        ImageViewer viewer = openViewer(openGallery().get(), 1);
        assertEquals(50, shown(viewer));
        viewer.findViewById(ResourceIds.btnNext).performClick();
        assertEquals(40, shown(viewer));
        // From a, the last photo, next wraps to c, and prev from c wraps back to a.
        viewer.findViewById(ResourceIds.btnNext).performClick();
        assertEquals(60, shown(viewer));
        viewer.findViewById(ResourceIds.btnPrev).performClick();
        assertEquals(40, shown(viewer));

        long t = SystemClock.uptimeMillis();
        // A leftward drag from x 250 to 100 pages forward: from a it wraps to c, width 60.
        touch(viewer, t, t, MotionEvent.ACTION_DOWN, 250);
        touch(viewer, t, t + 10, MotionEvent.ACTION_MOVE, 180);
        touch(viewer, t, t + 20, MotionEvent.ACTION_UP, 100);
        assertEquals(60, shown(viewer));

        viewer.findViewById(ResourceIds.btnTopBack).performClick();
        assertTrue(viewer.isFinishing());
    }

    /** The app's photos a, b and c, and another app's photo named otherName in DCIM/Camera. */
    void saveThreeAndOtherAppPhoto(String otherName) {
        save("a.jpg", 40);
        save("b.jpg", 50);
        save("c.jpg", 60);
        ContentValues other = new ContentValues();
        other.put(MediaStore.MediaColumns.DISPLAY_NAME, otherName);
        other.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        main.getContentResolver().insert(MediaHelper.contentUri, other);
    }

    @Test
    public void photoActionsFromGalleryMenuViewerMenuAndViewerBar() {
        // The other app's photo is also named a.jpg, so deletes must go by row, not by name.
        saveThreeAndOtherAppPhoto("a.jpg");
        ResolveInfo instagram = new ResolveInfo();
        instagram.activityInfo = new ActivityInfo();
        instagram.activityInfo.packageName = "com.instagram.android";
        instagram.activityInfo.name = "com.instagram.android.Main";
        // A launcher activity for the Instagram package makes the long-press menu offer an
        // Instagram row.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.instagram.android"), instagram);
        AppGallery gallery = openGallery().get();
        GridView grid = gallery.findViewById(ResourceIds.galleryGrid);
        Uri c = MediaHelper.getImageUriGallery("c.jpg");

        // Cell 0 is c.jpg, the newest app photo.
        grid.getChildAt(0).performLongClick();
        tapMenu("Instagram");
        Intent sent = shadowOf(gallery).getNextStartedActivity();
        assertEquals("com.instagram.android", sent.getPackage());
        assertEquals(c, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        grid.getChildAt(0).performLongClick();
        tapMenu("Share");
        sent = shadowOf(gallery).getNextStartedActivity();
        // Share goes through a chooser, so the stream sits in the wrapped intent.
        assertEquals(c, ((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        grid.getChildAt(0).performLongClick();
        tapMenu("Edit");
        sent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(BeautyEditor.class.getName(), sent.getComponent().getClassName());
        assertEquals("EDIT", sent.getStringExtra("CoMode"));
        assertEquals(c, sent.getData());
        grid.getChildAt(0).performLongClick();
        tapMenu("Info");
        Dialog info = ShadowDialog.getLatestDialog();
        String text = ((TextView) info.findViewById(ResourceIds.infoText)).getText().toString();
        assertTrue(text, text.startsWith("c.jpg\nSize: ") && text.contains("\nDimens: 60x80\nDate: "));
        assertEquals(View.GONE, info.findViewById(ResourceIds.dialogCloseButton).getVisibility());
        // The close button stays hidden until 3 seconds of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, info.findViewById(ResourceIds.dialogCloseButton).getVisibility());
        info.dismiss();
        grid.getChildAt(0).performLongClick();
        tapMenu("Delete");
        confirmDelete();
        assertEquals(2, grid.getCount());
        // Only c's row is gone: rows a, b and the other app's a.jpg remain, in insert order.
        assertEquals(Arrays.asList("a.jpg", "b.jpg", "a.jpg"), stored());

        // With c gone, position 0 is b.
        ImageViewer viewer = openViewer(gallery, 0);
        long t = SystemClock.uptimeMillis();
        // A tap, then a second press at the same spot 150 ms after the first, brings up the menu
        // tapped next.
        touch(viewer, t, t, MotionEvent.ACTION_DOWN, 150);
        touch(viewer, t, t + 50, MotionEvent.ACTION_UP, 150);
        touch(viewer, t + 150, t + 150, MotionEvent.ACTION_DOWN, 150);
        tapMenu("Delete");
        confirmDelete();
        // Deleting b leaves a, width 40, on screen.
        assertEquals(40, shown(viewer));
        viewer.findViewById(ResourceIds.btnInfo).performClick();
        text = ((TextView) ShadowDialog.getLatestDialog().findViewById(ResourceIds.infoText)).getText().toString();
        assertTrue(text, text.startsWith("a.jpg\nSize: ") && text.contains("\nDimens: 40x53"));
        viewer.findViewById(ResourceIds.btnDelete).performClick();
        confirmDelete();
        // Deleting the app's last photo closes the viewer, and the other app's a.jpg survives.
        assertTrue(viewer.isFinishing());
        assertEquals(Arrays.asList("a.jpg"), stored());
    }
}
