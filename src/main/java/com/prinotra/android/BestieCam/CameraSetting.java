/*
 * An activity with three on/off switches for the camera, each backed by an integer preference,
 * plus a back button that closes the screen. For each switch, initLayout reads the stored value to
 * pick the on or off icon, and a click handler flips the value, saves it and swaps the icon. Ads
 * are set up once in onCreate and refreshed in onResume against a content area looked up in the
 * layout.
 */
package com.prinotra.android.BestieCam;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.PrefSave;

public class CameraSetting extends AppCompatActivity {
	protected final String tag = "AppAbout";
	protected CameraSetting instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResIdsPrimary.resIdJ);
		instance = this;

		// initLayout calls findViewById, so it must run after setContentView; otherwise every
		// lookup returns null.
		initLayout();

		//load ads
		AdsMgr.onAdsCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		//load ads
		View contentArea = this.findViewById(ResourceIds.resIdLowerJ);
		// The container is looked up again on each resume and passed to AdsMgr with a null third
		// argument.
		AdsMgr.onAdsResume(this, (ViewGroup)contentArea, null);
	}


	/**
	 * set up the setting buttons and their toggle handlers
	 */
	public void initLayout(){
		// An exception thrown anywhere in here, such as a null button from a missing view, skips
		// the remaining setup, so any buttons after that point stay unwired.
		try {
			final CameraSetting currentObj = this;

			//set back event
			ImageButton backButton = (ImageButton)findViewById(ResourceIds.resIdLowerP);
			backButton.setOnClickListener(view -> currentObj.onBackClicked(view));

			//set sound on/off button
			int soundActive = PrefSave.getInt("Camera_Sound_Active", 1);
			ImageButton soundButton = (ImageButton)findViewById(ResourceIds.resIdLowerZ);
			int soundButtonBgId = soundActive > 0? IdResIds.iconOn: IdResIds.iconOff;
			soundButton.setBackgroundResource(soundButtonBgId);
			soundButton.setOnClickListener(view -> {
                try {
					// The value is read again on each click rather than kept in a field, so the
					// icon always follows the stored preference; 1 becomes 0, and any other value,
					// including 0, becomes 1.
					int swapSound = PrefSave.getInt("Camera_Sound_Active", 1);
					swapSound = swapSound == 1? 0: 1;
					PrefSave.setInt("Camera_Sound_Active", swapSound);
					int soundButtonBgId1 = swapSound > 0? IdResIds.iconOn: IdResIds.iconOff;
					soundButton.setBackgroundResource(soundButtonBgId1);
				} catch (Exception ex) {
					AppUtil.handleException(ex);
				}
			});

			//set camera grid on/off
			int gridActive = PrefSave.getInt("Camera_Show_Grid", 0);
			ImageButton gridButton = (ImageButton)findViewById(ResourceIds.resIdLowerY);
			int gridButtonBgId = gridActive > 0? IdResIds.iconOn: IdResIds.iconOff;
			gridButton.setBackgroundResource(gridButtonBgId);
			gridButton.setOnClickListener(view -> {
                try {
					int swapGrid = PrefSave.getInt("Camera_Show_Grid", 0);
					swapGrid = swapGrid == 1? 0: 1;
					PrefSave.setInt("Camera_Show_Grid", swapGrid);
					int gridButtonBgId1 = swapGrid > 0? IdResIds.iconOn: IdResIds.iconOff;
					gridButton.setBackgroundResource(gridButtonBgId1);
				} catch (Exception ex) {
					AppUtil.handleException(ex);
				}
			});

			//set swipe gesture on/off
			int swipeActive = PrefSave.getInt("Camera_Swipe_Active", 1);
			ImageButton swipeButton = (ImageButton)findViewById(ResourceIds.resIdA);
			int swipeButtonBgId = swipeActive > 0? IdResIds.iconOn: IdResIds.iconOff;
			swipeButton.setBackgroundResource(swipeButtonBgId);
			swipeButton.setOnClickListener(view -> {
                try {
					int swapSwipe = PrefSave.getInt("Camera_Swipe_Active", 1);
					swapSwipe = swapSwipe == 1 ? 0 : 1;
					PrefSave.setInt("Camera_Swipe_Active", swapSwipe);
					int swipeButtonBgId1 = swapSwipe > 0 ? IdResIds.iconOn : IdResIds.iconOff;
					swipeButton.setBackgroundResource(swipeButtonBgId1);
				} catch (Exception ex) {
					AppUtil.handleException(ex);
				}
			});
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	/**
	 * Closing the activity is all the back button does; the switches have already saved their
	 * values on each click.
	 */
	private void onBackClicked(View view) {
		finish();
	}

}
