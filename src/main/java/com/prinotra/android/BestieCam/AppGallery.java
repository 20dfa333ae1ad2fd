/*
 * Shows the app's saved photos in a three-column grid, loaded from the media store bucket named
 * "BestieCam". loadGalleryPhotos runs on a BackgroundTask each time the activity resumes, then
 * swaps the results into the shared items list and tells GalleryAdapter to redraw. GalleryAdapter
 * reads items by grid position, and the click, long-press menu, edit, delete and share actions all
 * index into that same list. So any change to items must be followed by notifyDataSetChanged to
 * keep positions matching. GalItem is Parcelable so the list can be handed to the image viewer.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BackgroundTask;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MediaHelper;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppGallery extends AppCompatActivity {
    private final String logTag = "AppGallery";
    private AppGallery activity;
    public GridView gridView;
    /**
     * Set once in onCreate from the screen width. getView uses them to size every grid cell.
     */
    public int cellWidth, cellHeight;
    /**
     * Shared between the adapter, the loaders, openItem and deleteItem. A grid position is an
     * index into this list, so it must match what the adapter last drew.
     */
    public List<GalItem> items = new ArrayList<>();
    public GalleryAdapter adapter = null;
    private int loadState = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResIdsPrimary.appGallery);
        activity = this;

        // Divides what is left of the screen width after 60dp of spacing among three columns. For
        // example, with a 1080px screen and dp2Px(60) returning 180, each cell is (1080-180)/3 =
        // 300px wide.
        cellWidth = (AppUtil.screenWidth - AppUtil.dp2Px(60)) / 3;
        // Makes cells taller than wide at a 3:4 ratio, so the 300px example gives a height of
        // 400px.
        cellHeight = cellWidth * 4 / 3;

        setupViews();
        AdsMgr.onAdsCreate(this);
    }

    private void setupViews() {
        findViewById(ResourceIds.backLayout).setOnClickListener(this::onCloseClicked);
        findViewById(ResourceIds.closeButton).setOnClickListener(this::onBackButtonClicked);

        if (AppMain.isBetaVersion()) {
            // The beta button stays hidden unless this is a beta build. It loads raw files from
            // MediaHelper.dataPath instead of the media store.
            View buttonH = findViewById(ResourceIds.betaButton);
            buttonH.setOnClickListener(this::onBetaButtonClicked);
            buttonH.setVisibility(View.VISIBLE);
        }

        gridView = findViewById(ResourceIds.galleryGrid);
        gridView.setFastScrollEnabled(true);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openItem(position);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the ordinary item click that would
                // open the photo does not also fire.
                showItemMenu(position, view);
                return true;
            }
        });

        adapter = new GalleryAdapter(activity);
        gridView.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdsMgr.onAdsPause(this, findViewById(ResourceIds.adsLayout));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdsMgr.onAdsResume(this, findViewById(ResourceIds.adsLayout), null);
        // Reloads on every resume rather than only in onCreate, so deletions or new photos made in
        // other screens show up when the user returns.
        loadGalleryPhotos();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter's display options keep thumbnails in the loader's memory cache, so they are
        // cleared here once the gallery is gone.
        ImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stored as the tag of each inflated cell, so recycled cells skip the findViewById lookups.
     * The menu actions also read it back from the long-pressed cell to reach the displayed
     * thumbnail.
     */
    public class ViewHolder {
        ImageView thumbnail;
        ImageView checkBox;         // select-mode
        TextView label;
        ProgressBar progress;
    }

    public class GalleryAdapter extends BaseAdapter {
        /**
         * When true, getView shows every cell's checkbox. It starts false.
         */
        private boolean selectionMode = false;
        private DisplayImageOptions displayOptions;


        public GalleryAdapter(Context context) {
            // Thumbnails are cached only in memory, not on disk. RGB_565 uses 2 bytes per pixel
            // instead of the 4 of ARGB_8888, which halves cache memory at the cost of
            // transparency.
            this.displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory( true )
                    .cacheOnDisk( false )
                    .bitmapConfig( Bitmap.Config.RGB_565 )
                    .build();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int position) {
            // Returns the item's name rather than the item itself, which is why the declared
            // return type is String.
            return items.get(position).name;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever items are removed or reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // Inflates a new cell only when the grid has no recycled view to reuse. Otherwise
                // the holder saved in the view's tag is reused.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                    convertView = inflater.inflate(ResIdsPrimary.galleryItem, null);
                    // Fixes every cell at the computed cellWidth by cellHeight, whatever the item
                    // layout declares.
                    convertView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));

                    holder = new ViewHolder();
                    holder.thumbnail = convertView.findViewById(ResourceIds.itemThumbnail);
                    holder.checkBox = convertView.findViewById(ResourceIds.itemCheck);
                    holder.label = convertView.findViewById(ResourceIds.itemLabel);
                    holder.progress = convertView.findViewById(ResourceIds.itemProgress);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Marks which position the thumbnail currently shows, since a recycled cell may
                // still carry an older position.
                holder.thumbnail.setTag(position);
                if (selectionMode) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }
                holder.label.setVisibility(View.GONE);
                Uri uri = items.get(position).uri;
                if (uri == null) {
                    // Items without a uri get a static placeholder instead of going through the
                    // image loader.
                    holder.thumbnail.setImageResource(IdResIds.placeholderIcon);
                } else {
                    // The anonymous listener needs a final reference. Each callback updates the
                    // holder of the cell that asked for this image.
                    final ViewHolder capturedHolder = holder;
                    ImageLoader.getInstance().displayImage(uri.toString(), holder.thumbnail, displayOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            capturedHolder.progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            capturedHolder.progress.setVisibility(View.VISIBLE);
                            // Clears the old picture as soon as loading starts, so a recycled cell
                            // does not briefly show the previous item's image.
                            capturedHolder.thumbnail.setImageDrawable(null);
                        }
                    });
                } // if-else
            } catch (Exception e) {
                // On any failure the cell is still returned, possibly only partly bound, so the
                // grid keeps drawing.
                AppUtil.handleException(e);
            }
            return convertView;
        } // getView()
    } // class GalleryAdapter


    /*--------------------------------------------------------------------------------*
     * Menu Handlers
     *--------------------------------------------------------------------------------*/

    protected void showItemMenu(int position, View topView) {
        try {
            // Taken at the moment the menu opens. The menu's actions act on this item and on this
            // position even if they are tapped later.
            final GalItem item = items.get(position);

            Dialog dialog = new Dialog(this, ExtraResourceIdTable.resourceId);
            dialog.setContentView(ResIdsPrimary.menuDialog);
            dialog.setCanceledOnTouchOutside(true);

            ViewGroup menuLayout = dialog.findViewById(ResourceIds.menuLayout);

            if (AppMain.isBetaVersion()) {
                // The debug entry appears only in beta builds with logging enabled, and it is
                // added first so it sits at the top of the menu.
                if (Log.enabled) {
                    AppHelper.addNewMenuItem(menuLayout, IdResIds.menuInfo, "DbgInfo", (view) -> showDebugInfo(dialog, item, topView, view));
                }
            }

            String menuText = getString(ResourceIdTable.menuInfoText);
            AppHelper.addNewMenuItem(menuLayout, IdResIds.menuInfo, menuText, (view) -> showPhotoInfo(dialog, topView, item, view));

            menuText = getString(ResourceIdTable.menuEditText);
            // Types that pass isAbleCollage get the collage label. All others, including the type
            // 0 used for items loaded here, keep the plain edit label.
            if (isAbleCollage(item.type)) {
                menuText = getString(ResourceIdTable.menuCollageText);
            }
            AppHelper.addNewMenuItem(menuLayout, IdResIds.menuEdit, menuText, (view) -> editPhoto(dialog, item, view));

            menuText = getString(ResourceIdTable.menuDeleteText);
            AppHelper.addNewMenuItem(menuLayout, IdResIds.menuDelete, menuText, (view) -> confirmDelete(dialog, position, topView, view));

            menuText = getString(ResourceIdTable.menuInstagramText);
            AppHelper.addNewMenuItem(menuLayout, IdResIds.menuInstagram, menuText, (view) -> shareToInstagram(dialog, item, view));

            menuText = getString(ResourceIdTable.menuShareText);
            AppHelper.addNewMenuItem(menuLayout, IdResIds.menuShare, menuText, (view) -> sharePhoto(dialog, item, view));

            // Show dialog
            Window window = dialog.getWindow();
            WindowManager.LayoutParams attrs = window.getAttributes();
            // With no anchor view, the menu is pinned near the top-right corner. Otherwise its
            // top-left corner is placed at the long-pressed cell's screen position.
            if (topView == null) {
                attrs.gravity = Gravity.TOP | Gravity.RIGHT;
                attrs.x = AppUtil.dp2Px(10);
                attrs.y = AppUtil.dp2Px(45);
            } else {
                int pos[] = new int[2];
                // Screen coordinates are used because the dialog window is positioned against the
                // whole screen, not the grid.
                topView.getLocationOnScreen(pos);
                attrs.gravity = Gravity.TOP | Gravity.LEFT;
                attrs.x = pos[0];
                attrs.y = pos[1];
            }

            dialog.show();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    private void shareToInstagram(Dialog dialog, GalItem item, View topView) {
        dialog.dismiss();

        // Shares by the item's name, not its uri. For media store items that name is the display
        // name read from the cursor.
        AppHelper.shareToInstagram(activity, item.name);
    }

    private void sharePhoto(Dialog dialog, GalItem item, View topView) {
        dialog.dismiss();

        AppHelper.sharePhotoChooser(activity, item.name);
    }

    private void showDebugInfo(Dialog dialog, GalItem item, View topView, View view) {
        dialog.dismiss();

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("GaType: ").append(getGaTypeText(item.type));
            sb.append("\nCell Sz: ").append(new Size(cellWidth, cellHeight));
            sb.append("\nFile name: ").append(item.name);
            sb.append("\nFile size: ").append(getSizeText(item.size));
            sb.append("\nModified: ").append(getDateText(item.modified));

            // topView is the long-pressed grid cell, whose tag is the ViewHolder set in getView.
            // The thumbnail details are added only when that tag and a bitmap drawable are
            // present.
            Object tag = topView.getTag();
            if ((tag != null) && (tag instanceof ViewHolder)) {
                ImageView imageView = ((ViewHolder) tag).thumbnail;
                Drawable drawable = imageView.getDrawable();
                if ((drawable != null) && (drawable instanceof BitmapDrawable)) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    Rect rect = drawable.getBounds();
                    // The drawable bounds and the decoded thumbnail size can differ, so both are
                    // listed.
                    sb.append("\n Drawble: ").append(new Size(rect.width(), rect.height()));
                    sb.append("\n ThumbSz: ").append(new Size(bitmap.getWidth(), bitmap.getHeight()));
                    sb.append("\n Format: ").append(bitmap.getConfig());
                }
            }
            sb.append("\nFile uri: ").append(item.uri);

            Log.alertDlg(activity, "GaItem info", sb.toString());
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    private void showPhotoInfo(Dialog dialog, View topView, GalItem item, View view) {
        dialog.dismiss();

        try {
            // Reuses the bitmap already shown in the grid cell for the dialog preview instead of
            // decoding the file again. It stays null when the cell has no bitmap drawable.
            Bitmap bitmap = null;
            Object tag = topView.getTag();
            if ((tag != null) && (tag instanceof ViewHolder)) {
                ImageView imageView = ((ViewHolder) tag).thumbnail;
                Drawable drawable = imageView.getDrawable();
                if ((drawable != null) && (drawable instanceof BitmapDrawable)) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                }
            }

            Size size = null;
            if (item.uri != null) {
                // Full image dimensions are read from the uri itself, because the cached thumbnail
                // is smaller than the real photo.
                size = BitmapHelper.getBitmapSize(item.uri);
            }

            showPhotoInfoDialog(activity, item, bitmap, size);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }


    /**
     * Static and given an Activity, so other screens can show the same info dialog for a GalItem.
     */
    public static void showPhotoInfoDialog(Activity activity, GalItem item, Bitmap bitmap, Size size) {
        try {
            Dialog dialog = new Dialog(activity, ExtraResourceIdTable.resourceId);
            dialog.setContentView(ResIdsPrimary.photoInfoDialog);
            // Back and outside taps cannot close the dialog until the delayed task below turns
            // cancelling back on.
            dialog.setCancelable(false);

            if (bitmap != null) {
                ImageView imageView = dialog.findViewById(ResourceIds.infoImage);
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            }

            TextView textView = dialog.findViewById(ResourceIds.infoTitle);
            textView.setText(getGaTypeTitle(activity, item.type));
            textView.setVisibility(View.VISIBLE);

            StringBuilder sb = new StringBuilder();
            sb.append(String.format("%s", item.name));
            // A size of 0 or less is left out instead of showing "0 B".
            if (item.size > 0) {
                sb.append(String.format("\nSize: %s", getSizeText(item.size)));
            }
            if (size != null) {
                sb.append(String.format("\nDimens: %s", size.toString()));
            }

            sb.append(String.format("\nDate: %s", getDateText(item.modified)));

            textView = dialog.findViewById(ResourceIds.infoText);
            textView.setText(sb.toString());

            Button button = dialog.findViewById(ResourceIds.dialogCloseButton);
            button.setText(ResourceIdTable.closeText);
            button.setOnClickListener(view -> dialog.dismiss());

            // Close 버튼을 숨기고 3초뒤에 표시하며 닫기 가능하게 함
            button.setVisibility(View.GONE);
            button.postDelayed(() -> {
                dialog.setCancelable(true);
                button.setVisibility(View.VISIBLE);
            }, 3000);

            // Fills the dialog's native ad area before it is shown.
            AdsMgr.showAdsNative(activity, dialog.findViewById(ResourceIds.nativeAdsLayout));

            dialog.show();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Maps the numeric type to a fixed English label for the debug dialog. Any value without a
     * match, including 0, gives "Unknown".
     */
    public static String getGaTypeText(int type) {
        String text = "Unknown";
        if (type == 1) {
            text = "CollageMaker";
        } else if (type == 2) {
            text = "PIPStyle";
        } else if (type == 4) {
            text = "InstaSqr";
        } else if (type == 5) {
            text = "PicSticker";
        } else if (type == 3) {
            text = "PicCamera";
        } else if (type == 6) {
            text = "PicBeauty";
        }
        return text;
    }

    /**
     * Returns a localized title for the type. The fallback "BestieCam" is used for types without a
     * match and also when a string lookup throws.
     */
    public static String getGaTypeTitle(Context context, int type) {
        String text = "BestieCam";
        try {
            if (type == 1) {
                text = context.getString(ResourceIdTable.titleCollage);
            } else if (type == 2) {
                text = context.getString(ResourceIdTable.titlePipStyle);
            } else if (type == 4) {
                text = context.getString(ResourceIdTable.titleInstaSquare);
            } else if (type == 5) {
                text = context.getString(ResourceIdTable.titleSticker);
            } else if (type == 3) {
                text = context.getString(ResourceIdTable.titlePicture);
            } else if (type == 6) {
                text = context.getString(ResourceIdTable.titleBeauty);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return text;
    }

    public static String getDateText(long dateValue) {
        String text = "";
        try {
            // Uses the MEDIUM style in the device's default locale, so only the date is shown,
            // with no time of day.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            text = dateFormat.format(new Date(dateValue));
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return text;
    }

    /**
     * Picks the largest unit below which the value fits and keeps two decimals. For example, 500
     * gives "500 B", 1536 gives "1.50 KB" and 5242880 gives "5.00 MB". The limits are int
     * products, and 1024*1024*1024 still fits in an int.
     */
    public static String getSizeText(long sizeInBytes) {
        String text = "";

        try {
            if (sizeInBytes < 1024) {
                text = String.format("%d B", sizeInBytes);
            } else if (sizeInBytes < 1024 * 1024) {
                text = String.format("%.2f KB", (float) sizeInBytes / 1024);
            } else if (sizeInBytes < 1024 * 1024 * 1024) {
                text = String.format("%.2f MB", (float) sizeInBytes / (1024 * 1024));
            } else {
                text = String.format("%.2f GB", (float) sizeInBytes / (1024 * 1024 * 1024));
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }

        return text;
    }

    /**
     * True for positive types other than 3 and 6. For example, 1, 2, 4 and 5 give true, while 0, 3
     * and 6 give false.
     */
    public static boolean isAbleCollage(int gaType) {
        return (gaType > 0)
                && (gaType != 3)
                && (gaType != 6);
    }

    public static void openPhotoEditor(Activity activity, int gaType, String name, Uri uri) {
        // Only gaType 6 starts an activity. Any other value returns without doing anything.
        if (gaType == 6) {
            try {
                Intent intent = new Intent(activity, BeautyEditor.class);
                intent.putExtra("CoMode", "EDIT");
                if (uri == null) {
                    // A null uri shows a toast and returns before the editor is launched.
                    DlgUtil.showToast(activity, activity.getString(ResourceIdTable.noImageText));
                    return;
                }
                intent.setData(uri);
                activity.startActivity(intent);
            } catch (Exception e) {
                AppUtil.handleException(e);
            }
        }
    }

    /*--------------------------------------------------------------------------------*
     * Media System Utilities
     *--------------------------------------------------------------------------------*/

    private void loadCachedImages(final String path) {
        Log.d(logTag, "# doLoadCachedImages..." + path);

        new BackgroundTask() {
            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading(activity);
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    // items is cleared and filled here on the background thread. The adapter is
                    // told about the change only in onResult.
                    items.clear();
                    scanFolder(path);
                    return true;
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Object res) {
                onResult((Boolean) res);
            }

            protected void onResult(Boolean result) {
                DlgUtil.hideLoading();
                if (result) {
                    Log.toast(activity, path + " - " + items.size());
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute(activity);
    } // loadCachedImages()

    private void scanFolder(String path) {
        try {
            File folder = new File(path);
            File[] subFiles = folder.listFiles();
            // A missing path, a non-folder or an empty folder gives null or no entries, and adds
            // nothing.
            if ((subFiles == null) || (subFiles.length < 1)) {
                return;
            }

            // A folder with exactly one entry is treated as a leaf: if that entry is a folder it
            // is not entered, while a single file is still added.
            boolean isLeafNode = subFiles.length == 1;
            for (File file : subFiles) {
                String name = file.getAbsolutePath();
                if (file.isDirectory()) {
                    if (!isLeafNode) {
                        scanFolder(name);
                    }
                } else {
                    GalItem item = new GalItem(name, Uri.fromFile(file), 0);
                    item.size = file.length();
                    item.modified = file.lastModified();
                    items.add(item);
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void loadGalleryPhotos() {
        Log.d(logTag, "# doLoadGalleryPhotos...");
        // Results are collected into this local list and swapped into items only on the UI thread.
        // The adapter never sees a half-filled list, and a failed load leaves the old items in
        // place.
        final List<GalItem> loaded = new ArrayList<>();

        new BackgroundTask() {
            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading(activity);
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    loadBucketGallery("BestieCam", loaded);
                    return true;
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Object res) {
                onResult((Boolean) res);
            }

            protected void onResult(Boolean result) {
                DlgUtil.hideLoading();
                if (result) {
                    items.clear();
                    items.addAll(loaded);
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute(activity);
    } // loadGalleryPhotos()

    /**
     * Appends every image in the named media store bucket to the given list, which hides the items
     * field, and returns how many were added. It returns 0 when the query fails or finds nothing.
     */
    public int loadBucketGallery(String bucketName, List<GalItem> items) {
        Log.d(logTag, "# loadBucketGallery... " + bucketName);
        int count = 0;
        try {
            Uri baseUri = MediaHelper.contentUri;
            final String[] PROJECTION_MEDIA = new String[] {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DISPLAY_NAME,
            };
            // The bucket name is passed as a bound selection argument, so no quoting is needed in
            // the query.
            final String SELECTION_MEDIA = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?";

            Cursor cursor;
            cursor = getContentResolver().query(baseUri, PROJECTION_MEDIA, SELECTION_MEDIA,
                    new String[] {String.valueOf(bucketName)}, "date_modified DESC");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    int idxID = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    int idxTitle = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                    int idxDate = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
                    int idxSize = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                    count = 0;
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(idxID);
                        String photoTitle = cursor.getString(idxTitle);
                        // Builds each item's content uri by appending the row id to the base uri.
                        // The grid, info and delete paths all use this uri.
                        Uri uri = ContentUris.withAppendedId(baseUri, id);
                        long photoDate = cursor.getLong(idxDate);
                        long photoSize = cursor.getLong(idxSize);
                        GalItem item = new GalItem(photoTitle, uri, 0);
                        item.size = photoSize;
                        // DATE_MODIFIED is in seconds, while Date and getDateText expect
                        // milliseconds, hence the multiply by 1000.
                        item.modified = photoDate * 1000;
                        items.add(item);
                        count++;
                    } // while
                } // if

                cursor.close();
            } // if
        } catch (Exception e) {
            AppUtil.handleException(e);
        } // try
        return count;
    } // loadBucketGallery()

    /**
     * Holds one gallery entry: name, optional uri, type code, size in bytes and modified time in
     * milliseconds. It is Parcelable so the whole list can be passed to ImageViewer.
     */
    public static class GalItem implements Parcelable {
        String name;
        Uri uri;
        int type;
        long size;
        long modified;

        public GalItem(String name, Uri uri, int type) {
            this.name = name;
            this.uri = uri;
            this.type = type;
        }

        /**
         * Must read the fields in exactly the order writeToParcel writes them: type, name, uri
         * string, size, modified.
         */
        protected GalItem(Parcel parcel) {
            try {
                type = parcel.readInt();
                name = parcel.readString();
                String s = parcel.readString();
                // "None" is the marker writeToParcel writes for a null uri, which turns it back
                // into null here.
                if (s.equals("None")) {
                    uri = null;
                } else {
                    uri = Uri.parse(s);
                }
                size = parcel.readLong();
                modified = parcel.readLong();
            } catch (Exception e) {
                AppUtil.handleException(e);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            try {
                dest.writeInt(type);
                dest.writeString(name);
                if (uri == null) {
                    dest.writeString("None");
                } else {
                    dest.writeString(uri.toString());
                }
                dest.writeLong(size);
                dest.writeLong(modified);
            } catch (Exception e) {
                AppUtil.handleException(e);
            }
        }

        /**
         * Parcelable requires a static CREATOR field, which rebuilds items through the Parcel
         * constructor.
         */
        public static final Creator<GalItem> CREATOR = new Creator<GalItem>() {
            @Override
            public GalItem createFromParcel(Parcel parcel) {
                return new GalItem(parcel);
            }

            @Override
            public GalItem[] newArray(int size) {
                return new GalItem[size];
            }
        };
    } // class GalItem


    /*--------------------------------------------------------------------------------*
     * Event Handlers
     *--------------------------------------------------------------------------------*/

    private void onCloseClicked(View view) {
        finish();
    }

    private void onBackButtonClicked(View view) {
        finish();
    }

    private void onBetaButtonClicked(View view) {
        // Loads raw files from MediaHelper.dataPath into the grid instead of the "BestieCam"
        // bucket.
        loadCachedImages(MediaHelper.dataPath);
    }

    public void openItem(int position) {
        try {
            GalItem item = items.get(position);

            // GA Filter Editor
            if ((item.uri == null) && isAbleCollage(item.type)) {
                openPhotoEditor(activity, item.type, item.name, null);
                return;
            }

            // Media Gallery Photo
            if (item.uri != null) {
                Intent intent = new Intent(activity, ImageViewer.class);
                // Beta files opened from the data path pass only their file uri, with no name,
                // type or list.
                if (AppMain.isBetaVersion() && item.name.startsWith(MediaHelper.dataPath)) { // 베타 테스트를 위한 임의 데이터인 경우
                    intent.setData(item.uri);
                    startActivity(intent);
                    return;
                }

                intent.putExtra("CoName", item.name);
                intent.putExtra("CoType", item.type);

                // 썸네일 사진을 눌렀을 때, 다음과 같이 전달해 주는 것으로, 연속 보기를 하게 한다
                if (items.size() > 0) {
                    int count = items.size();
                    // Passes the tapped index, the total count and the whole list, so the viewer
                    // can start at this photo.
                    intent.putExtra("GalIdx", position);
                    intent.putExtra("GalCnt", count);
                    // The cast works because items is the ArrayList created in its field
                    // initializer.
                    intent.putParcelableArrayListExtra("ListGalItems", (ArrayList<AppGallery.GalItem>) items);
                }

                startActivity(intent);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    private void confirmDelete(Dialog dialog, int position, View topView, View view) {
        dialog.dismiss();

        showDeleteDialog(position, topView);
    }

    public void showDeleteDialog(int position, View view) {
        Log.d(logTag, "# showDeleteDialog...");

        String title = getString(ResourceIdTable.deleteTitle);
        String msg = getString(ResourceIdTable.deleteConfirmText);

        // The confirm callback deletes by the position captured when the menu opened, so items
        // must not be reloaded in between.
        DlgUtil.showFloatDlg(activity, view, title, msg, () -> deleteItem(position));
    }

    private void deleteItem(int position) {
        try {
            GalItem item = items.get(position);

            String errMsg = null;
            String name = item.name;
            // Beta files from the data path are deleted straight from disk, and the item is
            // removed from the grid even if the file was already gone.
            if (AppMain.isBetaVersion() && name.startsWith(MediaHelper.dataPath)) { // 베타 테스트를 위한 임의 데이터인 경우
                File file = new File(name);
                if (file.exists()) {
                    file.delete();
                }
                items.remove(position);
                adapter.notifyDataSetChanged();
                Log.toast(activity, "Deleted. " + name);
            } else {
                // Removes the grid entry only when MediaHelper reports success. Otherwise a toast
                // is shown and the list stays unchanged.
                if (MediaHelper.deleteImageGallery(name, item.uri)) {
                    items.remove(position);
                    adapter.notifyDataSetChanged();
                } else {
                    DlgUtil.showToast(activity, getString(ResourceIdTable.deleteFailedText));
                }
            }

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    } // deleteItem()

    private void editPhoto(Dialog dialog, GalItem item, View view) {
        dialog.dismiss();

        // GA Filter Editor
        if (isAbleCollage(item.type)) {
            openPhotoEditor(activity, item.type, item.name, item.uri);
        } else {
            openPhotoEditor(activity, 6, item.name, item.uri);
        }
    }

}
