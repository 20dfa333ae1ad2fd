/*
 * Feeds a RecyclerView grid of thumbnail tiles built from a list of strings, and relays taps and
 * long presses to an ItemListener with the tile's adapter position. Items ending in "NONE" show
 * the item_none drawable, the last position shows item_add, and the rest decode a bitmap from a
 * data file or through ResMgr. Bitmap lifetime follows DecorMgr's pool flag. With the pool on,
 * decoded bitmaps are cached by path and all recycled together when updateItems swaps the list.
 * With it off, each tile's image view recycles its previous bitmap as soon as it is given another.
 * setQuickLayout installs the matching two-row horizontal grid.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MediaHelper;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DQuickAdapter extends RecyclerView.Adapter {

    interface ItemListener {
        void onItemClick(int pos, View v);

        void onItemLongClick(int pos, View v);
    }

    /**
     * Expects the view built by onCreateViewHolder: a FrameLayout whose first child is the tile's
     * ImageView.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        View container;
        ImageView image;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            try {
                this.container = itemView;
                FrameLayout frame = (FrameLayout) container;
                this.image = (ImageView) frame.getChildAt(0);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);

            } catch (Exception ex) {
                AppUtil.handleException(ex);
            }
        }


        @Override
        public void onClick(View v) {
            // NO_POSITION means the holder is no longer bound to an adapter position, for example
            // while it is being removed, so the event is dropped.
            int pos = getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION)
                DQuickAdapter.this.listener.onItemClick(pos, v);
        }

        @Override
        public boolean onLongClick(View v) {
            int pos = getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                DQuickAdapter.this.listener.onItemLongClick(pos, v);
                // Returning true consumes the long press, so no plain click follows it.
                return true;
            }
            return false;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////

    private Activity activity;
    private int itemWidth, itemHeight;
    private ItemListener listener;
    /**
     * Passed to both decoders when loading tiles; updateItems replaces it with the caller's span.
     */
    private int spanCount = 2;

    private List items = new ArrayList();
    /**
     * Read once per adapter; it picks cache-and-bulk-recycle or recycle-on-replace for the whole
     * adapter's life.
     */
    private final boolean dcPoolEnabled = DecorMgr.isDcPoolEnabled();
    private Hashtable bitmapCache = new Hashtable();
    /**
     * Counts bitmaps recycled by either scheme since the last updateItems, which reports it in a
     * toast and then resets it.
     */
    private int recycledCount = 0;

    ///////////////////////////////////////////////////////////////////////////////

    private Bitmap loadBitmap(String path) {
        try {
            // check cache
            if (dcPoolEnabled) {
                Bitmap cached = (Bitmap) bitmapCache.get(path);
                if (cached != null) {
                    // A cached bitmap may have been recycled elsewhere, so a stale entry is
                    // dropped and the file decoded again.
                    if (!cached.isRecycled())
                        return cached;

                    // remove invalid
                    bitmapCache.remove(path);
                }
            }

            Bitmap bmp;

            // Paths under MediaHelper.dataPath are decoded from disk; any other string goes
            // through ResMgr.
            if (path.startsWith(MediaHelper.dataPath)) {
                bmp = BitmapHelper.decodeBitmapFromFile(path, spanCount);

            } else {
                bmp = ResMgr.getBitmapPath(path, spanCount);

            }
            // add to cache
            if ((bmp != null) && dcPoolEnabled)
                bitmapCache.put(path, bmp);

            return bmp;

        } catch (Exception ex) {
            AppUtil.handleException(ex);
            return null;
        }
    }

    public
    void clearItem(@NonNull DQuickAdapter.ItemViewHolder holder) {
        try {
            // With the pool off, setting null makes the custom view recycle the bitmap it held,
            // because null differs from lastBmp; lastBmp then becomes null and drawing is skipped.
            holder.image.setImageBitmap(null);

        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        clearItem((ItemViewHolder) holder);
    }

    public void updateItems(List newItems, int span) {
        try {
            this.spanCount = span;

            int prevCount = this.items.size();
            items.clear();
            items.addAll(newItems);

            // Reports the old range removed and the new range inserted, in that order, since the
            // two lists' sizes may differ. For example, 6 old and 4 new items give remove(0,6)
            // then insert(0,4).
            notifyItemRangeRemoved(0, prevCount);
            notifyItemRangeInserted(0, items.size());

            // clear cached bitmaps
            recycleBitmaps();
            Log.toast(activity, "DcPool = " + (dcPoolEnabled ? "1" : "0") + ". Recycled = " + recycledCount);
            recycledCount = 0;

        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    public void recycleBitmaps() {
        try {
            // de-register
            if (!dcPoolEnabled)
                return;

            // Only recycles bitmaps that are still live, so the count covers real recycles, then
            // empties the cache so paths reload.
            for (Object key : bitmapCache.keySet()) {
                Bitmap b = (Bitmap) bitmapCache.get(key);
                if ((b != null) && !b.isRecycled()) {
                    b.recycle();
                    recycledCount++;
                }
            }
            bitmapCache.clear();

        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    public void bindItem(@NonNull DQuickAdapter.ItemViewHolder holder, int pos) {
        try {
            String codeOrPath = (String) items.get(pos);

            Bitmap bmp;

            // The suffix test ignores case and runs before the last-position test, so a "NONE"
            // item still shows item_none even when it is last. With 5 items, position 4 shows
            // item_add and its string is never loaded.
            if (codeOrPath.toUpperCase().endsWith("NONE"))
                bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.item_none);

            else if (pos != (getItemCount() - 1))
                bmp = loadBitmap(codeOrPath);

            else
                bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.item_add);

            // bind
            holder.image.setImageBitmap(bmp);
            // The tag lets code holding the tile view get back to its holder.
            holder.container.setTag(holder);

        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout fl = null;

        try {
            Activity activity = this.activity;

            // FrameLayout
            fl = new FrameLayout(activity);
            // The tile takes the size given to the constructor, with a 2dp margin and the item_bg
            // background.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(itemWidth, itemHeight);
            lp.gravity = Gravity.CENTER;
            int m1 = AppUtil.dp2Px(2f);
            lp.setMargins(m1, m1, m1, m1);
            fl.setLayoutParams(lp);
            fl.setBackgroundResource(R.drawable.item_bg);

            // ImageView
            FrameLayout.LayoutParams ivlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int pad = AppUtil.dp2Px(10f);
            int pad2 = AppUtil.dp2Px(5f);
            ivlp.setMargins(pad2, pad2, pad2, pad2);

            // ImageView that recycles its previous bitmap when the pool is off
            AppCompatImageView image = new AppCompatImageView(activity) {
                // Tracks the bitmap being shown so it can be recycled on replacement and so draws
                // can be skipped when there is none.
                Bitmap lastBmp = null;

                @Override
                protected void onDraw(Canvas canvas) {
                    try {
                        if (lastBmp == null)
                            return;

                        super.onDraw(canvas);

                    } catch (Exception ex) {
                        AppUtil.handleException(ex);
                    }
                }

                @Override
                public void setImageBitmap(Bitmap bmp) {
                    try {
                        super.setImageBitmap(bmp);

                        // The new bitmap is set first, so the old one is recycled only once it is
                        // off screen; rebinding the same bitmap, such as a cached one, never
                        // recycles it.
                        if (!dcPoolEnabled && (lastBmp != null) && !lastBmp.isRecycled()) {
                            if (lastBmp != bmp) {
                                lastBmp.recycle();
                                recycledCount++;
                            }
                        }

                        lastBmp = bmp;

                    } catch (Exception ex) {
                        AppUtil.handleException(ex);
                    }
                }
            };
            image.setPadding(pad, pad, pad, pad);
            image.setLayoutParams(ivlp);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            fl.addView(image);


        } catch (Exception ex) {
            AppUtil.handleException(ex);
            // A failed build passes a null view to the holder.
            fl = null;
        }

        return new DQuickAdapter.ItemViewHolder(fl);
    }


    ///////////////////////////////////////////////////////////////////////////

    public DQuickAdapter(Activity activity, int itemWidth, int itemHeight, ItemListener listener) {
        this.activity = activity;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.listener = listener;
    }

    public static void setQuickLayout(RecyclerView recycler) {
        try {
            // Span 2 with HORIZONTAL orientation gives two rows that scroll sideways; this is
            // separate from the adapter's spanCount field.
            recycler.setLayoutManager(new GridLayoutManager(recycler.getContext(), 2, GridLayoutManager.HORIZONTAL, false) {
                @Override
                public boolean supportsPredictiveItemAnimations() {
                    return false;
                }

                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    try {
                        // Any exception during layout is passed to AppUtil.handleException instead
                        // of being thrown to the RecyclerView.
                        super.onLayoutChildren(recycler, state);

                    } catch (Exception ex) {
                        AppUtil.handleException(ex);
                    }
                }
            });

        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }
}
