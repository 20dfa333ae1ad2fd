/*
 * Runs a camera screen that previews through a GL surface, draws face-tracked stickers and a
 * decorative frame on an overlay, applies a beauty filter and a lookup colour filter, and saves
 * shots with the same effects. onCreate reads saved preferences, picks a Camera2 or Camera1
 * helper, stacks the GL view and the overlay view inside the aspect layout, and wires camera
 * callbacks and gestures. loadUI then binds the panels and loads filter thumbnails and sticker
 * paths through background tasks. Faces reach the overlay through faceBuffer, either from native
 * processing of preview frames or from faces reported by the camera API. buildFilterChain turns
 * beautyLevel, filterIndex and the two strengths into the single filter used for the live preview
 * and, in saveCameraImage, for the captured bitmap. onResume and onPause start and stop the
 * camera, and two result launchers bring decor and gallery picks back into the overlay state.
 */
package com.prinotra.android.BestieCam;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Size;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AnimLib;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BackgroundTask;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MediaHelper;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.prinotra.android.BestieCam.libapi.ResMgr;
import com.prinotra.android.BestieCam.libapi.YuvUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.filter.BaseFilter;
import app.filter.BeautyFilter;
import app.filter.FilterChain;
import app.filter.LookupFilter;

/**
 * Camera feature with some beautify effects
 */
public class BeautyCamera extends AppCompatActivity
{


    /**
     * onCreate builds a Camera2Helper only when this is true and Camera2Helper reports hardware
     * support, and a Camera1Helper otherwise. Being static, the value is shared by every instance
     * of the activity in the process.
     */
    public static boolean preferCamera2 = true;

    /**
     * Static, so a value set by the mirror debug toggle outlives this activity instance.
     * onPreviewOpened forces it back to false outside beta builds. While it is true,
     * processPreviewFrame expects preview pixels ahead of the face values in pixelBuffer.
     */
    private static boolean mirrorPreview;           // for debugging only

    ///////////////////////////////////////////////////////////////////////////
    //////// Variables ...

    private CameraHelper cameraHelper;              // App-managed camera engine
    private GLSurfaceView glSurfaceView;            // App-managed GLView
    private AspectLayout aspectLayout;              // App-managed AspectLayout
    /**
     * Created in onCreate and used by almost every handler for stickers, frame, grid and faces, so
     * those handlers must not run before onCreate has built it.
     */
    private OverlayView overlayView = null;         // App-managed overlay view

    private ViewGroup tipView;                      // Tip guide layout
    private ImageView tipArrow;                     // Tip guide arrow
    private TextView tipText;                       // Tip guide Text
    private TextView toastText;                     // Toast text

    private TextView hintText;                      // hint bottom text
    private ViewGroup seekPanel;                    // render seekbar
    private SeekBar seekBar;                        // render seekbar

    private ViewGroup beautyPanel;                  // beauty panel Beauty levels
    private ImageView beautyButton;                 // beauty button
    private ImageView levelIcon;                    // beauty icon

    /**
     * Beauty level views in level order, so the list index equals the level number.
     * selectBeautyLevel fetches a view by level and range-checks the level against this list's
     * size.
     */
    private List beautyLevelViews = new ArrayList<>();   // Beauty level views
    private final int zeroConst = 0;
    private final int oneConst = 1;

    /**
     * Layout ids of the five level views for levels 0 to 4. setupBeautyLevels looks each one up
     * and binds its array position as the level it selects.
     */
    final int[] beautyLevelIds = new int[]
            {
                    ResourceIds.beautyLevel0,
                    ResourceIds.beautyLevel1,
                    ResourceIds.beautyLevel2,
                    ResourceIds.beautyLevel3,
                    ResourceIds.beautyLevel4
            };
    /**
     * Icons indexed by level. Entry 0 is never shown, because level 0 clears the level icon
     * instead of setting one.
     */
    final int[] beautyLevelIcons = new int[]
            {
                    IdResIds.beautyLevelIcon0,
                    IdResIds.beautyLevelIcon1,
                    IdResIds.beautyLevelIcon2,
                    IdResIds.beautyLevelIcon3,
                    IdResIds.beautyLevelIcon4,
            };

    private ViewGroup filterPanel;                  // filter panel filter levels
    private ImageView filterButton;                 // filter button

    /**
     * filterViews, filterBitmaps and filterNames are parallel lists: position i in each is the
     * same filter. loadFilterBar fills the bitmaps and names, and populateFilterBar fills the
     * views. Position 0 is treated by buildFilterChain and selectBeautyFilter as "no filter".
     */
    private List filterViews = new ArrayList<>();   // Filter level views
    private List filterBitmaps = new ArrayList<>(); // Filter level bitmaps
    private List filterNames = new ArrayList<>();   // Filter level names

    private ViewGroup decoPanel;                    // Deco panel deco layout
    private ImageView decoButton;                   // Deco button
    private ImageView overlayButton;                // Deco frame button

    private ViewGroup quickPanel;                   // Quick panel
    public ImageButton listToggleButton;            // Show-Hide list

    private RecyclerView quickList;                 // Quick control
    /**
     * Side of the square quick-list cell in pixels, computed in initQuickLayout and handed to
     * DQuickAdapter.
     */
    public int cellWidth, cellHeight;               // Quick cell sz

    private ImageButton shutterButton;              // shutter button

    private CounterView counterView;                // Count down view

    private ImageButton ratioButton;                // Ratio button
    private ImageButton timerButton;                // Timer button
    private ImageButton switchButton;               // Switch camera button

    // Visible: Tab-row and action-row
    private String[] quickTabNames;                 // Quick tab names
    /**
     * Folder for each quick tab, parallel to quickTabNames. The last slot belongs to the "..." tab
     * and is left unset, because that tab opens the decor picker instead of loading a folder.
     */
    private String[] quickTabDirs;                  // Quick tab folders
    private int selectedQuickTab;                // SelectedQuickIdx
    /**
     * selectQuickTab compares against this button by identity, so tapping the current tab again
     * shows the list without reloading it.
     */
    private Button selectedTabButton = null;     // SelectedTab

    /**
     * Ratio codes stored in imageRatio and in preferences. ratioValue turns them into numbers for
     * the camera, for example ratio916 gives 0.5625, which is 9 divided by 16. ratioLabel turns
     * them into text.
     */
    private final int ratio11 = 11;
    private final int ratio34 = 34;
    private final int ratio916 = 916;
    private final int ratioScreen = 100;
    /**
     * Set to this in onCreate and used as the Context for intents, dialogs, ads and background
     * tasks started from callbacks.
     */
    private BeautyCamera activity = null;

    private int beautyLevel = 0;                    // selected beauty level
    /**
     * beautyStrength and filterStrength hold seekbar positions from 0 to 100. The filter strength
     * is divided by 100 to give the lookup intensity, so 50 becomes 0.5.
     */
    private int beautyStrength = 50;                // beauty strength (0-100), default = 50
    private int filterIndex = 0;                    // selected filter index
    private int filterStrength = 50;                // filter strength (0-100), default = 50

    /**
     * Zero means shoot at once. onTimerClick only ever produces 0, 3, 6 or 9, but the value read
     * from preferences is not range-checked.
     */
    private int timerSeconds = 0;                   // Timer seconds
    private boolean soundEnabled = true;            // Shutter sound turned on ?
    private boolean swipeEnabled = true;            // Filter swipe enabled ?

    // For ratio
    private int imageRatio = ratio916;              // current ratio

    /**
     * Non-null only when the activity was started with CoMode "SNAPCAP". In that mode each shot is
     * written to this file, returned to the caller as SnapPath, and the activity finishes.
     */
    private String saveFilePath = null;             // path if we cap from 3rd app

    /**
     * Filled by NativeFunc.onPreviewFrame with an optional block of preview pixels, then one
     * score, then 16 values per face. onPreviewOpened sizes it for the current preview.
     */
    private int[] pixelBuffer = null;               // Pixel buffer for preview
    private final static int MAX_FACES = 10;        // Max number of faces
    /**
     * One 16-float record per face for up to MAX_FACES faces, 160 floats in all.
     * overlayView.updateFaces reads it together with a face count.
     */
    private float[] faceBuffer = new float[16 * MAX_FACES];   // Estimated face buffer

    /**
     * Allocated only in beta builds with mirror preview on. It receives the pixel block that
     * NativeFunc writes ahead of the face data.
     */
    private Bitmap previewBitmap = null;            // for processFace

    /**
     * Starts true, so the first preview open randomizes the overlay mask. setImageRatio sets it
     * again, and resumeFacy clears it after one use.
     */
    private boolean pendingRandomize = true;        // reset overlay on next preview open

    /**
     * NV21 frame built from a picked image by loadPreviewFrame. While it is set in a beta build,
     * onFrame feeds it to face processing in place of live camera data.
     */
    private byte[] frameNv21 = null;                // For preview frames

