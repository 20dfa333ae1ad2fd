/*
 * Runs a photo editor that places a person cut out of a chosen photo into a picked scene, adds
 * stickers and frames, and saves or shares the result. A photo comes from the gallery picker, or
 * from the intent in EDIT mode, and always passes through CropMaker; the cropped bitmap then goes
 * to the native side and the scene view, and a worker thread runs segmentation to produce the
 * cut-out object. A scene picker opens at the same time, and scene loading waits on the same lock
 * as the segmentation, so the two native jobs never overlap. Shared fields such as edited,
 * savedFileName and itemPaths link the launcher callbacks, background tasks and button handlers.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AnimLib;
import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BackgroundTask;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MediaHelper;
import com.prinotra.android.BestieCam.libapi.ResMgr;
import com.prinotra.android.BestieCam.libapi.TimerTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity implementation to Edit+Save Photo with Magic Tour
 */
public class PTourMaker extends AppCompatActivity
{
	private static final String TAG="PTourMaker";
	/**
	 * Delay in milliseconds before the close button appears on the save dialog and the dialog
	 * becomes cancelable.
	 */
	private static final long SAVE_VIEW_DURATION = 3000;
	
	// Use an ALPHA_8 mask instead of the ARGB photo for the segmented object
	public static boolean useAlphaMask = false;
	public static boolean sketchMode = false;
	
	// Optional feature about StickAnimate
	private final boolean allowAnimation = true;
	/**
	 * Time of the last random sticker animation, or of the last event that postponed one;
	 * checkAnimTick compares it against animIntervalMs.
	 */
	private long lastAnimTime = 0;
	/**
	 * Minimum gap between random animations; twice this value is also the elapsed time after which
	 * applyRandomStick animates more than one level.
	 */
	private long animIntervalMs = 2400;
	/**
	 * Periodic timer whose startTime gives the elapsed time handed to applyRandomStick.
	 */
	private TimerTask animTimer;
	private boolean sceneReady = true;

	/**
	 * Self reference used as the Context inside anonymous callbacks and background tasks.
	 */
	private PTourMaker activity = null;
	private ViewGroup decorPanel;
	private ViewGroup toolPanel;
	private ViewGroup toolGroup;
	/**
	 * Overlay shown after a save; while it is visible, onTouchEvent stops forwarding touches to
	 * the scene.
	 */
	private ViewGroup saveLayout;
	private ScenePhotoView scenePhoto = null;
	/**
	 * Set by view refreshes and decor picks, cleared only after a successful save; decides whether
	 * back asks before leaving.
	 */
	private boolean edited = false;

	/**
	 * Source photo Uri from the gallery or the EDIT intent; it is reused as the scene file Uri
	 * only when the crop step is skipped.
	 */
	private Uri photoUri = null;
	/**
	 * Gallery file name; once set, every later save overwrites the same name instead of generating
	 * a new one.
	 */
	private String savedFileName = null;
	/**
	 * Count of saves in this session; any value above zero makes savePhoto delete the earlier
	 * gallery entry first.
	 */
	private int saveCount = 0;
	/**
	 * Thumbnail of the last save, shown in the save dialog.
	 */
	private Bitmap savedThumb = null;
	
	// Quick decor list
	private RecyclerView decorList = null;
	private DQuickAdapter adapter = null;
	public ImageButton panelToggleButton;
	private View lockButton = null;
	/**
	 * Quick list cell size in pixels, computed once in initQuickTabs.
	 */
	private int cellWidth;
	private int cellHeight;
	private int tabCount;
	private int tabIndex;
	/**
	 * Parallel to tabDirs; the last slot is the "..." entry, which has no directory.
	 */
	private String[] tabNames;
	private String[] tabDirs;	
	private Button selectedTab = null;
	private int selectedIndex = 0;
	/**
	 * Decor file paths for the current quick tab; refilled on a background thread by
	 * selectQuickTab and read by the adapter and selectDecorItem.
	 */
	private List itemPaths = new ArrayList();
	
	/**
	 * Held by runSegmentation for the whole native run; selectSceneItem's task acquires it only to
	 * wait for that run to end.
	 */
	private Object nativeLock = new Object();
	private boolean touchMoved = false;
	private final boolean isFromGallery = false;
	
