/*
 * Runs a one-photo editing screen: onCreate takes a photo from the launching intent or a gallery
 * pick, loadNewPhoto loads it through a BackgroundTask and hands it to a BeautyView canvas and to
 * native code, and detectFaces passes the detected points to the canvas. Toolbar handlers call
 * enterEditMode with a tool number, which swaps the main toolbar for the edit view and starts
 * loadSubItems, whose DecoItem list buildSubItemViews turns into tappable thumbnails. A tool can
 * open only while currentMode is 0, and exitEditMode sets it back to 0. The isDirty flag decides
 * whether close and back prompt to save.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AnimLib;
import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BackgroundTask;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MediaHelper;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// Photo editor activity for beauty, filter and decoration tools
public class BeautyEditor extends AppCompatActivity {
    /**
     * Static, so it outlives this activity and is shared by every instance. loadNewPhoto clears it
     * once the first photo has loaded.
     */
    public static boolean firstLaunch = true;
    /**
     * Tint for a highlighted tab icon and label and for a live undo or redo button;
     * setToolHighlight and setUndoRedoHighlight both read it.
     */
    private final int selectedColor = Color.rgb(211, 32, 122);
    /**
     * Tint that setToolHighlight gives tab icons and labels that are not highlighted;
     * bindSubPanels applies it to all four tabs at start.
     */
    private final int normalColor = Color.rgb(90, 90, 90);
    /**
     * Tint that setUndoRedoHighlight gives an undo or redo button that is not live.
     */
    private final int dimColor = Color.rgb(145, 145, 145);

    public boolean isBusy = false;
    /**
     * Horizontal strip of sub-item cells for the open tool. Its view tag holds the cell currently
     * marked as selected, or null; buildSubItemViews, onSubItemClick and the sticker result
     * callback all read and write that tag.
     */
    private ViewGroup itemContainer;
    /**
     * Built in initViews as an anonymous BeautyView that sets isDirty on every onEditChanged call.
     * Package access lets ColorPickListener reach it, and everything that edits, draws or saves
     * the photo goes through it.
     */
    BeautyView canvasView = null;
    /**
     * Set to this in onCreate before initViews, because initViews and the background tasks use it
     * as the Context for new views, dialogs and tasks; it is null until then.
     */
    public BeautyEditor activity = null;
    /**
     * Shown while a tool is open; enterEditMode and exitEditMode swap it with mainToolbar, and the
     * back key checks whether it is shown.
     */
    private ViewGroup editView;
    private ViewGroup mainToolbar;
    private ViewGroup subToolbar;
    private TextView titleText;
    private TextView toastText;
    /**
     * Overlay shown only while the seek bar is being dragged; it holds valueText and previewImage.
     */
    private ViewGroup tuneHintPanel;
    private ImageView previewImage;
    private TextView valueText;
    private SeekBar seekBar;
    private ImageButton undoButton;
    private ImageButton redoButton;
    /**
     * Panel filled by showSaveLayout; while it is shown, activity-level touches are not passed to
     * the canvas and the back key only hides it.
     */
    private ViewGroup saveView;
    private ImageView logoImage;

    /**
     * Tool number of the open tool, or 0 when none is open. enterEditMode refuses to open a second
     * tool while it is nonzero, and exitEditMode reads it before resetting it to 0.
     */
    public int currentMode = 0;
    /**
     * Drives the save prompt on close and on back. Edits, applied tools and sticker picks set it.
     * A successful save clears it; a cancelled edit outside modes 31 and 34 puts back the value it
     * had when the tool opened (dirtyAtEntry).
     */
    private boolean isDirty = false;
    /**
     * Captured by enterEditMode so exitEditMode can keep the unsaved state that existed before the
     * tool opened.
     */
    private boolean dirtyAtEntry = false;
    /**
     * Null until the first save, when SaveSharePhotoTask builds a timestamped name; later saves
     * and both share buttons reuse it.
     */
    public String savedFileName = null;
    private ViewGroup canvasContainer;
    /**
     * Thumbnail from the last saveToGallery call; showSaveLayout falls back to the full canvas
     * bitmap while it is null.
     */
    private Bitmap savedThumbnail = null;
    /**
     * Number of save attempts so far; from the second save on, saveToGallery first deletes the
     * gallery entry with the same name.
     */
    private int saveCount = 0;
    /**
     * Each of the four sub-panels is toggled from its tab; bindSubPanels tags each one with its
     * tab icon so the toggles can find the icon to unhighlight.
     */
    private ViewGroup titlePanel;
    private ViewGroup instagramPanel;
    private ViewGroup beautyPanel;
    private ViewGroup creationPanel;

    /**
     * Text placed before the value in the drag overlay label; null or empty shows the bare number.
     */
    private String labelPrefix = null;
    /**
     * Drives the drag overlay preview in updateProgressLabel: negative hides the preview, zero
     * shows an alpha preview, positive scales the progress into a pixel size. It starts at -1, so
     * the preview stays hidden until setScaleFactor changes it.
     */
    private float scaleFactor = -1.0F;

    /**
     * One font file from the fonts asset folder: label is the file name without its last four
     * characters, fileName the asset name, typeface the loaded font, filled eagerly by
     * showSayingInput or lazily when picked.
     */
    class FontItem
    {
        String label;
        String fileName;
        Typeface typeface;
    }

    /**
     * Null until showSayingInput fills it, and showSayingFontDialog does nothing while it is null.
     * exitEditMode empties it without setting it back to null, so the dialog then shows an empty
     * list until showSayingInput runs again.
     */
    private List fontList = null;
    /**
     * Items of the open tool, rebuilt by loadSubItems and emptied, with thumbnails recycled, by
     * exitEditMode. An item's index is its position here, the same position getSubItem and the
     * selectedEffect argument use.
     */
    private List decoItems = new ArrayList();

    /**
     * Feeds the font dialog's list from a list of FontItem objects; rows are recycled with a view
     * holder kept in each row's tag.
     */
    public class FontListAdapter  extends BaseAdapter {
        private List items = new ArrayList();

        private class FontViewHolder{
            ImageView icon;
            TextView title;
            CheckBox checkBox;
        }

        /**
         * Keeps the caller's list object itself, then asks the ListView to redraw.
         */
        public void setItems(List items){
            this.items = items;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Row lookups do not go through here; the dialog's click listener reads fontList by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try{
                FontViewHolder holder;
                if(convertView == null){
                    convertView = LayoutInflater.from(parent.getContext()).inflate(ResIdsPrimary.rowFontItem, null);

                    holder = new FontViewHolder();
                    holder.icon = (ImageView)convertView.findViewById(ResourceIds.dialogIcon);
                    holder.title = (TextView)convertView.findViewById(ResourceIds.rowTitle);
                    holder.checkBox = (CheckBox)convertView.findViewById(ResourceIds.rowCheck);

                    convertView.setTag(holder);
                }
                else{
                    holder = (FontViewHolder)convertView.getTag();
                }

                // Each element must be a FontItem; any other type fails the cast and lands in the
                // catch block.
                FontItem item = (FontItem)items.get(position);

                // The row layout has a check box this list does not use, so it is hidden on every
                // bind.
                holder.checkBox.setVisibility(View.GONE);
                holder.icon.setImageResource(IdResIds.icFont);
                holder.title.setText(item.label);
                // Each row's label is drawn in its own font, so the list previews the fonts.
                if(item.typeface != null)
                    holder.title.setTypeface(item.typeface);
            }// try
            catch(Exception ex){
                AppUtil.handleException(ex);
            }
            return convertView;
        }
    }

    /**
     * Runs after the first photo of the process has loaded: shows the loading dialog, does no
     * background work, then hides the dialog, starts the canvas twinkle with 20 and invalidates
     * the main toolbar.
     */
    public void onFirstLaunchSetup(final Bitmap photo )
    {
        Log.d("BeautyEditor", "# doBeautyFirstLaunch... ");
        new BackgroundTask() {
            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading( activity );
            }

            @Override
            protected Boolean doInBackground() {
                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((Boolean) result);
            }

            protected void handleResult( Boolean result )
            {
                DlgUtil.hideLoading();
                canvasView.startTwinkle(20);
                mainToolbar.invalidate();
            }
        }.execute( activity );
    }

    /**
     * Fills the save panel with the album text and savedFileName and shows it, then opens a modal
     * dialog with the saved thumbnail and a native ad. The dialog cannot be cancelled and its OK
     * button stays hidden for 3000 ms, after which both become available.
     */
    public void showSaveLayout()
    {
        try {
            TextView folderText = (TextView) findViewById(ResourceIds.textAlbum);
            folderText.setText( "Album: /DCIM/BestieCam" );

            TextView nameText = (TextView) findViewById(ResourceIds.textFileName);
            nameText.setText( savedFileName );
            saveView.setVisibility(View.VISIBLE);

            Dialog dlg = new Dialog(this, ExtraResourceIdTable.resourceId);
            dlg.setContentView(ResIdsPrimary.dialogSaved);
            dlg.setCancelable(false);

            ImageView iconSaved = dlg.findViewById(ResourceIds.imageSaved);
            iconSaved.setVisibility(View.VISIBLE);
            // savedThumbnail is set by saveToGallery, so until a save has produced one the full
            // canvas bitmap is shown instead.
            Bitmap thumb = savedThumbnail != null ? savedThumbnail : canvasView.photoBitmap;
            iconSaved.setImageBitmap(thumb);

            TextView msgText = (TextView) dlg.findViewById(ResourceIds.dialogMessage);
            msgText.setText(ResourceIdTable.savedMessage);

            Button buttonOK = (Button) dlg.findViewById(ResourceIds.btnDialogClose);
            buttonOK.setText(ResourceIdTable.actionOk);
            buttonOK.setVisibility(View.GONE);
            buttonOK.setOnClickListener((View v) -> { dlg.dismiss(); });
            // Both changes wait for the same delayed post on the button, so back and OK become
            // usable at the same moment.
            buttonOK.postDelayed( () -> { dlg.setCancelable(true); buttonOK.setVisibility(View.VISIBLE); }, 3000 );

            //Native Ads
            ViewGroup adsPanel = dlg.findViewById(ResourceIds.adsPanel);
            // AdsMgr fills the dialog's ads panel before the dialog is shown.
            AdsMgr.showAdsNative(activity, adsPanel);

            dlg.show();
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /**
     * Runs native face detection into the shared landmarkPoints array and, when it succeeds,
     * passes the array and faceCount to the canvas. loadBitmapIntoCanvas calls it after each new
     * photo, so the points follow the latest bitmap; landmarkPoints must already be allocated by
     * onCreate.
     */
    public void detectFaces(){
        Log.d("BeautyEditor", "# doFaceDetection... ");
        new BackgroundTask() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    // The first two entries are set to 0 and 10 before every call, since the same
                    // array is shared across detections.
                    landmarkPoints[0] = 0;
                    landmarkPoints[1] = 10;
                    // The same AppHelper.landmarkMode flag sized the array in onCreate.
                    if(AppHelper.landmarkMode)
                        faceCount = NativeFunc.detectImageLandmark(landmarkPoints);
                    else
                        faceCount =NativeFunc.detectImageFacial(landmarkPoints);
                } catch (Exception e) { AppUtil.handleException(e); return Boolean.FALSE; }
                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((Boolean) result);
            }

            protected void handleResult( Boolean result )
            {
                // On failure the canvas keeps whatever faces it had before.
                if( result )
                {
                    canvasView.setFaces( landmarkPoints, faceCount );
                }
            }
        }.execute( activity );
    }

    /**
     * Shows the fonts in fontList as a list dialog; picking one sets the canvas typeface, and
     * either button only dismisses. It returns at once while fontList is null, that is before
     * showSayingInput has run.
     */
    public void showSayingFontDialog() {
        try {
            if( fontList == null ) return;

            final Dialog dlg = new Dialog(this, ExtraResourceIdTable.resourceId);
            dlg.setContentView(ResIdsPrimary.dialogList);
            dlg.setCanceledOnTouchOutside(false);

            TextView titleText = dlg.findViewById(ResourceIds.dialogTitle);
            titleText.setText(ResourceIdTable.fontTitle);

            ImageView titleIcon = (ImageView)dlg.findViewById(ResourceIds.dialogIcon);
            titleIcon.setImageResource(IdResIds.icFont);

            ListView listView = (ListView)dlg.findViewById(ResourceIds.listItems);
            FontListAdapter adapter = new FontListAdapter();
            listView.setAdapter(adapter);
            adapter.setItems(fontList);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View v, int position, long id) {
                    try {
                        FontItem si = (FontItem)fontList.get(position);
                        // A FontItem with no typeface is loaded from the fonts asset folder and
                        // cached in the item, so later picks skip the load.
                        if(si.typeface != null){
                            canvasView.setTypeface(si.typeface);
                        }
                        else{
                            String path = "fonts/" + si.fileName;
                            si.typeface = Typeface.createFromAsset(getAssets(), path);
                            if(si.typeface != null){
                                canvasView.setTypeface(si.typeface);
                            }
                        }
                    } catch (Exception e) { AppUtil.handleException(e); }
                    // Dismissed even when loading the font failed, since the catch block only
                    // reports the error.
                    dlg.dismiss();
                }
            });

            Button buttonOK = dlg.findViewById(ResourceIds.btnDialogCancel);
            buttonOK.setOnClickListener((View v) -> { dlg.dismiss(); });

            Button buttonCancel = (Button) dlg.findViewById(ResourceIds.btnDialogOk);
            buttonCancel.setText(ResourceIdTable.actionCancel);
            buttonCancel.setOnClickListener((View v) -> { dlg.dismiss(); });

            View adsPanel = dlg.findViewById(ResourceIds.adsArea);
            // This dialog's ad area is hidden.
            adsPanel.setVisibility( View.GONE );

            dlg.show();
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /**
     * One cell of the sub-item strip. key is the item's file name for tabbed tools or the first
     * segment of its path otherwise, and index is its position in decoItems. container and
     * iconView are set by buildSubItemViews, and the sticker result callback marks container.
     */
    class DecoItem {
        public String key;
        public int index;
        public Bitmap thumbnail;
        public String label;
        public String path;
        public View container;
        public ImageView iconView;

        public DecoItem()
        {
        }

        /**
         * Hands the canvas an index with no label, as loadSubItems does for tools 31 and 34 when
         * no item is preselected.
         */
        public DecoItem(String label, int index) {
            this.label = label;
            this.index = index;
        }
    }

    /**
     * Rebuilds decoItems for effectType and then sets up the edit view for it. Before the
     * background step it empties the strip, hides the seek bar and shows the loading dialog; the
     * background step frees old thumbnails and gathers new items; the result step builds the
     * cells, applies tool defaults and hands the canvas the tool and selectedEffect.
     */
    public void loadSubItems( int effectType, int selectedEffect ) {
        Log.d("BeautyEditor", "# doInitSubItems... ");
        new BackgroundTask() {
            @Override
            protected void onPreExecute() {
                itemContainer.removeAllViews();
                seekBar.setVisibility(View.GONE);
                DlgUtil.showLoading(activity);
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    // Old thumbnails are recycled before the list is cleared; the image views that
                    // showed them were removed in onPreExecute.
                    for (int i = 0; i < decoItems.size(); i++) {
                        DecoItem item = (DecoItem)decoItems.get(i);
                        if (item.thumbnail != null) item.thumbnail.recycle();
                        item.thumbnail = null;
                    }
                    decoItems.clear();

                    // These nine tools share one icon list, and only the first item's label is
                    // replaced by the help string.
                    boolean isHelpMode =
                            effectType == 3 ||
                            effectType == 13 ||
                            effectType == 12 ||
                            effectType == 14 ||
                            effectType == 18 ||
                            effectType == 19 ||
                            effectType == 15 ||
                            effectType == 16 ||
                            effectType == 17 ;

                    List<String> effectPaths = new ArrayList<>();
                    String[] decoTabs = null;
                    String[] decoItemFiles = null;
                    // Both feed the second argument of ResMgr.getBitmapPath: thumbType is used for
                    // each item, except that item 0 uses 1 when scaleType is 1 or the tool is a
                    // beauty filter. Brush sets thumbType 2, saying sets 4 with scaleType 1, and
                    // flare sets scaleType 1.
                    int scaleType = 0;
                    int thumbType = 1;

                    //Init Beauty Effect Paths
                    if( isHelpMode )
                        ResMgr.getFilePaths("ehelp_icons", effectPaths);
                    else if( effectType == 10 )
                        ResMgr.getFilePaths("ebeauty_auto", effectPaths);
                    else if( effectType == 11 )
                        ResMgr.getFilePaths("ebeauty_smooth", effectPaths);
                    else if( effectType == 20 )
                        ResMgr.getFilePaths("ebeauty_flesh", effectPaths);

                        //Init Creation Paths
                    else if( effectType == 2 )
                        ResMgr.getFilePaths("eimage_draw", effectPaths);
                    else if( effectType == 1 )
                        ResMgr.getFilePaths("eimage_adjust", effectPaths);
                    else if( effectType == 4 || effectType == 5 )
                        ResMgr.getFilePaths("eimage_focus", effectPaths);
                    else if( effectType == 30 ){
                        ResMgr.getFilePaths("edecor_flare_ics", effectPaths);
                        scaleType = 1;
                    }
                    else if( effectType == 32 ){
                        ResMgr.getFilePaths("edecor_brush", effectPaths);
                        thumbType = 2;
                    }
                    else if( effectType == 33 ){
                        ResMgr.getFilePaths("edecor_saying", effectPaths);
                        scaleType = 1;
                        thumbType = 4;
                    }
                    else if( effectType == 31 ){
                        // Tools 31 and 34 use DecorMgr tabs instead of asset paths: the call with
                        // false supplies the labels and the one with true the item file names,
                        // read at the same index below.
                        decoTabs = DecorMgr.getTabs( 2, false);
                        decoItemFiles = DecorMgr.getTabs( 2, true);
                    }
                    else if( effectType == 34 ){
                        decoTabs = DecorMgr.getTabs( 3, false);
                        decoItemFiles = DecorMgr.getTabs( 3, true);
                    }
                    else if( effectType == 42 )
                        ResMgr.getFilePaths("efilter_curve_ics", effectPaths);
                    else if( effectType == 40 )
                        ResMgr.getFilePaths("efilter_sweet_ics", effectPaths);
                    else if( effectType == 41 )
                        ResMgr.getFilePaths("efilter_spark_ics", effectPaths);
                    else
                        thumbType = 2;

                    // Both arrays must be present to use tabs, and the count comes from the file
                    // array, so decoTabs needs at least as many entries. A tool number that
                    // matches no branch above gathers no paths, so no items are built.
                    boolean hasTabs = decoTabs != null && decoItemFiles != null;
                    int itemCount = hasTabs? decoItemFiles.length : effectPaths.size();

                    for (int i = 0; i < itemCount; i++) {
                        // A tab file name such as "star" becomes the icon path
                        // "edecor_icons/star.png".
                        String path = hasTabs ? String.format("edecor_icons/%s.png", decoItemFiles[i]) : effectPaths.get(i);
                        DecoItem item = new DecoItem();
                        item.index = i;
                        if(hasTabs) item.key = decoItemFiles[i];
                        else{
                            // For asset paths the key is the text before the first slash, or the
                            // whole path when it has none.
                            String[] splits = path.split("/");
                            if( splits != null && splits.length > 0 )
                                item.key = splits[0];
                        }
                        item.path = path;

                        if( i == 0 && BeautyView.isBeautyFilter(effectType))
                            item.thumbnail = ResMgr.getBitmapPath(path, 1);
                        else
                            item.thumbnail = ResMgr.getBitmapPath(path, i==0 && scaleType == 1? 1:thumbType);

                        // Tabbed tools take the tab label; others start from the name
                        // AppUtil.getNameOfFile gives and may be replaced by a localized string
                        // below.
                        item.label = hasTabs ? decoTabs[i] : AppUtil.getNameOfFile(path, true);
                        //===================== Localize label of beauty effect item
                        if( !hasTabs ) {
                            if( effectType == 10 ){
                                item.label = localizeBeautyItem(i, item.label);
                            }
                            else if( effectType == 11 ) {
                                item.label = localizeSmoothItem(i, item.label);
                            }
                            else if( effectType == 20 ) {
                                item.label = localizeFleshItem(i, item.label);
                            }
                            else if( effectType == 2 ) {
                                item.label = localizeDrawItem(i, item.label);
                            }
                            else if( effectType == 1 ) {
                                item.label = localizeAdjustItem(i, item.label);
                            }
                            else if( effectType == 4 || effectType == 5 ) {
                                item.label = localizeFocusItem(i, item.label);
                            }
                            else if( isHelpMode && i == 0)
                                item.label = getString(ResourceIdTable.helpItem);
                        }
                            //============================================================

                        decoItems.add( item );
                    }
                } catch (Exception e) { AppUtil.handleException(e); return Boolean.FALSE; }
                // Any exception above makes the task return FALSE instead, but the items built so
                // far stay in decoItems.
                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((Boolean) result);
            }

            protected void handleResult( Boolean result )
            {
                try {
                    // handleResult does not look at the result flag, so after a failure the cells
                    // for the items built so far are still shown.
                    DlgUtil.hideLoading();

                    if (decoItems.size() > 0) {
                        buildSubItemViews(effectType, selectedEffect);
                    }

                    // Defaults per tool; setProgressValue also makes the seek bar visible, so
                    // tools that reach no progress call keep it hidden. The seek listener ignores
                    // these calls because they are not from the user, so the canvas learns the
                    // tool only through setEditValue below.
                    if (effectType == 10 || effectType == 20) {
                        setProgressValue(40);
                    } else if (effectType == 11 || effectType == 3) {
                        setProgressValue(50);
                    } else if (effectType == 12 || effectType == 19) {
                        setProgressValue(2);
                    } else if (effectType == 13) {
                        // Tool 13 shows only the undo button, dimmed, and no seek bar.
                        undoButton.setVisibility(View.VISIBLE);
                        undoButton.setImageResource(IdResIds.icUndo);
                        setUndoRedoHighlight(1, false);
                    } else if (effectType == 16 || effectType == 17 || effectType == 15) {
                        setProgressValue(50);
                        undoButton.setVisibility(View.VISIBLE);
                        undoButton.setImageResource(IdResIds.icUndo);
                        setUndoRedoHighlight(1, false);
                    } else if (effectType == 14) {
                        setProgressValue(60);
                        undoButton.setVisibility(View.VISIBLE);
                        undoButton.setImageResource(IdResIds.icUndo);
                        setUndoRedoHighlight(1, false);
                    } else if (effectType == 18) {
                        setProgressValue(60);
                        undoButton.setVisibility(View.VISIBLE);
                        undoButton.setImageResource(IdResIds.icUndo);
                        setUndoRedoHighlight(1, false);
                    } else if (effectType == 4 || effectType == 5) {
                        // Focus tools show redo instead of undo, tinted as live; the other undo
                        // cases start dimmed.
                        setProgressValue(50);
                        redoButton.setVisibility(View.VISIBLE);
                        redoButton.setImageResource(IdResIds.icRedo);
                        setUndoRedoHighlight(2, true);
                    } else if (effectType == 2) {
                        setProgressValue(50);
                        undoButton.setVisibility(View.VISIBLE);
                        undoButton.setImageResource(IdResIds.icUndo);
                        setUndoRedoHighlight(1, false);
                    } else if (effectType == 32) {
                        setProgressValue(50);
                        undoButton.setVisibility(View.VISIBLE);
                        undoButton.setImageResource(IdResIds.icUndo);
                        setUndoRedoHighlight(1, false);
                    } else if (effectType == 33) {
                        setProgressValue(50);
                    } else if (BeautyView.isBeautyFilter(effectType) && selectedEffect > 0) {
                        // A beauty filter opened with item 0 keeps the seek bar hidden; a later
                        // item shows it at 50.
                        setProgressValue(50);
                    }
                    // The canvas gets the tool first, then the preselected item. A selectedEffect
                    // outside decoItems gives no item, and for tools 31 and 34 a negative one is
                    // passed on as a bare DecoItem index.
                    canvasView.setEditValue(effectType, selectedEffect);
                    if (selectedEffect >= 0) {
                        DecoItem item = getSubItem(selectedEffect);
                        if (item != null) canvasView.onDecoItemSelected(item);
                    }
                    else if( effectType == 31 || effectType == 34){
                        canvasView.onDecoItemSelected(new DecoItem(null, selectedEffect));
                    }
                } catch (Exception e) { AppUtil.handleException(e); }
            }
        }.execute( activity );
    }

    /**
     * Allocated in onCreate as (16 + 136) * 10 = 1520 floats when AppHelper.landmarkMode is set
     * and 16 * 10 = 160 otherwise; detectFaces fills it and passes it to the canvas.
     */
    private float[] landmarkPoints = null;
    /**
     * Face count from the last successful detectFaces run.
     */
    private int faceCount = 0;

    /**
     * Each localize method maps an item by position or by a label starting with ItemNN. Position
     * is checked first, so i 0 gets adjustItem1 whatever its label. Past the named slots only the
     * prefix matters: i 6 with label "Item02x" gets adjustItem2, and an unmatched label stays as
     * is.
     */
    private String localizeAdjustItem(int i, String label)
    {
        int index = i+1;
        try {
            if (index == 1 || label.startsWith("Item01"))
                label = getString(ResourceIdTable.adjustItem1);
            else if (index == 2 || label.startsWith("Item02"))
                label = getString(ResourceIdTable.adjustItem2);
            else if (index == 3 || label.startsWith("Item03"))
                label = getString(ResourceIdTable.adjustItem3);
            else if (index == 4 || label.startsWith("Item04"))
                label = getString(ResourceIdTable.adjustItem4);
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
        return label;
    }

    /**
     * Same mapping as localizeAdjustItem over three flesh strings; i 3 and later keep their label
     * unless it starts with Item01 to Item03.
     */
    private String localizeFleshItem(int i, String label)
    {
        int index = i+1;
        try {
            if (index == 1 || label.startsWith("Item01"))
                label = getString(ResourceIdTable.fleshItem1);
            else if (index == 2 || label.startsWith("Item02"))
                label = getString(ResourceIdTable.fleshItem2);
            else if (index == 3 || label.startsWith("Item03"))
                label = getString(ResourceIdTable.fleshItem3);
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
        return label;
    }

    /**
     * Same mapping over five beauty strings; i 5 and later are matched only by label.
     */
    private String localizeBeautyItem(int i, String label)
    {
        int index = i+1;
        try {
            if (index == 1 || label.startsWith("Item01"))
                label = getString(ResourceIdTable.beautyItem1);
            else if (index == 2 || label.startsWith("Item02"))
                label = getString(ResourceIdTable.beautyItem2);
            else if (index == 3 || label.startsWith("Item03"))
                label = getString(ResourceIdTable.beautyItem3);
            else if (index == 4 || label.startsWith("Item04"))
                label = getString(ResourceIdTable.beautyItem4);
            else if (index == 5 || label.startsWith("Item05"))
                label = getString(ResourceIdTable.beautyItem5);
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
        return label;
    }

    /**
     * Same mapping over two focus strings; errors here are printed rather than passed to
     * AppUtil.handleException.
     */
    private String localizeFocusItem(int i, String label)
    {
        int index = i+1;
        try {
            if (index == 1 || label.startsWith("Item01"))
                label = getString(ResourceIdTable.focusItem1);
            else if (index == 2 || label.startsWith("Item02"))
                label = getString(ResourceIdTable.focusItem2);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return label;
    }

    /**
     * Same mapping over two draw strings.
     */
    private String localizeDrawItem(int i, String label)
    {
        int index = i+1;
        try {
            if (index == 1 || label.startsWith("Item01"))
                label = getString(ResourceIdTable.drawItem1);
            else if (index == 2 || label.startsWith("Item02"))
                label = getString(ResourceIdTable.drawItem2);
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
        return label;
    }

    /**
     * Same mapping over three smooth strings.
     */
    private String localizeSmoothItem(int i, String label)
    {
        int index = i+1;
        try {
            if (index == 1 || label.startsWith("Item01"))
                label = getString(ResourceIdTable.smoothItem1);
            else if (index == 2 || label.startsWith("Item02"))
                label = getString(ResourceIdTable.smoothItem2);
            else if (index == 3 || label.startsWith("Item03"))
                label = getString(ResourceIdTable.smoothItem3);
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
        return label;
    }

    /**
     * Type 1 styles the undo button and any other value the redo button. Live gives the selected
     * tint and live background, otherwise the dim tint and dim background.
     */
    public void setUndoRedoHighlight(int type, boolean isLive)
    {
        try{
            ImageButton iconButton = type==1? undoButton : redoButton;
            int resButton;
            if( isLive ) {
                // A LightingColorFilter multiplies the icon's colors by the tint, so white parts
                // take the tint color.
                iconButton.setColorFilter(new LightingColorFilter(selectedColor, 1));
                resButton = IdResIds.buttonLive;
            }
            else{
                iconButton.setColorFilter(new LightingColorFilter(dimColor, 1));
                resButton = IdResIds.buttonDim;
            }
            iconButton.setBackgroundResource(resButton);
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    public void setSeekBarVisible( boolean visible )
    {
        if(  visible)
            seekBar.setVisibility(View.VISIBLE);
        else
            seekBar.setVisibility(View.GONE);
    }

    /**
     * Last URI returned by the gallery picker.
     */
    private Uri pickedUri = null;
    /**
     * Loads the photo at uri or path through AppHelper.loadEditPhoto in the task's background
     * step, then on success opens the beauty panel and puts the bitmap into the canvas. A null
     * bitmap shows a load-failed toast and closes the activity, so a picked file that cannot be
     * read ends the editor.
     */
    public void loadNewPhoto(final Uri uri, final String path)
    {
        Log.d("BeautyEditor", "# doLoadNewPhoto  fileURI = " + uri );

        new BackgroundTask() {
            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading( activity );
            }

            @Override
            protected Bitmap doInBackground() {
                return AppHelper.loadEditPhoto( uri, path,false );
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((Bitmap) result);
            }

            protected void handleResult( Bitmap srcBitmap )
            {
                DlgUtil.hideLoading();
                if( srcBitmap != null )
                {
                    ImageView effectTabButton = (ImageView)findViewById(ResourceIds.iconTabBeauty);
                    TextView tabTitle = (TextView)findViewById(ResourceIds.textTabBeauty);

                    //Show beauty panel
                    beautyPanel.setVisibility(View.VISIBLE);
                    // The open panel is recorded in subToolbar's tag so the tab toggles treat
                    // beauty as open: tapping its tab closes it, and another tab hides it first.
                    subToolbar.setTag(beautyPanel);
                    setToolHighlight(effectTabButton, tabTitle, true);
                    AnimLib.flyIn( beautyPanel, 500L, AnimLib.Direction.BOTTOM);

                    // Loading into the canvas also starts face detection for the new bitmap.
                    loadBitmapIntoCanvas( srcBitmap, null, null);
                    // firstLaunch is static, so the setup runs for the first photo of the process
                    // only, not once per activity.
                    if( firstLaunch ) {
                        onFirstLaunchSetup( srcBitmap );
                        firstLaunch = false;
                    }
                }
                else
                {
                    DlgUtil.showToast( activity, getString(ResourceIdTable.loadFailed) );
                    finish();
                }
            }
        }.execute( activity );
    }

    /**
     * Common path for a new photo and for crop or rotate results: the canvas name and bitmap are
     * replaced, the same bitmap goes to BeautyHelper.nativeInitPhoto, then detectFaces starts.
     * detectFaces takes no bitmap, so it comes last, after both the canvas and native side hold
     * the new photo.
     */
    private void loadBitmapIntoCanvas(Bitmap bitmap, String path, float[] landmarks)
    {
        try {
            if( canvasView.name != null ){
                String mediaPath = MediaHelper.dataPath;
                String oldPath = canvasView.name ;
            }

            // Every caller in this class passes null for path and landmarks, so the canvas name is
            // cleared on each load.
            canvasView.name = path;
            canvasView.loadPhoto(bitmap, landmarks);
            BeautyHelper.nativeInitPhoto( bitmap );
            detectFaces();
        } catch (Exception e) { AppUtil.handleException(e); }
    }

    /**
     * Shows the saying panel with text, focuses it, raises the soft keyboard and moves the cursor
     * to the end, then rebuilds fontList from each file in the fonts asset folder. The watcher set
     * in bindSayingInput forwards every change, so the setText here also sends the text to the
     * canvas.
     */
    public void showSayingInput(String text)
    {
        try {
            sayingInputPanel.setVisibility(View.VISIBLE);

            sayingInput.setText(text);
            sayingInput.requestFocus();

            InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than forcing it.
            imgr.showSoftInput(sayingInput, InputMethodManager.SHOW_IMPLICIT);
            int pos = text.length();
            sayingInput.setSelection(pos); //Place Cursor to End!

            //Put Font List
            fontList = new ArrayList();
            String[] list = getAssets().list("fonts");
            for (int i = 0; i < list.length; i++) {
                FontItem si = new FontItem();
                // Drops the last four characters, so "Sample.ttf" is labelled "Sample"; a name
                // shorter than four characters throws and stops the loop, leaving only the fonts
                // read so far.
                si.label = list[i].substring(0, list[i].length() - 4);
                si.fileName = list[i];
                String path = "fonts/" + list[i];
                // Each font is loaded here, so the dialog can preview it and a pick normally finds
                // typeface already set.
                si.typeface = Typeface.createFromAsset(getAssets(), path);
                fontList.add(si);
            }
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /**
     * Returns null for any index outside decoItems, including the -1 used when no item is chosen;
     * each caller checks for null.
     */
    public DecoItem getSubItem(int index) {
        if( index < 0 || index >= decoItems.size() ) return null;
        return (DecoItem)decoItems.get(index);
    }

    /**
     * Current seek value, reflecting both user drags and setProgressValue calls.
     */
    public int getSeekProgress() {
        return seekBar.getProgress();
    }

    /**
     * Setting progress from code does not reach the canvas, since the seek listener drops changes
     * not made by the user.
     */
    public void setProgressValue(int value)
    {
        try{
            seekBar.setProgress(value);
            seekBar.setVisibility(View.VISIBLE);
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /**
     * Read by updateProgressLabel on the next drag; the field's sign picks the preview style.
     */
    public void setScaleFactor(float scaleFactor)
    {
        this.scaleFactor = scaleFactor;
    }

    /**
     * Read by updateProgressLabel on the next drag.
     */
    public void setLabelPrefix(String labelPrefix)
    {
        this.labelPrefix = labelPrefix;
    }

    /**
     * Opens CropMaker in crop mode (ShowTool 1) with no skip option. With a URI the file goes in
     * the intent data; with null the current canvas bitmap is handed over through
     * CropMaker.setPhoto. The result comes back through cropLauncher.
     */
    public void startCropTool(Uri photoFile)
    {
        try {
            Intent intent = new Intent(this.activity, CropMaker.class);
            intent.putExtra("ShowTitle", getString(ResourceIdTable.cropTitle));
            intent.putExtra("HasSkip", false);
            intent.putExtra("ShowTool", 1); //Crop
            if( photoFile != null )
                intent.setData(photoFile);
            else
                CropMaker.setPhoto(canvasView.photoBitmap);

            cropLauncher.launch(intent);
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /*====================================================================*/

    private ActivityResultLauncher<Intent> cropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            // Shared by the crop and rotate tools. Registered as a field initializer, which runs
            // while the activity is constructed, because AndroidX allows registration only before
            // the activity starts.
            @Override
            public void onActivityResult(ActivityResult result) {
                // A cancelled tool, or a result whose CropAction is not "Crop", leaves the photo
                // untouched.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        Intent data = result.getData();
                        String cropStatus = data.getStringExtra("CropAction");
                        if (cropStatus != null && cropStatus.equals("Crop")) {
                            // The new bitmap comes from CropMaker's static getter and goes through
                            // loadBitmapIntoCanvas, so faces are detected again for it.
                            Bitmap newBitmap = CropMaker.getClearPhoto();
                            if (newBitmap != null)
                                loadBitmapIntoCanvas(newBitmap, null, null);
                        }
                    } catch (Exception ex) {
                        AppUtil.handleException(ex);
                    }
                }
            }
        });

    /**
     * Result of DecorPicker. DecoType and DecoTab are read before the result code so the cancel
     * branch can still use them; both default to -1. A result with no data intent throws at the
     * first read and ends in the catch block.
     */
    private ActivityResultLauncher<Intent> decoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    try {
                        Intent data = result.getData();
                        int decType = data.getIntExtra("DecoType", -1);
                        int decTab = data.getIntExtra("DecoTab", -1);
                        if(result.getResultCode() == Activity.RESULT_OK) {
                            String decorPath = data.getStringExtra("DecoPath");
                            // Type 1 sets the returned path as the frame; any other type loads a
                            // sticker of that type.
                            if (decType == 1)
                                canvasView.setFrame(decorPath, true);
                            else {
                                canvasView.loadSticker(decType, decorPath);
                                // For type 3, when no cell is marked yet, the cell of the tab that
                                // was picked from is marked and stored in itemContainer's tag, so
                                // a later tap on it counts as the current selection.
                                if (decType == 3 && itemContainer.getTag() == null) {
                                    DecoItem decItem = getSubItem(decTab);
                                    if (decItem != null) {
                                        decItem.container.setBackgroundResource(IdResIds.itemSelected);
                                        itemContainer.setTag(decItem.container);
                                    }
                                }
                            }

                            // Only an accepted pick marks the photo unsaved.
                            isDirty = true;
                        }
                        else if( decType == 3 ){ //Undo frame
                            // On cancel for type 3, the stick tune type is reset from the tab
                            // item's key through FacyItem.getFacyType.
                            DecoItem decItem = getSubItem(decTab);
                            if( decItem != null) {
                                int decType2 = FacyItem.getFacyType(decItem.key);
                                canvasView.getStickTune().setCurrentType(decType2);
                            }
                        }
                    } catch (Exception ex) {
                        AppUtil.handleException(ex);
                    }
                }
            });

    /**
     * Opens DecorPicker with the type, tab index and whether a none choice is offered. For types 2
     * and 3 with a tab chosen, the picker hides its tabs and gets a title of decorTitle plus the
     * tab label in lower case, so "Add" and "Hearts" give "Add hearts". decoLauncher handles the
     * result.
     */
    public void startDecorPicker(int decType, int decTab, boolean hasNone)
    {
        try {
            Intent intent = new Intent(this.activity, DecorPicker.class);
            intent.putExtra("DecoType", decType);
            intent.putExtra("HasNone", hasNone);
            intent.putExtra("TabIdx", decTab);
            if(decType == 3 || decType == 2) {
                if( decTab >= 0) {
                    intent.putExtra("HideTabs", true);
                    DecoItem decItem = getSubItem(decTab);
                    if( decItem != null) {
                        String decTitle = String.format("%s %s", getString(ResourceIdTable.decorTitle), decItem.label.toLowerCase());
                        intent.putExtra("DecoTitle", decTitle);
                    }
                }
            }

            decoLauncher.launch(intent);
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /**
     * Same as startCropTool but with the rotate title and ShowTool 2; its result goes through the
     * same cropLauncher.
     */
    public void startRotateTool(Uri photoFile)
    {
        try {
            Intent intent = new Intent(this.activity, CropMaker.class);
            intent.putExtra("ShowTitle", getString(ResourceIdTable.rotateTitle));
            intent.putExtra("HasSkip", false);
            intent.putExtra("ShowTool", 2); // Rotate
            if( photoFile != null )
                intent.setData(photoFile);
            else
                CropMaker.setPhoto(canvasView.photoBitmap);

            cropLauncher.launch(intent);
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /**
     * The picker result arrives in galleryLauncher.
     */
    public void openGallery()
    {
        AppHelper.openGalleryPicker(galleryLauncher);
    }

    private ActivityResultLauncher<Intent> galleryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Any result other than OK closes the editor, because this is how it gets its
                    // first photo when none came with the intent.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        pickedUri = data.getData();
                        loadNewPhoto(pickedUri, null);
                    }
                    else{
                        finish();
                    }
                }
            });

    /**
     * exitEditMode calls this on every exit, so the saying panel and keyboard go away whenever a
     * tool closes.
     */
    public void hideSayingInput()
    {
        try {
            sayingInputPanel.setVisibility(View.GONE);

            InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.hideSoftInputFromWindow(sayingInput.getWindowToken(), 0);
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /**
     * Setting empty text fires the watcher from bindSayingInput, so the canvas saying text is
     * cleared too.
     */
    public void clearSayingInput() {
        try {
            sayingInput.setText("");
            InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.hideSoftInputFromWindow(sayingInput.getWindowToken(), 0);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Hold-to-compare for btnCompare: press marks the button pressed, stops canvas drawing and
     * asks native code for the photo with 0; release restores the button, resumes drawing and asks
     * with 1. Returning true consumes the press so the matching release arrives here.
     */
    private boolean onHoldTouch(Button button, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            button.setBackgroundResource(IdResIds.buttonPressed);
            canvasView.setSkipDraw(true);
            postSkipDraw(0);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            button.setBackgroundResource(IdResIds.buttonNormal);
            canvasView.setSkipDraw(false);
            postSkipDraw(1);
        }
        return true;
    }

    /**
     * Goes through runOnUiThread, which runs at once on the UI thread and posts otherwise, so it
     * can be called from any thread.
     */
    public void postSkipDraw(int mode) {
        final int showMode = mode;
        runOnUiThread(() -> refreshPhoto(showMode));
    }

    /**
     * Native code writes into the canvas bitmap, then the canvas redraws.
     */
    private void refreshPhoto(int mode) {
        BeautyHelper.nativeGetPhoto( canvasView.photoBitmap, mode );
        canvasView.invalidate();
    }

    /**
     * Handles a cell tap. Non-radio cells just forward the item to the canvas. For radio cells,
     * where buildSubItemViews always passes allowRadio false, a new cell clears the old mark and
     * takes it; the marked cell does nothing, unless allowBackUndo is set (tool 34), when its mark
     * is cleared and set again and the item is passed on once more.
     */
    private void onSubItemClick(boolean isRadio, LinearLayout container, boolean allowRadio, boolean allowBackUndo, DecoItem decItem, View v) {
        try {
            // The ad request comes before any selection change, even for taps that then return
            // early.
            showInterstitialAd();
            if (isRadio) {
                ViewGroup oldContainer = (ViewGroup) itemContainer.getTag();
                if (oldContainer == container && !allowRadio && !allowBackUndo)
                    return;
                else if (oldContainer != null) {
                    oldContainer.setBackground(null);
                    itemContainer.setTag(null);
                }

                if (oldContainer == container && !allowBackUndo)
                    return;

                if (!allowRadio || oldContainer != container) {
                    container.setBackgroundResource(IdResIds.itemSelected);
                    itemContainer.setTag(container);
                }
            }
            canvasView.onDecoItemSelected(decItem);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Builds one vertical cell per DecoItem in itemContainer: a thumbnail and, for most tools, a
     * one-line label. Cell size, whether taps mark a selection and the thumbnail background depend
     * on effectType, and selectedIndex marks one cell at start for radio tools.
     */
    public void buildSubItemViews(int effectType, int selectedIndex ) {
        try {
            // Default cell is 55dp high with a 35dp icon and wrap-content width; tools 30, 32 and
            // 33 use fixed widths of 55, 65 and 65dp with 50dp icons and no labels.
            int height = AppUtil.dp2Px(55);
            int width = AppUtil.dp2Px(35);
            int width2;

            boolean showLabel;
            if( effectType == 30 ) {
                width2 = AppUtil.dp2Px(55);
                width = AppUtil.dp2Px(50);
                showLabel = false;
            }
            else if( effectType == 32 ){
                width2 = AppUtil.dp2Px(65);
                width = AppUtil.dp2Px(50);
                showLabel = false;
            }
            else if( effectType == 33 ){
                width2 = AppUtil.dp2Px(65);
                width = AppUtil.dp2Px(50);
                showLabel = false;
            }
            else{
                width2 = ViewGroup.LayoutParams.WRAP_CONTENT;
                showLabel = true;
            }
            // Non-radio tools (2, 3, 12 to 19 and 31) act on each tap without marking a cell, and
            // their cells get the unlocked button background instead.
            boolean isRadio = effectType != 3 &&
                    effectType != 2 &&
                    effectType != 15 &&
                    effectType != 16 &&
                    effectType != 17 &&
                    effectType != 13 &&
                    effectType != 12 &&
                    effectType != 14 &&
                    effectType != 18 &&
                    effectType != 19 &&
                    effectType != 31;
            // Only tool 34 lets a second tap on the marked cell go through.
            boolean allowBack = effectType == 34;
            // Brush thumbnails get a black background behind them.
            boolean darkBackground = effectType == 32;

            // Cleared before rebuilding, so a cell from the previous tool is never taken as
            // selected; the sticker callback treats a null tag as no cell marked.
            itemContainer.setTag(null);

            int margin = AppUtil.dp2Px(1);
            int padding = AppUtil.dp2Px(2);
            // One layout params object is shared by every cell.
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(width2, height);
            layoutParams2.setMargins(margin, 0, margin, 0);
            float labelSize = getResources().getDimension(DimenResIds.itemLabelSize);

            for (int i = 0; i < decoItems.size(); i++) {
                DecoItem decItem = (DecoItem) decoItems.get(i);

                LinearLayout container = new LinearLayout(this.activity);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setGravity(Gravity.CENTER);
                container.setLayoutParams(layoutParams2);
                container.setPadding(padding, padding, padding, padding);
                container.setClickable(true);

                if (!isRadio) container.setBackgroundResource(IdResIds.buttonUnlocked);

                // The lambda captures this cell and its item, so each cell reports itself.
                container.setOnClickListener(v -> onSubItemClick(isRadio, container, false, allowBack, decItem, v));

                if (selectedIndex == i && isRadio) {
                    container.setBackgroundResource(IdResIds.itemSelected);
                    itemContainer.setTag(container);
                }

                // Stored so the sticker callback can mark this cell later.
                decItem.container = container;

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
                ImageView image = new ImageView(this.activity);
                image.setLayoutParams(layoutParams);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (decItem.thumbnail != null){
                    image.setImageBitmap(decItem.thumbnail);
                }
                else{
                    image.setImageResource(IdResIds.icNoImage);
                }

                if( darkBackground ) image.setBackgroundColor(Color.BLACK);
                decItem.iconView = image;

                container.addView(image);

                if (showLabel && decItem.label != null) {
                    TextView text = new TextView(this.activity);
                    LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int gridPad = AppUtil.dp2Px(3);
                    tparams.setMargins(gridPad, 0, gridPad, 0);
                    text.setLayoutParams(tparams);
                    text.setMaxLines(1);
                    text.setTextColor(Color.rgb(72, 72, 72));
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize);
                    text.setText(decItem.label);
                    // Short labels get side padding of (10 - length) dp, so "Soft" with 4
                    // characters gets 6dp each side and labels of 10 or more get none.
                    int len = decItem.label.length();
                    if( len < 10 ){
                        gridPad = AppUtil.dp2Px(10-len);
                        text.setPadding(gridPad, 0, gridPad, 0);
                    }

                    container.addView(text);
                }

                itemContainer.addView(container);
            }// for
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /**
     * Shows the text and fades it out over 1200 ms.
     */
    public void showToastText(String toast)
    {
        toastText.setText(toast);
        AnimLib.fadeOut(toastText, 1200);
    }

    /**
     * Called before most tool actions; AdsMgr decides whether an ad actually appears.
     */
    public void showInterstitialAd() {
        AdsMgr.showClickAdsInsters(activity);
    }

    /**
     * Detaches the canvas from its container before releasing it; onDestroy calls this.
     */
    public void releaseViews()
    {
        try {
            canvasContainer.removeAllViews();
            canvasView.release();
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /**
     * Updates the drag overlay. With scaleFactor above 0 the label shows round(progress / 100 *
     * scaleFactor), so progress 40 with 200 gives 80, and the preview is that many pixels square;
     * with 0 the label shows the raw progress and a 150dp preview gets alpha progress / 100, so
     * 0.3 at 30; below 0 the preview is hidden.
     */
    private void updateProgressLabel(int progress)
    {
        try {
            int previewSize;
            if(scaleFactor > 0)
            {
                previewSize = Math.round(progress/100f * scaleFactor);
            }
            else{
                previewSize = progress;
            }

            // A prefix such as "Size" gives "Size: 80"; with no prefix only the number is shown.
            if(labelPrefix != null && !labelPrefix.isEmpty())
                valueText.setText( labelPrefix + ": " + previewSize );
            else
                valueText.setText( previewSize + "" );

            if(scaleFactor < 0){
                previewImage.setVisibility( View.GONE );
            }
            else{
                int previewSize2 = scaleFactor > 0 ? previewSize : AppUtil.dp2Px(150);
                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams( previewSize2, previewSize2);
                rlParams.addRule( RelativeLayout.CENTER_IN_PARENT );
                previewImage.setLayoutParams(rlParams);
                previewImage.setVisibility( View.VISIBLE );
                if( scaleFactor > 0 ) {
                    previewImage.setAlpha(1.0f);
                    previewImage.setImageResource(IdResIds.previewSize);
                }
                else{
                    previewImage.setAlpha(progress/100.0f);
                    previewImage.setImageResource(IdResIds.previewAlpha);
                }

            }
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /**
     * Action codes of saveAndShare: 0 shows the save panel, 1 opens the share chooser, 2 saves and
     * closes.
     */
    private void onSaveClick(View v) {
        saveAndShare(0);
    }

    private void onShareClick(View v) {
        saveAndShare(1);
    }

    /**
     * Opens tool 30 with item 1 preselected.
     */
    private void onBeautyTabClick(View v) { showInterstitialAd(); enterEditMode( 30, 1); }

    private void onCurveClick(View v){ showInterstitialAd(); enterEditMode( 5, 1 ); }
    private void onFilterTabClick(View v) { showInterstitialAd(); enterEditMode( 40, 1 ); }
    /**
     * While feature 1 is locked the tap only opens the rate dialog, whose callback unlocks every
     * feature; the user taps again to open tool 41.
     */
    private void onLockedFilterClick(View v)
    {
        showInterstitialAd();
        if( AppShare.isFeatureLock(1) ){
            //if needed, show Rate & Unlock Screen.............
            AppHelper.showRateShareDlg(activity, null, this::onRateUnlockTwo);
            return;
        }
        enterEditMode( 41, 1 );
    }
    private void onRateUnlockTwo() { unlockAllFeatures(); }

    private void onFocusClick(View v){ showInterstitialAd(); enterEditMode( 4, 0 ); }
    /**
     * Opens DecorPicker for type 1 with a none choice and no tab; the result sets the frame.
     */
    private void onFlareClick(View v){ showInterstitialAd(); startDecorPicker(1, -1, true);}
    private void onBrushClick(View v) { showInterstitialAd(); enterEditMode( 32, 0 );  }
    /**
     * Gated like the other locked tools, but without an ad request.
     */
    private void onSayingClick(View v)
    {
        if( AppShare.isFeatureLock(1) ){
            //if needed, show Rate & Unlock Screen.............
            AppHelper.showRateShareDlg(activity, null, this::onRateUnlock);
            return;
        }
        enterEditMode( 33, 0 );
    }

    private void onRateUnlock() { unlockAllFeatures(); }

    /**
     * Tools opened with -1 start with no cell selected; 0 or 1 preselects that item.
     */
    private void onDecorTabsClick(View v){ showInterstitialAd(); enterEditMode( 31, -1 );  }
    private void onFrameTabClick(View v){ showInterstitialAd(); enterEditMode( 34, -1 );  }
    private void onFrameClick(View v){ showInterstitialAd(); enterEditMode( 3, -1);  }
    /**
     * Undo and redo send 1 and 2 to canvasView.setAdjustValue.
     */
    private void onPrevClick(View v){ showInterstitialAd(); canvasView.setAdjustValue(1); }
    private void onNextClick(View v){ showInterstitialAd(); canvasView.setAdjustValue(2); }
    private void onBeautyAutoClick( View v ) { showInterstitialAd(); enterEditMode( 10, 0); }
    private void onBeautySmoothClick( View v ) { showInterstitialAd(); enterEditMode( 11, 0); }
    private void onBeautyFleshClick( View v ) { showInterstitialAd(); enterEditMode( 20, 0); }

    private void onDrawClick(View v){ showInterstitialAd(); enterEditMode( 2, -1 ); }

    /**
     * Rotate and crop leave this screen for CropMaker instead of opening edit mode.
     */
    private void onRotateClick(View v){ showInterstitialAd(); startRotateTool(null); }
    private void onCropClick(View v){ showInterstitialAd(); startCropTool(null); }

    private void onAdjustClick(View v){ showInterstitialAd(); enterEditMode( 1, 0 );  }

    private void onTool17Click( View v ) { showInterstitialAd(); enterEditMode( 17, -1); }
    private void onTool16Click( View v ) { showInterstitialAd(); enterEditMode( 16, -1); }
    private void onTool15Click( View v ) { showInterstitialAd(); enterEditMode( 15, -1); }

    private void onTool14Click( View v ) { showInterstitialAd(); enterEditMode( 14, -1); }
    private void onTool13Click( View v ) { showInterstitialAd(); enterEditMode( 13, -1); }
    private void onTool12Click( View v ) { showInterstitialAd(); enterEditMode( 12, -1); }
    private void onTool18Click( View v ) { showInterstitialAd(); enterEditMode( 18, -1); }
    private void onLockedToolClick( View v )
    {
        showInterstitialAd();
        if( AppShare.isFeatureLock(1) ){
            //if needed, show Rate & Unlock Screen.............
            AppHelper.showRateShareDlg(activity, null, this::onRateUnlockThree);
            return;
        }
        enterEditMode(19, -1 );
    }
    private void onRateUnlockThree() { unlockAllFeatures(); }

    /**
     * Apply commits the tool's change and keeps the photo marked unsaved.
     */
    private void onEditApplyClick(View v)
    {
        showInterstitialAd();
        exitEditMode(true);
        isDirty = true;
    }

    /**
     * Cancel recovers the photo from native state and keeps whatever unsaved state existed before
     * the tool.
     */
    private void onEditCancelClick(View v)
    {
        exitEditMode(false);
    }

    /**
     * Flattens the canvas into photoBitmap, writes it to the gallery at the given quality and
     * makes a thumbnail, then calls nativeGetPhoto with 1, the same call a cancelled tool uses to
     * recover its photo. Any exception returns false, and saveCount may already have grown by
     * then.
     */
    public boolean saveToGallery( String fileName, int quality )
    {
        try {
            canvasView.drawPhoto();
            // Example: the first save of "Photo_x.jpg" only writes; the second deletes that entry
            // and writes again, so repeated saves under savedFileName replace one image.
            if( saveCount > 0 )
                MediaHelper.deleteImageGallery(fileName, null );

            ++saveCount;
            MediaHelper.saveImageGallery( canvasView.photoBitmap, fileName, quality );
            savedThumbnail = AppHelper.getSaveThumbBitmap(canvasView.photoBitmap, true);

            BeautyHelper.nativeGetPhoto( canvasView.photoBitmap, 1 );
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
            return false;
        }
        return true;
    }



    // Leaves edit mode; commit keeps the change, otherwise the original photo is restored
    public void exitEditMode( boolean commit )
    {
        // currentMode keeps the tool number until near the end, because the native end call and
        // the unsaved-state rule both read it.
        try {
            isBusy = false;
            // The saying panel is hidden on every exit, whatever the tool.
            hideSayingInput();
            editView.setVisibility(View.GONE);
            mainToolbar.setVisibility(View.VISIBLE);
            AnimLib.fadeIn(mainToolbar, 700);

            isDirty = commit;
            // The canvas learns the outcome before native editing is ended.
            canvasView.commitEdit(commit);

            // Each tool calls NativeFunc.onStartEditor on entry, but tool 19 skips the end call
            // here.
            if( currentMode != 19) NativeFunc.onEndEditor(commit?1:0);

            if( !commit ) {
                //Recover Original Photo to go out, if Cancel!!!
                BeautyHelper.nativeGetPhoto(canvasView.photoBitmap, 1 );
            }

            // Example: a clean photo, tool 10, cancel gives false; the same with tool 31 gives
            // true, since stickers from the picker were already placed. A photo that was unsaved
            // before the tool stays unsaved after a cancel.
            isDirty = dirtyAtEntry || commit || currentMode == 31 || currentMode == 34;
            currentMode = 0;
            // Cells are removed before their thumbnails are recycled, so no view still draws a
            // recycled bitmap.
            itemContainer.removeAllViews();

            for(int i=0;i<decoItems.size();i++){
                DecoItem item = (DecoItem)decoItems.get(i);
                if(item.thumbnail != null) item.thumbnail.recycle();
                item.thumbnail = null;
            }

            decoItems.clear();
            // Cleared rather than set to null, so the font dialog shows an empty list until
            // showSayingInput refills it.
            if( fontList != null ) fontList.clear();
            canvasView.refresh();
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /**
     * Unlocks feature 1 and repaints the three gated buttons as unlocked at once; the bind methods
     * must have set those fields first.
     */
    public void unlockAllFeatures()
    {
        try {
            AppShare.unlockFeature(1);
            int resButton = IdResIds.buttonUnlocked;
            beautyTabButton.setBackgroundResource(resButton);
            faceTabButton.setBackgroundResource(resButton);
            filterTabButton.setBackgroundResource(resButton);
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /**
     * Opens a tool: ignored while another is open, records the unsaved state, swaps the toolbar
     * for the edit view, hides undo and redo, hands the current photo to native code, sets the
     * title, then loads the tool's items.
     */
    public void enterEditMode( int tool, int effect)
    {
        try {
            if( currentMode != 0 ) return;
            currentMode = tool;
            dirtyAtEntry = isDirty;

            mainToolbar.setVisibility(View.GONE);
            editView.setVisibility(View.VISIBLE);
            AnimLib.fadeIn(editView, 700);

            undoButton.setVisibility(View.GONE);
            redoButton.setVisibility(View.GONE);

            // The photo is handed to native state before the tool starts; exitEditMode reads it
            // back with nativeGetPhoto and 1 on cancel.
            BeautyHelper.nativeSetPhoto( canvasView.photoBitmap, 1 );
            NativeFunc.onStartEditor(tool);

            // Each known tool only sets its title here; the rest of its setup happens in
            // loadSubItems.
            switch( tool ) {
                case 1: {
                    titleText.setText(ResourceIdTable.titleAdjust);
                }
                break;
                case 2: {
                    titleText.setText(ResourceIdTable.titleDraw);
                }
                break;
                case 3: {
                    titleText.setText(ResourceIdTable.titleFrame);
                }
                break;
                case 4: {
                    titleText.setText(ResourceIdTable.titleFocus);
                }
                break;
                case 5: {
                    titleText.setText(ResourceIdTable.titleFocus2);
                }
                break;
                case 10: {
                    titleText.setText(ResourceIdTable.titleBeautyAuto);
                }
                break;
                case 11: {
                    titleText.setText(ResourceIdTable.titleBeautySmooth);
                }
                break;
                case 12: {
                    titleText.setText(ResourceIdTable.titleTool12);
                }
                break;
                case 13: {
                    titleText.setText(ResourceIdTable.titleTool13);
                }
                break;
                case 14: {
                    titleText.setText(ResourceIdTable.titleTool14);
                }
                break;
                case 15: {
                    titleText.setText(ResourceIdTable.titleTool15);
                }
                break;
                case 16: {
                    titleText.setText(ResourceIdTable.titleTool16);
                }
                break;
                case 17: {
                    titleText.setText(ResourceIdTable.titleTool17);
                }
                break;
                case 18: {
                    titleText.setText(ResourceIdTable.titleTool18);
                }
                break;
                case 19: {
                    titleText.setText(ResourceIdTable.titleTool19);
                }
                break;
                case 20: {
                    titleText.setText(ResourceIdTable.titleBeautyFlesh);
                }
                break;
                case 30: {
                    titleText.setText(ResourceIdTable.titleFlare);
                }
                break;
                case 31: {
                    titleText.setText(ResourceIdTable.titleDecors);
                }
                break;
                case 32: {
                    titleText.setText(ResourceIdTable.titleBrush);
                }
                break;
                case 33: {
                    titleText.setText(ResourceIdTable.titleSaying);
                }
                break;
                case 34: {
                    titleText.setText(ResourceIdTable.titleFrames);
                }
                break;
                case 40: {
                    titleText.setText(ResourceIdTable.titleSweet);
                }
                break;
                case 41: {
                    titleText.setText(ResourceIdTable.titleSpark);
                }
                break;
                case 42: {
                    titleText.setText(ResourceIdTable.titleCurve);
                }
                break;
                default:
                    return;
            }

            loadSubItems( tool, effect );
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /**
     * Debug toolbar entry that opens the rate dialog at any time; its callback unlocks every
     * feature.
     */
    private void onRateShowClick(View v)
    {
        AppHelper.showRateShareDlg(activity, null, this::onRateUnlockFour);
    }
    private void onRateUnlockFour() { unlockAllFeatures(); }

    /**
     * Shows the canvas toString text in an alert.
     */
    private void onShowViewerInfo(View v)
    {
        String about = canvasView.toString();
        Log.alertDlg(activity, "Viewer Info", about);
    }

    /**
     * The tool button's tag must hold a Boolean with the new state, or the unboxing throws. Face
     * and area toggles also redraw the canvas; the toast toggle does not.
     */
    private void onToggleFaceDebug(View v)
    {
        boolean isOn = (Boolean)v.getTag();

        Log.toast(activity, "Turn Dbg-Face = " + isOn);

        Log.dialogEnabled = isOn;
        canvasView.refresh();
    }
    private void onToggleAreaDebug(View v)
    {
        boolean isOn = (Boolean)v.getTag();

        Log.toast(activity, "Turn Dbg-Area = " + isOn);

        Log.alertEnabled = isOn;
        canvasView.refresh();
    }
    private void onToggleToastDebug(View v)
    {
        boolean isOn = (Boolean)v.getTag();

        Log.toast(activity, "Turn Dbg-Toast = " + isOn);

        Log.toastEnabled = isOn;
    }

    /**
     * Adds seven buttons to the debug toolbar, with toggle buttons starting from the current Log
     * flags. initViews calls it only when AppMain.isBetaVersion is true.
     */
    private void addDebugTools() {
        try {
            ViewGroup debugButtons = (ViewGroup)findViewById(ResourceIds.debugToolbar);
            debugButtons.setVisibility(View.VISIBLE);

            AppHelper.addNewToolButton(debugButtons, IdResIds.icViewerInfo, null, false, v-> onShowViewerInfo(v));
            AppHelper.addNewToolButton(debugButtons, IdResIds.icDebugFace, "ON|OFF", Log.dialogEnabled, v-> onToggleFaceDebug(v));
            AppHelper.addNewToolButton(debugButtons, IdResIds.icDebugArea, "ON|OFF", Log.alertEnabled, v-> onToggleAreaDebug(v));
            AppHelper.addNewToolButton(debugButtons, 0, "TSM|TSM", Log.toastEnabled, v-> onToggleToastDebug(v));
            AppHelper.addNewToolButton(debugButtons, IdResIds.icReset, null, false, v-> onResetClick(v));
            AppHelper.addNewToolButton(debugButtons, IdResIds.icApply, null, false, v-> onApplyClick(v));
            AppHelper.addNewToolButton(debugButtons, IdResIds.icRate, null, false, v-> onRateShowClick(v));
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /**
     * Binds the view fields and creates the canvas. onCreate sets activity first, since the canvas
     * is built with it; the canvas exists before bindToolbar gives it the hint view, and the four
     * panel fields are read here before bindSubPanels tags them.
     */
    public void initViews()
    {
        canvasContainer = (ViewGroup)findViewById(ResourceIds.canvasContainer);
        mainToolbar = (ViewGroup)findViewById(ResourceIds.mainToolbar);
        editView = (ViewGroup)findViewById(ResourceIds.editView);
        saveView = (ViewGroup)findViewById(ResourceIds.saveView);

        subToolbar = (ViewGroup)findViewById(ResourceIds.subToolbar);
        beautyPanel = (ViewGroup)findViewById(ResourceIds.beautyPanel);
        titlePanel = (ViewGroup)findViewById(ResourceIds.titlePanel);
        instagramPanel = (ViewGroup)findViewById(ResourceIds.instagramPanel);
        creationPanel = (ViewGroup)findViewById(ResourceIds.creationPanel);

        // Every change the canvas reports marks the photo unsaved.
        canvasView = new BeautyView(this.activity){
            @Override
            public void onEditChanged() {
                isDirty = true;
            }
        };
        RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        canvasContainer.addView(canvasView, params);


        ((ViewGroup)findViewById(ResourceIds.btnClose)).setOnClickListener((View v)-> onCloseClick(v) );
        ((ImageButton)findViewById(ResourceIds.btnShare)).setOnClickListener((View v)-> onShareClick(v) );
        ((ImageButton)findViewById(ResourceIds.btnSave)).setOnClickListener((View v)-> onSaveClick(v) );

        // btnCompare uses onHoldTouch, which asks native code for 0 and 1; btnOriginal in
        // bindToolbar uses 1 and 2.
        Button btnOrg = (Button)findViewById(ResourceIds.btnCompare);
        btnOrg.setOnTouchListener((View v, MotionEvent event) ->
                onHoldTouch(btnOrg, v, event)
        );

        bindToolbar();
        bindSubPanels();
        bindTopButtons();
        bindEditButtons();
        bindFaceButtons();
        bindFilterButtons();

        bindSayingInput();
        bindBottomButtons();

        if( AppMain.isBetaVersion() ) addDebugTools();
    }

    /**
     * Unsaved changes open the save prompt; otherwise the activity just closes.
     */
    private void onCloseClick(View v)
    {
        if( isDirty ) //Not Saved, ask to User!!!
        {
            showExitDialog();
        }
        else{
            finish();
        }
    }

    /**
     * Three-way prompt: Cancel only dismisses, Save runs saveAndShare(2), which closes the
     * activity after a successful save, and Exit closes without saving. The extra button is
     * hidden.
     */
    public void showExitDialog()
    {
        try {
            Dialog dlg = new Dialog(this, ExtraResourceIdTable.resourceId);
            dlg.setContentView(ResIdsPrimary.dialogAsk);
            dlg.setCanceledOnTouchOutside(false);

            TextView titleText = (TextView) dlg.findViewById(ResourceIds.dialogTitle);
            titleText.setText(ResourceIdTable.askSaveTitle);

            ImageView imageView = (ImageView) dlg.findViewById(ResourceIds.dialogIcon);
            imageView.setImageResource(IdResIds.icAskSave);

            TextView msgText = (TextView) dlg.findViewById(ResourceIds.dialogMessage);
            msgText.setText(ResourceIdTable.askSaveMessage);

            Button buttonCancel = (Button) dlg.findViewById(ResourceIds.btnDialogCancel);
            buttonCancel.setOnClickListener((View v) -> {
                dlg.dismiss();
            });

            Button buttonOK = (Button) dlg.findViewById(ResourceIds.btnDialogOk);
            buttonOK.setText(ResourceIdTable.actionSave);
            // The dialog goes away first; if saving then fails the activity stays open with the
            // photo still unsaved.
            buttonOK.setOnClickListener((View v) -> {
                dlg.dismiss();
                saveAndShare(2);
            });

            Button buttonExitOption = (Button) dlg.findViewById(ResourceIds.btnDialogExit);
            buttonExitOption.setOnClickListener((View v) -> {
                dlg.dismiss();
                finish();
            });

            Button buttonSettings = (Button) dlg.findViewById(ResourceIds.btnDialogExtra);
            buttonSettings.setVisibility( View.GONE );

            dlg.show();
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    private void onResetClick(View v) { canvasView.resetEdit(); }
    private void onApplyClick(View v) { canvasView.applyEdit(); }

    /**
     * Binds the edit view: title, item strip, drag overlay, toast text, hint view, the original
     * button, undo and redo, the seek bar and the apply and cancel buttons. It needs canvasView,
     * since it gives the canvas the hint view.
     */
    public void bindToolbar()
    {
        titleText = (TextView) findViewById(ResourceIds.editTitle);

        itemContainer = (ViewGroup) findViewById(ResourceIds.itemContainer);

        tuneHintPanel = (ViewGroup)findViewById(ResourceIds.tuneHintPanel);
        valueText = (TextView)findViewById(ResourceIds.tuneValue);
        previewImage = (ImageView)findViewById(ResourceIds.tunePreview);
        toastText = (TextView)findViewById(ResourceIds.toastText);
        //Hint View
        ImageView messageView = (ImageView) findViewById(ResourceIds.hintView);
        canvasView.setHintView(messageView);

        Button btnOrg = (Button) findViewById(ResourceIds.btnOriginal);
        btnOrg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnOrg.setBackgroundResource(IdResIds.buttonPressed);
                    canvasView.setSkipDraw(true);
                    // Press and release ask native code for 1 and 2 here, unlike btnCompare.
                    postSkipDraw(1);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    btnOrg.setBackgroundResource(IdResIds.buttonNormal);
                    canvasView.setSkipDraw(false);
                    postSkipDraw(2);
                }
                return true;
            }
        });

        undoButton = (ImageButton)findViewById(ResourceIds.btnUndo);
        undoButton.setOnClickListener((View v)-> onPrevClick(v) );
        redoButton = (ImageButton)findViewById(ResourceIds.btnRedo);
        redoButton.setOnClickListener((View v)-> onNextClick(v) );

        seekBar = (SeekBar)findViewById(ResourceIds.seekBar);
        // While dragging, each user change goes to canvasView.setParamValue and the overlay; on
        // release the final value goes to setIntensity and the overlay hides.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes from setProgressValue are not from the user and stop here, so tool
                // defaults do not reach setParamValue.
                if( !fromUser ) return;
                try {
                    int newValue = progress;

                    canvasView.setParamValue(newValue);
                    updateProgressLabel(progress);
                } catch (Exception e) { AppUtil.handleException(e); }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tuneHintPanel.setVisibility(View.VISIBLE);
                updateProgressLabel(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int newValue = seekBar.getProgress();
                canvasView.setIntensity(newValue);
                tuneHintPanel.setVisibility(View.GONE);
            }
        });

        ImageButton cancelButton = (ImageButton)findViewById(ResourceIds.btnEditCancel);
        cancelButton.setOnClickListener((View v)-> onEditCancelClick(v) );

        ImageButton applyButton = (ImageButton)findViewById(ResourceIds.btnEditApply);
        applyButton.setOnClickListener((View v)-> onEditApplyClick(v) );
    }

    /**
     * These three hold the lock-gated buttons (btnTool19, btnFilterSpark and btnSaying) so
     * unlockAllFeatures can repaint them.
     */
    private View beautyTabButton;
    private View filterTabButton;
    private View faceTabButton;

    private ViewGroup sayingInputPanel;

    private EditText sayingInput;

    public void bindTopButtons()
    {
        logoImage = (ImageView)findViewById(ResourceIds.imageLogo);

        (findViewById(ResourceIds.btnBeautyAuto)).setOnClickListener((View v)-> onBeautyAutoClick(v) );
        (findViewById(ResourceIds.btnBeautySmooth)).setOnClickListener((View v)->onBeautySmoothClick(v) );
        (findViewById(ResourceIds.btnBeautyFlesh)).setOnClickListener((View v)->onBeautyFleshClick(v) );

        (findViewById(ResourceIds.btnTool12)).setOnClickListener((View v)->onTool12Click(v) );
        (findViewById(ResourceIds.btnTool13)).setOnClickListener((View v)->onTool13Click(v) );
        View tool14Button = (findViewById(ResourceIds.btnTool14));
        tool14Button.setOnClickListener((View v)->onTool14Click(v) );
        // Tools 14 and 16 are made visible here whatever the layout sets.
        tool14Button.setVisibility(View.VISIBLE);

        (findViewById(ResourceIds.btnTool15)).setOnClickListener((View v)->onTool15Click(v) );
        (findViewById(ResourceIds.btnTool17)).setOnClickListener((View v)->onTool17Click(v) );
        View tool16Button = (findViewById(ResourceIds.btnTool16));
        tool16Button.setOnClickListener((View v)->onTool16Click(v) );
        tool16Button.setVisibility(View.VISIBLE);

        /////////////////////////////////////////////////////////////////////
        (findViewById(ResourceIds.btnTool18)).setOnClickListener((View v)->onTool18Click(v) );
        //////////////////////////////////////////////////////////////////////

        //Feature Locked...
        beautyTabButton = (findViewById(ResourceIds.btnTool19));
        beautyTabButton.setOnClickListener((View v)->onLockedToolClick(v) );

        // Locked state is read once at bind time; unlockAllFeatures updates the background later.
        beautyTabButton.setBackgroundResource(
                AppShare.isFeatureLock(1) ? IdResIds.buttonLocked : IdResIds.buttonUnlocked
        );
    }

    public void bindEditButtons()
    {
        (findViewById(ResourceIds.btnCrop)).setOnClickListener((View v)->onCropClick(v) );
        (findViewById(ResourceIds.btnRotate)).setOnClickListener((View v)->onRotateClick(v) );
        (findViewById(ResourceIds.btnDraw)).setOnClickListener((View v)->onDrawClick(v) );
        (findViewById(ResourceIds.btnAdjust)).setOnClickListener((View v)->onAdjustClick(v) );

        (findViewById(ResourceIds.btnFrame)).setOnClickListener((View v)->onFrameClick(v) );
        (findViewById(ResourceIds.btnFocus)).setOnClickListener((View v)->onFocusClick(v) );
        (findViewById(ResourceIds.btnFocus2)).setOnClickListener((View v)->onCurveClick(v) );
    }

    public void bindFilterButtons()
    {
        (findViewById(ResourceIds.btnFilterFlare)).setOnClickListener((View v)->onBeautyTabClick(v) );
        (findViewById(ResourceIds.btnFilterSweet)).setOnClickListener((View v)->onFilterTabClick(v) );

        filterTabButton = (findViewById(ResourceIds.btnFilterSpark));
        filterTabButton.setOnClickListener((View v)->onLockedFilterClick(v) );
        filterTabButton.setBackgroundResource(
                AppShare.isFeatureLock(1) ? IdResIds.buttonLocked : IdResIds.buttonUnlocked
        );
    }

    public void bindFaceButtons()
    {
        (findViewById(ResourceIds.btnFlare)).setOnClickListener((View v)->onFlareClick(v) );
        (findViewById(ResourceIds.btnDecors)).setOnClickListener((View v)->onDecorTabsClick(v) );
        (findViewById(ResourceIds.btnFrames)).setOnClickListener((View v)->onFrameTabClick(v) );
        (findViewById(ResourceIds.btnBrush)).setOnClickListener((View v)->onBrushClick(v) );

        faceTabButton = (findViewById(ResourceIds.btnSaying));
        faceTabButton.setOnClickListener((View v)->onSayingClick(v) );
        faceTabButton.setBackgroundResource( AppShare.isFeatureLock(1) ? IdResIds.buttonLocked : IdResIds.buttonUnlocked );
    }

    /**
     * Every text change, typed or set from code, goes straight to the canvas as the saying text.
     */
    public void bindSayingInput()
    {
        try{
            sayingInputPanel = (ViewGroup)findViewById(ResourceIds.sayingPanel);
            sayingInput = (EditText)findViewById(ResourceIds.sayingInput);

            sayingInput.addTextChangedListener( new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String newText = s.toString();
                    canvasView.setSayingText( newText );
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            findViewById(ResourceIds.btnHideKeyboard).setOnClickListener((View v)->hideKeyboard(v) );
            findViewById(ResourceIds.btnSayingFont).setOnClickListener((View v)->onSayingFontClick(v) );

            findViewById(ResourceIds.btnSayingColor).setOnClickListener((View v)->onColorPickClick(v) );
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /**
     * Both hide handlers close the save panel after an ad request.
     */
    private void onHideSaveClick(View v)
    {
        showInterstitialAd();
        saveView.setVisibility(View.GONE);
    }

    private void onHideSubPanelClick( View v )
    {
        showInterstitialAd();
        saveView.setVisibility(View.GONE);
    }

    private void onBackButtonClick( View v )
    {
        finish();
    }

    /**
     * Both share handlers use savedFileName, which is null until a save has run.
     */
    private void onShareInstagramClick( View v )
    {
        AppHelper.shareToInstagram(activity, savedFileName);
    }

    private void onSharePhotoClick( View v )
    {
        AppHelper.sharePhotoChooser(activity, savedFileName);
    }
    /**
     * Saves the canvas at quality 100 and then, by actionType, shows the save panel, opens the
     * share chooser, or toasts and closes. Success clears isDirty; failure only hides the loading
     * dialog, shows no message and leaves the photo unsaved.
     */
    class SaveSharePhotoTask extends BackgroundTask {
        private int actionType;
        @Override
        protected void onPreExecute(){ DlgUtil.showLoading( activity ); }

        @Override
        protected Boolean doInBackground() {
            try {
                if( savedFileName == null ) {
                    // Built once per activity from a two-digit year through seconds, then the
                    // literal .jpg; later saves reuse it.
                    savedFileName = "Photo_" + new SimpleDateFormat("yyMMddHHmmss'.jpg'").format(new Date());
                }
                // A false from saveToGallery fails the task without an exception.
                if (!saveToGallery(savedFileName, 100)) return Boolean.FALSE;
            } catch (Exception e) { AppUtil.handleException(e); return Boolean.FALSE; }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Boolean) result);
        }

        protected void handleResult( Boolean result )
        {
            DlgUtil.hideLoading();
            if( result ) {
                if (actionType == 0) {
                    showSaveLayout();
                }
                else if (actionType == 1) {
                    AppHelper.sharePhotoChooser( activity, savedFileName);
                }
                else if (actionType == 2) {
                    DlgUtil.showToast(activity, getString(ResourceIdTable.savedToast));
                    finish();
                }
                // Cleared only after a successful save, for every action.
                isDirty = false;
                canvasView.refresh();
            }
        }

        SaveSharePhotoTask(int action)
        {
            this.actionType = action;
        }
    }

    /**
     * Runs SaveSharePhotoTask with the action code; the saving itself happens in the task's
     * background step.
     */
    public void saveAndShare(int action){
        Log.d("BeautyEditor", "# procSaveSharePhoto... ");
        new SaveSharePhotoTask(action).execute(activity);
    }

    private void onSayingFontClick(View v) { showSayingFontDialog(); }

    /**
     * The picker starts at the canvas's current saying color; ColorPickListener writes the new one
     * back.
     */
    private void onColorPickClick(View v) {
        int currColor = canvasView.getSayingColor();
        ColorPickListener listener = new ColorPickListener(this);
        ColorHelper.showPicker( activity, currColor, listener);
    }

    /**
     * Hides the keyboard but leaves the saying panel open.
     */
    private void hideKeyboard(View v) {
        try {
            InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.hideSoftInputFromWindow(sayingInput.getWindowToken(), 0);
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    /**
     * Chains tags so each panel leads to its icon and each icon to its label; a toggle then needs
     * only subToolbar's tag to unhighlight the old tab. All four tabs start unhighlighted.
     */
    public void bindSubPanels()
    {
        ImageView pIcon = (ImageView)findViewById(ResourceIds.iconTabTitle);
        TextView pText = (TextView)findViewById(ResourceIds.textTabTitle);
        titlePanel.setTag( pIcon );
        pIcon.setTag( pText );

        ImageView bIcon = (ImageView)findViewById(ResourceIds.iconTabBeauty);
        TextView bText = (TextView)findViewById(ResourceIds.textTabBeauty);
        beautyPanel.setTag( bIcon );
        bIcon.setTag( bText );

        ImageView iIcon = (ImageView)findViewById(ResourceIds.iconTabInstagram);
        TextView iText = (TextView)findViewById(ResourceIds.textTabInstagram);
        instagramPanel.setTag( iIcon );
        iIcon.setTag( iText );

        ImageView cIcon = (ImageView)findViewById(ResourceIds.iconTabCreation);
        TextView cText = (TextView)findViewById(ResourceIds.textTabCreation);
        creationPanel.setTag( cIcon );
        cIcon.setTag( cText );

        (findViewById(ResourceIds.tabTitle)).setOnClickListener((View v)-> toggleSubPanelOne(pIcon, pText, v) );
        (findViewById(ResourceIds.tabBeauty)).setOnClickListener((View v)-> toggleSubPanelZero(bIcon, bText, v) );
        (findViewById(ResourceIds.tabInstagram)).setOnClickListener((View v)-> toggleSubPanelTwo(iIcon, iText, v) );
        (findViewById(ResourceIds.tabCreation)).setOnClickListener((View v)-> toggleSubPanelThree(cIcon, cText, v) );

        setToolHighlight(pIcon, pText, false);
        setToolHighlight(bIcon, bText, false);
        setToolHighlight(iIcon, iText, false);
        setToolHighlight(cIcon, cText, false);
    }

    /**
     * Tints both the icon and the label with the selected or normal color.
     */
    private void setToolHighlight(ImageView icon, TextView label, boolean highlight)
    {
        int colorToolbar = highlight ? selectedColor : normalColor;
        icon.setColorFilter(new LightingColorFilter( colorToolbar, 1));
        label.setTextColor( colorToolbar );
    }

    /**
     * Tapping the open tab hides its panel and clears subToolbar's tag; tapping another tab hides
     * the panel in that tag, unhighlights its tab through the tag chain, then shows and highlights
     * this one, so one panel is open at a time.
     */
    private void toggleSubPanelTwo( ImageView icon, TextView label, View v)
    {
        showInterstitialAd();
        ViewGroup oldPanel = (ViewGroup)(subToolbar.getTag() );
        if( oldPanel == instagramPanel ) { //hide!
            instagramPanel.setVisibility(View.GONE);
            subToolbar.setTag( null );
            setToolHighlight(icon, label, false);
            return;
        }

        if( oldPanel != null ){ //Hide Old!
            oldPanel.setVisibility(View.GONE);
            ImageView oldIcon = (ImageView)oldPanel.getTag();
            setToolHighlight(oldIcon, (TextView)oldIcon.getTag(), false);
        }

        //Show New!
        instagramPanel.setVisibility(View.VISIBLE);
        subToolbar.setTag( instagramPanel );
        setToolHighlight(icon, label, true);
    }

    /**
     * Same toggle as toggleSubPanelTwo, for titlePanel.
     */
    private void toggleSubPanelOne(ImageView icon, TextView label, View v)
    {
        showInterstitialAd();
        ViewGroup oldPanel = (ViewGroup)(subToolbar.getTag() );
        if( oldPanel == titlePanel ) { //hide!
            titlePanel.setVisibility(View.GONE);
            subToolbar.setTag( null );
            setToolHighlight(icon, label, false);
            return;
        }

        if( oldPanel != null ){ //Hide Old!
            oldPanel.setVisibility(View.GONE);
            ImageView oldIcon = (ImageView)oldPanel.getTag();
            setToolHighlight(oldIcon, (TextView)oldIcon.getTag(), false);
        }

        //Show New!
        titlePanel.setVisibility(View.VISIBLE);
        subToolbar.setTag( titlePanel );
        setToolHighlight(icon, label, true);
    }

    /**
     * Same toggle for beautyPanel, which loadNewPhoto opens first.
     */
    private void toggleSubPanelZero(ImageView icon, TextView label, View v)
    {
        showInterstitialAd();
        ViewGroup oldPanel = (ViewGroup)(subToolbar.getTag() );
        if( oldPanel == beautyPanel ) { //hide!
            beautyPanel.setVisibility(View.GONE);
            subToolbar.setTag( null );
            setToolHighlight(icon, label, false);
            return;
        }

        if( oldPanel != null ){ //Hide Old!
            oldPanel.setVisibility(View.GONE);
            ImageView oldIcon = (ImageView)oldPanel.getTag();
            setToolHighlight(oldIcon, (TextView)oldIcon.getTag(), false);
        }

        //Show New!
        beautyPanel.setVisibility(View.VISIBLE);
        subToolbar.setTag( beautyPanel );
        setToolHighlight(icon, label, true);
    }

    /**
     * Same toggle for creationPanel.
     */
    private void toggleSubPanelThree(ImageView icon, TextView label, View v)
    {
        showInterstitialAd();
        ViewGroup oldPanel = (ViewGroup)(subToolbar.getTag() );
        if( oldPanel == creationPanel ) { //hide!
            creationPanel.setVisibility(View.GONE);
            subToolbar.setTag( null );
            setToolHighlight(icon, label, false);
            return;
        }

        if( oldPanel != null ){ //Hide Old!
            oldPanel.setVisibility(View.GONE);
            ImageView oldIcon = (ImageView)oldPanel.getTag();
            setToolHighlight(oldIcon, (TextView)oldIcon.getTag(), false);
        }

        //Show New!
        creationPanel.setVisibility(View.VISIBLE);
        subToolbar.setTag( creationPanel );
        setToolHighlight(icon, label, true);
    }

    /**
     * Binds the save panel and back buttons, empties the file name field and hides the view-folder
     * button.
     */
    public void bindBottomButtons()
    {
        findViewById(ResourceIds.btnHideSub).setOnClickListener((View v)-> onHideSubPanelClick(v) );
        findViewById(ResourceIds.btnBack).setOnClickListener((View v)-> onBackButtonClick(v) );
        findViewById(ResourceIds.btnHideSave).setOnClickListener((View v)-> onHideSaveClick(v) );

        EditText fileNameEdit = (EditText)findViewById(ResourceIds.editFileName);
        fileNameEdit.setText("");

        Button viewFolderButton = (Button)findViewById(ResourceIds.btnViewFolder);
        viewFolderButton.setVisibility(View.GONE);

        (findViewById(ResourceIds.btnShareInstagram)).setOnClickListener((View v)-> onShareInstagramClick(v) );
        (findViewById(ResourceIds.btnSharePhoto)).setOnClickListener((View v)-> onSharePhotoClick(v) );
    }

    /**
     * Sets the layout, sets activity before initViews, allocates landmarkPoints, then picks the
     * photo source: a "CoMode" extra of "EDIT" with intent data loads that URI, and anything else,
     * including EDIT without data, opens the gallery.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(ResIdsPrimary.activityEditor);
        activity = this;

        initViews();

        try {
            // Allocated before any load starts; detectFaces runs only after a load and writes into
            // it.
            landmarkPoints = new float[(16 + (AppHelper.landmarkMode ? 136 : 0)) * 10];

            Intent intent = getIntent();
            String mode = intent.getStringExtra("CoMode");
            if (mode != null && mode.equals("EDIT")) {
                Uri fileURI = intent.getData();
                if (fileURI != null)
                    loadNewPhoto(fileURI, null);
                else
                    openGallery();
            } else {
                openGallery();
            }
        }
        catch(Exception ex){
            AppUtil.handleException(ex);
        }

        // Ad setup runs even if the block above threw.
        AdsMgr.onAdsCreate(this);
    }

    /**
     * Frees the canvas when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseViews();
    }

    /**
     * Back closes the innermost layer: an open tool is cancelled, a shown save panel is hidden,
     * unsaved changes open the prompt, and only then does the activity release the canvas and
     * close. Back is always consumed; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if( editView.isShown() )
                exitEditMode(false);
            else if(saveView.isShown()){
                saveView.setVisibility(View.GONE);
            }
            else{
                if( isDirty ) //Not Saved, ask to User!!!
                    showExitDialog();
                else{
                    canvasView.release();
                    finish();
                }
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdsMgr.onAdsResume(this, null, null);
    }

    /**
     * Touches that no view handled reach the activity and are passed to the canvas unless the save
     * panel is shown; the default handling still runs after.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if( !saveView.isShown() ) {
            canvasView.handleTouch( event );
        }
        return super.onTouchEvent( event );
    }

}
