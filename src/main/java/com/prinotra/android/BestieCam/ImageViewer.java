/*
 * Shows one photo full-screen, opened either from an intent data URI or from a named gallery file
 * that may come with a list of gallery items and a starting index. onCreate reads the intent,
 * builds a swipe and double-tap detector only when there are several items, wires the views, then
 * decodes the photo through a BackgroundTask into photoView. Next and previous buttons, swipes and
 * deletions all go through navigateImage. It wraps galIndex, copies name, URI and type from the
 * selected GalItem into fileName, fileUri and galType, and reloads. Touch events reach the gesture
 * detector first, unless a pinch is in progress, and then photoView.
 */
package com.prinotra.android.BestieCam;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Size;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MediaHelper;
import com.prinotra.android.BestieCam.libapi.BackgroundTask;

import java.util.List;

public class ImageViewer extends AppCompatActivity {
	public static String TAG = "ImageViewer";

    /**
     * Set to this in onCreate and used as the Context by the lambdas, dialogs and anonymous
     * classes below.
     */
    public ImageViewer activity = null;

	// data 
	private String fileName = null; // 현재 사진 파일의 fileName
	/**
	 * Comes from the "CoType" extra or the current GalItem, and is 0 for data-URI launches;
	 * AppGallery.isAbleCollage(galType) chooses which editor route is taken.
	 */
	private int galType = 0;
	private Uri fileUri = null;		// 현재 사진 파일의 URI
	// gallery items
	private int galIndex = 0;
	/**
	 * Holds AppGallery.GalItem entries; navigation is on while it holds more than one.
	 */
	private List galItems = null;	// GalItems

	private EffectImageView photoView;
	private GestureDetector gestureDetector;
	/**
	 * Set on a second pointer going down and cleared only by the next first-pointer down, so swipe
	 * detection stays off for the rest of a pinch gesture.
	 */
	private boolean pinching = false;
	/**
	 * Counts navigations; the interstitial appears when the value before incrementing is a
	 * multiple of 3, i.e. on the 1st, 4th, 7th navigation, reloads after a delete included.
	 */
	private int adCounter = 0;

	// views 
	private ViewGroup photoContainer;
	private ViewGroup navBar;
	private ViewGroup editBar;
	private ImageButton editButton;
	

	//............................................................................

	private boolean hasMultipleItems() {
		return galItems != null && galItems.size() > 1;
	}

	private boolean hasFileName() {
		return fileName != null;
	}
	
	//............................................................................
	// view setup