	/**
	 * Sets up views and ads, then starts either the EDIT flow straight into cropping or the
	 * gallery-first flow.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because every findViewById there depends on it.
		setContentView(ResIdsPrimary.resIdW);
		activity = PTourMaker.this;
		
		try 
		{
			initViews();
			
			// Check for Editing Mode !
			Intent i = getIntent();
			// In EDIT mode the caller passes the existing file name and Uri, so saves reuse that
			// name and cropping starts without the gallery step.
			String coMode = i.getStringExtra("CoMode");
			if(coMode!=null && coMode.equals("EDIT"))
			{
				savedFileName = i.getStringExtra("PhotoFile");
				photoUri = Uri.parse(i.getStringExtra("PhotoUri"));
				openCrop(photoUri);
			}
			else
			{
				// Without EDIT mode the gallery comes first; its callback finishes the activity if
				// no photo is picked.
				openGallery();
			}
		}
		catch(Exception e)
		{
			AppUtil.handleException(e);
		}
		
		// Runs even if setup threw, because the try block above catches the exception.
		AdsMgr.onAdsCreate(PTourMaker.this);
	}
	
	/**
	 * Frees the view's resources and the quick list thumbnails, then stops the timer so
	 * checkAnimTick no longer posts work to a destroyed view.
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		try
		{
			scenePhoto.releaseResources();
			if(adapter!=null)
				adapter.recycleBitmaps();
			stopAnimTimer();

			System.gc();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Registered as a field initializer, since the Activity Result API requires launchers to be
	 * registered before the activity is started. Any result other than OK finishes the editor, so
	 * it never opens without a photo.
	 */
	private ActivityResultLauncher galleryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
	{
		@Override
		public void onActivityResult(ActivityResult result)
		{
			try
			{
				if(result.getResultCode()==Activity.RESULT_OK)
				{
					// Got photo Gallery Result...
					Intent intent = result.getData();
					photoUri = intent.getData();
					
					openCrop(photoUri);
				}
				else
				{
					finish();
				}
			}
			catch (Exception e)
			{
				AppUtil.handleException(e);
			}
		}
	});
	
	/**
	 * CropMaker returns the bitmap through its static getClearPhoto rather than through the
	 * intent. For "Skip" the original Uri string goes along with it; for any other action it is
	 * null. An OK result with no CropAction extra does nothing.
	 */
	private ActivityResultLauncher cropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
	{
		@Override
		public void onActivityResult(ActivityResult result)
		{
			if(result.getResultCode()==Activity.RESULT_OK)
			{
				try
				{
					Intent intent = result.getData();
					String action = intent.getStringExtra("CropAction");
					if(action!=null)
					{
						String photoUri = null;
						if(action.equals("Skip"))
						{
							if(PTourMaker.this.photoUri!=null)
								photoUri = PTourMaker.this.photoUri.toString();
						}
						Bitmap photo = CropMaker.getClearPhoto();
						if(photo==null)
						{
							DlgUtil.showToast(activity, activity.getString(ResourceIdTable.resourceIdQ1));
							finish();
							return;
						}
						// No EXIF data reaches onPhotoDecoded from this path.
						onPhotoDecoded(photo, photoUri, null);
					}
				}
				catch(Exception e)
				{
					AppUtil.handleException(e);
				}
			}
			else
			{
				// Cancel Edit-Photo
				Bitmap photo = CropMaker.getClearPhoto();
				if(photo!=null)
					photo.recycle();
				finish();
			}
		}
	});
	
	/**
	 * Routes a picker result by DecoType: 1 goes to the frame handler, 8 to scene selection, and
	 * any other value is treated as a sticker type.
	 */
	ActivityResultLauncher decorLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
	{
		@Override
		public void onActivityResult(ActivityResult result)
		{
			try
			{
				if (result.getResultCode() == Activity.RESULT_OK)
				{
					Intent intent = result.getData();
					int decoType = intent.getIntExtra("DecoType", -1);

					String decoPath = intent.getStringExtra("DecoPath");
					if(decoType==1)
					{
						scenePhoto.onSelectFrameItem(decoPath, false);
					}
					else if(decoType==8)
					{
						selectSceneItem(decoPath);
					}
					else
					{
						// Stick Animate..
						markAnimTime();
						scenePhoto.onSelectStickItem(decoType, decoPath);
					}
					edited = true;
				}
				else
				if (result.getResultCode() == Activity.RESULT_CANCELED)
				{
					Intent intent = result.getData();
					int decoType = intent.getIntExtra("DecoType", -1);
					// Cancelling the scene picker before any scene exists closes the editor,
					// because the picker was opened with DecoMust in that state.
					if(decoType == 8 && !scenePhoto.hasScene())
					{
						finish();
					}
				}
			}
			catch(Exception e)
			{
				AppUtil.handleException(e);
			}
		}
	});
	
	/**
	 * The anonymous ScenePhotoView subclass links the view back here: a refresh marks the work as
	 * edited, and a finished photo load starts segmentation.
	 */
	private void initViews()
	{
		saveLayout = findViewById(ResourceIds.resIdLowerP1);
		scenePhoto = new ScenePhotoView(PTourMaker.this)
		{
			@Override
			public void refreshView()
			{
				edited = true;
			};
			
			@Override
			protected void onPhotoLoaded()
			{
				startSegmentation();
			}
		};
		
		ViewGroup canvasLayout = findViewById(ResourceIds.resIdLowerI1);
		RelativeLayout.LayoutParams pV1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		pV1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		canvasLayout.addView(scenePhoto, pV1);
		
		findViewById(ResourceIds.resIdV1).setOnClickListener(v -> onBackClick(v));
		findViewById(ResourceIds.resIdLowerL0).setOnClickListener(v-> onShareClick(v));
		findViewById(ResourceIds.resIdLowerH0).setOnClickListener(v-> onSaveOnlyClick(v));
		
		findViewById(ResourceIds.resIdY).setOnClickListener(v-> onDecoClick(v));
		findViewById(ResourceIds.resIdX).setOnClickListener(v-> onDecoAltClick(v));
		findViewById(ResourceIds.resIdW).setOnClickListener(v-> onBorderClick(v));
	}
	
	/**
	 * With unsaved edits the user is asked first; otherwise the activity just closes.
	 */
	private void onBackClick(View v)
	{
		if(edited)
		{
			// Ask for Back-Exit without Save..
			showAskSaveDialog();
		}
		else
		{
			finish();
		}
	}
	
	private void onShareClick(View v)
	{
		// Show ads..
		showClickAds();
		// Save first
		saveAndShare(1);
	}
	
	/**
	 * Action 0 shows the save overlay after saving instead of sharing.
	 */
	private void onSaveOnlyClick(View v)
	{
		// Show ads..
		showClickAds();
		// Save first
		saveAndShare(0);
	}
	
	/**
	 * Runs as the completion of flyOut; the panel container becomes visible again while the list
	 * stays GONE, so decorList.isShown() is false on the next toggle.
	 */
	private void showDecorList()
	{
		decorPanel.setVisibility(View.VISIBLE);
		decorList.setVisibility(View.GONE);
	}
	
	private void onPanelToggleClick(View v)
	{
		// Show ads..
		showClickAds();
		// Toggles from the list's current visibility, so the fly-in or fly-out in
		// setDecorPanelShown runs only on a real change.
		setDecorPanelShown(!decorList.isShown());
	}
	
	/**
	 * Opens the scene picker (type 8) and collapses the quick panel 500 ms later.
	 */
	private void onDecoClick(View v)
	{
		openDecorPicker(8, -1, false);
		scenePhoto.postDelayed(() -> hidePanel(), 500);
	}
	
	/**
	 * Opens the picker for decor type 2, the same type the quick tabs use.
	 */
	private void onDecoAltClick(View v)
	{
		openDecorPicker(2, -1, false);
		scenePhoto.postDelayed(() -> hidePanelDelayed(), 500);
	}
	
	/**
	 * Opens the frame picker (type 1) with hasNone set, so the picker can also offer a "none"
	 * choice.
	 */
	private void onBorderClick(View v)
	{
		openDecorPicker(1, -1, true);
		scenePhoto.postDelayed(() -> hidePanelAfterDelay(), 500);
	}
	
	/**
	 * Runs on the timer's thread; the animation itself is posted to the view's UI thread. Example:
	 * lastAnimTime 10000 and now 12500 give 2500 ≥ 2400, so an animation fires and the clock is
	 * reset.
	 */
	private void checkAnimTick()
	{
		try
		{
			long now = System.currentTimeMillis();
			// Elapsed time since the timer started, not since the last animation.
			long deltaTick = now - animTimer.startTime; 

			if((now - lastAnimTime) >= animIntervalMs)
			{
				markAnimTime();
				scenePhoto.post(() -> applyRandomStick(deltaTick));
			}
		} 
		catch (Exception e) 
		{
			AppUtil.handleException(e);
		}
	}
	
	/**
	 * Synchronized because both the timer thread and the UI thread write lastAnimTime.
	 */
	private synchronized void markAnimTime()
	{
		lastAnimTime = System.currentTimeMillis();
	}
	
	/**
	 * Example: with a 2400 ms interval, a deltaTick of 3000 (not above 4800) keeps level 1; after
	 * 4800 ms the level becomes 1 plus AppUtil.randInt(4).
	 */
	private void applyRandomStick(long deltaTick)
	{
		int nLevel = 1;
		if(deltaTick > (animIntervalMs*2))
			nLevel = 1 + AppUtil.randInt(4);
		
		scenePhoto.getStickTune().animateRandomItems(nLevel);
	}
	
	/**
	 * Hands the cropped photo to the native side and the view, opens the scene picker, then builds
	 * the editor UI.
	 */
	private void onPhotoDecoded(Bitmap photo, String photoUri, float[] exifData)
	{
		try
		{
			// Set before loadPhoto so the view has the source Uri when it loads; the value is null
			// unless the crop was skipped.
			scenePhoto.fileUri = photoUri;
			
			// Scale-Down source photo if needed !
			int photoMaxSide = Math.max(photo.getWidth(), photo.getHeight());
			// Example: a 4000x3000 photo has a longest side of 4000, which is above 1920, so it is
			// scaled down with a 1920 limit; a 1920x1080 photo is used as is.
			if(photoMaxSide > 1920)
			{
				photo = AppHelper.getPhotoLimitSz(photo, 1920);
			}
						
			// Checked after scaling, so a failed scale-down also ends the editor with the error
			// toast.
			if(photo==null)
			{
				// --- Photo problem, cannot edit it
				DlgUtil.showToast(activity, getString(ResourceIdTable.resourceIdQ1));
				finish();
				return;
			}
			
			// Start editing with selected photo !
			{
				// The native side gets the photo first. The view starts the segmentation once it has
				// loaded the photo (onPhotoLoaded, after layout), since the mask is sized from it.
				BeautyHelper.nativeInitPhoto(photo);
				scenePhoto.loadPhoto(photo, exifData);
			}
			
			// Preset Decor Picker on Open
			openDecorPicker(8, -1, false);
			// initEditor runs right after the picker is launched, so the panels are built while
			// the user chooses a scene.
			initEditor();
		} 
		catch (Exception e) 
		{
			AppUtil.handleException(e);
		}
	}

	/**
	 * Order matters: initQuickTabs creates decorList and panelToggleButton, which
	 * setDecorPanelShown uses next, and initToolButtons creates lockButton, which
	 * unlockAndUpdateButton needs later.
	 */
	private void initEditor()
	{
		initQuickTabs();

		// Hidden sub-panel
		setDecorPanelShown(false);
			
		// Init Tools
		initToolButtons();
		
		// Init Buttons
		initTopButtons();

		if(allowAnimation)
		{
			startAnimTimer();	
		}
		
		if(AppMain.isBetaVersion())
		{
			addBetaTools();
		}
	}

	/**
	 * Quick list taps land here; the position indexes itemPaths directly, so the adapter's
	 * positions must match that list.
	 */
	private void selectDecorItem(int pos)
	{
		try
		{
			selectedIndex = pos;
			// The last position of itemPaths opens the full picker on the same tab instead of
			// applying its path as a sticker.
			if(selectedIndex == itemPaths.size()-1)
			{
				openDecorPicker(2, tabIndex, false);
			}
			else
			{
				// itemPaths is a raw List of path strings, hence the cast.
				String itemPath = (String)itemPaths.get(selectedIndex);

				scenePhoto.onSelectStickItem(2, itemPath);
				showClickAds();
			}
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
	}
	
	/**
	 * If the view is already ready, the tour item is applied at once; otherwise the scene loads
	 * behind a loading dialog.
	 */
	private void selectSceneItem(String itemPath)
	{
		Log.d(TAG, "# onSelectSceneItem..." + itemPath);
		if(scenePhoto.isReady())
		{
			scenePhoto.onSelectTourItem(itemPath);
			return;
		}
		
		// Load the scene, then wait for the native segmentation to finish before resetting it
		new BackgroundTask()
		{
			@Override
			protected Boolean doInBackground()
			{
				// The empty synchronized block only blocks until runSegmentation releases
				// nativeLock; nothing is done while holding it.
				synchronized(nativeLock)
				{
					Log.d(TAG, " Wait for native processing done!");
				}
				// The result is never read, since onDone ignores its argument.
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				onDone((Boolean)result);
			}
			
			@Override
			protected void onPreExecute()
			{
				DlgUtil.showLoading(activity);
				// Starts the scene load before the background wait begins, so it overlaps with any
				// segmentation still running.
				scenePhoto.loadScene(itemPath);
			}
			
			protected void onDone(Boolean result)
			{
				DlgUtil.hideLoading();
				// Runs on completion, after segmentation has ended, so the scene is reset with the
				// object mask already available.
				scenePhoto.resetScene();
			}
		
		}.execute(activity);
	}
	
	/**
	 * Adds debug and test buttons, called only when AppMain reports a beta build.
	 */
	private void addBetaTools()
	{
		try
		{
			ViewGroup alphaTools = findViewById(ResourceIds.resIdLowerK2);
			alphaTools.setVisibility(View.VISIBLE);

			AppHelper.addNewToolButton(alphaTools, IdResIds.ID_LOWER_F0, null, false, (View view) -> onInfoClick(view));
			// For this toggle button the handler reads the view's tag as a boolean; the label and
			// initial state are passed to AppHelper.
			AppHelper.addNewToolButton(alphaTools, IdResIds.ID_N0, "ON|OFF", Log.dialogEnabled, (View view) -> onDebugFaceClick(view));
			AppHelper.addNewToolButton(alphaTools, IdResIds.ID_M0, null, false, (View view) -> onSceneScaleClick(view));
			AppHelper.addNewToolButton(alphaTools, 0, "TSM|TSM", Log.toastEnabled, (View view) -> onDebugToastClick(view));
			AppHelper.addNewToolButton(alphaTools, 0, "AOp", false, (View view) -> onTestAnimClick(view));
			AppHelper.addNewToolButton(alphaTools, IdResIds.ID_Q0, null, false, (View view) -> onZoomInClick(view));
			AppHelper.addNewToolButton(alphaTools, IdResIds.ID_R0, null, false, (View view) -> onZoomOutClick(view));
			AppHelper.addNewToolButton(alphaTools, IdResIds.ID_LOWER_A0, null, false, (View view) -> onRateClick(view));
			AppHelper.addNewToolButton(alphaTools, IdResIds.ID_R, null, false, (View view) -> onSaveViewClick(view));
		} 
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
	}
	
	private void onDebugFaceClick(View v)
	{
		boolean debug = (boolean)v.getTag();
		Log.toast(activity, "Turn Dbg-Face = " + debug);
		Log.dialogEnabled = debug;
		scenePhoto.toggleDebug();
	}
	
	/**
	 * Steps to the next scene type and wraps around. Example: if the current type is scTypeNone
	 * minus 1, the next value reaches scTypeNone and is replaced with AppHelper.mode.
	 */
	private void onSceneScaleClick(View v)
	{
		int nState = scenePhoto.getSceneType()+1;
		if(nState >= AppHelper.scTypeNone)
			nState = AppHelper.mode;

		Log.toast(activity, "Tour Scale = " + AppHelper.getScTypeText(nState));
		scenePhoto.renderScene(nState);
	}
	
	private void onDebugToastClick(View v)
	{
		boolean debug = (boolean)v.getTag();
		Log.toast(activity, "Turn Dbg-Toast = " + debug);
		Log.toastEnabled = debug;
	}
	
	private void onTestAnimClick(View v)
	{
		Log.toast(activity, "Test Anim-openning!");
		scenePhoto.showRandomTransition();
	}
	
	private void onZoomInClick(View v)
	{
		scenePhoto.zoomIn();
	}
	
	private void onZoomOutClick(View v)
	{
		scenePhoto.zoomOut();
	}
	
	private void onRateClick(View v)
	{
		AppHelper.showRateShareDlg(activity, null, () -> onRateUnlocked());
	}
	
	private void onRateUnlocked()
	{
		unlockAndUpdateButton();
	}
	
	private void onInfoClick(View v)
	{
		String info = scenePhoto.toString();
		Log.alertDlg(activity, "PTour Info", info);
	}
	
	/**
	 * Captures what the view currently shows, not the full-resolution photo, and writes it under a
	 * fixed name, so each capture replaces the same file name.
	 */
	private void onSaveViewClick(View v)
	{
		Log.toast(activity, "Saved PTour_View to DCIM!");

		View photoView = findViewById(ResourceIds.resIdLowerW0);
		Bitmap bmSaved = BitmapHelper.getBitmapFromView(photoView);
		MediaHelper.saveImageGallery(bmSaved, "PTour_View.png", 100);
	}
	
	public void showClickAds()
	{
		AdsMgr.showClickAdsInsters(activity);
	}
	
	/**
	 * A new thread is started on each photo load; the UI thread is not blocked while the native
	 * work runs.
	 */
	public void startSegmentation()
	{
		// Loading mask processing 
		Log.d(TAG, "# doSegmentRemoveBgr... ");
		new Thread(() -> runSegmentation()).start();
	}

	/**
	 * Holds nativeLock for the whole run, so selectSceneItem cannot reset the scene until the mask
	 * is ready.
	 */
	private void runSegmentation()
	{
		synchronized(nativeLock)
		{
			try
			{
				// do full segmentation to mask out human !
				NativeFunc.onStartEditor(1);
				NativeFunc.procSegRemoveBgr(0, 1, 2, 1, 0);
				
				Bitmap afMask = null;
				if(useAlphaMask)
				{
					// The mask is sized to the loaded photo, which is why segmentation only starts
					// after onPhotoLoaded.
					afMask = Bitmap.createBitmap(scenePhoto.getPhotoWidth(), scenePhoto.getPhotoHeight(), Bitmap.Config.ALPHA_8);
					BeautyHelper.nativeGetPhotoMask(afMask, 2);
				}
				else
				{
					afMask = Bitmap.createBitmap(scenePhoto.getPhotoWidth(), scenePhoto.getPhotoHeight(), Bitmap.Config.ARGB_8888);
					BeautyHelper.nativeGetPhoto(afMask, 2);
				}
				
				// Called from the worker thread; the object bitmap is placed using the view's
				// current show rectangle.
				scenePhoto.setObjectBitmap(afMask, scenePhoto.getShowRect());
			} 
			catch (Exception e) 
			{
				AppUtil.handleException(e);
			}
		}
	}
	
	/**
	 * Unlocks feature 0 and gives lockButton the same background initToolButtons uses for the
	 * unlocked state; lockButton must already exist from initToolButtons.
	 */
	public void unlockAndUpdateButton()
	{
		// Unlock for Feature !
		try
		{
			AppShare.unlockFeature(0);
			lockButton.setBackgroundResource(IdResIds.ID_LOWER_Q);
		}
		catch(Exception e)
		{
			AppUtil.handleException(e);
		}
	}
	
	/**
	 * Showing flies the panel in only if the list was hidden; hiding flies it out only if the list
	 * was shown, and showDecorList then restores the container. The toggle icon is updated in both
	 * cases.
	 */
	private void setDecorPanelShown(boolean shown)
	{
		try
		{
			if(shown)
			{
				if(!decorList.isShown())
				{
					// Animate show sub-panel
					AnimLib.flyIn(decorPanel, 600, AnimLib.Direction.BOTTOM);
				}
				decorList.setVisibility(View.VISIBLE);
				panelToggleButton.setImageResource(IdResIds.ID_LOWER_O);
			}
			else
			{
				if(decorList.isShown())
				{
					// Animate hide sub-panel
					AnimLib.flyOut(decorPanel, 600, AnimLib.Direction.BOTTOM, () -> showDecorList());
					
				}
				panelToggleButton.setImageResource(IdResIds.ID_LOWER_P);
			}
		}
		catch(Exception e)
		{
			AppUtil.handleException(e);
		}
	}
	
	/**
	 * Always reveals the panel; tapping the tab that is already selected returns early without
	 * reloading its items.
	 */
	public void selectQuickTab(int index, Button tabButton)
	{
		setDecorPanelShown(true);
		if(selectedTab == tabButton)
		{
			return;
		}
		
		tabIndex = index;
		Log.d(TAG, "# doSelectQuickTab = " + tabIndex);
		if(selectedTab!=null)
		{
			selectedTab.setBackgroundResource(IdResIds.ID_C0);
		}
		
		// Styling on Selected
		selectedTab = tabButton;
		selectedTab.setBackgroundResource(IdResIds.ID_B0);
		
		new BackgroundTask()
		{
			@Override
			protected Boolean doInBackground()
			{
				// Loading decors for view
				try
				{
					// Cleared and refilled on the background thread, then handed to the adapter in
					// onDone on completion.
					itemPaths.clear();
					
					// Reads the directory of the tab chosen by tabIndex, which was set before the
					// task started.
					ResMgr.getFilePaths(tabDirs[tabIndex], itemPaths, 15);
				}
				catch(Exception e)
				{
					AppUtil.handleException(e);
				}
				return true;
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				onDone((Boolean)result);
			}
			
			@Override
			protected void onPreExecute()
			{
				DlgUtil.showLoading(activity);
			}
			
			protected void onDone(Boolean result)
			{
				DlgUtil.hideLoading();
				adapter.updateItems(itemPaths, 2);
			}
		
		}.execute(activity);
	}
	
	private void onCloseClick(View v)
	{
		finish();
	}
	
	/**
	 * Hides the save overlay so touches reach the scene again; onHidePanelClick below does the
	 * same.
	 */
	private void onHideToolsClick(View v)
	{
		showClickAds();
		saveLayout.setVisibility(View.GONE);
	}
	
	private void onHidePanelClick(View v)
	{
		showClickAds();
		saveLayout.setVisibility(View.GONE);
	}
	
	private void onShareInstagram(View v)
	{
		AppHelper.shareToInstagram(activity, savedFileName);
	}
	
	private void onSharePhoto(View v)
	{
		AppHelper.sharePhotoChooser(activity, savedFileName);
	}
	
	/**
	 * Runs on the saveAndShare background thread. drawAll first renders everything into the photo
	 * bitmap; on repeat saves the earlier gallery entry with the same name is deleted, so one file
	 * remains. Returns false if any step throws.
	 */
	public boolean savePhoto(String saveFile, int quality)
	{
		try
		{
			scenePhoto.drawAll();
			if(saveCount > 0)
			{
				// Remove old Photo first
				MediaHelper.deleteImageGallery(saveFile, null);
			}
			
			saveCount++;
			MediaHelper.saveImageGallery(scenePhoto.getPhotoBitmap(), saveFile, quality);
			savedThumb =  AppHelper.getSaveThumbBitmap(scenePhoto.getPhotoBitmap(), true);
			
			return true;
		}
		catch(Exception e)
		{
			AppUtil.handleException(e);
			return false;
		}
	}
	
	/**
	 * actionType 0 shows the save overlay, 1 opens the share chooser, and 2 shows a toast and
	 * finishes; any other value only saves.
	 */
	public void saveAndShare(int actionType)
	{
		Log.d(TAG, "# procSaveSharePhoto... ");
		
		new BackgroundTask()
		{
			@Override
			protected Boolean doInBackground()
			{
				// Saving to gallery
				boolean bSave = false;
				try
				{
					// The name is fixed on the first save and reused afterwards.
					if(savedFileName == null)
					{
						// Create new Photo with unique Time
						SimpleDateFormat fmt = new SimpleDateFormat("yyMMddHHmmss'.jpg'");
						savedFileName = "WPhoto_" + fmt.format(new Date());
					}
					
					bSave = savePhoto(savedFileName, 100);
				} 
				catch (Exception e) 
				{
					AppUtil.handleException(e);
				}
				return bSave;
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				onDone((Boolean)result);
			}
			
			@Override
			protected void onPreExecute()
			{
				DlgUtil.showLoading(activity);
			}
			
			protected void onDone(Boolean result)
			{
				DlgUtil.hideLoading();
				// Runs whether or not the save worked; edited is cleared only on success.
				scenePhoto.renderScene(-1);
				
				if (result) 
				{
					if (actionType == 0)
					{
						// Show Save-Overlay
						showSaveLayout();
					}
					else 
					if (actionType == 1)
					{
						//---- Share Photo Now -----
						AppHelper.sharePhotoChooser(activity, savedFileName);
					}
					else
					if (actionType == 2)
					{
						// Just Save Photo and No Call Goto-Share !
						DlgUtil.showToast(activity, activity.getString(ResourceIdTable.resourceIdC0));
						finish();
					}
					
					edited = false;
					scenePhoto.refresh();
				}
			}
		
		}.execute(activity);
	}
	
	/**
	 * With a Uri, CropMaker reads the photo from it; with null, the current scene bitmap is handed
	 * over through CropMaker's static setter.
	 */
	public void openCrop(Uri photoUri)
	{
		try
		{
			Intent intentCrop = new Intent(PTourMaker.this, CropMaker.class);
			intentCrop.putExtra("ShowTitle", getString(ResourceIdTable.resourceIdLowerV2));
			intentCrop.putExtra("HasSkip", true);
			intentCrop.putExtra("ShowTool", 3);
			if(photoUri!=null)
				intentCrop.setData(photoUri);
			else
			{
				CropMaker.setPhoto(scenePhoto.getPhotoBitmap());
			}
			cropLauncher.launch(intentCrop);
		}
		catch(Exception e)
		{
			AppUtil.handleException(e);
		}
	}
	
	/**
	 * tabIndex -1 means no preset tab. For scenes (type 8) the extras depend on whether a scene
	 * exists: without one the pick is marked as required; with one a gallery option is offered.
	 */
	public void openDecorPicker(int decoType, int tabIndex, boolean hasNone)
	{
		try
		{
			Intent intentPicker = new Intent(PTourMaker.this, DecorPicker.class);
			intentPicker.putExtra("DecoType", decoType);
			intentPicker.putExtra("HasNone", hasNone);
			intentPicker.putExtra("TabIdx", tabIndex);
			if(decoType == 8)
			{
				intentPicker.putExtra("DecoTitle", getString(ResourceIdTable.resourceIdLowerY2));
						
				if(!scenePhoto.hasScene())
				{
					intentPicker.putExtra("DecoIcon", IdResIds.ID_LOWER_D0);
					intentPicker.putExtra("DecoMust", true);
				}
				else
				{
					intentPicker.putExtra("HasGallery", true);
				}
			}
			
			decorLauncher.launch(intentPicker);
		}
		catch(Exception e)
		{
			AppUtil.handleException(e);
		}
	}
	
	public void openGallery()
	{
		try
		{
			AppHelper.openGalleryPicker(galleryLauncher);
		}
		catch(Exception e)
		{
			AppUtil.handleException(e);
		}
	}
	
	private void hidePanel()
	{
		setDecorPanelShown(false);
	}
	
	private void hidePanelDelayed()
	{
		setDecorPanelShown(false);
	}
	
	private void hidePanelAfterDelay()
	{
		setDecorPanelShown(false);
	}
	
	private void hidePanelAfterSelect()
	{
		setDecorPanelShown(false);
	}
	
	/**
	 * A modal dialog that outside touches cannot dismiss. The button held in discardBtn calls
	 * saveAndShare(2), which saves and then finishes; exitBtn finishes without saving; the save
	 * button is hidden.
	 */
	public void showAskSaveDialog()
	{
		try
		{
			final Dialog dialog = new Dialog(PTourMaker.this, ExtraResourceIdTable.resourceId);
			dialog.setContentView(ResIdsPrimary.resIdC);
			dialog.setCanceledOnTouchOutside(false);

			TextView header = dialog.findViewById(ResourceIds.resIdS1);
			header.setText(ResourceIdTable.resourceIdI);
			ImageView imageIcon = dialog.findViewById(ResourceIds.resIdS0);
			imageIcon.setImageResource(IdResIds.ID_LOWER_Y);
			TextView message = dialog.findViewById(ResourceIds.resIdI1);
			message.setText(ResourceIdTable.resourceIdH);
			Button cancelBtn = dialog.findViewById(ResourceIds.resIdB);
			cancelBtn.setOnClickListener(v -> dialog.dismiss());
		
			Button discardBtn = dialog.findViewById(ResourceIds.resIdLowerB0);
			discardBtn.setText(ResourceIdTable.resourceIdLowerB2);
			discardBtn.setOnClickListener(v -> onAskSaveDiscard(dialog, v));
			Button exitBtn = dialog.findViewById(ResourceIds.resIdLowerA0);
			exitBtn.setOnClickListener(v -> onAskSaveExit(dialog, v));
		
			Button saveBtn = dialog.findViewById(ResourceIds.resIdLowerW);
			saveBtn.setVisibility(View.GONE);
		
			dialog.show();
		} 
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
	}
	
	private void onAskSaveDiscard(Dialog dialog, View v)
	{
		dialog.dismiss();
		saveAndShare(2);
	}
	
	private void onAskSaveExit(Dialog dialog, View v)
	{
		dialog.dismiss();
		finish();
	}
	
	/**
	 * Back always counts as handled: it first closes an open quick list, without the fly-out used
	 * by setDecorPanelShown, then asks about unsaved edits, and otherwise finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK )
		{
			if(decorList != null && decorList.getVisibility() == View.VISIBLE)
			{
				decorList.setVisibility(View.GONE);	
				panelToggleButton.setImageResource(IdResIds.ID_LOWER_P);
			}
			else
			if(edited)
			{
				showAskSaveDialog();
			}
			else
				finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Ads resume only once the scene view reports it is ready.
	 */
	@Override
	protected void onResume()
	{	
		super.onResume();
		try
		{
			// Resume ads once the scene is ready
			if(scenePhoto.isReady())
			{
				AdsMgr.onAdsResume(this, null, null);
			}
		} 
		catch (Exception e) 
		{
			AppUtil.handleException(e);
		}
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent e) 
	{
		try
		{
			// ACTION_MASK removes the pointer index bits, so a second finger's ACTION_POINTER_DOWN
			// matches its case.
			switch	(e.getAction() & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
				{
					touchMoved = false;
					
					// Any new touch collapses the quick list.
					if(decorList.isShown())
					{
						setDecorPanelShown(false);
					}
					break;
				}

				case MotionEvent.ACTION_POINTER_DOWN:
				{
					touchMoved = true;
					break;
				}
			}

			
			// Touch Input here;
			if(!saveLayout.isShown() )
			{
				scenePhoto.handleTouch(e);
				if(scenePhoto.isStickTuning())
				{
					// Prevent anim-tick while Tuning ...
					markAnimTime();
				}
			}
		} 
		catch (Exception ex) 
		{
			AppUtil.handleException(ex);
		}
		return super.onTouchEvent(e);
	}
	
	/**
	 * Any earlier timer is cancelled first, so repeated calls leave only one timer running.
	 */
	private void startAnimTimer()
	{
		Log.toast(activity, "# startAnimStickPeriod...");
		
		if(animTimer!=null)
			animTimer.cancel();
		
		animTimer = new TimerTask(2615);
		animTimer.schedule(700, () -> checkAnimTick());
	}
	
	private void stopAnimTimer()
	{
		if(animTimer!=null)
			animTimer.cancel();
	}
	
	/**
	 * Builds the quick decor list and up to three tabs: the first tabs show categories directly,
	 * and the last "..." tab opens the full picker.
	 */
	private void initQuickTabs()
	{ 
		try
		{
			decorPanel = findViewById(ResourceIds.resIdLowerL1);
			toolPanel = findViewById(ResourceIds.resIdLowerM1);
			ViewGroup tabGroup = findViewById(ResourceIds.resIdLowerV1);
			
			// Five cells per row. Example: a 1080 px screen where dp2Px(10) is 30 gives (1080 -
			// 30) / 5 = 210 px per cell.
			cellWidth = (AppUtil.screenWidth - AppUtil.dp2Px(10))/5;
			cellHeight = cellWidth;
			
			decorList = findViewById(ResourceIds.resIdLowerO1);
			adapter = new DQuickAdapter(activity, cellWidth, cellHeight, new DQuickAdapter.ItemListener() 
			{
				private void selectItem(int viewPos)
				{
					// Got click Selection
					selectDecorItem(viewPos);
				}
				
				@Override
				public void onItemClick(int viewPos, View view)
				{
					selectItem(viewPos);
				}
				
				@Override
				public void onItemLongClick(int viewPos, View view)
				{
					if(AppMain.isBetaVersion() && Log.enabled)
					{
						// Log Dialog for details...
						String msg = String.format("Cell Sz: %dx%d", cellWidth, cellHeight);
						Object tagHolder = view.getTag();
						if(tagHolder!=null && tagHolder instanceof DQuickAdapter.ItemViewHolder)
						{
							DQuickAdapter.ItemViewHolder qHolder = (DQuickAdapter.ItemViewHolder)tagHolder;
							Bitmap bmUser = ((BitmapDrawable)qHolder.image.getDrawable()).getBitmap();
							msg +="\nItemPath: " + (String)itemPaths.get(viewPos);
							msg +="\n Sampler: " + 2;
							msg +="\n ThumbSz: " + new Size(bmUser.getWidth(), bmUser.getHeight());
							msg +="\n Format: " + bmUser.getConfig();
						}
						
						Log.alertDlg(activity, "Decor Item", msg, ()-> selectItem(viewPos) );
					}
				}
			});
			
			decorList.setAdapter(adapter);
			DQuickAdapter.setQuickLayout(decorList);
			
			// Toggle button for the decor panel
			panelToggleButton = findViewById(ResourceIds.resIdLowerD0);
			panelToggleButton.setOnClickListener(v -> onPanelToggleClick(v));
			
			// Filling Tabs for sub-categories
			String[] decoTabs = DecorMgr.getTabs(2, false);
			// This local holds the directories for every category, while only the first leftCount
			// of them are copied into the field this.tabDirs.
			String[] tabDirs = DecorMgr.getTabs(2, true);
			int tabs = (decoTabs!=null ? decoTabs.length : 0);

			// Example: 5 categories give min(3, 6) = 3 tabs, two quick tabs plus "..."; 0
			// categories give 1 tab, only "...".
			tabCount = Math.min(3, tabs+1);
			tabNames = new String[tabCount];
			this.tabDirs = new String[tabCount];

			// Right most tab opens the full decor picker
			tabNames[tabCount-1] = "...";
			int leftCount = tabCount-1;
			for(int i=0; i<leftCount; i++)
			{
				tabNames[i] = decoTabs[i];
				this.tabDirs[i] = tabDirs[i];
			}
			// When there is no quick tab, the value -1 matches no index, so no tab is preselected.
			int randSelect = leftCount > 0 ? AppUtil.randInt(leftCount) : -1;

			int defaultBg = Color.rgb(91, 91, 91);
			int highBg = Color.rgb(18, 110, 182);
			
			for(int i=0; i<tabCount; i++)
			{
				int tabColor = (i==0 ? highBg : defaultBg);
				View.OnClickListener listener = new TourClickListener(this, i, leftCount, tabs, tabGroup);
				Button tabButton = AppHelper.addQuickTabButton(tabGroup, tabNames[i], tabColor, listener);
				
				// Random Select !
				if(i==randSelect)
				{
					// Loads the chosen tab's items right away, while the tabs are still being
					// built.
					selectQuickTab(i, tabButton);
				}
				else
				// Special style for last tab !
				if(i == tabCount-1)
				{
					ViewGroup.LayoutParams vle = tabButton.getLayoutParams();
					vle.width = AppUtil.dp2Px(30);
					tabButton.setLayoutParams(vle);
					tabButton.setBackgroundResource(IdResIds.ID_LOWER_Z);
				}
			}
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
	}
	
	/**
	 * Static entry point that forwards a tab click to the private handler of the given host.
	 */
	public static void handleTabClick(PTourMaker host, int clickPos, int leftCount, int tabCount, ViewGroup tabGroup, View tabButton)
	{
		host.onTabClick(clickPos, leftCount, tabCount, tabGroup, tabButton);
	}
	
	private void onTabClick(int clickPos, int leftCount, int tabCount, ViewGroup tabGroup, View tabButton)
	{
		// The last tab is detected with the field tabCount; the tabCount parameter is a separate
		// count used only to pick the picker's start tab.
		if(clickPos == this.tabCount-1)
		{
			int resId = 2;
			int oldTabIdx = tabCount;
			int oldIndex = leftCount;
			// Example: leftCount 2 and tabCount 5 give 2 + AppUtil.randInt(3); if tabCount is not
			// above leftCount, the picker opens at index leftCount.
			if(oldTabIdx > leftCount)
			{
				// Open the picker on a random tab that has no quick tab
				oldIndex = leftCount + AppUtil.randInt(oldTabIdx - leftCount);
			}
			
			openDecorPicker(resId, oldIndex, false);
			tabGroup.postDelayed(() -> hidePanelAfterSelect(), 500);
		}
		else
		{
			selectQuickTab(clickPos, (Button)tabButton);
		}
	}
	
	/**
	 * Adds the move toggle, trim, and scale up/down buttons with a 10 dp step; the scale-down
	 * button doubles as lockButton, and its background shows whether feature 0 is locked.
	 */
	private void initToolButtons()
	{
		try
		{
			toolGroup = findViewById(ResourceIds.resIdLowerN1);
			toolGroup.setVisibility(View.VISIBLE);
			
			AppHelper.addNewToolButton(toolGroup, IdResIds.ID_O0, "ON|OFF", false, (View v) -> onMoveToggle(v));
			AppHelper.addNewToolButton(toolGroup, IdResIds.ID_P0, null, false, (View v) -> onTrimClick(v));
			float delta = AppUtil.dp2Px(10);
			AppHelper.addNewToolButton(toolGroup, IdResIds.ID_Q0, null, false, (View v) -> onScaleUp(delta, v));
			lockButton = AppHelper.addNewToolButton(toolGroup, IdResIds.ID_R0, null, false, (View v) -> onScaleDown(delta, v));
			int nRId = IdResIds.ID_LOWER_Q;
			if(AppShare.isFeatureLock(0))
			{
				nRId = IdResIds.ID_LOWER_S;
			}
			lockButton.setBackgroundResource(nRId);
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
	}
	
	private void onMoveToggle(View v)
	{
		boolean enable = (boolean)v.getTag();
		Log.toast(activity, "Moving state = " + enable);
		scenePhoto.setObjectMode(enable ? 1 : 0);
	}
	
	private void onTrimClick(View v)
	{
		scenePhoto.cycleSceneScale();
	}
	
	/**
	 * In edit mode the object grows by delta pixels; otherwise the view zooms in.
	 */
	private void onScaleUp(float delta, View v)
	{
		if(scenePhoto.isEditMode())
		{
			scenePhoto.setObjectScale(delta);
		}
		else
		{
			scenePhoto.zoomIn();
		}
	}
	
	/**
	 * While feature 0 is locked, a rate/share dialog appears instead, and scaling does not happen
	 * on that tap.
	 */
	private void onScaleDown(float delta, View v)
	{
		if(AppShare.isFeatureLock(0))
		{
			AppHelper.showRateShareDlg(activity, null, () -> unlockDone());
			return;
		}
		
		if(scenePhoto.isEditMode())
		{
			scenePhoto.setObjectScale(-delta);
		}
		else
		{
			scenePhoto.zoomOut();
		}
	}
	
	private void unlockDone()
	{
		// Called when the feature is unlocked
		unlockAndUpdateButton();
	}
	
	/**
	 * Wires the save overlay's buttons; the share-tags text is cleared and one button is hidden.
	 */
	public void initTopButtons()
	{
		ImageButton hideToolButton = findViewById(ResourceIds.resIdLowerN0);
		hideToolButton.setOnClickListener(v -> onHideToolsClick(v));
		ImageButton closeButton = findViewById(ResourceIds.resIdLowerQ0);
		closeButton.setOnClickListener(v -> onCloseClick(v));
		ImageButton hidePanelButton = findViewById(ResourceIds.resIdLowerO0);
		hidePanelButton.setOnClickListener(v -> onHidePanelClick(v));
		
		EditText shareTags = findViewById(ResourceIds.resIdA0);
		shareTags.setText("");
		
		Button bestieCam = findViewById(ResourceIds.resIdLowerP0);
		bestieCam.setVisibility(View.GONE);
		
		Button shareInstagram = findViewById(ResourceIds.resIdLowerR0);
		shareInstagram.setOnClickListener(v -> onShareInstagram(v));
		Button sharePhoto = findViewById(ResourceIds.resIdLowerS0);
		sharePhoto.setOnClickListener(v -> onSharePhoto(v));
	}
	
	/**
	 * Fills the overlay with the album text and file name, then shows a dialog with the thumbnail
	 * and a native ad.
	 */
	public void showSaveLayout()
	{
		try
		{
			TextView info1 = findViewById(ResourceIds.resIdQ1);
			info1.setText("Album: /DCIM/BestieCam");
			TextView info2 = findViewById(ResourceIds.resIdP1);
			info2.setText(savedFileName);
			saveLayout.setVisibility(View.VISIBLE);
			
			final Dialog dialog = new Dialog(PTourMaker.this, ExtraResourceIdTable.resourceId);
			dialog.setContentView(ResIdsPrimary.resIdD);
			dialog.setCancelable(false);
			
			ImageView saveThumb = dialog.findViewById(ResourceIds.resIdT0);
			saveThumb.setVisibility(View.VISIBLE);
			saveThumb.setImageBitmap(savedThumb);
			
			TextView infoNote = dialog.findViewById(ResourceIds.resIdI1);
			infoNote.setText(ResourceIdTable.resourceIdB0);
			
			Button closeBtn = dialog.findViewById(ResourceIds.resIdLowerO);
			closeBtn.setText(ResourceIdTable.resourceIdM1);
			closeBtn.setVisibility(View.GONE);
			closeBtn.setOnClickListener(v -> dialog.dismiss());
			// After SAVE_VIEW_DURATION the close button appears and the dialog becomes cancelable,
			// so the user cannot leave it during that time.
			closeBtn.postDelayed(() -> { dialog.setCancelable(true); closeBtn.setVisibility(View.VISIBLE); }, SAVE_VIEW_DURATION);
			
			// Native Ads
			ViewGroup adsLayout = dialog.findViewById(ResourceIds.resIdLowerK);
			AdsMgr.showAdsNative(activity, adsLayout);
			
			dialog.show();
		}
		catch(Exception e)
		{
			AppUtil.handleException(e);
		}
	}
}
