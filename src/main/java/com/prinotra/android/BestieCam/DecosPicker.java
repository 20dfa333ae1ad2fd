/*
 * Shows decoration images of one deco type in a grid split into tabs, and returns the tapped item
 * to the caller. onCreate reads the launch extras and the saved tab. loadDecoConfigs sets the look
 * and cell size for the type, then setupViews builds the grid and calls setupTabButtons, which
 * calls selectTab to list one tab's files in the background and hand them to DecoAdapter. A tap
 * reaches returnSelection, which sets the result from decoPaths and finishes. Type 6 cells use
 * DecoPreviewView to draw each overlay over one shared baseBitmap, which only onDestroy frees.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import java.util.HashMap;
import java.util.List;

public class DecosPicker extends AppCompatActivity
{
    /**
     * Each deco type saves its last tab under this prefix plus the type number; see prefKey.
     */
    private static String prefKeyPrefix = "DcPicker-TabIdx";

    public DecosPicker activity = null;
    private String title = "Deco Stickers";
    /**
     * When this equals "Beauty", returnSelection finishes without setting a result.
     */
    private String nextTarget = null;   // "Beauty"
    /**
     * Read from the DecoType extra; a value below zero makes the activity finish at once. Values 0
     * to 6 pick settings in loadDecoConfigs, and 6 also switches cells to DecoPreviewView.
     */
    private int decoType = -1;
    /**
     * Taken from the TabCnt extra; zero makes loadDecoConfigs ask DecosMgr for the tabs.
     */
    private int tabCount = 0;
    /**
     * Clamped to 0..tabCount-1 by loadDecoConfigs and saved under prefKey(decoType) whenever it
     * changes.
     */
    private int tabIndex = 0;
    public Button selectedTabButton = null;

    private String[] tabNames;
    private String[] tabDirs;
    /**
     * Paths of the tab now shown, in grid order, so a grid position is an index into this list.
     * selectTab replaces the list rather than changing it.
     */
    private List decoPaths = new ArrayList();
    private DecoAdapter adapter = null;
    /**
     * Decoded only for type 6 and shared by every preview cell as its background.
     */
    private Bitmap baseBitmap = null;

    private ImageView.ScaleType imageScaleType = ImageView.ScaleType.CENTER_INSIDE;
    private boolean useCardBackground = false;
    private int headerImageRes = 0;
    private int spanCount = 0;
    /**
     * Pixel size of each grid cell, computed in loadDecoConfigs; while either is unset, cells keep
     * their inflated size.
     */
    private int itemWidth, itemHeight;
    /**
     * Handed to the adapter with each new list and on to the image loaders; set per type in
     * loadDecoConfigs.
     */
    private int sampleSize = 1;

    private boolean hasNone = false;
    private boolean hasBlur = false;
    private boolean hasPixelate = false;
    /**
     * The tab opened at launch; only this tab gets the None, Blur and Pixelate entries.
     */
    private int initialTabIndex = 0;

    public HashMap tabCache = new HashMap();
    private Paint bitmapPaint;
    /**
     * With DST_IN, drawing the overlay keeps the base image already on the canvas only where the
     * overlay has alpha, scaled by that alpha, so the overlay's shape masks the base.
     */
    private Paint xferPaint;
    /**
     * These three rects are reused by every DecoPreviewView draw: the whole overlay, the centre
     * crop of the base image, and the padded target area.
     */
    private Rect fullSrcRect = new Rect();
    private Rect cropRect = new Rect();
    private Rect destRect = new Rect();

    /**
     * Holds one grid cell: for type 6 the preview inside its wrapper layout, otherwise the image
     * and button from the inflated item layout.
     */
    public class DecoViewHolder extends RecyclerView.ViewHolder
    {
        View rootView;

        Button button;
        ImageView imageView;

        /**
         * A value of -1 from k() is ignored; any other value indexes decoPaths through
         * returnSelection.
         */
        private void onItemClick(View v)
        {
            int pos;
            if((pos = k()) != -1)
            {
                returnSelection(pos);
            }
        }

        public DecoViewHolder(View itemView)
        {
            super(itemView);

            try
            {
                // Type 6 cells are built in code as a LinearLayout whose first child is the
                // preview, so they have no view ids and no button.
                if(decoType == 6)
                {
                    imageView = (ImageView)((LinearLayout)itemView).getChildAt(0);
                }
                else
                {
                    imageView = (ImageView)itemView.findViewById(ViewIds.itemImage);
                    button = (Button)itemView.findViewById(ViewIds.itemButton);
                }

                rootView = itemView;
                itemView.setOnClickListener((v) -> onItemClick(v));
            }
            catch(Exception e)
            {
                AppUtil.handleException(e);
            }
        }
    }

    /**
     * Feeds the grid from its own item list, which setItems replaces together with the sample
     * size. Binding loads one bitmap per cell and recycling frees it.
     */
    public class DecoAdapter extends RecyclerView.Adapter<DecoViewHolder>
    {
        private List items = new ArrayList();
        /**
         * Shadows the activity's sampleSize; only setItems changes it.
         */
        private int sampleSize = 1;

        public int getItemCount()
        {
            return items.size();
        }

        public DecoViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View rootView = null;

            try
            {
                if(decoType == 6)
                {
                    // The same padding goes on the preview and on its wrapper, and the margin
                    // surrounds the preview inside the wrapper.
                    int pad_size = (int)getResources().getDimension(DimenIds.filterItemPadding);
                    int margin_size = (int)getResources().getDimension(DimenIds.filterItemMargin);

                    ImageView imageView = new DecoPreviewView(activity);
                    imageView.setPadding(pad_size, pad_size, pad_size, pad_size);

                    LinearLayout layout = new LinearLayout(activity);
                    layout.setPadding(pad_size, pad_size, pad_size, pad_size);
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    ((ViewGroup.MarginLayoutParams)params).leftMargin=margin_size;
                    ((ViewGroup.MarginLayoutParams)params).topMargin=margin_size;
                    ((ViewGroup.MarginLayoutParams)params).rightMargin=margin_size;
                    ((ViewGroup.MarginLayoutParams)params).bottomMargin=margin_size;

                    layout.addView(imageView, params);

                    layout.setBackgroundResource(ActionIds.filterItemBackground);
                    rootView = layout;
                }
                else
                {
                    // Inflated without a parent, so the cell's layout params come only from the
                    // size check below.
                    rootView = LayoutInflater.from(getBaseContext()).inflate(LayoutIds.decoItem, null);

                    if(decoType == 3)
                    {
                        // padding
                        int margin = AppUtil.dp2Px(20);
                        rootView.setPadding(margin, margin, margin, margin);
                    }
                }

                // adjust item height
                if(itemWidth * itemHeight > 0)
                    rootView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
            }
            catch(Exception e)
            {
                AppUtil.handleException(e);
            }

            return new DecoViewHolder(rootView);
        }

        public void onBindViewHolder(DecoViewHolder holder, int position)
        {
            bindItem(holder, position);
        }

        /**
         * Picks the picture by the path string. NONE, BLUR and PIXELATE, in any case, show
         * built-in icons. Any other path is decoded as a bitmap and stored in the view's tag so
         * recycleItem can free it.
         */
        public void bindItem(DecoViewHolder holder, int position)
        {
            try
            {
                String decoPath = (String)items.get(position);

                if(decoType == 6)
                {
                    DecoPreviewView imageView = ((DecoPreviewView)holder.imageView);

                    // Cleared first so a cell rebound to an icon entry carries no bitmap tag into
                    // recycleItem.
                    imageView.setTag(null);

                    if(decoPath.toUpperCase().equals("NONE"))
                    {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setImageResource(ActionIds.iconNone);
                        // Null bitmaps make DecoPreviewView.onDraw fall back to plain ImageView
                        // drawing, which shows the icon set above.
                        imageView.setBitmaps(null, null);
                    }
                    else
                    {
                        Bitmap overlay = ResMgr.getBitmapPath(decoPath, sampleSize);
                        // The base is the shared baseBitmap, and only the overlay goes in the tag,
                        // so recycling a cell never frees the base.
                        imageView.setBitmaps(baseBitmap, overlay);
                        imageView.setTag(overlay);
                    }

                    imageView.setBackgroundResource(ActionIds.itemCardBackground);
                }
                else
                {
                    ImageView imageView = holder.imageView;

                    imageView.setTag(null);

                    if(decoPath.toUpperCase().equals("NONE"))
                    {
                        imageView.setImageResource(ActionIds.iconNone);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setBackgroundResource(useCardBackground ? ActionIds.itemCardBackground : ActionIds.itemBackground);
                    }
                    else if(decoPath.toUpperCase().equals("BLUR"))
                    {
                        imageView.setImageResource(ActionIds.iconBlur);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setBackgroundResource(useCardBackground ? ActionIds.itemCardBackground : ActionIds.itemBackground);
                    }
                    else if(decoPath.toUpperCase().equals("PIXELATE"))
                    {
                        imageView.setImageResource(ActionIds.iconPixelate);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setBackgroundResource(useCardBackground ? ActionIds.itemCardBackground : ActionIds.itemBackground);
                    }
                    else
                    {
                        // Paths under MediaHelper.storagePath are files decoded from storage; any
                        // other path goes through ResMgr.
                        Bitmap image = decoPath.startsWith(MediaHelper.storagePath) ?
                            BitmapHelper.decodeBitmapFromFile(decoPath, sampleSize) :
                            ResMgr.getBitmapPath(decoPath, sampleSize);

                        imageView.setImageBitmap(image);
                        imageView.setScaleType(imageScaleType);
                        if(useCardBackground)
                            imageView.setBackgroundResource(ActionIds.itemCardBackground);
                        else
                            imageView.setBackground(null);

                        imageView.setTag(image);    // set tag for recycle
                    }
                }
            }
            catch(Exception e)
            {
                AppUtil.handleException(e);
            }
        }

        @Override
        public void onViewRecycled(DecoViewHolder holder)
        {
            recycleItem(holder);
        }

        public void recycleItem(DecoViewHolder holder)
        {
            super.onViewRecycled(holder);

            try
            {
                // The image is detached before its bitmap is recycled, so the view is never left
                // showing a freed bitmap.
                ImageView imageView = holder.imageView;

                // clear registered bitmap
                imageView.setImageBitmap(null);

                // recycle bitmap attached to imageView
                Bitmap bitmap = (Bitmap)imageView.getTag();
                if(bitmap != null)
                {
                    bitmap.recycle();
                }
            }
            catch(Exception e)
            {
                AppUtil.handleException(e);
            }
        }

        /**
         * Keeps the given list object itself and redraws the whole grid.
         */
        public void setItems(List items, int sampleSize)
        {
            this.items = items;
            this.sampleSize = sampleSize;

            notifyDataSetChanged();
        }
    }

    /**
     * Called on every tab click, before the tab switches.
     */
    public void showClickAds()
    {
        AdsMgr.showClickAdsInsters(activity);
    }

    /**
     * pos indexes decoPaths, so on the launch tab it counts the special entries; e.g. with HasNone
     * and HasBlur set, the first file is DecoIdx 2. With nextTarget "Beauty" no result is set, so
     * the caller gets the default canceled result. The activity finishes in both cases.
     */
    private void returnSelection(int pos)
    {
        try
        {
            String decoPath = (String)decoPaths.get(pos);

            if(nextTarget != null && nextTarget.equals("Beauty"))
            {
                // do nothing...

            }
            else
            {
                // return result, handle in onActivityResult()
                Intent intent = new Intent();
                intent.putExtra("DecoType", decoType);
                intent.putExtra("DecoPath", decoPath);
                intent.putExtra("DecoIdx", pos);
                setResult(RESULT_OK, intent);
            }

            // finish self
            finish();
        }
        catch(Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * Highlights selTabView if one is given, then lists the tab's files in a BackgroundTask. A
     * loading dialog shows until onLoaded hands the list to the adapter. A null button only
     * reloads the list, which is what happens when the tab bar is hidden.
     */
    public void selectTab(int selTabIndex, Button selTabView)
    {
        // update tab button
        if(selTabView != null)
        {
            if(selectedTabButton != null)
                selectedTabButton.setBackgroundResource(ActionIds.tabButtonNormal);

            selectedTabButton = selTabView;
            selectedTabButton.setBackgroundResource(ActionIds.tabButtonSelected);
        }

        (new BackgroundTask()
        {
            private List newPaths = new ArrayList();

            @Override
            protected void onPostExecute(Object result)
            {
                onLoaded((Boolean)result);
            }

            @Override
            protected void onPreExecute()
            {
                DlgUtil.showLoading(activity);       // show loading
            }

            // Returns true even when listing throws, so onLoaded still runs and shows whatever
            // entries were collected before the failure.
            @Override
            protected Boolean doInBackground()
            {
                try
                {
                    // A new list is filled here and handed to decoPaths and the adapter on the UI
                    // thread in onLoaded, so the list the grid is reading is never changed here.
                    // None/Blur/Pixelate are put in front only on the tab opened at launch, in
                    // this fixed order. bindItem matches them ignoring case.
                    if(selTabIndex == initialTabIndex)
                    {
                        if(hasNone) newPaths.add("None");
                        if(hasBlur) newPaths.add("Blur");
                        if(hasPixelate) newPaths.add("Pixelate");
                    }
                    // Appends this tab's files after any special entries.
                    ResMgr.getFilePaths(tabDirs[selTabIndex], newPaths);
                }
                catch(Exception e)
                {
                    AppUtil.handleException(e);
                }
                return true;
            }

            protected void onLoaded(Boolean result)
            {
                DlgUtil.hideLoading();

                // decoPaths and the adapter get the same list object, so the position of a tap
                // indexes exactly what is shown.
                decoPaths = newPaths;
                adapter.setItems(decoPaths, sampleSize);
            }

        }).execute(activity);
    }

    /**
     * E.g. type 2 gives "DcPicker-TabIdx-2", so each deco type remembers its own tab.
     */
    public String prefKey(int tabType)
    {
        return String.format("%s-%d", prefKeyPrefix, tabType);
    }

    /**
     * Maps indices 0 to 6 to the tab buttons; any other index returns tabButton0, so an eighth tab
     * would reuse the first button.
     */
    public int tabButtonId(int index)
    {
        switch(index)
        {
            case 0: return ViewIds.tabButton0;
            case 1: return ViewIds.tabButton1;
            case 2: return ViewIds.tabButton2;
            case 3: return ViewIds.tabButton3;
            case 4: return ViewIds.tabButton4;
            case 5: return ViewIds.tabButton5;
            case 6: return ViewIds.tabButton6;

            default: return ViewIds.tabButton0;
        }
    }

    /**
     * With one tab or none the bar is hidden and the bottom padding shrinks from 45 dp to 5 dp;
     * the larger padding leaves room for the visible bar.
     */
    private void setupTabButtons()
    {
        try
        {
            ViewGroup tabbar = (ViewGroup)findViewById(ViewIds.tabBar);
            ViewGroup root_layout = (ViewGroup)findViewById(ViewIds.rootLayout);
            if(tabCount <= 1)
            {
                tabbar.setVisibility(View.GONE);
                root_layout.setPadding(0, 0, 0,  AppUtil.dp2Px(5));
            }
            else
            {
                tabbar.setVisibility(View.VISIBLE);
                root_layout.setPadding(0, 0, 0,  AppUtil.dp2Px(45));

                for(int b = 0; b < tabCount; b++)
                {
                    Button button = (Button)findViewById(tabButtonId(b));
                    // The tab index is kept in the tag so the shared click code knows which tab
                    // was hit.
                    button.setTag(Integer.valueOf(b));
                    button.setText(tabNames[b]);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)                                    {
                            showClickAds();
                            // The chosen tab is saved at once, so the next launch of this type
                            // opens on it unless TabIdx is passed.
                            tabIndex = (Integer)v.getTag();

                            // save current tab index
                            PrefSave.setInt(prefKey(decoType), tabIndex);
                            selectTab(tabIndex, button);
                        }
                    });
                    // The starting tab's button becomes selectedTabButton, so the call below
                    // highlights it.
                    if(b == tabIndex)
                    {
                        selectedTabButton = button;
                    }
                }
            }

            // Runs in both branches; with the bar hidden selectedTabButton is null, so only the
            // list is loaded.
            selectTab(tabIndex, selectedTabButton);
        }
        catch(Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * Tapping outside the panel or the close button finishes without setting a result. The grid
     * needs spanCount from loadDecoConfigs, and the adapter must exist before setupTabButtons
     * starts loading into it.
     */
    public void setupViews()
    {
        ((ViewGroup)findViewById(ViewIds.touchOutside)).setOnClickListener(new View.OnClickListener()
        {
                public void onClick(View v)
                {
                    finish();
                }
        });
        Button close_button = ((Button)findViewById(ViewIds.closeButton));
        close_button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        TextView textView = (TextView)findViewById(ViewIds.titleText);
        textView.setText(title);

        if(headerImageRes!=0)
        {
            ImageView imageView = (ImageView)findViewById(ViewIds.titleIcon);
            imageView.setImageResource(headerImageRes);
        }

        adapter = new DecoAdapter();
        RecyclerView galleryView = (RecyclerView)findViewById(ViewIds.galleryView);
        galleryView.setAdapter(adapter);
        galleryView.setLayoutManager(new GridLayoutManager(activity, spanCount));

        setupTabButtons();
    }

    /**
     * Fills in tabs from DecosMgr when the intent gave none, clamps and saves the tab, then sets
     * the look for the type: title, header icon, card background, scale type, sample size, column
     * count and cell aspect.
     */
    private void loadDecoConfigs()
    {
        Log.d("DecosPicker", "## doLoadDecoConfigs dcType = " + decoType);

        try
        {
            if(tabCount <= 0)
            {
                tabNames = DecosMgr.getTabs(decoType, false);
                tabDirs = DecosMgr.getTabs(decoType, true);

                tabCount = tabNames != null ? tabNames.length : 0;
            }

            // With still no tabs there is nothing to show: a toast appears, the activity finishes,
            // and setupViews is skipped.
            if(tabCount <= 0)
            {
                DlgUtil.showToast(activity, getString(StringIds.noDecoTabs));
                finish();
                return;
            }

            if(tabIndex < 0 || tabIndex >= tabCount)
                tabIndex = 0;
            // Saving here also stores an index that was just clamped back to 0.
            PrefSave.setInt(prefKey(decoType), tabIndex);

            useCardBackground = false;
            spanCount = 2;
            sampleSize = 1;
            String titleStr = "Deco Picker";
            float itemAspect = 1.2f;

            if(decoType == 0)
            {
                titleStr = getString(StringIds.decoTitleType0);
                headerImageRes = ActionIds.decoIconType0;
                useCardBackground = true;
                imageScaleType = ImageView.ScaleType.FIT_XY;
                sampleSize = 4;
                // Type 0 always takes its tab lists from DecosMgr, replacing any passed in the
                // intent, while tabCount stays as already set.
                tabNames = DecosMgr.getTabs(0, false);
                tabDirs = DecosMgr.getTabs(0, true);
            }
            else if(decoType == 1)
            {
                titleStr = getString(StringIds.decoTitleType1);
                headerImageRes = ActionIds.decoIconType1;
                useCardBackground = true;
                imageScaleType = ImageView.ScaleType.FIT_XY;
                sampleSize = 4;
            }
            else if(decoType == 2)
            {
                titleStr = getString(StringIds.decoTitleType2);
                headerImageRes = ActionIds.decoIconType2;
                spanCount = 3;
                imageScaleType = ImageView.ScaleType.FIT_CENTER;
                itemAspect = 1.0f;
            }
            else if(decoType == 3)
            {
                titleStr = getString(StringIds.decoTitleType3);
                headerImageRes = ActionIds.decoIconType3;
                spanCount = 2;
                imageScaleType = ImageView.ScaleType.FIT_CENTER;
                itemAspect = 1.0f;
            }
            else if(decoType == 4)
            {
                titleStr = getString(StringIds.decoTitleType4);
                headerImageRes = ActionIds.decoIconType4;
                imageScaleType = ImageView.ScaleType.CENTER_INSIDE;
                itemAspect = 1.0f;
            }
            else if(decoType == 5)
            {
                titleStr = getString(StringIds.decoTitleType5);
                headerImageRes = ActionIds.decoIconType5;
                useCardBackground = true;
                imageScaleType = ImageView.ScaleType.FIT_XY;
                sampleSize = 2;
                itemAspect = 1.0f;
            }
            else if(decoType == 6)
            {
                titleStr = getString(StringIds.decoTitleType6);
                headerImageRes = ActionIds.decoIconType6;
                imageScaleType = ImageView.ScaleType.FIT_XY;
                sampleSize = 2;

                // Decoded once here; every type 6 cell draws over it, and onDestroy recycles it.
                baseBitmap = BitmapFactory.decodeResource(getResources(), ActionIds.filterBaseImage);
                itemAspect = 1.0f;
            }
            else
            {
                itemAspect = 1.0f;
            }

            // Cell width is the screen split into spanCount columns, less 2 dp each. E.g. a 1080
            // px screen, 2 columns and dp2Px(2) of 6 give (1080-12)/2 = 534, and aspect 1.2 gives
            // a height of round(640.8) = 641.
            itemWidth = (AppUtil.screenWidth - spanCount*AppUtil.dp2Px(2)) / spanCount;
            itemHeight = Math.round(itemWidth*itemAspect);

            // A DecoTitle extra wins; the type's default title is used only when none or an empty
            // one was passed.
            if(title == null || title.isEmpty())
            {
                title = titleStr;
            }
        }
        catch(Exception e)
        {
            AppUtil.handleException(e);
        }

        // Called even if the settings above threw, so the views are built with whatever values
        // were set.
        setupViews();
    }

    /**
     * Reads the type first, because it keys the saved tab, then the title, next target,
     * special-entry flags, tabs and tab index. loadDecoConfigs runs only after all of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.decosPicker);

        activity = this;

        try
        {
            // get params
            Intent intent = getIntent();
            if((decoType = intent.getIntExtra("DecoType", -1)) < 0)
            {
                DlgUtil.showToast(activity, getString(StringIds.invalidDecoType));
                finish();
                return;
            }

            title = intent.getStringExtra("DecoTitle");
            nextTarget = intent.getStringExtra("DecoNext");

            hasNone = intent.getBooleanExtra("HasNone", false);
            hasBlur = intent.getBooleanExtra("HasBlur", false);
            hasPixelate = intent.getBooleanExtra("HasPixel", false);

            // Tab names and dirs from the intent are read only when TabCnt is positive.
            if((tabCount = intent.getIntExtra("TabCnt", 0)) > 0)
            {
                tabNames = intent.getStringArrayExtra("TabNames");
                tabDirs = intent.getStringArrayExtra("TabDirs");
            }

            // A TabIdx extra of 0 or more overrides the saved tab; otherwise the last tab saved
            // for this type is used, with 0 as default.
            tabIndex = intent.getIntExtra("TabIdx", -1);
            if(tabIndex < 0)
            {
                // get saved tab index
                tabIndex = PrefSave.getInt(prefKey(decoType), 0);
            }
            // Recorded before loadDecoConfigs clamps tabIndex; only the tab with this index gets
            // the special entries.
            initialTabIndex = tabIndex;

            // Smooths scaled bitmaps in the preview draws.
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setDither(true);

            xferPaint = new Paint();
            xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }
        catch(Exception e)
        {
            AppUtil.handleException(e);
        }

        loadDecoConfigs();

        // setup ads
        AdsMgr.onAdsCreate(this);
    }

    /**
     * Frees the shared base image, which cells never recycle since they hold only their own
     * overlays.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        try
        {
            if(baseBitmap != null)
            {
                baseBitmap.recycle();
            }
            baseBitmap = null;
        }
        catch(Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    /**
     * Ads are paused and resumed with the activity, inside the ads container from the layout.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        AdsMgr.onAdsPause(this, (ViewGroup)findViewById(ViewIds.adsLayout));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        AdsMgr.onAdsResume(this, (ViewGroup)findViewById(ViewIds.adsLayout), null);
    }

    /**
     * Draws a centre crop of the base image scaled into the padded area, then the overlay with the
     * DST_IN paint so the overlay's alpha cuts the base to its shape. With no bitmaps set it draws
     * as a plain ImageView.
     */
    public class DecoPreviewView extends AppCompatImageView
    {
        /**
         * Picks the largest centred region of the base image that has the view's aspect ratio.
         * E.g. a 400x300 image in a 200x200 view: 1.33 >= 1.0, so w = 300 and the rect is
         * (50,0,350,300); a 300x400 image gives h = 300 and (0,50,300,350).
         */
        private void computeCropRect(Rect rect)
        {
            try
            {
                int width = backgroundBitmap.getWidth();
                int height = backgroundBitmap.getHeight();

                float img_ratio = width/(float)height;
                float vw_ratio = getWidth()/(float)getHeight();
                int x1, y1, x2, y2;

                if(img_ratio >= vw_ratio)
                {
                    // crop(cut) left & right sides of image
                    int w = (int)(height*vw_ratio);
                    x1 = (width-w)/2;
                    y1 = 0;
                    x2 = x1+w;
                    y2 = height;
                }
                else
                {
                    // crop(cut) top & bottom sides of image
                    int h = (int)(width/vw_ratio);
                    x1 = 0;
                    y1 = (height-h)/2;
                    x2 = width;
                    y2 = y1+h;
                }
                rect.set(x1, y1, x2, y2);
            }
            catch(Exception e)
            {
                AppUtil.handleException(e);
            }
        }

        private Bitmap backgroundBitmap;
        private Bitmap foregroundBitmap;

        public void setBitmaps(Bitmap backgroundBitmap, Bitmap foregroundBitmap)
        {
            this.backgroundBitmap = backgroundBitmap;
            this.foregroundBitmap = foregroundBitmap;
        }

        public DecoPreviewView(Context context)
        {
            super(context);

            // turn OFF Hardware Acceleration for this View
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            try
            {
                // A view not yet laid out has no size, so nothing is drawn.
                if(getWidth() <= 0 || getHeight() <= 0)
                {
                    return;
                }

                // do not overlay/blend, draw bitmap directly
                if(foregroundBitmap==null && backgroundBitmap==null)
                {
                    super.onDraw(canvas);
                    return;
                }

                // stretch preview to fit dest_rect
                int margin = getPaddingTop();
                // The top padding serves as the inset on all four sides.
                destRect.set(margin, margin, getWidth()-margin, getHeight()-margin);
                // The overlay is always drawn whole, stretched to destRect.
                fullSrcRect.set(0, 0, foregroundBitmap.getWidth(), foregroundBitmap.getHeight());

                if(backgroundBitmap == null)
                {
                    canvas.drawBitmap(foregroundBitmap, fullSrcRect, destRect, bitmapPaint);
                }
                else
                {
                    // draw backgnd
                    computeCropRect(cropRect);
                    canvas.drawBitmap(backgroundBitmap, cropRect, destRect, bitmapPaint);

                    // draw foregnd
                    canvas.drawBitmap(foregroundBitmap, fullSrcRect, destRect, xferPaint);
                }
            }
            catch(Exception e)
            {
                AppUtil.handleException(e);
            }
        }
    }
}