	private void setupViews() {
		// image view
        photoContainer = (ViewGroup)findViewById(ResourceIds.photoLayout);
		navBar = (ViewGroup)findViewById(ResourceIds.navLayout);
		editBar = (ViewGroup)findViewById(ResourceIds.bottomBarLayout);

		// The anonymous subclass leaves both callbacks empty, so the viewer does not react to load
		// completion or matrix changes.
		photoView = new EffectImageView(activity) {
			@Override
			protected void onPhotoLoaded() {
			}
			@Override
			protected void onMatrixChanged(Matrix changedMatrix1, Matrix changedMatrix2) {
			}
		};
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		photoContainer.addView(photoView, lp);

		// top x
        ImageButton imgBtnX = (ImageButton)findViewById(ResourceIds.btnTopClose);
		imgBtnX.setOnClickListener((view) -> onCloseClicked(view));
		
		// top back button
		Button backBtn = (Button)findViewById(ResourceIds.btnTopBack);
		backBtn.setOnClickListener((v) -> onCancelClicked(v));
		
		// bottom bar
        if (hasFileName()) {
            // edit icon button
            editButton = (ImageButton)findViewById(ResourceIds.btnEdit);
			editButton.setOnClickListener((v) -> onEditClicked(v));
            // Same condition as onEditClicked: the button is hidden only when neither editor route
            // could open.
            if (fileUri == null && !AppGallery.isAbleCollage(galType))
                editButton.setVisibility(View.GONE);
            else
                editButton.setVisibility(View.VISIBLE);
			ImageButton infoBtn = (ImageButton)findViewById(ResourceIds.btnInfo);
            infoBtn.setOnClickListener((v) -> onInfoClicked(v));
        	ImageButton shareBtn = (ImageButton)findViewById(ResourceIds.btnShare);
            shareBtn.setOnClickListener((v) -> onShareClicked(v));
			ImageButton deleteBtn = (ImageButton)findViewById(ResourceIds.btnDelete);
			deleteBtn.setOnClickListener((v) -> onDeleteClicked(v));
			// Info, share and delete exist only for launches with a file name; data-URI launches
			// leave fileName null and hide the whole bar.
			editBar.setVisibility(View.VISIBLE);
        }
        else {
            editBar.setVisibility(View.GONE);
        }

		// With zero or one item the nav buttons get no listeners and the bar's visibility is not
		// changed here.
		if (hasMultipleItems()) {
			navBar.setVisibility(View.VISIBLE);
			ImageButton nextBtn = (ImageButton)findViewById(ResourceIds.btnNext);
            nextBtn.setOnClickListener((v) -> onNextClicked(v));
			ImageButton prevBtn = (ImageButton)findViewById(ResourceIds.btnPrev);
            prevBtn.setOnClickListener((v) -> onPrevClicked(v));
		}
	}

	//............................................................................
	// ui control events

	private void onCloseClicked(View view) {
		finish();
	}

	private void onCancelClicked(View view) {
		finish();
	}

	private void onEditClicked(View view) {
        // Collage-capable types reopen with their own type and other photos with type 6; the
        // viewer finishes in every case, even when neither branch opened an editor.
        if (AppGallery.isAbleCollage(galType))
			AppGallery.openPhotoEditor(activity, galType, fileName, fileUri);
		else if (fileUri != null)
            AppGallery.openPhotoEditor(activity, 6, fileName, fileUri);
		finish();
	}

