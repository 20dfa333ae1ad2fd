/*
 * Shows a grid of decoration thumbnails for one decoration type, split into tabs, and returns the
 * chosen item's path to the calling activity. onCreate reads the options from the launching
 * intent. loadDecoConfigs then resolves the tabs and the grid settings for the type, and initViews
 * builds the RecyclerView and tab bar. selectTab fills the grid on a background task. Clicks go
 * from ItemHolder through ItemListener to returnResult, which either finishes with a result or
 * opens the system gallery, whose pick comes back through galleryLauncher. Decoded thumbnails are
 * either kept in a path-keyed pool or recycled as cells are rebound, depending on DecorMgr's pool
 * setting.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BackgroundTask;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MediaHelper;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Activity that hosts the picker; the inner PreviewView and DPickAdapter share its paints, rects,
 * pool and cell sizes, so both must be created through this instance.
 */
public class DecorPicker extends AppCompatActivity
{
    //region Fields

    public DecorPicker activity = null;
    /**
     * Prefix of the preference key that remembers the last tab per decoration type; tabPrefKey
     * appends the type number to it.
     */
    private static String tabIdxPrefix = "DcPicker-TabIdx";

    private String title = "Select an item";
    /**
     * Only the value "CoMaker" changes behaviour: returnResult then finishes without setting a
     * result.
     */
    private String nextStep = null;
    /**
     * tabNames and tabDirs are parallel arrays indexed by tab: names label the buttons and dirs
     * are the asset folders listed by selectTab.
     */
    private String[] tabNames;
    private String[] tabDirs;
    /**
     * Stays -1 until onCreate reads the "DecoType" extra; a negative value closes the activity
     * before any views are built.
     */
    private int decoType = -1;
    /**
     * When true, the back key, back view and cancel button cannot close the picker, so the user
     * can leave only by choosing an item.
     */
    private boolean mustSelect = false;
    private boolean hideTabs = false;
    /**
     * A positive count here, taken from the intent, makes loadDecoConfigs skip the DecorMgr tab
     * lookup.
     */
    private int tabCount = 0;
    private int tabIndex = 0;
    public Button tabButton = null;

    /**
     * Item paths for the current tab, rebuilt by selectTab's background task and then copied into
     * the adapter's own list in onDone.
     */
    private List items = new ArrayList<>();
    private DPickAdapter adapter = null;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
    /**
     * Chooses the framed cell background over the plain one in bindItem, and allows a cell with no
     * bgRes to keep its frame.
     */
    private boolean fillCells = false;
    /**
     * bitmapPaint draws with filtering and dithering; dstInPaint uses DST_IN so a thumbnail drawn
     * over the mask keeps the mask only where the thumbnail has alpha.
     */
    private Paint bitmapPaint;
    private Paint dstInPaint;
    private int iconRes = 0;

    /**
     * Pixel size of one grid cell, computed in loadDecoConfigs and applied to every cell frame in
     * onCreateViewHolder.
     */
    private int cellWidth;
    private int cellHeight;

    private int spanCount = 0;
    /**
     * Decode subsampling passed to the adapter; larger values decode smaller thumbnails.
     */
    private int sampleSize = 1;
    private boolean hasNone = false;
    private boolean hasBlur = false;
    private boolean hasPixelate = false;
    private boolean hasGallery = false;
    /**
     * extraTab is the tab that gets the Gallery, None, Blur and Mosaic entries, and onlineTab is
     * the tab that gets downloaded items; each falls back to the starting tab.
     */
    private int extraTab = 0;
    private int onlineTab = 0;

    private int bgRes = 0;

    /**
     * Optional mask resource from the intent; maskBitmap is decoded only for type 7 and recycled
     * in onDestroy.
     */
    private int maskRes = 0;
    private Bitmap maskBitmap = null;

    /**
     * Read once at construction. It decides whether decoded thumbnails are cached in bitmapPool or
     * recycled by each cell's setImageBitmap when replaced.
     */
    private final boolean poolEnabled = DecorMgr.isDcPoolEnabled();
    /**
     * Maps an item path to its decoded Bitmap; loadBitmap fills it and recycleCache empties it.
     */
    private Hashtable bitmapPool = new Hashtable();
    /**
     * Counts bitmaps recycled since the last setItems, which shows the count and resets it to
     * zero.
     */
    private int recycledCount = 0;

    /**
     * Working rects shared by every PreviewView and reset on each draw, so onDraw allocates no
     * Rect objects.
     */
    private Rect srcRect = new Rect();
    private Rect cropRect = new Rect();
    private Rect dstRect = new Rect();

