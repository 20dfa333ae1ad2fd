/*
 * Shows a three-column grid of photo thumbnails, filled by default from media store images whose
 * bucket display name is "BestieCam", reloaded every time the screen resumes. Loading runs in a
 * BackgroundTask: one path queries the content resolver, the other (behind the beta button) lists
 * a storage folder, and both fill the shared photos list of GalleryItem entries that
 * GalleryAdapter reads by position. Tapping a cell opens ImageViewer with that entry's uri, name
 * and type; a long press opens a popup menu whose delete entry leads to a confirmation dialog. The
 * activity field is assigned in onCreate before initLayout, because the adapter, tasks and dialogs
 * use it as their context.
 */
package com.prinotra.android.BestieCam;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MediaHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryPhotos extends AppCompatActivity {
    static public String TAG = "GalleryPhotos";

    /**
     * Stays null until onCreate assigns it; the anonymous listeners, background tasks and dialog
     * handlers all use it as the context for loading dialogs, toasts and intents.
     */
    public GalleryPhotos activity = null;

    /**
     * One grid entry. type 0 marks a row from the media store query and 1 a file listed from a
     * folder, and it is passed on unchanged to ImageViewer as "CoType". name holds the display
     * name for type 0 and the absolute file path for type 1.
     */
    class GalleryItem {
        String name;
        Uri uri;
        int type;
        public GalleryItem(String _name, Uri _uri, int _type) {
            name = _name;
            uri = _uri;
            type = _type;
        }
    }

	public GridView gridView;
    /**
     * Raw list holding only GalleryItem objects, so every reader casts by position.
     * loadBucketGallery2 builds a separate list in the background and swaps it in on the result,
     * while loadFolderImages clears and fills this list directly in its background step.
     */
    public List photos = new ArrayList();
    public GalleryAdapter adapter = null;

	/**
	 * Computed in onCreate and applied to each newly inflated cell, so they must be set before
	 * initLayout attaches the adapter.
	 */
	public int itemWidth;
	public int itemHeight;

	/**
	 * Needs setContentView to have run (every view is looked up by id) and the activity field to
	 * be set, since the adapter is built with it.
	 */
	private void initLayout() {
        Log.d(TAG, "## initLayout... ");

        //add events
        findViewById(Ids.layoutBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(Ids.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The beta button is only wired and made visible when AppMain.isBetaVersion() returns
        // true; otherwise it keeps its layout visibility.
        if(AppMain.isBetaVersion()) {
            Button button = (Button)findViewById(Ids.btnBeta);
            button.setOnClickListener(view -> onBetaClick(view));
            button.setVisibility(View.VISIBLE);
        }

		//add maingridview
        gridView = (GridView)findViewById(Ids.gridPhotos);
        gridView.setFastScrollEnabled(true);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                openPhoto(position);
            }
        });
        // Returning true consumes the long press, so the item click that opens the viewer does not
        // also fire.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showPhotoMenu(view, position);
                return true;
            }
        });
        adapter = new GalleryAdapter(activity);
        gridView.setAdapter(adapter);
	}

    /**
     * Loads the "items" folder under MediaHelper.storagePath, replacing whatever the grid
     * currently shows.
     */
    private void onBetaClick(View v) {
        String fsPath = MediaHelper.storagePath + "items";
        loadFolderImages(fsPath);
    }

    /**
     * Shows the loading dialog, lists every entry of the folder as a type 1 item, then hides the
     * dialog and refreshes the adapter whether or not the listing succeeded. On success it shows
     * the path and count, for example "<path> - 12" for twelve entries.
     */
    public void loadFolderImages(String fsPath) {
        Log.d(TAG, "## doLoadFolderImages()....." );
        new BackgroundTask() {
            @Override
            protected void onPostExecute(Object result) {
                onResult((Boolean) result);
            }
            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading(activity);
            }
            @Override
            protected Boolean doInBackground() {
                try{
                    // The list is cleared before the directory check, so a missing folder leaves
                    // it empty.
                    photos.clear();
                    File dir = new File(fsPath);
                    if (!dir.isDirectory()) {
                        return false;
                    }
                    // Every entry returned by listFiles is added as-is, with no filtering by file
                    // type, so subfolders also become grid items.
                    for(File subfile: dir.listFiles()){
                        String coname = subfile.getAbsolutePath();
                        photos.add(new GalleryItem(coname, Uri.fromFile(subfile), 1)); // 1: from folder
                    }
                    return true;
                }catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            }
            // The adapter is refreshed on failure too, so a missing folder leaves an empty grid
            // rather than the previous photos.
            protected void onResult(Boolean result) {
                DlgUtil.hideLoading();
                if(result) {
                    Log.showMsg(activity, fsPath + " - " + photos.size());
                }
                adapter.notifyDataSetChanged();

            }
        }.execute(activity);
    }

    /**
     * Queries the images collection for rows whose BUCKET_DISPLAY_NAME equals bucketName, newest
     * modification first. Results go into this task's own loaded list and only replace photos when
     * the query finished without an exception, so a failed query keeps the grid's previous
     * contents.
     */
    public void loadBucketGallery2(String bucketName) {
        Log.d(TAG, "# loadBucketGallery()....." + bucketName);
        new BackgroundTask() {
            String errorMessage = "";
            List loaded = new ArrayList();
            @Override
            protected void onPostExecute(Object result) {
                onResult((Boolean) result);
            }
            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading(activity);
            }
            @Override
            protected Boolean doInBackground() {
                loaded.clear();

                try{
                    final Uri collection = MediaHelper.imagesCollectionUri;

                    String[] projection = new String[] {
                            MediaStore.Images.ImageColumns._ID,
                            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.ImageColumns.DISPLAY_NAME
                    };
                    // The "?" placeholder is bound to selectionArgs, so the bucket name is passed
                    // as a value rather than spliced into the SQL text.
                    String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?";
                    String[] selectionArgs = new String[] {
                            String.valueOf(bucketName)
                    };
                    String sortOrder = MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC";

                    Cursor cursor = getContentResolver().query(
                            collection,
                            projection,
                            selection,
                            selectionArgs,
                            sortOrder
                    );
                    // A null cursor or zero rows still returns true with an empty loaded list,
                    // which empties the grid in onResult.
                    if(cursor!=null && cursor.getCount()>0) {
                        int idCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                        int coCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                        while (cursor.moveToNext()) {
                            int id = cursor.getInt(idCol);
                            String coName  = cursor.getString(coCol);
                            // Each item's content URI is the collection URI with the row's _ID
                            // appended, for example "/42" for id 42; ImageLoader and ImageViewer
                            // read the image through this URI.
                            Uri photoUri = ContentUris.withAppendedId(collection, id);

                            GalleryItem item = new GalleryItem(coName, photoUri, 0); // 0: from gallery

                            loaded.add(item);
                        }
                        cursor.close();
                    } else if (cursor != null) {
                        cursor.close();
                    }

                    return true;
                }catch (Exception ex) {
                    ex.printStackTrace();
                    // Keeps the exception text; onResult only acts on the Boolean result.
                    errorMessage = ex.toString();
                    return false;
                }
            }
            protected void onResult(Boolean result) {
                DlgUtil.hideLoading();
                if(result) {
                    photos.clear();
                    photos.addAll(loaded);
                    adapter.notifyDataSetChanged();
                }

            }
        }.execute(activity);
    }

    /**
     * Passes the entry's position (as a string), URI, type and name to ImageViewer. Any exception,
     * such as a position no longer in the list, is printed and nothing opens.
     */
    public void openPhoto(int position) {
        try {
            String coname = (String) ((GalleryItem)photos.get(position)).name;
            Uri photoUri = (Uri) ((GalleryItem)photos.get(position)).uri;
            int type = (int) ((GalleryItem)photos.get(position)).type ;
            Intent i = new Intent(activity, ImageViewer.class);
            i.putExtra("Position", String.valueOf(position));
            i.putExtra("PhotoUri", photoUri.toString());
            i.putExtra("CoType", type);
            i.putExtra("CoName", coname);
            startActivity(i);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Confirmation popup for deleting one entry. Confirm dismisses the dialog first, then asks
     * MediaHelper.deleteImageGallery to delete by the entry's name; on true the entry is removed
     * at the same position and the grid refreshed, on false a toast reports the failure.
     */
    public void showDeleteDialog2(View anchorView, int position) {
        Log.d(TAG, "## showDeleteDialog().....");

        try {
            Dialog dialog = new Dialog(this, Styles.popupDialog);
            dialog.setContentView(Layouts.dialogConfirm);
            dialog.setCanceledOnTouchOutside(true);
            TextView tvTitle = (TextView)dialog.findViewById(Ids.tvDialogTitle);
            tvTitle.setText("Delete this photo?");
            Button btnConfirm = (Button) dialog.findViewById(Ids.btnConfirm);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    dialog.dismiss();
                    try {
                        // position was captured when the dialog was built, and the list is read
                        // again here at confirm time.
                        String coName = (String) ((GalleryItem)photos.get(position)).name;

                        if (MediaHelper.deleteImageGallery(coName, null)) {
                            photos.remove(position);
                            adapter.notifyDataSetChanged();
                        } else {
                            DlgUtil.showToast(activity, getString(StringIds.msgDeleteFailed));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            Button btnCancel = (Button) dialog.findViewById(Ids.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });

            // The window's own attributes are edited in place before show. With no anchor the
            // popup sits 10dp from the right and 45dp from the top; with an anchor its top-left
            // corner goes to the anchor's on-screen position.
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            if (anchorView == null) {
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.x = AppUtil.dp2Px(10);
                params.y = AppUtil.dp2Px(45);
            }else {
                int[] location = new int[2];
                anchorView.getLocationOnScreen(location);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.x = location[0];
                params.y = location[1];
            }
            dialog.show();
        }catch (Exception ex){
            AppUtil.handleException(ex, activity);
        }
    }

    // the photo options menu
    protected void showPhotoMenu(View anchorView, int position) {
        // The entry's name, URI and type are read once when the menu opens and captured by the
        // listeners below, so each menu action works on that snapshot even if the list changes
        // afterwards.
        try {
            Dialog dialog = new Dialog(this, Styles.popupDialog);
            dialog.setContentView(Layouts.dialogPhotoMenu);
            dialog.setCanceledOnTouchOutside(true);

            String coname = (String) ((GalleryItem)photos.get(position)).name;
            Uri photoUri = (Uri) ((GalleryItem)photos.get(position)).uri;
            int type = (int) ((GalleryItem)photos.get(position)).type ;

            //delete
            View btnDelete = (View) dialog.findViewById(Ids.menuDelete);
            // Delete opens the confirmation dialog at the same anchor, then closes this menu.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    if (anchorView == null)
                        showDeleteDialog2(null, position);
                    else
                        showDeleteDialog2(anchorView, position);
                    dialog.dismiss();
                }
            });
            btnDelete.setVisibility(View.VISIBLE);

            View btnSave = (View) dialog.findViewById(Ids.menuSave);
            btnSave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });
            // The save entry is hidden; its listener only dismisses the menu.
            btnSave.setVisibility(View.GONE);

            //share
            dialog.findViewById(Ids.menuShareInstagram).setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    dialog.dismiss();
                    // Instagram sharing receives the content or file URI string, whereas the
                    // general share chooser below receives the name, which is a display name for
                    // type 0 and an absolute path for type 1.
                    AppHelper.shareToInstagram(activity, photoUri.toString());
                }
            });
            dialog.findViewById(Ids.menuShare).setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    AppHelper.sharePhotoChooser(activity, coname);
                    dialog.dismiss();
                }
            });
            Button btnCancel = (Button) dialog.findViewById(Ids.btnClose);
            btnCancel.setOnClickListener((v) -> {
                dialog.dismiss();
            });

            // Same placement rule as the delete dialog: top-right offsets with no anchor, the
            // anchor's screen position otherwise.
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            if (anchorView == null) {
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.x = AppUtil.dp2Px(10);
                params.y = AppUtil.dp2Px(45);
            }else {
                int[] location = new int[2];
                anchorView.getLocationOnScreen(location);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.x = location[0];
                params.y = location[1];
            }
            dialog.show();
        }catch (Exception ex){
            AppUtil.handleException(ex, activity);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Layouts.galleryPhotos);

        // Must be assigned before initLayout, which hands it to the adapter and to the listeners.
        activity = this;

		int screenWidth = AppUtil.screenWidth;
		// Three columns share the screen width minus 60dp of spacing, and each cell is 4:3
		// portrait. For example, with a 1080px screen and dp2Px(60) returning 180, width = (1080 -
		// 180) / 3 = 300 and height = 300 * 4 / 3 = 400.
		this.itemWidth = (screenWidth - AppUtil.dp2Px(60))/3;
        this.itemHeight = itemWidth*4/3;

        initLayout();
        AdsMgr.onAdsCreate(this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            // Back finishes the screen directly and returns true, so the default back handling
            // does not run as well.
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdsMgr.onAdsPause(this, (ViewGroup)findViewById(Ids.layoutAds));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdsMgr.onAdsResume(this, (ViewGroup)findViewById(Ids.layoutAds), null);
        // Reloading on every resume makes changes made elsewhere, such as in ImageViewer, show up
        // when the user returns; this replaces any folder listing loaded through the beta button.
        loadBucketGallery2("BestieCam");
    }

    // ====================================================
	public class GalleryAdapter extends BaseAdapter {
        /**
         * Thumbnails are cached in memory only, and RGB_565 uses 2 bytes per pixel instead of
         * ARGB_8888's 4, halving the cost of each cached bitmap.
         */
        private DisplayImageOptions displayOptions;
        /**
         * When true, every cell shows its check icon; it is read on each getView call.
         */
        public boolean showCheck = false;

        @Override
        public String getItem(int position) {
            return ((GalleryItem)photos.get(position)).name;
        }

        /**
         * The context argument is not used; only the display options are set up here.
         */
        public GalleryAdapter(Context context) {
            displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        public int getCount() {
            return photos.size();
        }
        public long getItemId(int position) {
            return position;
        }
        /**
         * Reuses a recycled cell through the ViewHolder kept in its tag, and sizes only newly
         * inflated cells to itemWidth x itemHeight. Each call starts an ImageLoader display for
         * the entry's current URI; the listener shows the progress bar when loading starts and
         * hides it when loading completes.
         */
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(
                        getBaseContext()).inflate(Layouts.galleryItem, null);
                view.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
                holder = new ViewHolder();
                holder.thumbnail = (ImageView) view.findViewById(Ids.imgThumbnail);
                holder.checkIcon = (ImageView) view.findViewById(Ids.imgCheck);
                holder.progressBar = (ProgressBar) view.findViewById(Ids.progressLoading);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Tags the thumbnail with the position this cell currently shows.
            holder.thumbnail.setTag(Integer.valueOf(position));

            holder.checkIcon.setVisibility(showCheck ? View.VISIBLE : View.GONE);

            Uri photoUri = (Uri) ((GalleryItem)photos.get(position)).uri;

            final ViewHolder viewHolder = holder;
            ImageLoader.getInstance()
                    .displayImage(photoUri.toString(), holder.thumbnail, this.displayOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            viewHolder.progressBar.setVisibility(View.GONE);
                        }
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                            // Clears the previous bitmap so a recycled cell does not show another
                            // photo while the new one loads.
                            viewHolder.thumbnail.setImageDrawable(null);
                        }
                    });

            return view;
        }
    }

    /**
     * Kept as each cell's tag so getView skips repeated findViewById lookups.
     */
    public class ViewHolder {
        ImageView thumbnail;
        ImageView checkIcon;
        ProgressBar progressBar;
    }

}