    // Gallery picker: loads the picked image as preview frame
    final ActivityResultLauncher<Intent> galleryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>()
            {
                // Resource id 0 is passed because loadPreviewFrame only falls back to a resource
                // when the Uri is null.
                private void loadPickedImage(Uri uri)
                {
                    loadPreviewFrame(uri, 0);
                }

                @Override public void onActivityResult(ActivityResult result)
                {
                    // Only an accepted pick is loaded. A cancelled picker leaves frameNv21 and the
                    // mirror image unchanged.
                    if (result.getResultCode() == RESULT_OK)
                    {
                        Uri data = result.getData().getData();
                        // Loading is deferred by one second through the aspect layout's message
                        // queue, so it runs on the UI thread after the picker has returned.
                        aspectLayout.postDelayed(() -> loadPickedImage(data), 1000L);
                    }
                }
            });

    // Decor picker: applies the picked facy item or frame
    ActivityResultLauncher<Intent> decoLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>()
            {
                // Results of openDecorPicker arrive here. DecoType 3 is applied as a sticker
                // through applyFacyItem. Any other value, including the -1 default when the extra
                // is missing, is applied as a frame through applyDecoImage.
                @Override public void onActivityResult(ActivityResult result)
                {
                    if (result.getResultCode() == RESULT_OK)
                    {
                        try
                        {
                            Intent intent = result.getData();
                            int decoType = intent.getIntExtra("DecoType", -1);
                            String decoPath = intent.getStringExtra("DecoPath");
                            if (decoType == 3)
                                applyFacyItem(decoPath);
                            else
                                applyDecoImage(decoPath);
                        }
                        catch (Exception e)
                        {
                            // Errors such as a result with no intent or no path end here and leave
                            // the overlay as it was.
                            AppUtil.handleException(e);
                        }
                    }
                }
            });

    ///////////////////////////////////////////////////////////////////////////
    //////// Handler methods

    private void hideQuickList()
    {
        // Used as a delayed callback from the "..." tab, so the list closes after the decor picker
        // has been launched.
        setQuickListVisible(false);
    }

    /**
     * On Quick Tab click - single handler for all tabs
     */
    private void onQuickTabClick(int tabPosition, ViewGroup tabLayout, View view)
    {
        // The last tab is the "..." tab. It opens the decor picker for type 3 with no tab index
        // and a None entry, then hides the quick list 500 ms later. Every other tab is a Button
        // and loads its own folder.
        if(tabPosition == quickTabCount-1)      // click more button
        {
            final BeautyCamera self = this;

            openDecorPicker(3, -1, true);

            tabLayout.postDelayed(() -> self.hideQuickList(), 500L);
        }
        else
        {
            Button tabButton = (Button) view;
            selectQuickTab(tabPosition, tabButton);
        }
    }


    /**
     * Rebuilt by selectQuickTab's background task. Entry 0 is "<folder>/None", then come any
     * downloaded online items, then static stickers. Item clicks and nextDecoItem index into it.
     */
    private List decoPaths = new ArrayList<>();     // Path list
    private DQuickAdapter quickAdapter = null;      // Quick adapter

    /**
     * Load preview bitmap for debugging
     */
    private void loadPreviewFrame(Uri uri, int resId)
    {
        // Turns a picked image, or a drawable resource when uri is null, into a fake preview
        // frame. The image is laid out as the camera delivers frames, scaled to the preview size,
        // and stored as NV21 in frameNv21 for onFrame to use instead of live data.
        try
        {
            Bitmap bitmap;
            if(uri != null)
                bitmap = BitmapHelper.decodeBitmapFromURI(uri, 0, 0);
            else
                bitmap = BitmapFactory.decodeResource(getResources(), resId);

            // Preview size, display orientation and facing are read first, so the fake frame
            // matches the camera that is currently open.
            final Size previewSz = cameraHelper.getPreviewSize();
            final int rot = cameraHelper.getDisplayOrientation();
            final boolean isBack = cameraHelper.isBackCamera();

            // Rotate bitmap to actual camera angle and flip if necessary
            Matrix mtx = new Matrix();
            // Rotating by minus the display orientation undoes the display rotation, and for the
            // front camera the vertical flip follows the rotation. For example, a front camera
            // with rot 90 gets rotated by -90 and then flipped top to bottom.
            mtx.postRotate(-rot);
            mtx.postScale(1f, (isBack)?1f:-1f  );

            Bitmap rotBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, false);
            // The original decode is released once the rotated copy exists, so only one full-size
            // copy stays alive.
            bitmap.recycle();
            bitmap = rotBitmap;

            // getScaleBitmap may hand back the same object when no scaling is needed, so the
            // source is recycled only when a new bitmap came back.
            rotBitmap = BitmapHelper.getScaleBitmap(bitmap, previewSz.getWidth(), previewSz.getHeight());
            if(bitmap != rotBitmap)
                bitmap.recycle();

            // Once frameNv21 is non-null, onFrame in a beta build feeds this frame to face
            // processing. setPreviewDistort(true) is switched off again by onPhotoFrameToggle or
            // by the next onPreviewOpened in a beta build.
            frameNv21 = YuvUtil.convertBitmap2NV21(rotBitmap);
            NativeFunc.setPreviewDistort(true);

            // Add Mirror image
            if(!mirrorPreview)
            {
                // The inverse transform, a rotation by +rot followed by a horizontal flip for the
                // front camera, brings the frame back to display orientation for the overlay's
                // mirror image.
                mtx = new Matrix();
                mtx.postRotate(rot);
                mtx.postScale((isBack)?1f:-1f, 1f);

                Bitmap mirBitmap = Bitmap.createBitmap(rotBitmap, 0, 0, rotBitmap.getWidth(), rotBitmap.getHeight(), mtx, false);
                overlayView.setMirrorImage(mirBitmap);
            }

            // Recycled only after the NV21 conversion and the mirror copy are made. The mirror
            // copy is a separate bitmap that stays with the overlay.
            rotBitmap.recycle();
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
            // On any failure the fake frame is dropped, so onFrame goes back to live camera data.
            frameNv21 = null;
        }
    }


    /**
     * Apply facy on on preview
     */
    private void applyFacyItem(String path)
    {
        try
        {
            // Sets the sticker, then calls updateSendFrames, because whether preview frames must
            // reach the app depends on overlayView.hasActiveItems.
            overlayView.setFacyItem(path);
            updateSendFrames();
            showAd();
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * Change Decor Frame
     */
    private void applyDecoImage(String path)
    {
        try
        {
            // A path containing "none" in any letter case clears the frame, for example a path
            // ending in "/None".
            if(path.toUpperCase().indexOf("NONE") >= 0)
            {
                overlayView.setDecoFrame(null, 0);
                return;
            }

            Bitmap bmp;
            // Paths under MediaHelper.dataPath are user files decoded from disk. Anything else is
            // resolved through ResMgr. A null bitmap leaves the current frame in place.
            if(path.startsWith(MediaHelper.dataPath)) // userPath
                bmp = BitmapHelper.decodeBitmapFromFile(path, 1);
            else    // sysPath
                bmp = ResMgr.getBitmapPath(path, 1);

            if(bmp != null)
                overlayView.setDecoFrame(bmp, OverlayView.DECO_TYPE_FRAME);
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * Set Quick layout Visibility
     */
    private void setQuickListVisible(boolean visible)
    {
        // The toggle icon is swapped together with visibility. onListToggleClick decides the next
        // state from quickList.isShown, so the two must stay in step.
        if(visible)
        {
            quickList.setVisibility(View.VISIBLE);
            listToggleButton.setImageResource(IdResIds.listShownIcon);
        }
        else
        {
            quickList.setVisibility(View.GONE);
            listToggleButton.setImageResource(IdResIds.listHiddenIcon);
        }
    }

    /**
     * Update camera filter
     */
    private void updateCameraFilter()
    {
        try
        {
            // A null result, meaning beauty level and filter are both 0 or the build failed, is
            // replaced by a plain BaseFilter so any previous effect is removed from the preview.
            BaseFilter filter = buildFilterChain();

            if(filter != null)
                cameraHelper.setFilter(filter);
            else
                cameraHelper.setFilter(new BaseFilter());
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * Apply decos on captured shot
     */
    private void applyDecoOnImage(Bitmap bitmap)
    {
        Log.d("BeautyCamera", "# applyDecoOnImage... ");
        try
        {
            // Draws into the captured bitmap in place. The debug overlay of face boxes and
            // landmark dots is drawn only in beta builds while Log.dialogEnabled is set.
            boolean debugging = (AppMain.isBetaVersion() && Log.dialogEnabled);

            //////// pens

            Paint paint = null;

            if(debugging)
            {
                paint = new Paint();
                paint.setStrokeWidth(3f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
            }

            //////// draw decorations


            Paint imgPaint = new Paint();
            imgPaint.setAntiAlias(true);
            imgPaint.setDither(true);
            imgPaint.setFilterBitmap(true);

            Rect srcRect = new Rect();
            RectF dstRect = new RectF();

            Canvas canvas = new Canvas(bitmap);

            // Faces come from the overlay already in picture coordinates. Each one supplies a
            // rectangle and a transform array, and every valid facy item is drawn against every
            // face.
            List<CameraHelper.PreviewRect> faces = overlayView.getPictureFaces();

            RectF rcDraw = new RectF();

            for(CameraHelper.PreviewRect pf : faces)
            {
                rcDraw.set(pf.left, pf.top, pf.right, pf.bottom);

                // draw FacyItems
                for(FacyItem fi: overlayView.getFacyItems())
                {
                    if(!fi.isValid())
                        continue;

                    fi.draw(canvas, rcDraw, pf.transform);
                }

                // for debugging
                if(debugging)
                {
                    // rc
                    paint.setColor(Color.GREEN);
                    canvas.drawRect(pf.left, pf.top, pf.right, pf.bottom, paint);

                    // dots
                    paint.setColor(Color.YELLOW);
                    // The first ten transform values are read as five x,y pairs, so dot i sits at
                    // (transform[2i], transform[2i+1]).
                    for(int i=0; i<5; i++)
                        canvas.drawCircle(pf.transform[i*2], pf.transform[i*2+1], 3, paint);
                }

            }

            // draw deco frame over the stickers, as the preview does
            Bitmap mirBitmap = overlayView.getDecoFrame();

            if(mirBitmap != null)
            {
                // The frame is stretched over the whole shot whatever its own aspect, for example
                // a 1080x1920 frame on a 3000x4000 shot.
                srcRect.set(0, 0, mirBitmap.getWidth(), mirBitmap.getHeight());
                dstRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(mirBitmap, srcRect, dstRect, imgPaint);
            }

        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }


    /**
     * Update camera view bottom hint text
     */
    private void updateHint()
    {
        try
        {
            // Checks the beauty panel, then the filter panel, then the quick list, and only the
            // first visible one picks the hint. The default hint is used when none is shown.
            if(beautyPanel.isShown())
                hintText.setText(ResourceIdTable.hintBeauty);
            else if(filterPanel.isShown())
                hintText.setText(ResourceIdTable.hintFilter);
            else if(quickList.isShown())
                hintText.setText(ResourceIdTable.hintDeco);
            else
                hintText.setText(ResourceIdTable.hintDefault);

        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * Process preview frame for face parsing
     */
    private void processPreviewFrame(byte[] data)
    {
        int count, k, faceScore;

        try {
            // NativeFunc.onPreviewFrame returns the number of faces found and writes its results
            // into pixelBuffer, laid out as onPreviewOpened sized it.
            count = NativeFunc.onPreviewFrame(data, pixelBuffer);
            // In mirror mode, the first width*height ints are preview pixels, which are copied
            // into previewBitmap, and face data begins after them. Otherwise face data begins at
            // 0. For example, a 720x1280 bitmap gives k = 921600.
            if (AppMain.isBetaVersion() && mirrorPreview)
            {
                // Without a preview bitmap the frame is dropped and the overlay keeps its previous
                // faces.
                if (previewBitmap == null) {
                    return;
                }

                int imgWidth = previewBitmap.getWidth();
                int imgHeight = previewBitmap.getHeight();

                previewBitmap.setPixels(pixelBuffer, 0, imgWidth, 0, 0, imgWidth, imgHeight);

                k = imgWidth * imgHeight;
            } else
                k = 0;

            // With count 2, the score is read at k, and the next 32 ints fill faceBuffer[0..31].
            // Records past count keep older values, but the overlay is given the count, so it
            // reads only the first count records.
            faceScore = pixelBuffer[k++];
            for (int m = 0; m < count * 16; m++)
                faceBuffer[m] = (float) pixelBuffer[k++];

            overlayView.updateFaces(count, faceBuffer, faceScore);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Tell Camera to send Preview frames to our app, (this consume speed )
     */
    private void updateSendFrames()
    {
        // Sending frames to the app costs speed, so frames are requested only when something needs
        // them. In release builds that is only when the overlay has active items. Beta builds also
        // send frames for the face debug dialog or mirror preview. Callers invoke this after
        // changing any of these inputs.
        boolean sendFrames = (AppMain.isBetaVersion())?
                (Log.dialogEnabled || mirrorPreview || overlayView.hasActiveItems())
                : overlayView.hasActiveItems();

        cameraHelper.setSendFrames(sendFrames);
    }

    /**
     * On Preview Opened
     */
    private void onPreviewOpened(int previewWidth, int previewHeight, int facingAngle, boolean backCamera)
    {
        int bufsize, k;

        try
        {
            // Runs on the UI thread through applyPreviewSize each time the camera opens a preview,
            // including after a restart or a camera switch.
            Log.d("BeautyCamera", String.format(
                    "PreviewOpen: (%d, %d), angle: %s, back: %b",
                    previewWidth, previewHeight, facingAngle, backCamera
            ));

            // In a beta build, the old preview bitmap and any gallery frame are dropped and
            // distortion is switched off, so reopening the preview returns to live frames.
            if (AppMain.isBetaVersion())
            {
                if(previewBitmap != null)
                    previewBitmap.recycle();

                previewBitmap = null;
                frameNv21 = null;
                NativeFunc.setPreviewDistort(false);

                // Create new previewBitmap
                if (mirrorPreview)
                {
                    k = previewWidth * previewHeight;

                    // At 90 or 270 degrees the bitmap's width and height are swapped, so a
                    // 1280x720 preview at 90 gives a 720x1280 bitmap.
                    if (facingAngle == 90 || facingAngle == 270)
                        previewBitmap = Bitmap.createBitmap(previewHeight, previewWidth, Bitmap.Config.ARGB_8888);
                    else
                        previewBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
                }
                else
                    k = 0;
            }
            else
            {
                // Release builds never keep a preview bitmap or a fake frame, and they force
                // mirror preview off.
                previewBitmap = null;
                frameNv21 = null;
                mirrorPreview = false;
                k = 0;
            }

            // 161 is 1 score plus 16 values for each of MAX_FACES faces. In mirror mode a 1280x720
            // preview gives 921600 + 161 = 921761 ints.
            bufsize = k + 161;      // pixels + 1 + 160 face values

            // The buffer only grows. A smaller later preview reuses the larger array.
            if (pixelBuffer == null || pixelBuffer.length < bufsize)
                pixelBuffer = new int[bufsize];

            // set previewSize, facingAngle to overlay
            overlayView.updatePreview(previewWidth, previewHeight, facingAngle, previewBitmap);
            // The overlay receives the preview geometry, bitmap and picture size before the native
            // side is told about the new preview.
            overlayView.setPictureSize(cameraHelper.getPictureSize());

            // The native side receives the same geometry plus the mirror flag that decides the
            // pixelBuffer layout.
            NativeFunc.onPreviewOpen(previewWidth, previewHeight, facingAngle, backCamera, mirrorPreview);

        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //////// Internal Methods ...

    /**
     * Setup beauty levels
     * </p>
     * Called from : #loadUI()
     */
    public void setupBeautyLevels()
    {
        try
        {
            // The panel tag holds the currently highlighted level view. selectBeautyLevel reads it
            // to unhighlight the old choice, so it is reset before the loop sets it again.
            beautyPanel.setTag(null);
            beautyLevelViews.clear();

            for (int i = zeroConst; i < beautyLevelIds.length; i++)
            {
                // A copy of i per iteration, because the click lambda needs a value that does not
                // change.
                int pos = i;
                View btn = findViewById(beautyLevelIds[i]);
                btn.setOnClickListener(view1 -> onBeautyLevelClick(pos, btn, view1));
                beautyLevelViews.add(btn);

                // Only the view for the restored beautyLevel is highlighted and stored as the tag.
                if (beautyLevel == i)
                {
                    beautyPanel.setTag(btn);
                    btn.setBackgroundResource(IdResIds.levelSelectedBg);

                    // Level 0 clears both icon and background, so no level badge shows. Other
                    // levels show their icon on the selected background.
                    if (i == zeroConst)
                    {
                        levelIcon.setImageDrawable(null);
                        levelIcon.setBackground(null);
                    } else
                    {
                        levelIcon.setImageResource(beautyLevelIcons[i]);
                        levelIcon.setBackgroundResource(IdResIds.levelSelectedBg);
                    }
                }
            }
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * Take Release all image bitmaps here
     * </p>
     * Called from : #onDestroy()
     */
    public void releaseBitmaps()
    {
        try
        {
            // Recycles every filter thumbnail. The names are cleared as well, so the parallel
            // lists stay the same length.
            for (int i = zeroConst; i < filterBitmaps.size(); i++)
            {
                Bitmap img = (Bitmap) filterBitmaps.get(i);
                img.recycle();
            }

            filterBitmaps.clear();
            filterNames.clear();

            // previewBitmap is allocated only in beta builds with mirror preview on.
            if(AppMain.isBetaVersion() && mirrorPreview)
            {
                previewBitmap.recycle();
                previewBitmap = null;
            }
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    public void showAd()
    {
        // Called after most user choices, such as panels, levels, filters and stickers.
        AdsMgr.showClickAdsInsters(activity);
    }

    /**
     * Create FilterBar items
     * </p>
     * Called from : #loadUI()
     */
    public void loadFilterBar()
    {
        Log.d("BeautyCamera", "# doInitFilterBar... ");
        // Loads filter thumbnails and names in the task's doInBackground step, then onTaskDone
        // builds the filter bar, shows the restored filter's name and applies the current filter.
        new BackgroundTask()
        {
            @Override protected void onPostExecute(Object success) { onTaskDone((Boolean) success); }

            @Override protected Boolean doInBackground()
            {
                List<String> filePaths = new ArrayList<>();
                Bitmap img;
                String filePath, fileName;

                try
                {
                    // Every file listed under "efilter_sweet_ics" becomes one filter. Its
                    // thumbnail and its file name are added at the same position in the two lists.
                    ResMgr.getFilePaths("efilter_sweet_ics", filePaths);

                    for (int i=0; i<filePaths.size(); i++)
                    {
                        filePath = filePaths.get(i);
                        img = ResMgr.getBitmapPath(filePath, 1);
                        filterBitmaps.add(img);

                        fileName = AppUtil.getNameOfFile(filePath, true);
                        filterNames.add(fileName);
                    }
                }
                catch (Exception e)
                {
                    // An error stops the loop partway, but the task still returns TRUE, so the bar
                    // shows whatever was loaded before the error.
                    AppUtil.handleException(e);
                }

                return Boolean.TRUE;
            }

            @Override protected void onPreExecute() { DlgUtil.showLoading(activity); }

            protected void onTaskDone(Boolean success)
            {
                DlgUtil.hideLoading();

                populateFilterBar();

                // Index 0 is "no filter" and shows no toast. A restored non-zero filter shows its
                // name.
                if(filterIndex > 0)
                {
                    toastText.setText((CharSequence) filterNames.get(filterIndex));
                    AnimLib.fadeOut(toastText, 2000);
                }

                // apply filter on cameraView
                updateCameraFilter();
            }

        }.execute(activity);
    }

    /**
     * Select a QuickTab, Active = downloaded only items
     * </p>
     * Called from : #onQuickTabClick(), #initQuickLayout()
     */
    public void selectQuickTab(int tabPosition, Button tabButton)
    {
        // The list is shown even when the same tab is tapped again, so the early return below only
        // skips the reload.
        setQuickListVisible(true);

        // processed already
        if(selectedTabButton == tabButton)
            return;

        // The position and highlight change before loading, and the background step reads
        // selectedQuickTab to pick the folder.
        selectedQuickTab = tabPosition;
        Log.d("BeautyCamera", "# doSelectQuickTab = "+selectedQuickTab);

        // update old button
        if(selectedTabButton != null)
            selectedTabButton.setBackgroundResource(IdResIds.tabNormalBg);

        // update new button
        selectedTabButton = tabButton;
        tabButton.setBackgroundResource(IdResIds.tabSelectedBg);

        ///////
        // loadData

        (new BackgroundTask() // does not care about boolean result
        {
            @Override protected void onPostExecute(Object success) { onTaskDone((Boolean) success); }

            @Override protected void onPreExecute() { DlgUtil.showLoading(activity); }

            @Override protected Boolean doInBackground()
            {
                try
                {
                    String finPath;                         // Folder path

                    // The path list is cleared and refilled on each tab change, and the adapter
                    // receives the refilled list in onTaskDone.
                    decoPaths.clear();

                    // add none selector
                    finPath = quickTabDirs[selectedQuickTab];
                    // Entry 0 is always the None selector for the folder, so position 0 removes
                    // the sticker.
                    decoPaths.add(finPath +"/None");

                    // Downloaded online items are added only when the folder is of the catfun type
                    // and the tab is the one DecorMgr marks as online.
                    if (FacyItem.getFacyType(finPath) == FacyItem.TYPE_CATFUN
                            && selectedQuickTab == DecorMgr.getOnlineOnTab())
                    {
                        // add downloaded online items
                        List<String> paths = DecorMgr.loadOnlineDldDecorItems(3);
                        decoPaths.addAll(paths);
                    }

                    // add static stickers
                    ResMgr.getFilePaths(finPath, decoPaths, 10);
                }
                catch (Exception e)
                {
                    AppUtil.handleException(e);
                }
                return Boolean.TRUE;
            }

            protected void onTaskDone(Boolean success)
            {
                DlgUtil.hideLoading();

                // update list
                quickAdapter.updateItems(decoPaths, 3);

            }
        }).execute(activity);

    }

    /**
     * Deco picker launcher
     */
    public void openDecorPicker(int decoType, int tabPos, boolean hasNone)
    {
        try
        {
            // DecorPicker receives the type, tab index and None flag as extras. Its result comes
            // back through decoLauncher.
            Intent intent = new Intent(activity, DecorPicker.class);
            intent.putExtra("DecoType", decoType);
            intent.putExtra("HasNone", hasNone);
            intent.putExtra("TabIdx", tabPos);
            decoLauncher.launch(intent);

        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * Called from : #onPhotoFrameToggle()
     */
    public void openGallery()
    {
        // The picked image returns through galleryLauncher and becomes a fake preview frame via
        // loadPreviewFrame.
        AppHelper.openGalleryPicker(galleryLauncher);
    }

    /**
     * The most recent filters built by buildFilterChain. While the seekbar is dragged, their
     * strength or intensity is changed on these live instances, and the chain is rebuilt when the
     * drag ends.
     */
    private BeautyFilter beautyFilter = null;
    private LookupFilter lookupFilter = null;


    /**
     * Create & add filter item layouts
     * </p>
     * Called from : #loadFilterBar()
     */
    public void populateFilterBar()
    {
        // Builds one clickable vertical cell per loaded filter inside the filterList container: a
        // 45 dp thumbnail over a single-line white label in a 65 dp square.
        ViewGroup parent = (ViewGroup)findViewById(ResourceIds.filterList);
        try
        {
            final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

            // get size & margin info
            int thumbSz = AppUtil.dp2Px(45);
            int thumbMargin = AppUtil.dp2Px(2);

            int bkwidth = AppUtil.dp2Px(65);
            int bkheight = AppUtil.dp2Px(65);

            // get text size
            Resources res = getResources();
            // getDimension returns pixels, which is why the label size is later set with
            // COMPLEX_UNIT_PX.
            float tsize = res.getDimension(DimenResIds.filterTextSize);

            // setup layout-params
            LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(bkwidth, bkheight);

            filterViews.clear();

            // Loops over names and reads filterBitmaps at the same index, which relies on
            // loadFilterBar adding both lists in step.
            for (int i=0; i<filterNames.size(); i++)
            {
                LinearLayout subPanel = new LinearLayout(activity);
                subPanel.setOrientation(LinearLayout.VERTICAL);
                subPanel.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                subPanel.setLayoutParams(btnParam);
                subPanel.setPadding(0, thumbMargin, 0, thumbMargin);
                subPanel.setClickable(true);

                int pos = i;
                // Each cell's click passes its position to selectBeautyFilter through
                // onFilterClick.
                subPanel.setOnClickListener(view1 -> onFilterClick(pos, subPanel, view1));
                filterViews.add(subPanel);

                // The cell for the restored filterIndex is highlighted and stored as the panel
                // tag, so the next selection can unhighlight it.
                if(filterIndex == i)
                {
                    filterPanel.setTag(subPanel);
                    subPanel.setBackgroundResource(IdResIds.buttonSelectedBg);
                }

                LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(thumbSz, thumbSz);
                ImageView thumbBtn = new ImageView(activity);
                thumbBtn.setLayoutParams(imgParam);
                thumbBtn.setScaleType(ImageView.ScaleType.FIT_CENTER );
                int inset = AppUtil.dp2Px(2);
                thumbBtn.setPadding(inset, inset, inset, inset);

                thumbBtn.setImageBitmap((Bitmap) filterBitmaps.get(i));
                subPanel.addView(thumbBtn);

                LinearLayout.LayoutParams txtParam = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                TextView txtBtn = new TextView(activity);
                txtBtn.setLayoutParams(txtParam);
                txtBtn.setMaxLines(1);
                txtBtn.setTextColor(Color.WHITE);

                txtBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
                txtBtn.setText((CharSequence) filterNames.get(i));
                subPanel.addView(txtBtn);

                // Cells are appended to the container in filter order, so a cell's position
                // matches its index in filterViews.
                parent.addView(subPanel);

            } // for

        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * Called from : #onCreate()
     */
    public void loadUI()
    {
        try
        {
            // Finds the shared views, wires the top-bar buttons, then builds the panels. It runs
            // after onCreate's setup, because handlers wired here use cameraHelper and
            // overlayView.
            seekPanel = (ViewGroup) findViewById(ResourceIds.seekPanel);
            toastText = (TextView) findViewById(ResourceIds.toastText);
            hintText = (TextView) findViewById(ResourceIds.hintText);

            tipView = (ViewGroup)findViewById(ResourceIds.tipView);
            tipArrow = (ImageView) findViewById(ResourceIds.tipArrow);
            tipText = (TextView)findViewById(ResourceIds.tipText);

            ImageButton backBtn = (ImageButton)findViewById(ResourceIds.backButton);
            backBtn.setOnClickListener(view -> onBackButton(view));

            // Ratio button
            ratioButton = (ImageButton)findViewById(ResourceIds.ratioButton);
            // The icon follows the ratio code. Any code other than 11, 34 or 916 shows the screen
            // icon.
            ratioButton.setImageResource((imageRatio == ratio11)? IdResIds.ratio11Icon
                    : (imageRatio == ratio34)? IdResIds.ratio34Icon
                    : (imageRatio == ratio916)? IdResIds.ratio916Icon
                    : IdResIds.ratioScreenIcon);
            ratioButton.setOnClickListener(view -> onRatioClick(view));

            // Timer button
            timerButton = (ImageButton)findViewById(ResourceIds.timerButton);
            // The timer icon is set only for 0 or less, 3, 6 and 9. Any other positive value keeps
            // the icon set in the layout.
            if (timerSeconds <= 0)
                timerButton.setImageResource(IdResIds.timerOffIcon);
            else if (timerSeconds == 3)
                timerButton.setImageResource(IdResIds.timer3Icon);
            else if (timerSeconds == 6)
                timerButton.setImageResource(IdResIds.timer6Icon);
            else if (timerSeconds == 9)
                timerButton.setImageResource(IdResIds.timer9Icon);
            timerButton.setOnClickListener(view -> onTimerClick(view));

            // Switch camera button
            switchButton = (ImageButton)findViewById(ResourceIds.switchButton);
            switchButton.setOnClickListener(view -> onSwitchCameraClick(view));

            // Compare button
            ImageButton compareBtn = (ImageButton)findViewById(ResourceIds.compareButton);
            compareBtn.setOnTouchListener(new android.view.View.OnTouchListener()
            {
                @Override public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    switch (motionEvent.getAction())
                    {
                        // While the button is held, the compare hint flashes and both the camera
                        // filter and the stickers are skipped, showing the raw preview.
                        case MotionEvent.ACTION_DOWN:

                            toastText.setText(ResourceIdTable.compareHint);
                            AnimLib.fadeOut(toastText, 1000);

                            // update filter
                            cameraHelper.setSkipFilter(true);

                            // update overlay
                            overlayView.setSkipFacy(true);
                            break;

                        // Release or cancel restores the filter and the stickers. Handling cancel
                        // as well keeps them from staying off when the gesture is taken away.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:

                            // update filter
                            cameraHelper.setSkipFilter(false);

                            // update overlay
                            overlayView.setSkipFacy(false);
                            break;
                    }

                    // Returning true claims the touch stream, which is what lets the later UP or
                    // CANCEL reach this listener.
                    return true;
                }
            });


            // CountdownView callback
            counterView = (CounterView)findViewById(ResourceIds.counterView);
            counterView.setTimerListener(new CounterView.CountdownListener()
            {
                @Override public void onCountdownTick(int secondsRemaining)
                {
                }

                // The shutter starts the countdown when a timer is set, so the shot itself is
                // taken here when it ends.
                @Override public void onCountdownFinished()
                {
                    takePicture();
                }
            });

            // Setting button
            ImageButton settingButton = (ImageButton)findViewById(ResourceIds.settingButton);
            settingButton.setOnClickListener(view -> onSettingsClick(view));

            // Create layouts now
            bindViews();
            // bindViews must run first, because setupBeautyLevels, populateFilterBar and
            // updateHint use the panels it finds. initQuickLayout must run before updateHint,
            // which reads quickList.
            setupBeautyLevels();
            loadFilterBar();
            initQuickLayout();

            // Tip-guide
            tipStep = 0;
            // The guide appears on every start until showTip(3) stores 1 under
            // "Camera_Tips_Shown".
            if(PrefSave.getInt("Camera_Tips_Shown", 0) == 0)
                showTip(1);

            updateHint();

            // Extra debug buttons
            if(AppMain.isBetaVersion())
                addDebugButtons();
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * Create Quick layouts
     * </p>
     * Called from : #loadUI()
     */
    public void initQuickLayout()
    {
        Log.d("BeautyCamera", "# initQuickLayout... ");
        // Quick cells are squares, one fifth of the screen width less 10 dp. For example, a 1080
        // px screen with dp2Px(10) = 30 gives 1050 / 5 = 210 px.
        try
        {
            quickPanel = (ViewGroup) findViewById(ResourceIds.quickPanel);

            ViewGroup quickTabLayout = (ViewGroup) findViewById(ResourceIds.quickTabLayout);

            // Setup min Cellsize
            cellWidth = cellHeight = (AppUtil.screenWidth - AppUtil.dp2Px(10)) / 5;

            // create adapter
            quickAdapter = new DQuickAdapter(activity, cellWidth, cellHeight, new DQuickAdapter.ItemListener()
            {
                @Override public void onItemClick(int pos, View view)
                {
                    // decoIndex is shared with nextDecoItem, so a double tap continues from the
                    // last tapped cell.
                    decoIndex = pos;

                    // run more button
                    if(decoIndex == decoPaths.size()-1)
                    {
                        // The last position opens the decor picker on the current tab. Every other
                        // position, including 0 (None), is applied as a facy item.
                        openDecorPicker(3, selectedQuickTab, true);
                    }
                    else        // apply selected facy cat on overlay
                    {
                        String path = (String) decoPaths.get(decoIndex);
                        applyFacyItem(path);
                    }
                }

                @Override public void onItemLongClick(int pos, View view)
                {
                    // for debug information
                    String msg;
                    // Long press reports cell size, path and thumbnail format only in beta builds
                    // with logging enabled.
                    if(AppMain.isBetaVersion() && Log.enabled)
                    {
                        msg = String.format("Cell Sz: %dx%d", cellWidth, cellHeight);

                        Object tag = view.getTag();
                        if(tag != null && tag instanceof DQuickAdapter.ItemViewHolder)
                        {
                            DQuickAdapter.ItemViewHolder vh = ((DQuickAdapter.ItemViewHolder)tag);
                            // Reads the thumbnail's size and config, assuming the cell's drawable
                            // is a BitmapDrawable.
                            Bitmap img = ((BitmapDrawable)vh.image.getDrawable()).getBitmap();

                            msg += "\nItemPath: "+ decoPaths.get(pos);
                            msg += "\n Sampler: 3";

                            Size thumbSz = new Size(img.getWidth(), img.getHeight());
                            msg += "\n ThumbSz: "+ thumbSz;
                            msg += "\n Format: "+ img.getConfig();
                        }

                        Log.alertDlg(activity, "Decor Item", msg);
                    }

                }
            });

            quickList = (RecyclerView)findViewById(ResourceIds.quickList);
            // The adapter is attached before any tab is selected, because selectQuickTab's task
            // later calls quickAdapter.updateItems.
            quickList.setAdapter(quickAdapter);

            // set min size to quickList
            DQuickAdapter.setQuickLayout(quickList);

            //////// load tabAssets
            final BeautyCamera self = this;

            listToggleButton = (ImageButton)findViewById(ResourceIds.listToggleButton);
            listToggleButton.setOnClickListener(view -> onListToggleClick(view));

            // update tabList and tabButtons
            String[] ssrtabList = DecorMgr.getTabs(3, false);
            // The first list gives the tab labels and the second the folders, paired by index.
            String[] tagList = DecorMgr.getTabs(3, true);

            int ssrCount = (ssrtabList != null)? ssrtabList.length : 0;
            // The raw tab count plus the "..." tab, capped at 3. For example, 4 tabs give 3 (two
            // named tabs and "..."), 1 tab gives 2, and 0 tabs give only "...". The panel is
            // hidden when DecorMgr has at most one tab.
            quickTabCount = Math.min(ssrCount + oneConst, 3);       // maximum 3 tabs (2 + more tab)

            quickTabNames = new String[quickTabCount];
            quickTabDirs = new String[quickTabCount];

            // Every slot but the last takes a label and a folder. The last slot is labelled "..."
            // and has no folder.
            int tabProcCount = quickTabCount - oneConst;
            for (int i = zeroConst; i < tabProcCount; i++)
            {
                quickTabNames[i] = ssrtabList[i];
                quickTabDirs[i] = tagList[i];
            }

            // Add more button
            quickTabNames[quickTabCount-1] = "...";

            // init tab group
            int tabTextcolor = Color.rgb(91, 91, 91);

            for (int i = zeroConst; i < quickTabCount; i++)
            {
                int pos = i;
                // Each button's click handler gets its position and the tab layout, so a single
                // onQuickTabClick serves every tab.
                Button tabButton = AppHelper.addQuickTabButton(quickTabLayout, quickTabNames[i], tabTextcolor,
                        view -> self.onQuickTabClick(pos, quickTabLayout, view));

                // The first tab is selected at start, which loads its sticker paths into the list.
                if(i == zeroConst)
                    selectQuickTab(i, tabButton);
                else if(i == quickTabCount-1)
                {
                    // The "..." tab is narrowed to 30 dp and gets its own background.
                    ViewGroup.LayoutParams params = tabButton.getLayoutParams();
                    params.width = AppUtil.dp2Px(30);
                    tabButton.setLayoutParams(params);

                    tabButton.setBackgroundResource(IdResIds.moreTabBg);
                }
            }

            /// hide quickPanel
            if(ssrCount <= oneConst)
                quickPanel.setVisibility(View.GONE);

        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * #Called from : #loadUI()
     */
    private void bindViews()
    {
        // Finds the panel views and wires the seekbar, the three panel buttons, the frame button
        // and the shutter. The panel buttons keep at most one of the beauty, filter and deco
        // panels open.
        beautyPanel = (ViewGroup) findViewById(ResourceIds.beautyPanel);

        // add beauty event
        beautyButton = (ImageView) findViewById(ResourceIds.beautyButton);
        levelIcon = (ImageView) findViewById(ResourceIds.levelIcon);

        filterPanel = (ViewGroup) findViewById(ResourceIds.filterPanel);
        filterButton = (ImageView) findViewById(ResourceIds.filterButton);

        // Decorate button
        decoPanel = (ViewGroup) findViewById(ResourceIds.decoPanel);
        decoButton = (ImageView) findViewById(ResourceIds.decoButton);

        // Render-seekbar
        seekBar = (SeekBar) findViewById(ResourceIds.seekBar);
        // One seekbar serves both the beauty strength and the filter strength, chosen by whichever
        // panel is visible.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int i, boolean touched)
            {
                // Programmatic setProgress calls arrive with touched false and are ignored, so
                // showing the panel never rewrites a strength.
                if (!touched)
                    return;

                toastText.setText("" + i);
                toastText.setVisibility(View.VISIBLE);

                // The beauty panel wins when visible. Otherwise the filter panel is used, for
                // example progress 80 sets lookup intensity 0.8. With neither visible, the seekbar
                // hides itself.
                if (beautyPanel.isShown())
                {
                    beautyStrength = i;
                    if(beautyFilter != null)
                        beautyFilter.setStrength(beautyStrength);
                }
                else if (filterPanel.isShown())
                {
                    filterStrength = i;
                    if(lookupFilter != null)
                        lookupFilter.setIntensity(filterStrength / 100f);
                }
                else
                    seekPanel.setVisibility(View.GONE);
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // On release the whole chain is rebuilt from the stored strengths. During the drag
                // only the existing filter instances were adjusted.
                toastText.setVisibility(View.GONE);
                // apply filter on cameraView
                updateCameraFilter();
            }
        });


        decoButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showAd();

                // Closes the filter panel, or failing that the beauty panel, and the seekbar,
                // before toggling the deco panel.
                if(filterPanel.isShown())
                {
                    filterPanel.setVisibility(View.GONE);
                    filterButton.setBackgroundResource(IdResIds.buttonNormalBg);
                }
                else if(beautyPanel.isShown())
                {
                    beautyPanel.setVisibility(View.GONE);
                    beautyButton.setBackgroundResource(IdResIds.buttonNormalBg);
                }
                seekPanel.setVisibility(View.GONE);

                if (!decoPanel.isShown())
                {
                    // Opening the deco panel also shows the quick list and slides the panel in
                    // from the bottom.
                    decoPanel.setVisibility(View.VISIBLE);
                    decoButton.setBackgroundResource(IdResIds.buttonSelectedBg);

                    // open quickPanel
                    setQuickListVisible(true);

                    // show Decoration panel
                    AnimLib.flyIn(decoPanel, 600, AnimLib.Direction.BOTTOM);
                }
                else
                {
                    decoPanel.setVisibility(View.GONE);
                    decoButton.setBackgroundResource(IdResIds.buttonNormalBg);
                }

                updateHint();
            }
        });

        // beauty level events
        beautyButton.setOnClickListener(new View.OnClickListener()
        {
            private void showSeekPanel()
            {
                // Posted 700 ms after the panel opens, past its 500 ms fly-in, and only when a
                // beauty level above 0 is selected.
                seekPanel.setVisibility(View.VISIBLE);
                seekBar.setProgress(beautyStrength);
            }

            public void onClick(View v)
            {
                showAd();

                // Closes whichever of the other two panels is open, then toggles the beauty panel.
                if (filterPanel.isShown())
                {
                    filterPanel.setVisibility(View.GONE);
                    filterButton.setBackgroundResource(IdResIds.buttonNormalBg);
                }
                else if(decoPanel.isShown())
                {
                    decoPanel.setVisibility(View.GONE);
                    decoButton.setBackgroundResource(IdResIds.buttonNormalBg);
                }
                seekPanel.setVisibility(View.GONE);

                if (!beautyPanel.isShown())
                {
                    beautyPanel.setVisibility(View.VISIBLE);
                    beautyButton.setBackgroundResource(IdResIds.buttonSelectedBg);
                    AnimLib.flyIn(beautyPanel, 500, AnimLib.Direction.BOTTOM);

                    /// load
                    if(beautyLevel > 0)
                        seekPanel.postDelayed(this::showSeekPanel, 700);

                } else
                {
                    beautyPanel.setVisibility(View.GONE);
                    beautyButton.setBackgroundResource(IdResIds.buttonNormalBg);
                }
                updateHint();
            }
        });


        // filter level events
        filterButton.setOnClickListener(new View.OnClickListener()
        {
            private void showSeekPanel()
            {
                // Same delayed seekbar as the beauty panel, but only when a filter other than
                // index 0 is chosen, showing filterStrength.
                seekPanel.setVisibility(View.VISIBLE);
                seekBar.setProgress(filterStrength);
            }

            public void onClick(View v)
            {
                showAd();

                // Closes the beauty panel, or failing that the deco panel, then toggles the filter
                // panel.
                if(beautyPanel.isShown())
                {
                    beautyPanel.setVisibility(View.GONE);
                    beautyButton.setBackgroundResource(IdResIds.buttonNormalBg);
                }
                else if(decoPanel.isShown())
                {
                    decoPanel.setVisibility(View.GONE);
                    decoButton.setBackgroundResource(IdResIds.buttonNormalBg);
                }
                seekPanel.setVisibility(View.GONE);

                if (!filterPanel.isShown())
                {
                    filterPanel.setVisibility(View.VISIBLE);
                    filterButton.setBackgroundResource(IdResIds.buttonSelectedBg);
                    AnimLib.flyIn(filterPanel, 500, AnimLib.Direction.BOTTOM);

                    /// load
                    if(filterIndex > 0)
                        seekPanel.postDelayed(this::showSeekPanel, 700);
                }
                else
                {
                    filterPanel.setVisibility(View.GONE);
                    filterButton.setBackgroundResource(IdResIds.buttonNormalBg);
                }
                updateHint();
            }
        });

        // deco frame button
        overlayButton = (ImageView)findViewById(ResourceIds.frameButton);
        // The frame button opens the decor picker in frame mode through onDecoButtonClick.
        overlayButton.setOnClickListener(view -> onDecoButtonClick(view));

        // shutter button
        shutterButton = (ImageButton) findViewById(ResourceIds.shutterButton);
        shutterButton.setOnClickListener(new View.OnClickListener()
        {
            // Closes open panels and ends the tip guide (step 3 stores the flag). It then starts a
            // countdown when a timer is set, or shoots at once.
            public void onClick(View v)
            {
                // hide open panels if exist
                hideOpenPanels();

                // hide tips
                if(tipStep > 0) showTip(3);

                if(timerSeconds> 0 && counterView != null)
                    counterView.startCountdown(timerSeconds);
                 else
                        takePicture();

                updateHint();
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    //////// Event Handlers

    private void onBackButton(View v)
    {
        finish();
    }

    /**
     * Image aspect ratio event handler
     */
    private void onRatioClick(View v)
    {
        // Cycles 1:1 to 3:4 to 9:16 to screen and back to 1:1. Any unrecognized code moves to 1:1.
        try
        {
            int ratio;

            switch (imageRatio)
            {
            case ratio11:
                ratio = ratio34;
                break;
            case ratio34:
                ratio = ratio916;
                break;
            case ratio916:
                ratio = ratioScreen;
                break;
            default:
                ratio = ratio11;
                break;
            }

            setImageRatio(ratio, ratioButton);

        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * Timer button handler
     */
    private void onTimerClick(View view)
    {
        try
        {
            int seconds;

            // Cycles 0 to 3 to 6 to 9 and back to 0. Any other positive value goes to 0.
            if (timerSeconds > 0)
            {
                if (timerSeconds == 3)
                    seconds = 6;
                else if (timerSeconds == 6)
                    seconds = 9;
                else
                    seconds = 0;
            }
            else        // zero case
                seconds = 3;

            setTimerValue(seconds, timerButton);
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * On Camera switch
     */
    private void onSwitchCameraClick(View view)
    {
        // The current ratio value is passed, so the other camera opens at the same aspect. Screen
        // mode passes 0.
        cameraHelper.switchCamera(ratioValue());
    }

    /**
     * On Setting button click
     */
    private void onSettingsClick(View view)
    {
        // Sound, grid and swipe settings are re-read from preferences in onResume, after this
        // activity returns.
        startActivity(new Intent(activity, CameraSetting.class));
    }

    /**
     * On Deco button click
     */
    private void onDecoButtonClick(View view)
    {
        // Frame mode, type 1, with no tab. decoLauncher routes any type other than 3 to
        // applyDecoImage.
        openDecorPicker(1, -1, true);
    }

    /**
     * On List-Toggle button click
     */
    private void onListToggleClick(View view)
    {
        // Flips the list based on its current visibility.
        setQuickListVisible(!quickList.isShown());
    }

    ////////

    public boolean saveCameraImage(byte[] data, int rot, boolean isBack)
    {
        // Decodes the JPEG, brings it into display orientation, applies the current filter chain,
        // draws stickers and frame, then saves. Returns true only when every step finished without
        // an exception.
        Log.d("BeautyCamera", "# saveCameraImage... ");
        try
        {
            Bitmap bitmap = BitmapHelper.decodeBitmapFromData(data, 0, 0);

            //////// Rotate bitmap to actual camera angle and flip if necessary

            Log.d("BeautyCamera", " Convert image with matrix rotate/flip... ");

            Matrix mtx = new Matrix();
            // Rotating by rot turns the shot upright. The front camera's shot is also flipped
            // horizontally, matching how loadPreviewFrame builds its mirror image.
            mtx.postRotate(rot);
            mtx.postScale((isBack)?1f:-1f, 1f);

            Bitmap rotBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, false);
            if(bitmap != rotBitmap)
                bitmap.recycle();
            bitmap = rotBitmap;

            //////// Process filters in bitmap

            BaseFilter filter = buildFilterChain();
            // A null chain, meaning no beauty and no filter, skips filtering. A FilterChain needs
            // its extra texture coordinates prepared before the offscreen render.
            if(filter != null)
            {
                if (filter instanceof FilterChain)
                    ((FilterChain) filter).prepareExtraTexCoords();

                TexelHelper.applyFilterOnImage(filter, bitmap);
            }

            //////// Process overlay on camera-shot, over the filtered image as in the preview

            applyDecoOnImage(bitmap);

            //////// Save bitmap to gallery

            if (saveFilePath != null)
                BitmapHelper.saveBitmapJPG(bitmap, saveFilePath);
            else
            {
                String fileName = "WCAM_" + new SimpleDateFormat("yyMMddHHmmss'.jpg'").format(new Date());
                MediaHelper.saveImageGallery(bitmap, fileName, 100);
            }

            //////// Release
            bitmap.recycle();

            return true;

        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
            // Any failure returns false, so takePicture neither sets a result nor finishes.
            return false;
        }

    }

    public void takePicture()
    {
        Log.d("BeautyCamera", "# takePicture...");

        cameraHelper.takePicture(new CameraHelper.PictureListener()
        {
            @Override
            public void onPicture(byte[] data, int rot, boolean isBack)
            {
                try
                {
                    // In capture-for-caller mode a successful save returns the path as SnapPath
                    // with RESULT_OK and closes the activity. Otherwise the camera stays open for
                    // the next shot.
                    if (saveCameraImage(data, rot, isBack) && saveFilePath != null)
                    {
                        Intent intent = new Intent();
                        intent.putExtra("SnapPath", saveFilePath);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                catch (Exception e)
                {
                    AppUtil.handleException(e);
                }
            }
        });
    }

    // camera events
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        try
        {
            int keyCode = event.getKeyCode();
            int action = event.getAction();

            // Either volume key works as a shutter, acting on key down only, so a single press
            // takes one shot.
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && action == KeyEvent.ACTION_DOWN)
                takePicture();
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }

        // The event is still passed to the default handling whether or not a picture was taken.
        return super.dispatchKeyEvent(event);
    }

    ///////////////////////////////////////////////////////////////////////////
    //////// Events

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Builds the camera state before any UI handler can run. loadUI is called after the try
        // block, so the UI is bound even when camera setup throws.
        setContentView(ResIdsPrimary.beautyCamera);

        // setup values & init values
        activity = this;

        AppUtil.makeFullScreenSize(getWindow());

        // init
        try
        {
            Intent intent = getIntent();
            {
                // capture mode from share
                String action = intent.getStringExtra("CoMode");
                // Only CoMode "SNAPCAP" switches to capture-for-caller mode.
                if (action != null && action.equals("SNAPCAP"))
                    saveFilePath = MediaHelper.dataPath + "CamImg";
            }

            // init beauty panel
            beautyLevel = PrefSave.getInt("Camera_Beauty_Level", 2);
            // Strengths are reset to 50 on every start and are not stored. Level, filter, timer
            // and ratio are restored from preferences.
            beautyStrength = 50;

            // init filter panel
            filterIndex = PrefSave.getInt("Camera_Beauty_Filter", 0);
            filterStrength = 50;

            // init timer value
            timerSeconds = PrefSave.getInt("Camera_Timer_Value", 0);

            // ratio value
            imageRatio = PrefSave.getInt("Camera_Image_Ratio", ratio916);

            // try to get last save item
            String lastPath = PrefSave.getStr("Camera_Deco_Facy");

            NativeFunc.onCameraStart(zeroConst, 10);
            glSurfaceView = new GLSurfaceView(this);
            // The filters and preview are rendered with an OpenGL ES 2.0 context.
            glSurfaceView.setEGLContextClientVersion(2);

            final ViewGroup.LayoutParams mlps = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            aspectLayout = (AspectLayout) findViewById(ResourceIds.aspectLayout);
            // The GL view is added first and the overlay second, so the overlay draws on top of
            // the preview.
            aspectLayout.addView(glSurfaceView, mlps);

            overlayView = new OverlayView(this);
            aspectLayout.addView(overlayView, mlps);

            // Restores the sticker whose path onDestroy stored under "Camera_Deco_Facy".
            if (lastPath != null && !lastPath.isEmpty())
                overlayView.setFacyItem(lastPath);

            boolean camera2api = preferCamera2 &&
                    Camera2Helper.isHardwareSupport(this);

            //////// setup camera

            if(camera2api)
                cameraHelper = new Camera2Helper(activity, glSurfaceView);
            else
                cameraHelper = new Camera1Helper(activity, glSurfaceView);

            ///////////////////

            boolean loadFull = (saveFilePath != null);
            // Normal mode asks for small picture sizes. Capture-for-caller mode asks for full
            // size.
            cameraHelper.setSmallPictureSize(!loadFull);

            // Camera face API only on weak devices
            boolean weak = AppMain.isWeakCpu();
            // The value set here is what the beta toggles later read through isEnabled as the
            // camera-API face mode.
            cameraHelper.setEnabled(weak);

            // App should tell Camera to send Frames
            updateSendFrames();

            cameraHelper.setListener(new CameraHelper.CameraListener()
            {
                private void applyPreviewSize(int width, int height, int angle, boolean back)
                {
                    onPreviewOpened(width, height, angle, back);

                    // This local variable shadows the field of the same name, hence the qualified
                    // BeautyCamera.this.ratioScreen.
                    boolean ratioScreen = (imageRatio == BeautyCamera.this.ratioScreen);

                    // The layout takes its aspect from the camera's preview, with the flag telling
                    // it whether screen mode is active.
                    aspectLayout.setAspectRatio(cameraHelper.getPreviewAspectRatio(), ratioScreen);

                    // Stickers and filter come back 500 ms after the preview opens, through
                    // resumeFacy.
                    aspectLayout.postDelayed(() -> resumeFacy(), 500L);

                }

                @Override
                public void onPreviewSize(int width, int height, int angle, boolean back)
                {
                    // should apply on UIThread!
                    runOnUiThread(()-> applyPreviewSize(width, height, angle, back));
                }

                @Override
                public void onSizesAvailable(List faces)
                {
                    // Faces detected by the camera API are passed to the overlay
                    try
                    {
                        // Cleared first, so faces from an earlier call do not linger in slots past
                        // the new count.
                        Arrays.fill(faceBuffer, 0f);
                        CameraHelper.PreviewRect face;
                        int mul = 0;

                        if (faces != null)
                        {
                            mul = faces.size();

                            for (int i = 0; i < mul; i++) {
                                // Each face takes a 16-float record: left, top, right, bottom,
                                // rotation, the constant 4 at slot 5, then transform values from
                                // slot 6. The second face, for example, starts at index 16.
                                int n = i * 16;
                                face = (CameraHelper.PreviewRect) faces.get(i);

                                faceBuffer[n] = face.left;
                                faceBuffer[n + 1] = face.top;
                                faceBuffer[n + 2] = face.right;
                                faceBuffer[n + 3] = face.bottom;
                                faceBuffer[n + 4] = face.rotation;
                                faceBuffer[n + 5] = 4f;

                                for (int j = 0; j < face.transform.length; j++)
                                    faceBuffer[n + 6 + j] = face.transform[j];
                            }
                        }

                        // A fixed score of 100 is passed, because the camera API supplies no score
                        // here.
                        overlayView.updateFaces(mul, faceBuffer, 100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFrame(byte[] data)
                {
                    try
                    {
                        // In a beta build with a gallery frame loaded, that static frame replaces
                        // the live one, so face processing runs on the picked image.
                        if (AppMain.isBetaVersion() && frameNv21 != null)
                            processPreviewFrame(frameNv21);
                        else
                            processPreviewFrame(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                @Override
                public void onPictureStarted()
                {
                    // The overlay is told when capture begins.
                    overlayView.setSplashOne(true);
                }

                @Override
                public void onCameraStopped()
                {
                    // Stickers are hidden while the camera is stopped, and resumeFacy shows them
                    // again after the next preview opens.
                    overlayView.setSkipFacy(true);
                }

                // Runs shortly after the preview has been opened
                private void resumeFacy()
                {
                    // Re-enables stickers, randomizes the mask once when pendingRandomize is set,
                    // and re-applies the filter to the preview.
                    overlayView.setSkipFacy(false);
                    if(pendingRandomize)
                    {
                        overlayView.randomizeMask();
                        pendingRandomize = false;
                    }

                    updateCameraFilter();
                }

            });

            ////////////////////////////////////////////////////////

             gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
             {
                 // A fling must move more than 100 px along its main axis, and onFling also
                 // requires a speed above 100 on that axis.
                 private final int minDistanceX = 100;
                 private final int minDistanceY = 100;

                 /**
                  * setup swipe lef/right
                  */
                 private boolean scrollHorizontal(boolean swipeLeft)
                 {
                     try
                     {
                        // A horizontal swipe advances the tip guide from step 1 to step 2 even
                        // when swiping is disabled.
                        if(tipStep == 1)
                            showTip(2);

                         if(!swipeEnabled)
                            return false;

                        int filterIdx;

                        if(swipeLeft)
                        {
                            // A left swipe moves to the next filter and wraps to 0 past the end.
                            // With 5 filters, index 4 goes to 0.
                            filterIdx = filterIndex + 1;
                            if(filterIdx >= filterViews.size())
                                filterIdx = 0;

                            selectBeautyFilter(filterIdx, null);
                        }
                        else
                        {
                            // A right swipe moves back and wraps to the last filter. With 5
                            // filters, index 0 goes to 4. With no filters the index is -1, and
                            // selectBeautyFilter ignores it.
                            filterIdx = filterIndex - 1;
                            if(filterIdx < 0)
                                filterIdx = filterViews.size()-1;

                            selectBeautyFilter(filterIdx, null);
                        }

                     }
                     catch (Exception e)
                     {
                         AppUtil.handleException(e);
                     }

                     return true;
                 }

                 /**
                  * setup swipe top/bottom
                  */
                 private boolean scrollVertical(boolean swipeUp)
                 {
                     try
                     {
                         // A vertical swipe ends the guide from step 2 by calling showTip(3).
                         if(tipStep == 2)
                             showTip(3);

                         if(!swipeEnabled)
                             return false;

                        int bcLevel;
                        TextView dispText;

                        if (swipeUp)
                        {
                            // An upward swipe raises the level up to the last view. At the top it
                            // only shows the top-level text.
                            if(beautyLevel < beautyLevelViews.size()-1)
                            {
                                bcLevel = beautyLevel + oneConst;
                                selectBeautyLevel(bcLevel, null);
                                return true;
                            }
                            else
                            {
                                dispText = toastText;
                                toastText.setText(ResourceIdTable.beautyLevel4);
                                AnimLib.fadeOut(dispText, 2000);
                                return true;
                            }
                        }
                        else
                        {
                            // A downward swipe lowers the level down to 0. At 0 it only shows the
                            // level-0 text.
                            if(beautyLevel > 0)
                            {
                                bcLevel = beautyLevel - oneConst;
                                selectBeautyLevel(bcLevel, null);
                                return true;
                            }
                            else
                            {
                                dispText = toastText;
                                toastText.setText(ResourceIdTable.beautyLevel0);
                                AnimLib.fadeOut(dispText, 2000);
                                return true;
                            }
                        }

                     }
                     catch (Exception e)
                     {
                         AppUtil.handleException(e);
                     }

                     return true;
                 }

                 @Override
                 public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
                 {
                     boolean consumer = false;

                     try
                     {
                         // calc distance
                         float dY = e2.getY() - e1.getY();
                         float dX = e2.getX() - e1.getX();

                         // The larger of the two movements decides the axis. For example, dX =
                         // -150, dY = 30 and velocityX = -800 count as a left swipe, so the next
                         // filter is chosen.
                         if (Math.abs(dX) > Math.abs(dY))
                         {
                             if (Math.abs(dX) > minDistanceX && Math.abs(velocityX) > 100)
                                 consumer = scrollHorizontal((dX < 0));
                         }
                         else if (Math.abs(dY) > minDistanceY && Math.abs(velocityY) > 100)
                                consumer = scrollVertical((dY < 0));

                     }
                     catch (Exception e)
                     {
                         AppUtil.handleException(e);
                     }

                     return consumer;
                 }

                 @Override
                 public void onLongPress(MotionEvent e)
                 {
                     super.onLongPress(e);
                 }

                 @Override public boolean onDoubleTap(MotionEvent e)
                 {
                     // apply next decoration item
                     nextDecoItem();
                     return super.onDoubleTap(e);
                 }
             });

            ////////////////////////////////////////////////////////

            tipAnimation = AnimationUtils.loadAnimation(activity, AttrResIds.tipAnimation);

        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }

        loadUI();

        AdsMgr.onAdsCreate(this);
    }

    /**
     * Layout current decor index
     */
    private int decoIndex = 0;

    private void nextDecoItem()
    {
        try
        {
            // With 5 paths, the index steps 1, 2, 3 and then back to 0, skipping the last entry.
            decoIndex++;

            // Double-tap cycling wraps to index 0 (the None entry) after the last sticker; the
            // last path is the "add" cell. With two paths or fewer it always stays at 0.
            if(decoIndex > decoPaths.size() - 2)
                decoIndex = 0;

            String path = (String)decoPaths.get(decoIndex);
            applyFacyItem(path);
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * setup activity destroy
     */
    @Override protected void onDestroy()
    {
        try
        {
            // Stops native processing and releases the camera before recycling the bitmaps the
            // preview may use.
            NativeFunc.onCameraExit();
            cameraHelper.release();

            // Release images
            releaseBitmaps();

            //////// release stuff here

            if(quickAdapter != null) quickAdapter.recycleBitmaps();

            ////////

            // store some status
            FacyItem item = overlayView.getCatfunItem();
            // Stores the current catfun sticker path, so the next onCreate can restore it.
            if(item != null)
                PrefSave.setStr("Camera_Deco_Facy", item.path);

            System.gc();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * camera only pause
     */
    @Override protected void onPause()
    {
        super.onPause();
        // The camera is stopped on every pause and started again in onResume with the current
        // ratio.
        cameraHelper.stopCamera();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent e)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back first closes any open panel. The activity finishes only when no panel was open,
            // and the key is always consumed.
            if (!hideOpenPanels()) finish();
            return true;
        }
        return super.onKeyDown(keyCode, e);
    }

    // for resume some stuffs
    @Override protected void onResume()
    {
        super.onResume();

        try
        {
            // The camera restarts with the current ratio, then the sound, grid and swipe settings
            // are reloaded, so changes made while another screen was in front take effect.
            cameraHelper.startCamera(ratioValue());

            AdsMgr.onAdsResume(this, null, null);

            // load sound state
            soundEnabled = (PrefSave.getInt("Camera_Sound_Active", 1) > 0);
            cameraHelper.setShutterSound(soundEnabled);

            // update grid
            int gridLines = PrefSave.getInt("Camera_Show_Grid", 0);
            overlayView.setShowGrid(gridLines > 0);

            // swipe-pan
            swipeEnabled = PrefSave.getInt("Camera_Swipe_Active", 1) > 0;
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    private boolean multiTouch = false;

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            // Masking with ACTION_MASK drops the pointer index bits, so a second finger shows up
            // as ACTION_POINTER_DOWN.
            int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
            switch (actionMasked)
            {
                case MotionEvent.ACTION_DOWN:

                    // A new gesture starts single-touch and closes the deco panel when it is open.
                    multiTouch = false;

                    // if decoPanel exist, auto hide
                    if (decoPanel.isShown())
                    {
                        decoPanel.setVisibility(View.GONE);
                        decoButton.setBackgroundResource(IdResIds.buttonNormalBg);
                    }

                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // Once a second finger lands, the rest of that gesture is kept away from the
                    // swipe and double-tap detector.
                    multiTouch = true;
                    break;
            }

            if (!multiTouch)
            {
                if (gestureDetector.onTouchEvent(event))
                    return true;
            }

        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }

        return super.onTouchEvent(event);
    }

    ///////////////////////////////////////////////////////////////////////////
    //////// Gesture Interface

    private GestureDetector gestureDetector;

    /**
     * Number of quick tabs including "...". onQuickTabClick treats position quickTabCount-1 as the
     * "..." tab.
     */
    private int quickTabCount;

    /**
     * Filter item click
     */
    private void onFilterClick(int pos, LinearLayout pview, View v)
    {
        // loading filter
        selectBeautyFilter(pos, pview);
    }

    /**
     * Beauty level item click
     */
    private void onBeautyLevelClick(int pos, View btn, View v)
    {
        // The view that was tapped is passed on, so selectBeautyLevel does not need to look it up.
        selectBeautyLevel(pos, btn);
    }

    /**
     * Beauty-Level processing
     * for selection change only!
     * </p>
     * Called from : #onBeautyLevelClick(), vertical swipe
     */
    private void selectBeautyLevel(int bcLevel, View btn)
    {
        try
        {
            // Out-of-range levels from swipes are ignored. A null button is looked up by level.
            if (bcLevel < 0 || bcLevel >= beautyLevelViews.size())
                return;

            if(btn == null)
                btn = (View) beautyLevelViews.get(bcLevel);

            View tag = (View) beautyPanel.getTag();
            // Choosing the highlighted level again does nothing, which avoids a repeat toast,
            // filter rebuild and ad.
            if(tag == btn) return;

            if(tag != null)
                tag.setBackground(null);

            // update selected btn
            beautyPanel.setTag(btn);
            btn.setBackgroundResource(IdResIds.levelSelectedBg);

            // Level 0 clears the level badge. Higher levels show their icon.
            if (bcLevel == 0)
            {
                levelIcon.setImageDrawable(null);
                levelIcon.setBackground(null);
            }
            else
            {
                levelIcon.setImageResource(beautyLevelIcons[bcLevel]);
                levelIcon.setBackgroundResource(IdResIds.levelSelectedBg);
            }

            // store
            beautyLevel = bcLevel;
            // The choice is stored at once, so onCreate restores it on the next start.
            PrefSave.setInt("Camera_Beauty_Level", bcLevel);

            // The strength seekbar appears only for a level above 0 while the beauty panel is
            // visible, and it shows the kept beautyStrength.
            if(beautyLevel > 0)
            {
                // process strength
                if (beautyPanel.isShown())
                {
                    seekPanel.setVisibility(View.VISIBLE);
                    seekBar.setProgress(beautyStrength);
                }
            }
            else
                seekPanel.setVisibility(View.GONE);

            // show levelText
            int[] beautyCCLevels = new int[] {
                    ResourceIdTable.beautyLevel0,
                    ResourceIdTable.beautyLevel1,
                    ResourceIdTable.beautyLevel2,
                    ResourceIdTable.beautyLevel3,
                    ResourceIdTable.beautyLevel4
            };

            // bcLevel was range-checked against beautyLevelViews, so this five-entry table is
            // indexed within bounds as long as the view list also has five entries.
            toastText.setText(beautyCCLevels[bcLevel]);
            AnimLib.fadeOut(toastText, 2000);

            // apply filter on cameraView
            updateCameraFilter();

            showAd();
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * Filter selection change
     * </p>
     * Called from : #onFilterClick(), horizontal swipe
     */
    private void selectBeautyFilter(int pos, View btn)
    {
        try
        {
            // Out-of-range positions are ignored. A null button, which comes from swipes, is
            // looked up in filterViews.
            if (pos < 0 || pos >= filterViews.size())
                return;

            if(btn == null)
                btn = (View) filterViews.get(pos);

            // The old highlight is cleared unless the same cell was chosen again, in which case
            // nothing else happens.
            View tag = (ViewGroup) filterPanel.getTag();
            if(tag != null)
            {
                if(tag == btn) return;
                tag.setBackground(null);
            }

            // update selected btn
            filterPanel.setTag(btn);
            btn.setBackgroundResource(IdResIds.buttonSelectedBg);

            // store
            filterIndex = pos;
            PrefSave.setInt("Camera_Beauty_Filter", pos);

            // Strength is reset to 50 only when the filter panel is visible. A swipe keeps the
            // previous filterStrength.
            if(filterIndex > 0)
            {
                if (filterPanel.isShown())
                {
                    seekPanel.setVisibility(View.VISIBLE);
                    filterStrength = 50;
                    seekBar.setProgress(50);
                }
            }
            else
                seekPanel.setVisibility(View.GONE);

            // show filter name
            String capText = (pos == 0) ? getString(ResourceIdTable.filterNone) : (String) filterNames.get(pos);
            // Index 0 shows the "no filter" string instead of the stored name.
            toastText.setText(capText);
            AnimLib.fadeOut(toastText, 2000);

            // apply filter on cameraView
            updateCameraFilter();

            showAd();
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * Change imageRatio & update camera
     */
    private void setImageRatio(int ratio, ImageButton buttonImage)
    {
        // Picking the current ratio again does nothing, so the camera is not restarted.
        if (imageRatio == ratio)
            return;

        try
        {
            imageRatio = ratio;
            PrefSave.setInt("Camera_Image_Ratio", ratio);

            // switch icon imageRatio
            buttonImage.setImageResource((imageRatio == ratio11) ? IdResIds.ratio11Icon
                    : (imageRatio == ratio34) ? IdResIds.ratio34Icon
                    : (imageRatio == ratio916) ? IdResIds.ratio916Icon
                    : IdResIds.ratioScreenIcon);

            // update toast text
            toastText.setText(ratioLabel());
            AnimLib.fadeOut(toastText, 2000);

            // camera restart at new size
            cameraHelper.restartCamera(ratioValue());
            // Set after the restart request, so the reopened preview randomizes the mask once in
            // resumeFacy.
            pendingRandomize = true;
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * Change and update menu timer number
     */
    private void setTimerValue(int seconds, ImageButton buttonTimer)
    {
        try
        {
            // A running countdown is stopped before the timer value changes, so it cannot fire at
            // the old setting.
            if (timerSeconds > 0 && counterView != null)
                counterView.stopCountdown();

            timerSeconds = seconds;

            // switch icon timerSeconds
            if (seconds <= 0)
                buttonTimer.setImageResource(IdResIds.timerOffIcon);
            else if (seconds == 3)
                buttonTimer.setImageResource(IdResIds.timer3Icon);
            else if (seconds == 6)
                buttonTimer.setImageResource(IdResIds.timer6Icon);
            else if (seconds == 9)
                buttonTimer.setImageResource(IdResIds.timer9Icon);

            // store
            PrefSave.setInt("Camera_Timer_Value", timerSeconds);

            // update toast text
            if(timerSeconds > 0)
                toastText.setText("Timer: " + timerSeconds + "s");
            else
                toastText.setText(ResourceIdTable.timerOff);

            AnimLib.fadeOut(toastText, 2000);
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * Hide opened panels, returns true if any was open
     * </p>
     * Called from : #onKeyDown(), shutter click
     */
    private boolean hideOpenPanels()
    {
        // Checks all three panels on their own and returns true when at least one was closed,
        // which lets onKeyDown decide whether Back should finish.
        boolean consume = false;
        try
        {
            if (beautyPanel.isShown())
            {
                beautyPanel.setVisibility(View.GONE);
                beautyButton.setBackgroundResource(IdResIds.buttonNormalBg);
                seekPanel.setVisibility(View.GONE);
                consume = true;
            }

            if (filterPanel.isShown())
            {
                filterPanel.setVisibility(View.GONE);
                filterButton.setBackgroundResource(IdResIds.buttonNormalBg);
                seekPanel.setVisibility(View.GONE);
                consume = true;
            }

            if (decoPanel.isShown())
            {
                decoPanel.setVisibility(View.GONE);
                decoButton.setBackgroundResource(IdResIds.buttonNormalBg);
                consume = true;
            }
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
        return consume;
    }

    private int tipStep = 0;
    private Animation tipAnimation = null;

    /**
     * Show tip guide
     */
    private void showTip(int step)
    {
        try
        {
            tipStep = step;

            // Any running tip animation is stopped before the step changes.
            tipView.clearAnimation();

            tipArrow.setImageResource(IdResIds.tipArrowIcon);

            // Step 1 points at horizontal swipes with the arrow at 0 degrees, and step 2 points at
            // vertical swipes with the arrow turned 90 degrees.
            if (tipStep == 1)
            {
                tipText.setText(ResourceIdTable.tipSwipeFilter);
                tipArrow.setRotation(0f);
                tipView.setVisibility(View.VISIBLE);

                tipView.startAnimation(tipAnimation);
            }
            else if (tipStep == 2)
            {
                tipText.setText(ResourceIdTable.tipSwipeBeauty);
                tipArrow.setRotation(90f);
                tipView.setVisibility(View.VISIBLE);

                tipView.startAnimation(tipAnimation);
            }
            else if (tipStep == 3)
            {
                // hide tips and remember
                tipView.setAnimation(null);
                // Step 3 hides the guide, resets tipStep to 0 and stores the shown flag, so loadUI
                // skips the guide from then on.
                tipView.setVisibility(View.GONE);
                tipStep = 0;
                PrefSave.setInt("Camera_Tips_Shown", 1);
            }
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //////// Internal APIs

    /**
     * Build the camera filter from beauty level and filterIndex
     */
    private BaseFilter buildFilterChain()
    {
        BaseFilter filter = null;

        try
        {
            // Both a level and a filter give a FilterChain with the beauty filter first and the
            // lookup filter second. The lookup filter is added only when it loads.
            if (beautyLevel > 0 && filterIndex > 0)
            {
                FilterChain chain = new FilterChain();

                beautyFilter = new BeautyFilter(beautyLevel);
                beautyFilter.setStrength(beautyStrength);
                chain.addFilter(beautyFilter);

                // The lookup file is named after the selected filter, so a filter named X loads
                // "efilter_sweet/X.jpg" at intensity filterStrength / 100.
                String finPath = String.format("%s/%s.jpg", "efilter_sweet", filterNames.get(filterIndex));
                lookupFilter = TexelHelper.getLoopkupFilter(finPath, filterStrength / 100f);
                if (lookupFilter != null)
                    chain.addFilter(lookupFilter);

                filter = chain;
            }
            else if (beautyLevel > 0)
            {
                // A level alone gives the beauty filter by itself.
                beautyFilter = new BeautyFilter(beautyLevel);
                beautyFilter.setStrength(beautyStrength);
                filter = beautyFilter;
            }
            else if (filterIndex > 0)
            {
                String finPath = String.format("%s/%s.jpg", "efilter_sweet", filterNames.get(filterIndex));

                lookupFilter = TexelHelper.getLoopkupFilter(finPath, filterStrength / 100f);
                // A filter alone gives the lookup filter, or a plain BaseFilter when it fails to
                // load, so the previous effect is still cleared.
                filter = (lookupFilter != null) ? lookupFilter : new BaseFilter(); // for reseting
            }
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }

        return filter;
    }

    ///////////////////////////////////////////////////////////////////////////
    //////// Utilities

    private String ratioLabel()
    {
        // Text for the toast after a ratio change. An unknown code gives an empty string.
        return (imageRatio == ratio11) ? "1:1"
                : (imageRatio == ratio34) ? "3:4"
                : (imageRatio == ratio916) ? "9:16"
                : (imageRatio == ratioScreen)? "Screen"
                : "";
    }

    private double ratioValue()
    {
        // Values passed to the camera helper: 1.0, 0.75 and 0.5625 for 1:1, 3:4 and 9:16. Screen
        // mode and unknown codes give 0.
        return (imageRatio == ratio11) ? 1.d
                : (imageRatio == ratio34) ? 0.75
                : (imageRatio == ratio916) ? 0.5625d
                : 0;
    }

    // Debug tool buttons for beta builds
    private void addDebugButtons()
    {
        try
        {
            // Shows the debug layer and fills it with tool buttons. The face-API toggle is added
            // only when the Camera2 helper is in use.
            ViewGroup layer = (ViewGroup)findViewById(ResourceIds.debugLayer);
            layer.setVisibility(View.VISIBLE);

            // add buttons
            AppHelper.addNewToolButton(layer, IdResIds.infoIcon, null, false,
                    view -> onDebugInfoClick(view));

            // api
            if(cameraHelper instanceof Camera2Helper)
                AppHelper.addNewToolButton(layer, 0, "API|CPP", cameraHelper.isEnabled(),
                    view -> onFacyApiToggle(view));

            // Each toggle's handler reads its state from the button's tag as a Boolean.
            AppHelper.addNewToolButton(layer, 0, "MIR|MIR", false,
                    view -> onMirrorToggle(view));

            AppHelper.addNewToolButton(layer, IdResIds.imageIcon, "IMG|IMG", false,
                    view -> onPhotoFrameToggle(view));

            AppHelper.addNewToolButton(layer, IdResIds.faceDebugIcon, "ON|OFF", Log.dialogEnabled,
                    view -> onFaceDbgToggle(view));

            AppHelper.addNewToolButton(layer, IdResIds.areaDebugIcon, "ON|OFF", Log.alertEnabled,
                    view -> onDbgAreaToggle(view));

            AppHelper.addNewToolButton(layer, 0, "TSM|TSM", Log.toastEnabled,
                    view -> onDbgToastToggle(view));

            AppHelper.addNewToolButton(layer, 0, "Tip", false,
                    view -> onTipClick(view));

            // others
            AppHelper.addNewToolButton(layer, IdResIds.saveIcon, null, false,
                    view -> onSaveViewClick(view));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void onDbgAreaToggle(View v)
    {
        boolean enabled = (boolean)v.getTag();

        Log.toast(activity, "Turn Dbg-Area = "+enabled);

        // Changes Log.alertEnabled, then re-checks whether preview frames must be sent.
        Log.alertEnabled = enabled;
        updateSendFrames();
    }

    private void onDbgToastToggle(View v)
    {
        boolean enabled = (boolean)v.getTag();

        Log.toast(activity, "Turn Dbg-Toast = "+enabled);
        Log.toastEnabled = enabled;
    }

    private void onTipClick(View v)
    {
        Log.toast(activity, "Check showing tip-guide!");

        if(tipStep == 0)
            showTip(1);
    }

    private void onSaveViewClick(View v)
    {
        Log.toast(activity, "Saved Camera-View to DCIM!");

        View srcView = findViewById(ResourceIds.cameraView);
        Bitmap bitmap = BitmapHelper.getBitmapFromView(srcView);
        String fileName = "Camera_View.png";

        // Saves a snapshot of the whole camera view to the gallery under a fixed name.
        MediaHelper.saveImageGallery(bitmap, fileName, 100);
    }

    private void onDebugInfoClick(View v)
    {
        // Lists the camera type, preview and picture sizes, orientation, screen size and overlay
        // geometry in one dialog.
        String msg = "Type: "+ ((cameraHelper instanceof Camera1Helper)?
                "Legacy Camera1.":"New Camera2.");
        msg += "\nPreview size: "+ cameraHelper.getPreviewSize();
        msg += "\nPicture size: "+ cameraHelper.getPictureSize();
        msg += "\nRotation "+ cameraHelper.getDisplayOrientation();

        msg += "\n\nScreen fullSz: "+ AppUtil.getScreenFullSize(activity);

        msg += "\nOverlay size: "+ new Size(overlayView.getWidth(), overlayView.getHeight());

        Rect rc = new Rect();
        overlayView.getLocalVisibleRect(rc);
        msg += "\nOverlay visible: "+ rc;

        RectF rf = new RectF();
        overlayView.fillVisibleRegion(rf);
        msg += "\nCalcShow rect: "+ rf;

        Log.alertDlg(activity, "Camera Info", msg);
    }

    private void onFacyApiToggle(View v)
    {
        boolean switchAPI = (boolean)v.getTag();
        Log.toast(activity, "Change Facial API to: "+ ((switchAPI)? "CameraAPI" : "LibC++"));
        cameraHelper.setEnabled(switchAPI);

        // Turning the camera face API on also turns mirror preview off and updates frame sending.
        // The camera then restarts, so the preview-opened path runs again with the new settings.
        if(switchAPI)       // Camera API does not support mirror preview
        {
            mirrorPreview = false;
            updateSendFrames();
        }
        cameraHelper.restartCamera(ratioValue());
    }

    private void onMirrorToggle(View v)
    {
        boolean mirror = (boolean)v.getTag();

        boolean cameraApi = cameraHelper.isEnabled();
        // Mirror preview is refused while the camera face API is in use. Only turning it on shows
        // a message.
        if(cameraApi)
        {
            if(mirror)
                Log.toast(activity, "Mirror preview only works LibC++ FaceAPI!");
            return;
        }

        Log.toast(activity, "Turn LibC++ Mirror Preview = "+ mirror);

        // onPreviewOpened sizes previewBitmap and pixelBuffer from mirrorPreview, so the new value
        // is set before the camera restarts.
        mirrorPreview = mirror;
        updateSendFrames();

        cameraHelper.restartCamera(ratioValue());
    }

    private void onPhotoFrameToggle(View v)
    {
        boolean photo = (boolean)v.getTag();

        boolean cameraApi = cameraHelper.isEnabled();
        // As with mirror preview, a picked photo frame is refused while the camera face API is in
        // use.
        if(cameraApi)
        {
            if(photo)
                Log.toast(activity, "Photo Camera frame only works LibC++ FaceAPI!");
            return;
        }

        Log.toast(activity, "Set photo Camera frame = "+ photo);

        // Turning it on opens the gallery for a picture. Turning it off drops the fake frame and
        // switches distortion off, so onFrame returns to live data.
        if(photo)
            openGallery();
        else
        {
            frameNv21 = null;
            NativeFunc.setPreviewDistort(false);
        }
    }

    private void onFaceDbgToggle(View v)
    {
        boolean dbg = (boolean)v.getTag();

        Log.toast(activity, "Turn Dbg-Face = "+dbg);

        // Changes Log.dialogEnabled, which also controls the debug drawing on saved shots and, in
        // beta builds, frame sending.
        Log.dialogEnabled = dbg;
        updateSendFrames();
    }

}
