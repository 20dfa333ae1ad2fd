/*
 * Shows one picture in a crop view and lets the user pick an aspect ratio, rotate, flip, crop,
 * skip or cancel, then returns the choice to the calling screen. The picture lives in the static
 * photo field. A caller can preset it with setPhoto, or onCreate loads it from the intent's data
 * URI or its FilePath extra on a background task. Each edit replaces or changes that field and
 * reloads the crop view. On confirm or skip the activity sets RESULT_OK with a CropAction extra of
 * "Crop" or "Skip" and finishes. The picture itself is not put in the intent; getClearPhoto hands
 * it over and clears the field.
 */
package com.prinotra.android.BestieCam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BackgroundTask;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;

public class CropMaker extends AppCompatActivity {

    /**
     * Set in onCreate before initViews runs, because initViews builds the CropView from it and the
     * dialog helpers use it as their context.
     */
    public static CropMaker instance;
    private CropView cropView = null;
    // flags
    private boolean cropEnabled = false;
    /**
     * Set when tool bit 2 is on; onCreate then copies a preset photo into a mutable bitmap before
     * showing it.
     */
    private boolean rotateEnabled = false;
    private boolean hasSkip = false;
    // layout bundle
    private String title = null;
    /**
     * Bit mask from the ShowTool extra: 1 shows the aspect buttons and enables cropping, 2 shows
     * rotate and flip, 4 shows the seek bar zone. For example, 3 shows both button groups and
     * labels the confirm button btn_crop.
     */
    private int toolMask = 0;
    // in-memory picture loaded by async task
    public static Bitmap photo = null;

    ///////////////////////////////////////////////////////////////////////////

