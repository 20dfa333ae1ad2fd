/*
 * Shows a grid of decoration thumbnails (stickers, cosplay pieces or frames) and returns the path
 * of the tapped one to the caller. onCreate reads the mode, title and tab settings from the
 * launching intent, then initViews builds the grid and setupTabs wires up to six tab buttons. Each
 * tab tap runs loadItems, which lists the chosen folder off the UI thread and then swaps the
 * resulting list into both the activity and the DecoAdapter. Tapping a cell maps its adapter
 * position back into that same list, sends the path as "DecoPath" with RESULT_OK and finishes.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.MediaHelper;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.util.ArrayList;
import java.util.List;

public class DecoPicker extends AppCompatActivity {
    /**
     * The tab index selects an entry in one of these arrays, and mode picks the array: 45
     * stickers, 46 cosplay, 41 frames. A tab index past the array's end throws inside the
     * background task, and the grid ends up empty.
     */
    public static final String[] stickerSets = {
            "sticker_lovely", "sticker_xmas", "sticker_access", "sticker_tattoo"
    };
    public static final String[] cosplaySets = {
            "cosplay_face", "cosplay_glass", "cosplay_head", "cosplay_masks"
    };
    public static final String[] frameSets = {
            "frames_favor", "frames_xmas"
    };

    /**
     * Set in onCreate before initViews, which passes it to GridLayoutManager as its context.
     * onDestroy clears it only while it still points at this activity, so a newer picker's
     * reference survives an older one's teardown.
     */
    public static DecoPicker instance = null;

    // Params
    private String title = "Deco Stickers";
    /**
     * Stays -1 until onCreate reads "DecoMode" (default 45); any mode other than 45, 46 or 41
     * loads no items.
     */
    private int mode = -1;
    private int tabCount = 0;
    private int tabIndex = 0;
    private String[] tabNames;

    // Views
    public Button selectedTab = null;
    /**
     * Replaced as a whole by each finished load and handed to the adapter as the same object, so
     * adapter positions index this list directly.
     */
    private List items = new ArrayList();
    private DecoAdapter adapter = null;

    private void setupTabs() {
        try {
            ViewGroup group = (ViewGroup) findViewById(R.id.tab_bar);
            // With no tabs the bar is hidden and selectedTab stays null, so the load below shows
            // set 0 with no highlight.
            if (tabCount <= 0) {
                group.setVisibility(View.GONE);
            } else {
                for (int i = 0; i < tabCount; i++) {
                    // tabNames must hold at least tabCount entries. An exception anywhere in this
                    // loop jumps to the catch and skips the initial loadItems call.
                    final Button button = (Button) findViewById(tabButtonId(i));
                    button.setTag(i);
                    button.setText(tabNames[i]);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reads the index back from the button's tag (boxed at setTag) rather
                            // than from the loop variable.
                            tabIndex = (int) view.getTag();
                            loadItems(tabIndex, button);
                        }
                    });

                    // Only records the starting tab; loadItems applies its selected background.
                    if (i == tabIndex) {
                        selectedTab = button;
                    }
                }

            }

            // Loads the starting set once, whether or not tabs are shown.
            loadItems(tabIndex, selectedTab);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void returnSelectedItem(int position) {
        try {
            // Valid because items and the adapter's list are the same object after each load.
            String path = (String) items.get(position);

            Intent intent = new Intent();
            intent.putExtra("DecoPath", path);
            setResult(RESULT_OK, intent);
            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadItems(final int index, final Button tab) {
        // A null tab leaves the current highlight unchanged; setupTabs passes null when there are
        // no tabs.
        if (tab != null) {
            // unselect old "Tab"
            if (selectedTab != null)
                selectedTab.setBackgroundResource(R.drawable.tab_normal);
            selectedTab = tab;
            selectedTab.setBackgroundResource(R.drawable.tab_selected);
        }

        // Each call gets its own task and list; if loads overlap, the last one to finish decides
        // what the grid shows.
        new AsyncTask<Void, Void, Boolean>() {
            int sampleSize = 1;
            List loaded = new ArrayList();

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // Built in a separate list so switching tabs replaces the old entries on the
                    // UI thread instead of appending to them.
                    loaded.clear();

                    if (mode == 45) {
                        // Stickers
                        ResMgr.getFolderFiles(stickerSets[index], loaded);

                    } else if(mode == 46){
                        // Cos Face
                        ResMgr.getFolderFiles(cosplaySets[index], loaded);

                    } else if(mode == 41) {
                        // Frames
                        ResMgr.getFolderFiles(frameSets[index], loaded);
                        // Frame thumbnails are decoded with sample size 2 and all others with 1;
                        // the value travels to the adapter together with the list.
                        sampleSize = 2;
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }

                // Always reports success; a failed listing only shows up as an empty or partial
                // list.
                return true;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                DlgUtil.showLoading(DecoPicker.this);
            }

            @Override
            protected void onPostExecute(Boolean bSucc) {
                super.onPostExecute(bSucc);
                DlgUtil.hideLoading();

                // The list built in the background is swapped in here, on the UI thread, so the
                // grid never sees it half-filled.
                items = loaded;
                adapter.setItems(items, sampleSize);
            }
        }.execute();
    }


    public int tabButtonId(int index){
        int id = R.id.btn_tab1;
        // Indexes 0–5 map to the six tab buttons; any other index falls back to btn_tab1.
        switch (index){
            case 0: id = R.id.btn_tab1; break;
            case 1: id = R.id.btn_tab2; break;
            case 2: id = R.id.btn_tab3; break;
            case 3: id = R.id.btn_tab4; break;
            case 4: id = R.id.btn_tab5; break;
            case 5: id = R.id.btn_tab6; break;
        }

        return id;
    }


    // ==================================================
    // - Init Views
    // ==================================================
    public void initViews() {
        ViewGroup topBar = (ViewGroup) findViewById(R.id.layout_back);
        topBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Title
        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(title);

        ImageView titleIcon = (ImageView) findViewById(R.id.img_title_icon);

        // Num Cols
        int numCols = 3;
        // Frames use 2 columns and the frame title icon; every other mode uses 3 columns and the
        // layout's default icon.
        if (mode == 41) {
            numCols = 2;

            // icon
            titleIcon.setImageResource(R.drawable.ic_title_frame);
        }

        // Must exist before setupTabs runs, because the load it starts calls adapter.setItems when
        // it finishes.
        adapter = new DecoAdapter();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);

        GridLayoutManager layoutManager = new GridLayoutManager(instance, numCols);
        recyclerView.setLayoutManager(layoutManager);

        setupTabs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deco_picker);
        // Assigned before initViews, which uses it as the grid layout manager's context.
        instance = this;

        try {
            // Load Params
            Intent intent = getIntent();
            // Replaces the default title with the extra's value, including when the extra is
            // absent.
            title = intent.getStringExtra("DecoTitle");

            mode = intent.getIntExtra("DecoMode", 45);
            tabCount = intent.getIntExtra("TabCnt", 0);
            // TabIdx and TabNames are read only when TabCnt is positive; otherwise tabIndex stays
            // 0.
            if (tabCount > 0) {
                tabIndex = intent.getIntExtra("TabIdx", 0);
                tabNames = intent.getStringArrayExtra("TabNames");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        initViews();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Banner Ads
        ViewGroup group = (ViewGroup) findViewById(R.id.layout_ads);
        AdsMgr.showAdsBanner(this, group);
        AdsMgr.showAdsInsters();
    }

    // ==================================================
    // - RecyclerView ViewHolder
    // ==================================================
    class DecoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        Button button;
        View rootView;

        private void onItemClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION is returned while the adapter is mid-update; a tap in that window is
            // ignored.
            if (position != RecyclerView.NO_POSITION) {
                returnSelectedItem(position);
            }
        }

        public DecoViewHolder(View itemView) {
            super(itemView);

            thumb = (ImageView) itemView.findViewById(R.id.img_thumb);
            button = (Button) itemView.findViewById(R.id.btn_item);
            rootView = itemView;

            itemView.setOnClickListener(this::onItemClick);
        }
    }

    // ==================================================
    // - RecyclerView Adapter
    // ==================================================
    class DecoAdapter extends RecyclerView.Adapter<DecoViewHolder> {
        private List items = new ArrayList();
        private int sampleSize = 1;

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(DecoViewHolder holder, int position) {
            bindThumbnail(holder, position);
        }

        /**
         * Decodes the bitmap synchronously during binding, using the sample size that was stored
         * with the current list.
         */
        public void bindThumbnail(DecoViewHolder vh, final int position) {
            try {
                final String path = (String) items.get(position);
                // A path containing "None" anywhere, for example "sticker_lovely/None.png", shows
                // the built-in empty icon instead of a decoded image.
                if(path.indexOf("None") >= 0){
                    vh.thumb.setImageResource(R.drawable.ic_none);

                } else {
                    Bitmap bmp = null;
                    // Paths under the app's media folder are decoded from disk; any other path
                    // goes to ResMgr.
                    if (path.startsWith(MediaHelper.appFolder)) {
                        bmp = BitmapHelper.decodeBitmapFromFile(path, sampleSize);

                    } else {
                        bmp = ResMgr.getBitmapPath(path, sampleSize);
                    }

                    vh.thumb.setImageBitmap(bmp);
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public DecoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context ctx = DecoPicker.this.getBaseContext();
            LayoutInflater layoutInflater = LayoutInflater.from(ctx);
            View row = layoutInflater.inflate(R.layout.deco_item, null);
            DecoViewHolder vh = new DecoViewHolder(row);
            return vh;
        }

        /**
         * notifyDataSetChanged rebinds every visible cell, so a tab switch redecodes all visible
         * thumbnails.
         */
        public void setItems(List items, int szSample) {
            this.items = items;
            this.sampleSize = szSample;
            notifyDataSetChanged();
        }
    }

}