    /**
     * Launcher for picking an item from the gallery
     */
    private ActivityResultLauncher galleryLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // The launcher is registered at field initialisation because the Activity Result
                // API requires registration before the activity reaches STARTED.
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    try
                    {
                        // No result
                        if (result.getResultCode() != RESULT_OK) return;

                        // Take gallery media item
                        Intent srcIntent = result.getData();
                        // Falls back to the raw picked Uri when persisting read permission returns
                        // null. RESULT_OK is -1, so returnResult skips its gallery check and
                        // returns the Uri string with index -1.
                        Uri dataUri = srcIntent.getData();
                        Uri galleryItem = AppHelper.takePersistPermission(activity, dataUri);

                        // Continue process gallery selection
                        if (galleryItem == null) galleryItem = dataUri;
                        returnResult(RESULT_OK, galleryItem.toString());
                    }
                    catch (Exception error)
                    {
                        AppUtil.handleException(error);
                    }
                }
            });

    //endregion

    //region Event Handlers

    private void onCancelClick(View dummy)
    {
        // Cancel and back both go through cancelAndFinish, so the caller always receives the type
        // and tab even when nothing was picked.
        cancelAndFinish();
    }

    //endregion

    //region Methods

    /**
     * Load decoration resource-set info
     */
    private void loadDecoConfigs()
    {
        // Runs after onCreate has parsed the intent. It resolves the tabs, clamps tabIndex, sets
        // the grid parameters for decoType and then builds the views.
        Log.d("DecorPicker", "# doLoadDecoConfigs dcType = " + decoType);

        try
        {
            // Load tab info
            if (tabCount <= 0)
            {
                // The same call with false and true yields tab labels and tab directories
                // respectively; tabCount follows the name array.
                tabNames = DecorMgr.getTabs(decoType, false);
                tabDirs = DecorMgr.getTabs(decoType, true);
                tabCount = tabNames != null ? tabNames.length : 0;
            }

            if (tabCount  <= 0)
            {
                DlgUtil.showToast(activity, getString(StringIds.noTabsMsg));
                // Returning here skips initViews, so with no tabs the activity closes before the
                // grid is built.
                finish(); return;
            }
            else if (tabIndex < 0 || tabIndex >= tabCount)
                tabIndex  = 0;

            // Saves the resolved tab at once, so the same tab is restored next time even if the
            // user changes nothing.
            PrefSave.setInt(tabPrefKey(decoType), tabIndex);

            // Defaults for any type the switch does not change: 2 columns, height 1.2 times width,
            // no subsampling and no cell fill.
            float ratio = 1.2f;
            fillCells  = false;
            spanCount  = 2;
            sampleSize = 1;
            switch (decoType)
            {
                case 0:
                    scaleType = ImageView.ScaleType.FIT_XY;
                    fillCells = true;
                    sampleSize = 3;
                    break;
                case 1:
                	scaleType = ImageView.ScaleType.FIT_XY;
                	fillCells = true; spanCount = 2;
                    sampleSize = 3;
                	break;
                case 2:
                    scaleType = ImageView.ScaleType.FIT_CENTER;
                    spanCount = 3;
                    sampleSize = 2;
                    ratio = 1.0f;
                    break;
                case 3:
                    scaleType = ImageView.ScaleType.FIT_CENTER;
                    spanCount = 2; sampleSize = 2;
                    ratio = 1.0f;
                    break;
                case 4:
                    scaleType = ImageView.ScaleType.FIT_CENTER;
                    spanCount = 2; sampleSize = 2;
                    ratio = 1.0f;
                    break;
                case 5:
                    scaleType = ImageView.ScaleType.FIT_CENTER;
                    sampleSize = 2;
                    ratio = 1.0f;
                    break;
                case 6:
                    scaleType = ImageView.ScaleType.FIT_XY;
                    fillCells = true;
                    sampleSize = 3;
                	ratio = 1.0f;
                    break;
                // Masked preview items
                case 7:
                    scaleType = ImageView.ScaleType.FIT_XY;
                    sampleSize = 2;
                    // Type 7 previews items through a mask; the intent's mask resource wins,
                    // otherwise the default mask is decoded.
                    maskBitmap = maskRes != 0 ? BitmapFactory.decodeResource(getResources(), maskRes) :
                            BitmapFactory.decodeResource(getResources(), IdResIds.defaultMaskRes);
                	ratio = 1.0f;
                    break;
                case 8:
                    scaleType  = ImageView.ScaleType.CENTER_CROP;
                    fillCells  = true;
                    sampleSize = 3;
                    ratio = 1.1f;
                    break;
                default:
                    ratio = 1.0f;
                    break;
            }

        	// Subtracts 10 dp of margin per column before dividing the screen. For example, with a
        	// 1080 px screen, 2 columns and dp2Px(10) giving 30 px, the width is (1080 - 60) / 2 =
        	// 510 and with ratio 1.2 the height is 612.
        	cellWidth  = (AppUtil.screenWidth - AppUtil.dp2Px(10)*spanCount)/spanCount;
            cellHeight = Math.round(cellWidth*ratio);
        }
        catch (Exception error)
        {
            AppUtil.handleException(error);
        }

        // Called even when the block above threw, so the grid is still built with whatever values
        // were set.
        initViews();
    }

    /**
     * Cancel decor-pick operation, and close activity.
     */
    private void cancelAndFinish()
    {
        try
        {
            // The cancelled result still carries DecoType and DecoTab, so the caller can reopen
            // the picker on the same tab.
            Intent intent = new Intent();
            intent.putExtra("DecoType", decoType);
            intent.putExtra("DecoTab",  tabIndex);
            setResult(RESULT_CANCELED, intent);
            finish();
        }
        catch (Exception error)
        {
            AppUtil.handleException(error);
        }
    }

    /**
     * Return result, and finish activity
     * @param index int
     * @param path String
     */
    private void returnResult(int index, String path)
    {
        try
        {
            // A Gallery entry in the grid opens the system picker instead of finishing. The
            // gallery callback passes RESULT_OK (-1) as the index, so the Uri it returns never
            // reopens the picker.
            if (index >= 0 && path.toUpperCase().endsWith("GALLERY"))
            {
                openGallery(); return;
            }

            // With nextStep "CoMaker" the activity finishes without calling setResult, so the
            // caller gets the activity's default result.
            if (nextStep == null || !nextStep.equals("CoMaker"))
            {
                Intent intent = new Intent();
                intent.putExtra("DecoType", decoType);
                intent.putExtra("DecoPath", path);
                intent.putExtra("DecoIdx",  index);
                intent.putExtra("DecoTab",  tabIndex);
                setResult(RESULT_OK, intent);
            }

            finish();
        }
        catch (Exception error)
        {
            AppUtil.handleException(error);
        }
    }

    /**
     * Init tab buttons for decoration items
     */
    private void initDecoTabs()
    {
        // Shows one button per tab only when there are at least two tabs and hiding is off;
        // otherwise the tab bar is removed and the bottom padding shrinks from 45 to 5 dp.
        Log.d("DecorPicker", "# initDecoTabs tabCnt = " + tabCount);

        try
        {
            View content = (ViewGroup)findViewById(IDS.contentView);
            View tabBar = (ViewGroup)findViewById(IDS.tabBar);
            ViewGroup tabContainer = (ViewGroup)findViewById(IDS.tabContainer);

            // Show tab-bar?
            if (tabCount > 1 && !hideTabs)
            {
                tabBar.setVisibility(View.VISIBLE);
                content.setPadding(0, 0, 0, AppUtil.dp2Px(45));

                int regColor = Color.rgb(91, 91, 91);
                for (int i = 0; i < tabCount ; i++)
                {
                    // Copies the loop counter into a final local so each button's lambda captures
                    // its own tab index.
                    final int tabIndex = i;
                    Button tabButton = AppHelper.addDecoTabButton(tabContainer, tabNames[i], regColor, v -> DecorPicker.this.onTabSelected(tabIndex, v));
                    // Remembers the button of the starting tab so selectTab can give it the
                    // selected background.
                    if (i == this.tabIndex) this.tabButton = tabButton;
                }
            }
            else
            {
                tabBar.setVisibility(View.GONE);
                content.setPadding(0, 0, 0, AppUtil.dp2Px(5));
            }

            // Uses the field tabButton, which stays null when no tab bar is shown, so selectTab
            // only loads items and changes no styling.
            selectTab(tabIndex, tabButton);
        }
        catch (Exception error)
        {
            AppUtil.handleException(error);
        }
    }

    /**
     * Will be called when a new tab is selected.
     * @param tabIndex int
     * @param tabButton View
     */
    private void onTabSelected(int tabIndex, View tabButton)
    {
        // Shows the click interstitial, stores the index under the per-type key, then reloads the
        // grid with the new button highlighted.
        showClickAd();

        this.tabIndex = tabIndex;
        PrefSave.setInt(tabPrefKey(decoType), this.tabIndex);

        // Update tab button style
        selectTab(this.tabIndex, (Button)tabButton);
    }

    /**
     * Cancel&Close activity
     * @param v View
     */
    private void onBackClick(View v)
    {
        cancelAndFinish();
    }

    /**
     * Interstitial ad when tab clicked
     */
    public void showClickAd()
    {
        AdsMgr.showClickAdsInsters(activity);
    }

    /**
     * Select a tab and load its items
     * @param tab int
     * @param tabButton Button
     */
    public void selectTab(int tab, Button tabButton)
    {
        // Resets the old button to the normal background before highlighting the new one; passing
        // the same button again leaves it highlighted.
        if (tabButton != null)
        {
            if (this.tabButton != null) this.tabButton.setBackgroundResource(IdResIds.tabNormalBg);
            this.tabButton = tabButton;
            this.tabButton.setBackgroundResource(IdResIds.tabSelectedBg);
        }

        // Lists the tab's items off the main thread and shows a loading dialog until onDone hands
        // the list to the adapter.
        new BackgroundTask()
        {
            @Override
            protected void onPreExecute()
            {
                DlgUtil.showLoading(DecorPicker.this.activity);
            }

            @Override
            protected Boolean doInBackground()
            {
                try
                {
                	// Load decoration images assets
                    items.clear();
					String tabDir = tabDirs[tab];

                    // Special entries are built as the tab directory plus a fixed name, and
                    // bindItem and returnResult recognise them by the uppercase suffix of the
                    // path.
                    if (tab == extraTab)
                    {
                        if (hasGallery) items.add(tabDir + "/Gallery");
                        if (hasNone) items.add(tabDir + "/None");
                        if (hasBlur) items.add(tabDir + "/Blur");
                        if (hasPixelate) items.add(tabDir + "/Mosac");
                    }

                    // Downloaded items come before the tab's bundled files, which ResMgr appends
                    // to the same list.
                    if (tab == onlineTab)
                    {
                        List onlineItems = DecorMgr.loadOnlineDldDecorItems(decoType);
                        items.addAll(onlineItems);
                    }

                    ResMgr.getFilePaths(tabDirs[tab], items);
                }
                catch (Exception error)
                {
                    AppUtil.handleException(error);
                }

                // Always reports success, because listing errors are handled inside and the
                // adapter then shows whatever was collected.
                return true;
            }

            @Override
            protected void onPostExecute(Object result)
            {
                onDone((Boolean) result);
            }

            protected void onDone(Boolean result)
            {
                DlgUtil.hideLoading();
                adapter.setItems(items, sampleSize);
            }
        }.execute(activity);
    }

    /**
     * Get pref key for tab
     */
    public String tabPrefKey(int dsType)
    {
        // For example, prefix "DcPicker-TabIdx" with type 2 gives "DcPicker-TabIdx-2".
        return String.format("%s-%d", tabIdxPrefix, dsType);
    }

    /**
     * Open the gallery picker
     */
    public void openGallery()
    {
        // The picked item comes back through galleryLauncher's callback, not through this method.
        AppHelper.openGalleryPicker(galleryLauncher);
    }

    /**
     * Build UI listeners for UI elements
     */
    public void initViews()
    {
        try
        {
            //region RecyclerView

            RecyclerView recyclerView = (RecyclerView)findViewById(IDS.recyclerView);
            // The adapter is created before initDecoTabs, because selectTab's onDone calls
            // adapter.setItems.
            final DecorPicker.DPickAdapter adapter = this.adapter = new DPickAdapter(new ItemListener()
            {
                @Override
                public void onItemClick(int position, View view)
                {
                    try
                    {
                        // Reads the path from the activity's list, which setItems copies into the
                        // adapter, so the adapter position indexes the same entry.
                        String itemPath = (String)items.get(position);
                        DecorPicker.this.returnResult(position, itemPath);
                    }
                    catch (Exception error)
                    {
                        AppUtil.handleException(error);
                    }
                }

                @Override
                public void onItemLongClick(int position, View view)
                {
                    // Diagnostic dialog with cell size and thumbnail details, shown only in beta
                    // builds with logging enabled.
                    if (!(AppMain.isBetaVersion() && Log.enabled)) return;

                    String msg = String.format("Cell Sz: %dx%d", cellWidth, cellHeight);
                    Object aHolder = view.getTag();

                    // The tag is set in bindItem, so a cell that was never bound shows only the
                    // cell size.
                    if (aHolder != null && aHolder instanceof DPickAdapter.ItemHolder)
                    {
                        DPickAdapter.ItemHolder holder = (DPickAdapter.ItemHolder)aHolder;
                        ImageView imageView = (ImageView)holder.imageView;
                        BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
                        Bitmap bitmap = drawable.getBitmap();
                        msg += "\nItemPath: " + (String)items.get(position);
                        msg += "\n Sampler: " + sampleSize;
                        msg += "\n ThumbSz: " + new Size(bitmap.getWidth(), bitmap.getHeight());
                        msg += "\n Format: " + bitmap.getConfig();
                    }
                    
                    Log.alertDlg(activity, "Decor Item", msg);
                }
            });

            recyclerView.setAdapter(adapter);
            // Predictive animations are turned off, and exceptions during child layout are passed
            // to the handler instead of escaping the layout pass.
            recyclerView.setLayoutManager(new GridLayoutManager(activity, spanCount)
            {
                @Override
                public boolean supportsPredictiveItemAnimations()
                {
                    return false;
                }

                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
                {
                    try
                    {
                        super.onLayoutChildren(recycler, state);
                    }
                    catch (Exception error)
                    {
                        AppUtil.handleException(error);
                    }
                }
            });

            //endregion

            // Init tab buttons for decoration items
            initDecoTabs();

            // Set click action for buttons
            ViewGroup backView = (ViewGroup)findViewById(IDS.backView);
            Button confirmView = (Button)findViewById(IDS.cancelButton);
            // Wires the back view and cancel button only when closing is allowed. With mustSelect
            // the cancel button is hidden, and the back view is hidden too unless a step icon is
            // shown.
            if (!mustSelect)
            {
                backView.setOnClickListener(v -> DecorPicker.this.onBackClick(v));
				confirmView.setOnClickListener(v -> DecorPicker.this.onCancelClick(v));
            }
            else
            {
                backView.setBackground(null);
                if (iconRes == 0)
                    backView.setVisibility(View.GONE);
                confirmView.setVisibility(View.GONE);
            }

        	// Setup title
        	TextView titleView = (TextView)findViewById(IDS.titleText);
            titleView.setText(title);

            // A step icon from the intent replaces the default icon in the title bar.
            if (iconRes != 0)
            {
                ImageView stepIcon = (ImageView) findViewById(IDS.stepIcon);
                stepIcon.setImageResource(iconRes);
                stepIcon.setVisibility(View.VISIBLE);
                ImageView videoIcon = (ImageView) findViewById(IDS.defaultIcon);
                videoIcon.setVisibility(View.GONE);
            }
        }
        catch (Exception error)
        {
            AppUtil.handleException(error);
        }
    }

    /**
     * Init activity
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // activity is set before anything else because the dialogs, the adapter and the background
        // task all take it as their context.
        setContentView(ResIdsPrimary.decorPickerLayout);
        activity = this;

        try
        {
            // Get ready options
            Intent intent = getIntent();
            // A missing extra gives -1, which closes the activity below.
            decoType = intent.getIntExtra("DecoType", -1);

            // Check if decoType is valid
            if (decoType < 0)
            {
                DlgUtil.showToast(activity, getString(StringIds.invalidTypeMsg));
                finish(); return;
            }

            // Title, nextStep, TabCnt, tabIdx
            title = intent.getStringExtra("DecoTitle");
            nextStep = intent.getStringExtra("DecoNext");
            iconRes = intent.getIntExtra("DecoIcon", 0);
            bgRes = intent.getIntExtra("DecoBgrd", 0);
            maskRes = intent.getIntExtra("DemoMask", 0);
            hasNone = intent.getBooleanExtra("HasNone", false);
            hasBlur = intent.getBooleanExtra("HasBlur", false);
            hasPixelate = intent.getBooleanExtra("HasPixel", false);
            hasGallery = intent.getBooleanExtra("HasGallery", false);
            mustSelect = intent.getBooleanExtra("DecoMust", false);
            hideTabs = intent.getBooleanExtra("HideTabs", false);
            // Caller-supplied tabs are used only when TabCnt is positive; otherwise
            // loadDecoConfigs asks DecorMgr.
            if ((tabCount = intent.getIntExtra("TabCnt", 0)) > 0)
            {
                tabNames = intent.getStringArrayExtra("TabNames");
                tabDirs  = intent.getStringArrayExtra("TabDirs");
            }

            // Tab mode
            if ((tabIndex = intent.getIntExtra("TabIdx", -1)) < 0)
            	tabIndex = DecorMgr.getDefTabIdx(decoType);
            if (tabIndex < 0)
                tabIndex = PrefSave.getInt(tabPrefKey(decoType), 0);

            // Check overall title
            if (title == null || title.isEmpty())
                title  = this.getString(StringIds.defaultTitle);

            // Tab to load extras&online
            if ((extraTab = DecorMgr.getExtraOnTab()) < 0)
                extraTab = tabIndex;
            if ((onlineTab = DecorMgr.getOnlineOnTab()) < 0)
                onlineTab = tabIndex;

            // Setup paints for decor-fx
            bitmapPaint = new Paint(); bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setDither(true);
            dstInPaint = new Paint();
            dstInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }
        catch (Exception error)
        {
            AppUtil.handleException(error);
        }

        // Load decoration configs
        loadDecoConfigs();

        // Banner ads
        AdsMgr.onAdsCreate(this);

        // Check for online decor items
        DecorMgr.checkGetDecorOnline(decoType);
    }

    /**
     * Override to release bitmaps
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        try
        {
            // The mask is decoded only for type 7; the recycled check avoids recycling it twice.
            if (maskBitmap != null && !maskBitmap.isRecycled())
                maskBitmap.recycle();
            maskBitmap = null;

            // Empties the bitmap pool; it does nothing when pooling is off.
            if (adapter != null) adapter.recycleCache();
        }
        catch (Exception error)
        {
            AppUtil.handleException(error);
        }
    }

    /**
     * System hardware key listener
     * @param keyCode int
     * @param event KeyEvent
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is always consumed; it closes the picker only when a selection is not
        // required.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (!mustSelect)
            	cancelAndFinish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Banner ads
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // The banner ads are tied to the activity lifecycle through the ads container view.
        AdsMgr.onAdsPause(this, (ViewGroup)findViewById(IDS.adsContainer));
    }

    /**
     * Banner ads
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        AdsMgr.onAdsResume(this, (ViewGroup)findViewById(IDS.adsContainer), null);
    }

    //endregion

    //region Definitions & Types

    public class PreviewView extends AppCompatImageView
    {
        /**
         * Draws a thumbnail through a shared mask: the centred part of the mask that matches the
         * view's aspect ratio is drawn first, then the thumbnail is composited over it with
         * DST_IN.
         */
        private Bitmap mask;
        private Bitmap image;

        /**
         * Crops the mask to the view's aspect ratio, centred. A 400x200 mask in a 100x100 view
         * gives a crop 200 wide, so the rect is (100, 0, 300, 200). A 200x400 mask gives (0, 100,
         * 200, 300).
         */
        private void computeCropRect(Rect rect)
        {
            try
            {
                int maskW = mask.getWidth();
                int maskH = mask.getHeight();
                float maskWf = (float)maskW;
                float maskHf = (float)maskH;
                float thumbRatio = (float)getWidth()/getHeight();
                float mRatio = maskWf/maskHf;

                int l1 = 0, t1 = 0;
                int r1 = maskW, b1 = maskH;
                if (mRatio >= thumbRatio)
                {
                    int cropH = (int)(maskHf*thumbRatio);
                    l1 = (maskW - cropH)/2;
                    r1 = l1 + cropH;
                }
                else
                {
                    int cropW = (int)(maskWf/thumbRatio);
                    t1 = (maskH - cropW)/2;
                    b1 = t1 + cropW;
                }

                rect.set(l1, t1, r1, b1);
            }
            catch (Exception error)
            {
                AppUtil.handleException(error);
            }
        }

        //region Constructor

        public PreviewView(Context context, Bitmap hiddenMask)
        {
            super(context);
            mask = hiddenMask;
            // A software layer gives the view its own offscreen bitmap, so DST_IN combines with
            // the mask just drawn rather than with whatever is behind the view.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        //endregion

        //region Overrides

        @Override
        protected void onDraw(Canvas canvas)
        {
            try
            {
                if (getWidth() <= 0 || getHeight() <= 0 ||
                        image == null) return;

                // The top padding is applied to all four sides, so this view's padding should be
                // kept equal on every side.
                int padding = getPaddingTop();
                dstRect.set(padding, padding, getWidth() - padding, getHeight() - padding);
                srcRect.set(0, 0, image.getWidth(), image.getHeight());

                // Without a mask the thumbnail is simply scaled into the padded rect.
                if (mask == null)
                {
                    canvas.drawBitmap(image, srcRect, dstRect, bitmapPaint);
                }
                else
                {
                    computeCropRect(cropRect);

                    canvas.drawBitmap(mask, cropRect, dstRect, bitmapPaint);
                    canvas.drawBitmap(image, srcRect, dstRect, dstInPaint);
                }
            }
            catch (Exception error)
            {
                AppUtil.handleException(error);
            }
        }

        /**
         * With pooling off, the previous thumbnail is recycled whenever a new one is set,
         * including when the adapter clears the cell with null.
         */
        @Override
        public void setImageBitmap(Bitmap bitmap)
        {
            try
            {
                super.setImageBitmap(bitmap);

                if (!poolEnabled && image != null &&
                        !image.isRecycled())
                {
                    image.recycle();
                    recycledCount++;
                }

                image = bitmap;
            }
            catch (Exception error)
            {
                AppUtil.handleException(error);
            }
        }

        //endregion
    }

    /**
     * Callback from a cell click to the activity; the position is the adapter's binding position.
     */
    interface ItemListener
    {
        void onItemClick(int position, View v);
        void onItemLongClick(int position, View v);
    }

    /**
     * Binds item paths to grid cells, building a PreviewView cell for type 7 and a plain image
     * cell for every other type.
     */
    public class DPickAdapter extends RecyclerView.Adapter
    {
        //region Definitions & Types

        class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
        {
            View container;
            View imageView;

            /**
             * The cell is the FrameLayout made in onCreateViewHolder, and its first child is the
             * image view.
             */
            public ItemHolder(View itemView)
            {
                super(itemView);

                try
                {
                    container = itemView;
                    imageView = ((FrameLayout) itemView).getChildAt(0);
                    container.setOnClickListener(this);
                    container.setOnLongClickListener(this);
                }
                catch (Exception error)
                {
                    AppUtil.handleException(error);
                }
            }

            /**
             * NO_POSITION means the item was removed or an update is pending, so such clicks are
             * dropped.
             */
            @Override
            public void onClick(View v)
            {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION)
                    listener.onItemClick(position, v);
            }

            @Override
            public boolean onLongClick(View view)
            {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION)
                    listener.onItemLongClick(position, view);

                // Returns true only when a position existed and the long click was handled.
                return position != RecyclerView.NO_POSITION;
            }
        }

        //endregion

        //region Fields

        private List items = new ArrayList<>();
        /**
         * The adapter keeps its own copy of the paths and the subsampling so the activity can
         * rebuild its list without touching bound cells.
         */
        private int sampler = 1;
        private ItemListener listener;

        //endregion

        //region Methods

        /**
         * Load bitmap item
         * @param itemPath String
         * @return Bitmap
         */
        private Bitmap loadBitmap(String itemPath)
        {
            // Returns the pooled bitmap for a path when one exists and is still usable; a recycled
            // entry is dropped and decoded again.
            try
            {
                // Check pool if configured
                if (poolEnabled)
                {
                    Bitmap result = (Bitmap)bitmapPool.get(itemPath);
                    if (result != null)
                    {
                        // If exist and not recycled, return
                        if (!result.isRecycled())
                            return result;

                        // Recycled, Remove from pool
                        bitmapPool.remove(itemPath);
                    }
                }

                // Load new one
                Bitmap result = itemPath.startsWith(MediaHelper.dataPath) ?
                        BitmapHelper.decodeBitmapFromFile(itemPath, sampler) :
                        ResMgr.getBitmapPath(itemPath, sampler);
                // Failed decodes are not cached, so a later bind retries the path.
                if (result != null && poolEnabled)
                    bitmapPool.put(itemPath, result);

                return result;
            }
            catch (Exception error)
            {
                AppUtil.handleException(error);
                return null;
            }
        }

        /**
         * Set items
         */
        public void setItems(List newItems, int newSampler)
        {
            try
            {
                // Announces removal of all old rows, then insertion of the new ones, instead of a
                // full data refresh.
                sampler = newSampler;
                int oldCount = items.size();
                items.clear();
                items.addAll(newItems);

                notifyItemRangeRemoved(0, oldCount);
                notifyItemRangeInserted(0, items.size());

                // Cleanup pool if needed
                recycleCache();

                // Log recycled count
                Log.toast(activity, "DcPool = " + (poolEnabled ? "1" : "0") +
                    ". Recycled = " + recycledCount);
                // Resets the counter so the next toast counts only recycling since this reload.
                recycledCount = 0;
            }
            catch (Exception error)
            {
                AppUtil.handleException(error);
            }
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
        {
            // Every view holder is created by this adapter, so the cast to ItemHolder holds.
            bindItem((ItemHolder) viewHolder, i);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder viewHolder)
        {
            // Clearing the image here lets the cell's setImageBitmap recycle the old thumbnail
            // when pooling is off.
            clearItemImage((ItemHolder)viewHolder);
        }

        /**
         * Recycle pooled bitmaps
         */
        public void recycleCache()
        {
            // Recycles every pooled bitmap and then empties the pool; it is called on each reload
            // and on destroy.
            try
            {
                // Check if poolEnabled
                if (!poolEnabled) return;

                // Recycle cached
                for (Object key : bitmapPool.keySet())
                {
                    Bitmap bitmap = (Bitmap) bitmapPool.get(key);
                    if (bitmap != null && !bitmap.isRecycled())
                    {
                        bitmap.recycle();
                        recycledCount++;
                    }
                }
                bitmapPool.clear();
            }
            catch (Exception error)
            {
                AppUtil.handleException(error);
            }
        }

        /**
         * @param holder ItemHolder
         * @param cursor int
         */
        public void bindItem(ItemHolder holder, int cursor)
        {
            try
            {
                // Special entries show bundled resource thumbnails centred, while real items are
                // decoded from their path and shown with the scale type for the current decoration
                // type.
                String itemPath = (String)items.get(cursor);

                // The masked type needs only the None special case; every other path is decoded
                // and drawn through the mask.
                if (decoType == 7)
                {
                    PreviewView imageDecor = (PreviewView)holder.imageView;
                    Bitmap thumbnail = itemPath.toUpperCase().endsWith("NONE") ?
                            BitmapFactory.decodeResource(getResources(), IdResIds.noneThumbRes) :
                            loadBitmap(itemPath);
                    imageDecor.setImageBitmap(thumbnail);
                    imageDecor.setBackgroundResource(IdResIds.cellBgRes);
                }
                else
                {
                    ImageView imageDecor = (ImageView)holder.imageView;
                    Bitmap thumbnail;

                    // Set thumbnail
                    if (itemPath.toUpperCase().endsWith("NONE"))
                    {
                        thumbnail = BitmapFactory.decodeResource(getResources(), IdResIds.noneThumbRes);
                        imageDecor.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageDecor.setBackgroundResource(fillCells ? IdResIds.cellBgRes : IdResIds.cellBgPlainRes);
                    }
                    else if(itemPath.toUpperCase().endsWith("BLUR"))
                    {
                        thumbnail = BitmapFactory.decodeResource(getResources(), IdResIds.blurThumbRes);
                        imageDecor.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageDecor.setBackgroundResource(fillCells ? IdResIds.cellBgRes : IdResIds.cellBgPlainRes);
                    }
                    else if(itemPath.toUpperCase().endsWith("MOSAC"))
                    {
                        thumbnail = BitmapFactory.decodeResource(getResources(), IdResIds.mosaicThumbRes);
                        imageDecor.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageDecor.setBackgroundResource(fillCells ? IdResIds.cellBgRes : IdResIds.cellBgPlainRes);
                    }
                    else if(itemPath.toUpperCase().endsWith("GALLERY"))
                    {
                        thumbnail = BitmapFactory.decodeResource(getResources(), IdResIds.galleryThumbRes);
                        imageDecor.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageDecor.setBackgroundResource(fillCells ? IdResIds.cellBgRes : IdResIds.cellBgPlainRes);
                    }
                    else
                    {
                        thumbnail = loadBitmap(itemPath);
                        imageDecor.setScaleType(scaleType);
                        // A background resource from the intent wins over the fill setting for
                        // real items.
                        if (bgRes != 0) imageDecor.setBackgroundResource(bgRes);
                        else if (!fillCells) imageDecor.setBackground(null);
                        else imageDecor.setBackgroundResource(IdResIds.cellBgRes);
                    }

                    // With pooling off, this replaces the cell's previous bitmap and recycles it.
                    imageDecor.setImageBitmap(thumbnail);
                }

                // Update tag with real item view
                holder.container.setTag(holder);
            }
            catch (Exception error)
            {
                AppUtil.handleException(error);
            }
        }

        /**
         * Each cell is a FrameLayout of cellWidth by cellHeight with 5 dp margins, holding one
         * image view.
         */
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            FrameLayout entry = null;

            try
            {
                // Create & set entry frame
                DecorPicker activity = DecorPicker.this.activity;
                entry = new FrameLayout(activity);
                FrameLayout.LayoutParams entryParams = new FrameLayout.LayoutParams(cellWidth, cellHeight);
                entryParams.gravity = Gravity.CENTER;
                AppCompatImageView imageDecor;
                if (decoType == 7)
                {
                    // Masked cells pad both the frame and the PreviewView by 10 dp, so the preview
                    // inset comes from padding that onDraw reads.
                    int cellPadding = AppUtil.dp2Px(10);
                    int cellMargin = AppUtil.dp2Px(5);

                    entryParams.setMargins(cellMargin, cellMargin, cellMargin, cellMargin);

                    entry.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                    entry.setLayoutParams(entryParams);
                    entry.setBackgroundResource(IdResIds.cellFrameRes);

                    // Create imageDecor child item
                    FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    int imageMargin = AppUtil.dp2Px(10);
                    imageDecor = new PreviewView(activity, maskBitmap);
                    imageDecor.setPadding(imageMargin, imageMargin, imageMargin, imageMargin);
                    imageDecor.setLayoutParams(childParams);
                }
                else
                {
                    int cellMargin = AppUtil.dp2Px(5);
                    entryParams.setMargins(cellMargin, cellMargin, cellMargin, cellMargin);
                    // Margin padding per decoType
                    if (decoType == 3)
                    {
                        int cellPadding = AppUtil.dp2Px(20);
                        entry.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                    }

                    entry.setLayoutParams(entryParams);
                    entry.setBackgroundResource(IdResIds.cellFrameRes);

                    // Create imageDecor child item
                    FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    int imageMargin = AppUtil.dp2Px(5);
                    int imagePadding = AppUtil.dp2Px(10);
                    childParams.setMargins(imagePadding, imagePadding, imagePadding, imagePadding);
                    // Image view for non-masked cells that remembers the bitmap it shows so it can
                    // recycle it when replaced.
                    imageDecor = new AppCompatImageView(activity) {
                        Bitmap lastBitmap = null;

                        /**
                         * Skip drawing until a bitmap is set
                         * @param canvas
                         */
                        @Override
                        protected void onDraw(Canvas canvas) {
                            try {
                                // Draws nothing until a bitmap has been set, and again after the
                                // cell is cleared with null.
                                if (lastBitmap == null) return;
                                super.onDraw(canvas);
                            } catch (Exception error) {
                                AppUtil.handleException(error);
                            }
                        }

                        /**
                         * Recycle the previous bitmap when pooling is off
                         * @param bitmap
                         */
                        @Override
                        public void setImageBitmap(Bitmap bitmap) {
                            try {
                                super.setImageBitmap(bitmap);

                                // Skips recycling when the same bitmap is set again, which would
                                // otherwise recycle the bitmap now on screen.
                                if (!poolEnabled && lastBitmap != null &&
                                        !lastBitmap.isRecycled() && lastBitmap != bitmap) {
                                    lastBitmap.recycle();
                                    recycledCount++;
                                }

                                lastBitmap = bitmap;
                            } catch (Exception error) {
                                AppUtil.handleException(error);
                            }
                        }
                    };

                    imageDecor.setPadding(imageMargin, imageMargin, imageMargin, imageMargin);
                    imageDecor.setLayoutParams(childParams);
                    imageDecor.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                entry.addView(imageDecor);
            }
            catch (Exception error)
            {
                AppUtil.handleException(error);
                entry = null;
            }

            // The holder wires click and long-click listeners on the new frame.
            return new ItemHolder(entry);
        }

        /**
         * Clear item imageDecor
         * @param holder ItemHolder
         */
        public void clearItemImage(ItemHolder holder)
        {
            try
            {
                // Both cell kinds extend ImageView, so one cast covers them.
                ImageView imageView = (ImageView)holder.imageView;
                // Clear imageDecor & icon
                imageView.setImageBitmap(null);
            }
            catch (Exception error)
            {
                AppUtil.handleException(error);
            }

            super.onViewRecycled(holder);
        }

        //endregion

        //region Constructor

        public DPickAdapter(ItemListener listener)
        {
            // The listener is fixed for the adapter's lifetime and receives every click and long
            // click.
            this.listener = listener;;
        }

        //endregion
    }

    //endregion
}