    private void confirmCrop() {
        // Only crops when the aspect group was enabled; otherwise the photo is returned unchanged
        // with action "Crop".
        try {
            if (cropEnabled) {
                Rect rc_crop = cropView.getCropRect();
                Bitmap result = cropBitmap(photo, rc_crop);
                // cropBitmap returns its input when it fails, so this identity check skips the
                // swap, and the only bitmap is not recycled.
                if (result != photo) {
                    if (photo != null)
                        photo.recycle();
                    photo = result;
                }
            }

        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        // return to invoker
        Intent intent = new Intent();
        // Only the action travels in the intent; the cropped bitmap stays in the static photo
        // field for the caller.
        intent.putExtra("CropAction", "Crop");
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showCropInfo(View view) {
        String msg = cropView.toString();
        Rect rc = cropView.getCropRect();
        msg += String.format("Crop: %dx%d", rc.width(), rc.height());
        // Reached through the back button in beta builds in place of cancel.
        Log.alertDlg(instance, "Crop Info", msg);
    }

    private void cancel(View view) {
        finish();
    }

    private void flipHorizontal(View view) {
        // No swap or reload happens here, unlike rotation; the view is only refreshed to show the
        // flipped photo.
        BitmapHelper.flipH(CropMaker.photo);
        cropView.refresh();
    }

    private void flipVertical(View view) {
        BitmapHelper.flipV(CropMaker.photo);
        cropView.refresh();
    }

    private void skipCrop(View view) {
        // return to invoker
        Intent intent = new Intent();
        intent.putExtra("CropAction", "Skip");
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onConfirmClick(View view) {
        confirmCrop();
    }

    private void selectAspect2(Button btn, View v) {
        // The crop view's tag holds the button that is currently highlighted, so the old highlight
        // can be cleared before the new one is set.
        Button selected = (Button) cropView.getTag();
        if (selected != null) {
            selected.setBackgroundResource(R.drawable.btn_unselected);
        }
        btn.setBackgroundResource(R.drawable.btn_selected);
        cropView.setTag(btn);
        // The four selectAspect methods differ only in this mode number, which matches the button
        // id suffix (btn_aspect_2 to btn_aspect_5).
        cropView.setAspectMode(2);
    }

    private void selectAspect3(Button btn, View v) {
        Button selected = (Button) cropView.getTag();
        if (selected != null) {
            selected.setBackgroundResource(R.drawable.btn_unselected);
        }
        btn.setBackgroundResource(R.drawable.btn_selected);
        cropView.setTag(btn);
        cropView.setAspectMode(3);
    }

    private void selectAspect4(Button btn, View v) {
        Button selected = (Button) cropView.getTag();
        if (selected != null) {
            selected.setBackgroundResource(R.drawable.btn_unselected);
        }
        btn.setBackgroundResource(R.drawable.btn_selected);
        cropView.setTag(btn);
        cropView.setAspectMode(4);
    }

    private void selectAspect5(Button btn, View v) {
        Button selected = (Button) cropView.getTag();
        if (selected != null) {
            selected.setBackgroundResource(R.drawable.btn_unselected);
        }
        btn.setBackgroundResource(R.drawable.btn_selected);
        cropView.setTag(btn);
        cropView.setAspectMode(5);
    }

    private void rotateRight(View view) {
        // getRotate yields a new bitmap, so the old one is recycled only after it succeeds and
        // then replaced; on null the current photo and view stay as they are.
        Bitmap mat = BitmapHelper.getRotate(CropMaker.photo, 90.0f);
        if (mat != null) {
            if (CropMaker.photo != null)
                CropMaker.photo.recycle();
            CropMaker.photo = mat;
            cropView.loadPhoto(mat, null);
        }
    }

    private void rotateLeft(View view) {
        Bitmap mat = BitmapHelper.getRotate(CropMaker.photo, -90.0f);
        if (mat != null) {
            if (CropMaker.photo != null)
                CropMaker.photo.recycle();
            CropMaker.photo = mat;
            cropView.loadPhoto(mat, null);
        }
    }

    public void loadNewPhoto(Uri uri, String path) {
        Log.d("CropMaker", "# loadNewPhoto  fileURI = " + uri);
        // The loading dialog is shown before the decode, which runs off the UI thread, and is
        // hidden on the UI thread whatever the result.
        new BackgroundTask() {
            @Override
            protected Bitmap doInBackground() {
                return AppHelper.loadEditPhoto(uri, path, true);
            }

            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading(instance);
            }

            @Override
            protected void onPostExecute(Object result) {
                applyPhoto((Bitmap) result);
            }

            protected void applyPhoto(Bitmap newBmp) {
                DlgUtil.hideLoading();
                if (newBmp != null) {
                    CropMaker.photo = newBmp;
                    cropView.loadPhoto(CropMaker.photo, null);

                } else {
                    // A failed load leaves nothing to crop, so the screen closes after the toast.
                    DlgUtil.showToast(instance, getString(R.string.qfatal_1));
                    finish();
                }
            }

        }.execute(instance);
    }

    public Bitmap cropBitmap(Bitmap bmp, Rect rect) {
        try {
            // The destination matches the rect's size, so drawBitmap copies the region one to one.
            // For example, rect (100,50,400,250) gives a 300x200 bitmap. An empty rect makes
            // createBitmap throw, and the catch then returns the source.
            int w = rect.width(), h = rect.height();
            Bitmap dstBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dstBmp);
            Rect tgtRc = new Rect(0, 0, w, h);

            // draw
            canvas.drawBitmap(bmp, rect, tgtRc, null);
            return dstBmp;

        } catch (Exception ex) {
            AppUtil.handleException(ex);
            return bmp;
        }
    }

    public void initViews() {
        // create & insert crop view
        cropView = new CropView(CropMaker.instance);
        ViewGroup dslPage = (ViewGroup) findViewById(R.id.crop_container);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        dslPage.addView(cropView, rlp);

        // Back button (crop info in beta builds)
        ViewGroup s1 = (ViewGroup) findViewById(R.id.btn_back);
        // Beta builds reuse the back button to show the crop view's state and crop size instead of
        // closing the screen.
        View.OnClickListener l1 = AppMain.isBetaVersion() ? v -> CropMaker.this.showCropInfo(v) : v -> CropMaker.this.cancel(v);
        s1.setOnClickListener(l1);

        // Title
        if (title != null) {
            TextView tv = (TextView) findViewById(R.id.title_text);
            tv.setText(title);
        }

        // Top-Right
        if (hasSkip) {
            Button skip = (Button) findViewById(R.id.btn_skip);
            skip.setVisibility(View.VISIBLE);
            skip.setOnClickListener(v -> CropMaker.this.skipCrop(v));
        }
        Button c1 = (Button) findViewById(R.id.btn_confirm);
        c1.setOnClickListener(v -> CropMaker.this.onConfirmClick(v));

        // sub view groups
        ViewGroup scrollZone = (ViewGroup) findViewById(R.id.scroll_zone);
        ViewGroup v_aspect = (ViewGroup) findViewById(R.id.aspect_group);
        ViewGroup v_tools = (ViewGroup) findViewById(R.id.tools_group);

        // Scroll Zone
        if ((this.toolMask & 4) != 0) {

            scrollZone.setVisibility(View.VISIBLE);
            SeekBar skb = (SeekBar) findViewById(R.id.seek_bar);
            skb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        // Aspect Ratio
        if ((this.toolMask & 1) != 0) {
            // Enabling cropping here, before the tools block, matters because that block hides the
            // crop label when cropping is off.
            v_aspect.setVisibility(View.VISIBLE);
            cropView.initCropOverlay(2);
            cropEnabled = true;

            // The first aspect button starts selected with mode 2, matching the overlay
            // initialised just above, so the tag always holds a button once cropping is on.
            Button b1 = (Button) findViewById(R.id.btn_aspect_2);
            b1.setOnClickListener(v -> CropMaker.this.selectAspect2(b1, v));
            b1.setBackgroundResource(R.drawable.btn_selected);
            cropView.setTag(b1);
            cropView.setAspectMode(2);

            Button b2 = (Button) findViewById(R.id.btn_aspect_3);
            b2.setOnClickListener(v -> CropMaker.this.selectAspect3(b2, v));

            Button b3 = (Button) findViewById(R.id.btn_aspect_4);
            b3.setOnClickListener(v -> CropMaker.this.selectAspect4(b3, v));

            Button b4 = (Button) findViewById(R.id.btn_aspect_5);
            b4.setOnClickListener(v -> CropMaker.this.selectAspect5(b4, v));
        }

        // Tools
        if ((this.toolMask & 2) != 0) {
            v_tools.setVisibility(View.VISIBLE);
            rotateEnabled = true;

            if (!cropEnabled) {
                TextView tv = (TextView) findViewById(R.id.crop_label);
                tv.setVisibility(View.GONE);
            }

            ImageButton rotR = (ImageButton) findViewById(R.id.btn_rotate_right);
            rotR.setOnClickListener(v -> CropMaker.this.rotateRight(v));
            ImageButton rotL = (ImageButton) findViewById(R.id.btn_rotate_left);
            rotL.setOnClickListener(v -> CropMaker.this.rotateLeft(v));
            ImageButton hflip = (ImageButton) findViewById(R.id.btn_flip_h);
            hflip.setOnClickListener(v -> CropMaker.this.flipHorizontal(v));
            ImageButton vflip = (ImageButton) findViewById(R.id.btn_flip_v);
            vflip.setOnClickListener(v -> CropMaker.this.flipVertical(v));
        }

        // Top-Right Button Text
        c1.setText(cropEnabled ? R.string.btn_crop : R.string.btn_done);
    }

    ///////////////////////////////////////////////////////////////////////////

    public static Bitmap getClearPhoto() {
        // Hands ownership of the bitmap to the caller and drops this class's reference, so a later
        // crop session can't recycle it.
        Bitmap p = photo;
        photo = null;
        return p;
    }

    public static void setPhoto(Bitmap photo) {
        CropMaker.photo = photo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_maker);
        // Assigned first because initViews and the load paths read instance.
        instance = this;

        try {
            Intent intent = getIntent();

            // Apply the layout bundle
            title = intent.getStringExtra("ShowTitle");
            hasSkip = intent.getBooleanExtra("HasSkip", false);
            // The layout bundle must be read before initViews, which branches on title, hasSkip
            // and toolMask.
            toolMask = intent.getIntExtra("ShowTool", /* default */0);

            initViews();

            // Get the In-memory picture (target editing)
            String path = null;
            // Picture sources in priority order: data URI, then the FilePath extra, then a bitmap
            // already placed in photo. With none of these the view stays empty.
            Uri uri = intent.getData();

            if (uri != null) {
                loadNewPhoto(uri, /* path= */ null);

            } else {
                path = intent.getStringExtra("FilePath");
                if (path != null) {
                    loadNewPhoto(/* uri= */ null, path);

                } else if (CropMaker.photo != null) {
                    if (!rotateEnabled) {
                        cropView.loadPhoto(CropMaker.photo, null);

                    } else {
                        // make the photo mutable as bootstrap
                        Bitmap mut = CropMaker.photo.copy(Bitmap.Config.ARGB_8888, true);
                        // copy returns null when it can't allocate or convert, which is treated
                        // like an unreadable picture.
                        if (mut == null) {
                            // invalid picture
                            DlgUtil.showToast(CropMaker.instance, getString(R.string.qfatal_1));
                            finish();
                        } else {
                            CropMaker.photo = mut;
                            cropView.loadPhoto(CropMaker.photo, null);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }

        // Ad lifecycle calls follow the activity's own, using the ads_layout container.
        AdsMgr.onAdsCreate(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdsMgr.onAdsPause(this, findViewById(R.id.ads_layout));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdsMgr.onAdsResume(this, findViewById(R.id.ads_layout), null);
    }
}
