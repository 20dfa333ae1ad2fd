/*
 * Shows a screen of promoted apps, one row each with an icon, a title, an optional NEW badge and
 * an Install or Open button. onCreate sets the layout, stores the activity reference, wires taps
 * that close the screen and starts fetchMoreApps. That background task downloads the list and
 * decodes each icon off the UI thread, then hides the loading dialog and hands the list to
 * loadApps. loadApps substitutes a news feed entry or built-in entries when nothing came back, and
 * adds one row per entry via createAppView. The activity field must be set before fetchMoreApps
 * runs, because the task and dialogs receive it.
 */
package com.prinotra.android.BestieCam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BackgroundTask;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.LibNet;
import com.prinotra.android.BestieCam.libapi.MediaHelper;
import com.prinotra.android.BestieCam.libapi.MoreAppInfo;
import com.prinotra.android.BestieCam.libapi.NewsMgr;

import java.util.ArrayList;
import java.util.List;

public class MoreApps extends AppCompatActivity {

	// variables
	private MoreApps activity = null;

	public MoreApps() {
	}

	/**
	 * Builds one horizontal row for an entry and returns it, or returns null if any step throws.
	 */
	private LinearLayout createAppView(int index, final MoreAppInfo info) {
		LinearLayout parent = null;
		Bitmap icon = null;
		int width = 0, height = 0;
		float textSize = 0;

		try {
			parent = new LinearLayout(this);
			parent.setOrientation(LinearLayout.HORIZONTAL);

			LayoutParams params = new LinearLayout.LayoutParams(
			        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// Each row gets a 3dp margin on every side, converted to pixels for the current screen
			// density.
			int dp = AppUtil.dp2Px(3.0f);
			params.setMargins(dp, dp, dp, dp);
			parent.setGravity(Gravity.CENTER);
			parent.setLayoutParams(params);

			parent.setBackgroundResource(Drawables.resIdRowBackground);

			dp = AppUtil.dp2Px(5.0f);
			parent.setPadding(dp, dp, 0, dp);

			// The icon is a 40dp square, and FIT_XY stretches any source image to exactly that
			// size.
			dp = AppUtil.dp2Px(40.0f);
			width = height = dp;

			icon = info.iconBitmap;

			// icon
			ImageView icv = new ImageView(this);
			params = new LinearLayout.LayoutParams(width, height);
			params.setMargins(3, 3, 3, 3);
			icv.setLayoutParams(params);
			icv.setScaleType(ScaleType.FIT_XY);
			// A downloaded bitmap takes priority; otherwise iconResId is used, where -1 means no
			// icon and falls back to the default drawable.
			if (icon != null) {
				icv.setImageBitmap(icon);
			} else {
				icv.setImageResource((info.iconResId == -1 ? Drawables.resIdDefaultIcon
				        : info.iconResId));
			}
			parent.addView(icv);

			// right side
			textSize = getResources().getDimension(Dimens.resIdTitleText);

			// Weight 1 lets the title take whatever width remains between the icon and the
			// fixed-size button.
			params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,
			        (float)1);
			params.setMargins(3, 3, 3, 3);

			// texts
			TextView tv = new TextView(this);
			tv.setLayoutParams(params);
			tv.setTextColor(Color.BLUE);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tv.setText(info.title);
			parent.addView(tv);

			// new
			if (info.badge.startsWith("NEW")) {
				ImageView bv = new ImageView(this);
				// The badge is sized in raw pixels, unlike the dp-based sizes used elsewhere in
				// the row.
				params = new LinearLayout.LayoutParams(50, 50);
				params.setMargins(3, 3, 3, 3);
				bv.setLayoutParams(params);
				bv.setScaleType(ScaleType.FIT_XY);
				bv.setImageResource(Drawables.resIdNewBadge);
				parent.addView(bv);
			}

			// button
			textSize = getResources().getDimension(Dimens.resIdButtonText);
			params = new LinearLayout.LayoutParams(AppUtil.dp2Px(80.0f), AppUtil.dp2Px(35.0f));
			params.setMargins(3, 3, AppUtil.dp2Px(5.0f), 3);
			Button button = new Button(this);
			button.setLayoutParams(params);
			button.setTextColor(Color.BLACK);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			button.setBackgroundResource(Drawables.resIdButtonBackground);
			// Installed state is checked once, when the row is built: a missing package gives an
			// Install button that opens the store, and an installed one gives an Open button.
			if (false == AppUtil.isAppInstalled(activity, info.packageName)) {
				button.setText(Strings.resIdInstall);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onInstallClick(info, v);
					}
				});
			} else {
				button.setText(Strings.resIdOpen);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onOpenClick(info, v);
					}
				});
			}
			parent.addView(button);

			return parent;

		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		return null;
	}

	/**
	 * Builds the rows from a raw list of MoreAppInfo. A null or empty list is replaced by the next
	 * news feed entry, or by two built-in entries if the feed has none.
	 */
	private void loadApps(List list) {
		try {
			if (list == null || list.size() <= 0) {
				list = new ArrayList<MoreAppInfo>();
				MoreAppInfo info = null;

				info = NewsMgr.getNextFeeds();
				if (info == null) {
					info = new MoreAppInfo();
					info.title = "PhotoWonder - Collage Maker";
					info.badge = "PHOTO";
					info.packageName = "com.prinotra.android.YubiCollage";
					info.version = "4.2.4";
					info.storeUrl = "market://details?id=com.prinotra.android.YubiCollage";
					info.iconResId = Drawables.resIdCollageIcon;
					list.add(info);

					info = new MoreAppInfo();
					info.title = "YouFace Makeup - Makeover Studio";
					info.badge = "PHOTO";
					info.packageName = "com.prinotra.android.YouFace";
					info.version = "3.1.4";
					info.storeUrl = "market://details?id=com.prinotra.android.YouFace";
					info.iconResId = Drawables.resIdYouFaceIcon;
				}
				list.add(info);
			}

			// Each row is inserted at position i, so the rows keep list order and sit ahead of any
			// children the container already has.
			LinearLayout container = (LinearLayout)findViewById(ViewIds.resIdAppList);
			for (int i = 0; i < list.size(); i++) {
				MoreAppInfo app = (MoreAppInfo)list.get(i);
				container.addView(createAppView(i, app), i);
			}

		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	private void onContainerClick(View v) {
		finish();
	}

	private void onCloseClick(View v) {
		finish();
	}

	private void onInstallClick(final MoreAppInfo info, View v) {
		AppHelper.openPlayStore(activity, info.packageName);
	}

	/**
	 * getLaunchIntentForPackage returns null when the package is missing or has no launcher
	 * activity; in that case the store page opens instead.
	 */
	private void onOpenClick(final MoreAppInfo info, View v) {
		Intent intent = getPackageManager().getLaunchIntentForPackage(info.packageName);
		if (intent != null) {
			startActivity(intent);
		} else {
			AppHelper.openPlayStore(activity, info.packageName);
		}
	}

	/**
	 * appList is a field of the task, so the list produced on the background thread is still
	 * available in onResult on the UI thread.
	 */
	public void fetchMoreApps() {
		new BackgroundTask() {
			List appList = null;

			@Override
			protected void onPostExecute(Object got) {
				Boolean result = (Boolean)got;
				onResult(result);
			}

			@Override
			protected void onPreExecute() {
				DlgUtil.showLoading(activity);
			}

			@Override
			protected Boolean doInBackground() {
				Boolean result = false;
				try {
					appList = LibNet.doGetMoreApps(MediaHelper.dataPath + "downloads/");

					// load icon
					for (int i = 0; i < appList.size(); i++) {
						MoreAppInfo info = (MoreAppInfo)appList.get(i);
						// Icons are decoded in the background, so building a row only attaches a
						// bitmap that is already in memory.
						info.iconBitmap = BitmapHelper.decodeBitmapFromFile(info.iconUrl, 2);
					}

					result = true;

				} catch (Exception e) {
					AppUtil.handleException(e);
				}
				return result;
			}

			protected void onResult(Boolean result) {
				// loadApps runs whatever the result. A failed download leaves appList null, and
				// loadApps then uses its fallback entries.
				DlgUtil.hideLoading();
				loadApps(appList);
			}
		}.execute(activity);
	}

	/**
	 * Tapping anywhere on the root view or pressing the close button finishes the activity.
	 */
	public void setupListeners() {

		// setup clicks
		ViewGroup vg = (ViewGroup)findViewById(ViewIds.resIdRoot);
		vg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onContainerClick(v);
			}
		});

		Button b = (Button)this.findViewById(ViewIds.resIdClose);
		b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onCloseClick(v);
			}
		});
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before setupListeners and fetchMoreApps, because both look up
		// views by id, and activity must be set before the fetch starts.
		super.onCreate(savedInstanceState);
		setContentView(Layouts.resIdMoreApps);
		activity = this;
		setupListeners();

		fetchMoreApps();

		AdsMgr.onAdsCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