	private void onInfoClicked(View view) {
        try {
            // The bounds check covers the -1 default of "GalIdx" and a missing list; in those
            // cases the button does nothing.
            if (galItems!=null && galIndex>=0 && galIndex<galItems.size()) {
                AppGallery.GalItem item = (AppGallery.GalItem)galItems.get(galIndex);
                // The size is left null for items without a URI.
                Size sz = item.uri!=null? BitmapHelper.getBitmapSize(item.uri) : null;
                AppGallery.showPhotoInfoDialog(activity, item, photoView.getPhotoBitmap(), sz);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
	}

	private void onShareClicked(View view) {
		AppHelper.sharePhotoChooser(activity, fileName);
	}

	private void onDeleteClicked(View view) {
		showDeleteDialog();
	}

    private void onNextClicked(View view) {
        navigateImage(1);
    }

    private void onPrevClicked(View view) {
        navigateImage(-1);
    }

	/**
	 * Deletes by uri and, after success, either closes the viewer or moves to a neighbour in
	 * the list.
	 */
	private void deleteCurrentImage() {
		try {
			// A failed delete only shows a toast and keeps the current photo and list unchanged.
			boolean res = MediaHelper.deleteImageGallery(fileName, fileUri);
			if (!res)
				DlgUtil.showToast(activity, getString(R.string.fail_delete_photo));
			else if (galItems == null || galItems.size() == 1) {
				finish();
			}
			else if (galIndex < 0 || galIndex >= galItems.size()) {
				finish();
			}
			else {
				// Removing the item and clamping keeps the index valid: with 3 items, deleting
				// index 2 leaves 2 items and moves to index 1, while deleting index 0 keeps index
				// 0, which now holds the former second item.
				galItems.remove(galIndex);
				if (galIndex == galItems.size())
					galIndex = galItems.size() - 1;
				// A delta of 0 reloads the item now at galIndex without stepping.
				navigateImage(0);
				if (galItems.size() == 1) {
					// Once one item remains, hasMultipleItems turns false, so swipes stop too.
					navBar.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	private void onMenuDeleteClicked(Dialog dialog, View view) {
		dialog.dismiss();
		showDeleteDialog();
    }

 	private void onMenuInstagramClicked(Dialog dialog, View view) {
        dialog.dismiss();
        AppHelper.shareToInstagram(activity, fileName);
   }

    private void onMenuShareClicked(Dialog dialog, View view) {
        dialog.dismiss();
		AppHelper.sharePhotoChooser(activity, fileName);
   }

	private void onMenuInfoClicked(Dialog dialog, View view) {
		dialog.dismiss();
		String txt = "GaType: " + AppGallery.getGaTypeText(galType);
		txt += "\nFile name: " + fileName;
		Size sz = new Size(photoView.getPhotoBitmap().getWidth(), photoView.getPhotoBitmap().getHeight());
		txt += "\n PhotoSz: " + sz;
		txt += "\n Format: " + photoView.getPhotoBitmap().getConfig();
		txt += "\nFile uri: " + fileUri;
		Log.alertDlg(activity, "Photo info", txt);
	}

	// photo options
	private void onMenuEditClicked(Dialog dialog, View view) {
		dialog.dismiss();
        // Unlike the edit button, this passes a null name for non-collage types, skips the URI
        // check and keeps the viewer open.
        if (AppGallery.isAbleCollage(galType))
            AppGallery.openPhotoEditor(activity, galType, fileName, fileUri);
		else
            AppGallery.openPhotoEditor(activity, 6, null, fileUri);
	}

	//............................................................................

	private boolean navigateImage(int delta) {
		Log.d(TAG, "# navigateImage... "+delta);

		try {
			// Wraps around for steps of one: with 4 items, index 3 + 1 becomes 0 and index 0 - 1
			// becomes 3. It assumes galItems is non-null, and callers reach here only with several
			// items.
			galIndex = galIndex + delta;
			if (galIndex < 0)
				galIndex = galItems.size() - 1;
			if (galIndex >= galItems.size())
				galIndex = 0;
			AppGallery.GalItem item = (AppGallery.GalItem)galItems.get(galIndex);
            // A missing URI still switches to the item; loadPhoto then shows the default drawable.
            if (item.uri == null)
				DlgUtil.showToast(activity, getString(R.string.photo_not_found));

            fileName = item.name;
            fileUri = item.uri;
            galType = item.type;

			// load new img
			loadPhoto(this.fileUri);
			
			// Ads are counted only when the load was started without an exception.
			if ((adCounter++)%3 == 0)  // mod3
				AdsMgr.showClickAdsInsters(activity);
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		
		// Returns true whenever it returns, so a qualifying horizontal fling is reported as
		// consumed even if navigation failed.
		return true;
	}
	
	//............................................................................
	// load img

	public void loadPhoto(final Uri uri) {
		Log.d(TAG, "# loadShowPhoto fileUri = "+uri);
		// onPreExecute shows the loading indicator, doInBackground decodes, and onPostExecute
		// hands the result to showBitmap, which hides the indicator again.
		new BackgroundTask() {
			
			@Override
			protected void onPreExecute() {
				DlgUtil.showLoading(activity);
			}
			
			@Override
			protected Bitmap doInBackground() {
				Bitmap bmp = null;
				try {
					if (uri != null) {
						bmp = BitmapHelper.decodeBitmapFromURI(uri, 0, 0);
					}
					else {
						// -> default image
                        bmp = BitmapFactory.decodeResource(getResources(), DrawableIds.defaultImageRes);
					}
				} catch (Exception e) {
					// A decode failure leaves bmp null, which closes the viewer in showBitmap.
					AppUtil.handleException(e);
				}
				
				return bmp;
			}

			@Override
			protected void onPostExecute(Object result) {
				showBitmap((Bitmap)result);
			}

			protected void showBitmap(Bitmap bmp) {
				DlgUtil.hideLoading();
				// A null bitmap closes the whole viewer, even while moving between items.
				if (bmp == null) {
					DlgUtil.showToast(activity, getString(R.string.fail_load_photo));
					finish();
					return;
				}
				photoView.loadPhoto(bmp, null);
			}

		}.execute(activity);
	}

	//............................................................................
	// dialogs

	public void showDeleteDialog() {
		Log.d(TAG, "# showDeleteDialog...");
		String title = getString(R.string.dlg_confirm_delete_title);
		String msg = getString(R.string.dlg_confirm_delete_one);
		// The delete runs only from the confirm callback of the floating dialog.
		DlgUtil.showFloatDlg(activity, null, title, msg, () -> deleteCurrentImage());
	}

	//............................................................................

	protected void showPopupMenu(float x, float y) {
		try {
			// A new dialog is built on every double tap; the debug item is added only in beta
			// builds with logging on.
			final Dialog dialog = new Dialog(this, ResourceIdTable.popupDialogStyle);
			dialog.setContentView(ResIdsPrimary.popupMenu);
			dialog.setCanceledOnTouchOutside(true);
			ViewGroup menulist = (ViewGroup)dialog.findViewById(ResourceIds.menuList);

			if (AppMain.isBetaVersion() && Log.enabled)
                AppHelper.addNewMenuItem(menulist,
                        DrawableIds.debugMenuIcon,
                        "DbgInfo",
                        (v) -> onMenuInfoClicked(dialog, v));
			
			String title = getString(R.string.menu_edit_photo);
			if (AppGallery.isAbleCollage(galType))
				title = getString(R.string.menu_edit_collage);
			AppHelper.addNewMenuItem(menulist,
                    DrawableIds.editMenuIcon,
                    title,
					(v) -> onMenuEditClicked(dialog, v));
			
			title = getString(R.string.menu_delete);
			AppHelper.addNewMenuItem(menulist,
                    DrawableIds.deleteMenuIcon,
                    title,
					(v) -> onMenuDeleteClicked(dialog, v));

			title = getString(R.string.menu_instagram);
			AppHelper.addNewMenuItem(menulist,
                    DrawableIds.instagramMenuIcon,
                    title,
                    (v) -> onMenuInstagramClicked(dialog, v));

			title = getString(R.string.menu_share);
			AppHelper.addNewMenuItem(menulist,
                    DrawableIds.shareMenuIcon,
                    title,
                    (v) -> onMenuShareClicked(dialog, v));

			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			// Top-left gravity turns lp.x and lp.y into offsets from the window's top-left corner,
			// placing the menu near the tap point.
			lp.gravity = Gravity.TOP|Gravity.LEFT;
			lp.x = (int)x;
			lp.y = (int)y;

			dialog.show();
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	//............................................................................
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResIdsPrimary.imageViewer);

		this.activity = this;

		try {
			Intent si = getIntent();
			// A data URI means an external launch: no file name, type 0, no item list.
			fileUri = si.getData();
			if (fileUri != null) {
				fileName = null;
                galType = 0;
            }
			else {
				// from files
                fileName = si.getStringExtra("CoName");
				galType = si.getIntExtra("CoType", 0);

				// A named file that resolves to no URI ends the activity here, and the ad setup at
				// the end of onCreate is skipped.
				fileUri = MediaHelper.getImageUriGallery(fileName);
				if (fileUri == null) {
					DlgUtil.showToast(activity, getString(R.string.fail_load_photo));
					finish();
					return;
				}
                // The first photo comes from "CoName", not from galItems[galIndex]; the index
                // matters only once navigation starts.
                int itemCnt = si.getIntExtra("GalCnt", 0);
                if (itemCnt > 0) {
                    galIndex = si.getIntExtra("GalIdx", -1);
                    // API 33 and later use the typed overload; older releases use the untyped one.
                    if (Build.VERSION.SDK_INT >= 33)
                        galItems = si.getParcelableArrayListExtra("ListGalItems", AppGallery.GalItem.class);
                    else
                        galItems = si.getParcelableArrayListExtra("ListGalItems");
                }
			}

			// The double-tap menu and swipes exist only with several items; onTouchEvent checks
			// the same condition before using gestureDetector, and the list can only shrink.
			if (hasMultipleItems()) {
				gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
					// Minimum travel, in event coordinates, for a fling to count as a swipe.
					final int swipeMinDistance = 100;

					private boolean swipeHorizontal(boolean left) {
						// A leftward swipe (gapX < 0) goes to the next item and a rightward one to
						// the previous.
						int delta = left ? 1 : -1;
						return navigateImage(delta);
					}

					private boolean swipeVertical(boolean up) {
						// Vertical swipes are recognized but not consumed.
						return false;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						showPopupMenu(e.getX(), e.getY());
						// SimpleOnGestureListener returns false here, so the double tap also
						// reaches photoView.
						return super.onDoubleTap(e);
					}

					@Override
					public boolean onFling(MotionEvent motion1, MotionEvent motion2, float velocityX, float velocityY) {
						boolean res = false;
						try {
							// Example: gapX -150, gapY 30, velocityX -300 with the photo not
							// inside: horizontal dominates, 150 > 100 and 300 > 200, so it moves
							// to the next item.
							int minVelocity = photoView.isPhotoInside() ? 50 : 200;

							float gapY = motion2.getY() - motion1.getY(); // gap > 0: down
							float gapX = motion2.getX() - motion1.getX(); // gap > 0: right
							if (Math.abs(gapX) > Math.abs(gapY)) {
								if (Math.abs(gapX) > swipeMinDistance && Math.abs(velocityX) > minVelocity)
									res = swipeHorizontal(gapX < 0);
							} else {
								if (Math.abs(gapY) > swipeMinDistance && Math.abs(velocityY) > minVelocity)
									res = swipeVertical(gapY < 0);
							}
						} catch (Exception e) {
							AppUtil.handleException(e);
						}
						return res;
					}
				});
			}

			setupViews();

			loadPhoto(this.fileUri);

		} catch (Exception e) {
			// Any exception during setup closes the viewer with a load-failure toast; ad setup
			// below still runs.
			AppUtil.handleException(e);
			DlgUtil.showToast(activity, getString(R.string.fail_load_photo));
			finish();
		}

		AdsMgr.onAdsCreate(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes immediately instead of using the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The ad container is looked up again on every pause and resume.
		ViewGroup adLayout = (ViewGroup)findViewById(ResourceIds.adLayout);
		AdsMgr.onAdsPause(this, adLayout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ViewGroup adLayout = (ViewGroup)findViewById(ResourceIds.adLayout);
		AdsMgr.onAdsResume(this, adLayout, null);
	}

	//............................................................................
	// ui touch manipulation for main image

	// gestures are skipped while pinching with more than one pointer
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// ACTION_MASK removes the pointer index bits so ACTION_POINTER_DOWN matches for any
			// extra pointer.
			switch (event.getAction() & MotionEvent.ACTION_MASK){
				case MotionEvent.ACTION_DOWN:
					pinching = false;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					pinching = true;
					break;
			}
			
			// Events the detector consumes never reach photoView.
			if (hasMultipleItems() && !pinching) {
				if (gestureDetector.onTouchEvent(event))
					return true; 
			}

			// photoView gets every event the detector did not consume, including each event during
			// a pinch.
			photoView.handleTouch(event);
			
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		
		// The superclass result is returned whatever photoView did.
		return super.onTouchEvent(event);
	}


}
