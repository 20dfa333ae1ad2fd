/*
 * Lets the user crop, rotate and flip one photo held in the static field photo, which is shared
 * with the launching screen. onCreate reads the title, visible tools and skip option from the
 * intent. It then loads the photo from the intent's data URI or a "FilePath" extra, decoding it
 * off the UI thread, or falls back to a photo already stored with setPhoto. Rotations replace and
 * recycle photo and reload it into the CropView. Done crops to the view's rectangle, replaces
 * photo and returns "CropPath"="Photo", while Skip returns "Skip". The caller then takes the
 * bitmap with getClearPhoto.
 */
package com.prinotra.android.BestieCam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MediaHelper;

public class ImageCrop extends AppCompatActivity {
    public static ImageCrop instance = null;
    /**
     * Static so it outlives the activity; the caller passes a bitmap in with setPhoto and takes
     * the result out with getClearPhoto.
     */
    public static Bitmap photo = null;

    private CropView cropView = null;
    private String cropDir = null;

    private boolean showSkip = false;
    private String title = null;
    /**
     * "All" shows both tool groups, "Crop" or "Rota" shows one, and any other value changes
     * nothing in the layout.
     */
    private String tool = "All";

    private void applyCrop() {
        try {
            // CropView supplies the rectangle, which cropBitmap uses as a region in photo's own
            // pixel coordinates.
            Rect cropRect = cropView.getCropRect();
            Bitmap newPhoto = cropBitmap(photo, cropRect);

            // If cropBitmap failed it returns the same bitmap, and nothing is recycled or swapped.
            if (newPhoto != photo) {
                // The bitmap is detached from the view and the view hidden before recycle(), so
                // the view does not draw a recycled bitmap on its way out.
                cropView.setImageBitmap(null);
                cropView.setVisibility(View.GONE);

                // Recycle Photo
                if (photo != null)
                    photo.recycle();

                photo = newPhoto;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Return Data
        Intent intent = new Intent();
        intent.putExtra("CropPath", "Photo");
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Copies the rect region into a new ARGB_8888 bitmap of the rect's size. For example, rect
     * (100,50)-(400,450) gives a 300x400 bitmap, with source pixel (100,50) at its top-left.
     */
    public Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        try {
            int width = rect.width();
            int height = rect.height();
            Rect srcRect = new Rect(0, 0, width, height);

            Bitmap croppedBitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(croppedBitmap);
            canvas.drawBitmap(bitmap, rect, srcRect, null);

            return croppedBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On any failure, such as a zero-sized rect rejected by createBitmap, the input bitmap is
        // returned unchanged.
        return bitmap;
    }

    public void initViews() {
        // Crop View
        cropView = new CropView(instance);
        cropView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                // Every touch is passed to the crop view and reported as handled.
                cropView.handleTouch(ev);
                return true;
            }
        });
        ViewGroup group = (ViewGroup) findViewById(R.id.crop_container);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        group.addView(cropView, params);

        // Back button
        group = (ViewGroup) findViewById(R.id.layout_back);
        group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Title
        if (title != null) {
            TextView text = (TextView) findViewById(R.id.txt_title);
            text.setText(title);
        }

        // Skip button
        if (showSkip) {
            Button pre = (Button) findViewById(R.id.btn_skip);
            pre.setVisibility(View.VISIBLE);
            pre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Return Data
                    Intent intent = new Intent();
                    intent.putExtra("CropPath", "Skip");
                    setResult(RESULT_OK, intent);

                    finish();
                }
            });
        }

        // Apply button
        Button done = (Button) findViewById(R.id.btn_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyCrop();
            }
        });

        // Tool
        if(tool != null){
            ViewGroup groupCrop = (ViewGroup) findViewById(R.id.group_crop);
            ViewGroup groupRota = (ViewGroup) findViewById(R.id.group_rotate);
            TextView labelRota = (TextView) findViewById(R.id.txt_rotate);

            // "All" also reveals the rotate label, which "Rota" alone leaves at its layout
            // default.
            if(tool.equals("All")){
                groupCrop.setVisibility(View.VISIBLE);
                labelRota.setVisibility(View.VISIBLE);
                groupRota.setVisibility(View.VISIBLE);

            } else if(tool.equals("Crop")){
                groupCrop.setVisibility(View.VISIBLE);

            } else if(tool.equals("Rota")){
                groupRota.setVisibility(View.VISIBLE);
            }
        }

        // Crop mode buttons; the selected one is kept as the crop view's tag
        final Button freeBtn = (Button) findViewById(R.id.btn_crop_mode1);
        freeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The crop view's tag holds the currently selected mode button, so its highlight
                // can be cleared before the new one is set.
                Button prevBtn = (Button) cropView.getTag();
                if (prevBtn != null)
                    prevBtn.setBackgroundResource(R.drawable.btn_mode_normal);

                freeBtn.setBackgroundResource(R.drawable.btn_mode_selected);
                cropView.setTag(freeBtn);
                cropView.setCropMode(1);
            }
        });
        // Free mode (1) is the starting selection, with its button highlighted and stored as the
        // tag.
        freeBtn.setBackgroundResource(R.drawable.btn_mode_selected);
        cropView.setTag(freeBtn);
        cropView.setCropMode(1);

        final Button sqrBtn = (Button) findViewById(R.id.btn_crop_mode2);
        sqrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button prevBtn = (Button) cropView.getTag();
                if (prevBtn != null)
                    prevBtn.setBackgroundResource(R.drawable.btn_mode_normal);

                sqrBtn.setBackgroundResource(R.drawable.btn_mode_selected);
                cropView.setTag(sqrBtn);
                cropView.setCropMode(2);
            }
        });

        final Button _3_4Btn = (Button) findViewById(R.id.btn_crop_mode3);
        _3_4Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button prevBtn = (Button) cropView.getTag();
                if (prevBtn != null)
                    prevBtn.setBackgroundResource(R.drawable.btn_mode_normal);

                _3_4Btn.setBackgroundResource(R.drawable.btn_mode_selected);
                cropView.setTag(_3_4Btn);
                cropView.setCropMode(3);
            }
        });

        final Button _9_16Btn = (Button) findViewById(R.id.btn_crop_mode4);
        _9_16Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button prevBtn = (Button) cropView.getTag();
                if (prevBtn != null)
                    prevBtn.setBackgroundResource(R.drawable.btn_mode_normal);

                _9_16Btn.setBackgroundResource(R.drawable.btn_mode_selected);
                cropView.setTag(_9_16Btn);
                cropView.setCropMode(4);
            }
        });

        // Rotate 90 CW/CCW
        ImageButton rot90CCW = (ImageButton) findViewById(R.id.btn_rotate_plus90);
        rot90CCW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getRotate returns a new bitmap; the old one is recycled only after the new one
                // exists, and the view is reloaded with it.
                Bitmap modPhoto = BitmapHelper.getRotate(photo, 90f);
                if (modPhoto != null) {
                    // Release Photo
                    if (photo != null)
                        photo.recycle();
                    photo = modPhoto;

                    cropView.loadBitmap(photo);
                }
            }
        });

        ImageButton rot90CW = (ImageButton) findViewById(R.id.btn_rotate_minus90);
        rot90CW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same swap, rotating by -90 degrees; a null result leaves the photo and the view
                // untouched.
                Bitmap modPhoto = BitmapHelper.getRotate(photo, -90f);
                if (modPhoto != null) {
                    if (photo != null)
                        photo.recycle();
                    photo = modPhoto;

                    cropView.loadBitmap(photo);
                }
            }
        });
        // Flip H/V
        ImageButton flipHor = (ImageButton) findViewById(R.id.btn_flip_h);
        flipHor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No bitmap is returned here; photo keeps its reference and the view is only
                // redrawn.
                BitmapHelper.flipH(photo);
                cropView.invalidate();
            }
        });

        ImageButton flipVer = (ImageButton) findViewById(R.id.btn_flip_v);
        flipVer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BitmapHelper.flipV(photo);
                cropView.invalidate();
            }
        });
    }

    /**
     * Exactly one source is expected: a content URI, or a file path when fileUri is null.
     */
    public void loadPhoto(final Uri fileUri, final String assetPath) {
        Log.d("ImageCrop", "# loadNewPhoto  fileURI = "+fileUri);
        // Decode photo in a thread
        new AsyncTask<Void, Void, Bitmap>() {
            String pathHint = "";

            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bmp = null;
                try {
                    int width;
                    int height;

                    // Decode bounds are either fixed at 1200x1600 or twice the screen size; for a
                    // 1080x1920 screen the second gives 2160x3840.
                    if (AppMain.decodeMode == 0) {
                        width = 1200;
                        height = 1600;
                    } else {
                        width = AppUtil.screenWidth * 2;
                        height = AppUtil.screenHeight * 2;
                    }

                    // A URI takes precedence; the path is used only without one, and both are
                    // passed on for the EXIF-based rotation.
                    if(fileUri != null) {
                        bmp = BitmapHelper.decodeBitmapFromURI(fileUri, width, height);
                    } else {
                        bmp = BitmapHelper.decodeBitmapFromFile(assetPath, width, height);
                    }

                    // Rotate photo
                    if(bmp != null)
                        bmp = BitmapHelper.modifyImageExif(bmp, fileUri, assetPath);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any exception during decoding returns null, which onPostExecute treats as a
                // failed load.
                return bmp;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                DlgUtil.showLoading(instance);
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                super.onPostExecute(bmp);

                // Hide Loading
                DlgUtil.hideLoading();

                if (bmp != null) {
                    // Assigns the decoded bitmap to photo without recycling whatever photo held
                    // before.
                    photo = bmp;
                    cropView.loadBitmap(photo);

                } else {
                    // On a failed decode the user sees a toast and the activity closes without
                    // setting a result.
                    Toast toast = Toast.makeText(instance, "Loading photo failed!", Toast.LENGTH_LONG);
                    toast.show();

                    // Finish
                    finish();
                }
            }
        }.execute();
    }

    // ===== static call-backs =====
    public static Bitmap getClearPhoto() {
        // Hands over the bitmap and clears the field, so further calls return null until setPhoto
        // or a new load stores a photo.
        Bitmap bmp = photo;
        photo = null;
        return bmp;
    }

    public static void setPhoto(Bitmap bmp) {
        photo = bmp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_crop);
        instance = this;

        cropDir = MediaHelper.appFolder + "/imgcrp";

        try {
            // Load Params
            Intent intent = getIntent();
            title = intent.getStringExtra("ShowTitle");
            String showTool = intent.getStringExtra("ShowTool");
            if (showTool != null)
                tool = showTool;
            // Skip is shown unless the caller passes false explicitly.
            showSkip = intent.getBooleanExtra("HasSkip", true);

            // The views must exist before any load, since every branch below ends in
            // cropView.loadBitmap.
            initViews();

            Uri uri = intent.getData();
            if (uri != null) {
                loadPhoto(uri, null);
            } else {
                String assetPath = intent.getStringExtra("FilePath");
                if (assetPath != null) {
                    loadPhoto(null, assetPath);

                } else if (photo != null) {
                    // With neither a URI nor a path, a photo stored earlier with setPhoto is
                    // edited; if none was stored, the view stays empty.
                    cropView.loadBitmap(photo);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ViewGroup group = (ViewGroup) findViewById(R.id.layout_ads);
        AdsMgr.showAdsBanner(instance, group);
        AdsMgr.showAdsInsters();
    }
}
