/*
 * An options screen: onCreate sets the layout, points the activity field at itself, wires every
 * row in initLayout and only then registers with the ads manager, while onPause and onResume pass
 * the ad container to the ads manager so ads follow the screen's lifecycle. Two switches each flip
 * an integer preference and redraw an on/off image; the high-resolution switch also copies its
 * value into a static field of AppMain. The other rows close the screen, open help, rating,
 * support email, About, legal and privacy pages, and beta builds add a debug dialog that flips
 * static flags in BeautyCamera and Log.
 */
package com.prinotra.android.BestieCam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.PrefSave;

public class AppOptions extends AppCompatActivity
{
    protected final String tag = "AppOptions";

    /**
     * Set in onCreate before initLayout runs, so every click handler and the debug dialog can use
     * it as their Context; it is null before onCreate.
     */
    protected AppOptions activity = null;

    @Override
    protected void onCreate(Bundle savedState)
    {   // called by the system when the activity is first created
        super.onCreate(savedState);

        // The layout must be set before initLayout, because every findViewById there searches this
        // content view; without it the lookups return null and the first setOnClickListener
        // throws.
        setContentView(ResIdsPrimary.layoutAppOptions);

        activity = this;

        initLayout();

        AdsMgr.onAdsCreate(this);
    }

    @Override
    protected void onPause()
    {   // called by the system when this activity was paused
        super.onPause();

        // The ad container is looked up again on each pause and resume rather than kept in a
        // field.
        ViewGroup adsLayout = (ViewGroup) findViewById(ResourceIds.adsLayout);

        AdsMgr.onAdsPause(activity, adsLayout);
    }

    @Override
    protected void onResume()
    {   // called by the system when this activity was resumed
        super.onResume();

        ViewGroup adsLayout = (ViewGroup) findViewById(ResourceIds.adsLayout);

        AdsMgr.onAdsResume(this, adsLayout, null);
    }

    public void initLayout()
    {
	    // One try wraps all the wiring, so an exception on any row stops every row after it from
	    // being wired; the exception goes to AppUtil.handleException.
	    try
	    {
            ViewGroup viewBack = (ViewGroup) findViewById(ResourceIds.viewBack);

            viewBack.setOnClickListener(v -> onBackClicked(v));

            Button btnClose = (Button) findViewById(ResourceIds.btnClose);

            btnClose.setOnClickListener(v -> onCloseClicked(v));

            // A missing preference counts as 1, so on first run the switch shows on; any positive
            // stored value also shows on.
            int nShowHomepage = PrefSave.getInt("App_Show_Homepage", 1);

            ImageButton switchShowHomepage = (ImageButton) findViewById(ResourceIds.switchShowHomepage);

            switchShowHomepage.setBackgroundResource(nShowHomepage > 0? IdResIds.resIdOn: IdResIds.resIdOff);

            switchShowHomepage.setOnClickListener(v ->
            {
	            try
	            {
                    // The stored value is read again on each click instead of using nShowHomepage
                    // from layout time, so each tap flips whatever was last saved: 1 saves 0 and
                    // shows the off image, the next tap reads 0 and saves 1; any stored value
                    // other than 1 becomes 1.
                    int nCurrent = PrefSave.getInt("App_Show_Homepage", 1);

                    String newValue = (nCurrent == 1)? "0": "1";

                    PrefSave.setInt("App_Show_Homepage", (newValue == "1")? 1: 0);

                    switchShowHomepage.setBackgroundResource((newValue == "1")? IdResIds.resIdOn: IdResIds.resIdOff);
		        }
	            catch (Exception ex) { AppUtil.handleException(ex); }
            });

            int nBeautyHighRes = PrefSave.getInt("BeautyImage_HighRes", 1);

            ImageButton switchBeautyHighRes = (ImageButton) findViewById(ResourceIds.switchBeautyHighRes);

            switchBeautyHighRes.setBackgroundResource(nBeautyHighRes > 0? IdResIds.resIdOn: IdResIds.resIdOff);

            switchBeautyHighRes.setOnClickListener(v ->
            {
	            try
	            {
                    int nCurrent = PrefSave.getInt("BeautyImage_HighRes", 1);

                    String newValue = (nCurrent == 1)? "0": "1";

                    // The static field is set before saving, so code that reads
                    // AppMain.beautyHighRes sees the new value at once; the saved value and the
                    // switch image both come from this field.
                    AppMain.beautyHighRes = (newValue == "1")? 1: 0;

                    PrefSave.setInt("BeautyImage_HighRes", AppMain.beautyHighRes);

                    switchBeautyHighRes.setBackgroundResource(AppMain.beautyHighRes > 0? IdResIds.resIdOn: IdResIds.resIdOff);

                    // The explanation dialog appears only when the switch is turned on, not when
                    // it is turned off.
                    if (AppMain.beautyHighRes > 0)
                    {
                        String msg = this.getString(StringIds.msgImageHighRes);

                        DlgUtil.showMsgDlg(activity, "Image high resolution", msg);
		            }
		        }
	            catch (Exception ex) { AppUtil.handleException(ex); }
            });

            ViewGroup helpItemFacebookFan = (ViewGroup) findViewById(ResourceIds.helpItemFacebookFan);

            helpItemFacebookFan.setOnClickListener(v -> onFacebookLikeClicked(v));

            ViewGroup helpItemAbout = (ViewGroup) findViewById(ResourceIds.helpItemAbout);

            helpItemAbout.setOnClickListener(v -> onAboutClicked(v));

            ViewGroup helpItemHelpManual = (ViewGroup) findViewById(ResourceIds.helpItemHelpManual);

            helpItemHelpManual.setOnClickListener(v -> openHelpManual(v));

            ViewGroup helpItemRate = (ViewGroup) findViewById(ResourceIds.helpItemRate);

            helpItemRate.setOnClickListener(v -> rateApp(v));

            ViewGroup helpItemEmail = (ViewGroup) findViewById(ResourceIds.helpItemEmail);

            helpItemEmail.setOnClickListener(v -> sendSupportEmail(v));

            ViewGroup helpItemLegal = (ViewGroup) findViewById(ResourceIds.helpItemLegal);

            helpItemLegal.setOnClickListener(v -> openLegalNotices(v));

            ViewGroup helpItemPrivacyPolicy = (ViewGroup) findViewById(ResourceIds.helpItemPrivacyPolicy);

            helpItemPrivacyPolicy.setOnClickListener(v -> openPrivacyPolicy(v));

            // debug options are only offered in beta builds
            if (AppMain.isBetaVersion())
            {
                View helpItemDebug = findViewById(ResourceIds.helpItemDebug);

                helpItemDebug.setOnClickListener(v -> onDebugClicked(v));

                helpItemDebug.setVisibility(View.VISIBLE);
            }
        }
	    catch (Exception ex) { AppUtil.handleException(ex); }
    }

    /**
     * The back row and the Close button both just finish this activity.
     */
    private void onBackClicked(View v)
    {
        finish();
    }

    private void onCloseClicked(View v)
    {
        finish();
    }

    private void onFacebookLikeClicked(View v)
    {
        AppHelper.showFacebookLike(activity);
    }

    private void onDebugClicked(View v)
    {
        showDebugOptions();
    }

    private void showDebugOptions()
    {
        try
        {
            // The item positions 0 to 3 must stay in step with checkedItems and with the which
            // branches in onClick; items 0 and 3 are actions, so they always start unchecked and
            // their check state is never stored.
            String[] items = new String[] { "Log-Msg", "Use Camera2", "Dbg Toast", "Reset shared" };

            boolean[] checkedItems = new boolean[] { false, BeautyCamera.preferCamera2, Log.toastEnabled, false };

            new AlertDialog.Builder(this)
                    .setTitle("Debug options")
                    .setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked)
                        {
                            // Any position other than 0, 1 or 2 falls through to the reset branch.
                            if (which == 0)
                            {
                                Log.alertDlg(activity, "Log Message", Log.logText);
                            }
                            else if (which == 1)
                            {
                                // Only this static flag is changed and nothing is saved, so the
                                // next time the dialog opens it starts from whatever the flag now
                                // holds.
                                BeautyCamera.preferCamera2 = isChecked;

                                Log.toast(activity, "Use Camera2 = " + isChecked);
                            }
                            else if (which == 2)
                            {
                                Log.toastEnabled = isChecked;

                                Log.toast(activity, "Dbg Toast = " + isChecked);
                            }
                            else
                            {
                                Log.toast(activity, "AppShared reset!");

                                AppShare.resetShared();
                            }

                            // Every tap dismisses the dialog after it is handled, so each time the
                            // dialog opens it applies a single choice.
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("Close", (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
        }
        catch (Exception ex)
        {
            AppUtil.handleException(ex);
        }
    }

    private void openHelpManual(View v)
    {
        AppHelper.openWebBrowser(activity, "https://www.appmaker.example/apps/bestiecam/help.php", "Help Manual");
    }

    private void rateApp(View v)
    {
        AppHelper.openPlayStore(activity, getPackageName());
    }

    private void sendSupportEmail(View v)
    {
        try
        {
            // The message goes through a chooser; any exception from building or starting it is
            // passed to AppUtil.handleException.
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("plain/text");

            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@appmaker.example" });

            intent.putExtra(Intent.EXTRA_SUBJECT, "BestieCam support");

            intent.putExtra(Intent.EXTRA_TEXT, "...");

            activity.startActivity(Intent.createChooser(intent,"Send Message"));
        }
        catch (Exception ex)
        {
            AppUtil.handleException(ex);
        }
    }

    private void onAboutClicked(View view)
    {
        openAbout();
    }

    /**
     * Public, unlike the other handlers; it opens AppAbout with the extra Mode set to Start.
     */
    public void openAbout()
    {
        Intent intent = new Intent(activity, AppAbout.class);

        intent.putExtra("Mode", "Start");

        startActivity(intent);
    }

    private void openLegalNotices(View v)
    {
        Intent intent = new Intent(activity, InAppBrowser.class);

        // The extra holds a page key rather than a full address; the legal and privacy rows differ
        // only in this value.
        intent.putExtra("WebUrl", "LegalNotices");

        startActivity(intent);
    }

    private void openPrivacyPolicy(View v)
    {
        Intent intent = new Intent(activity, InAppBrowser.class);

        intent.putExtra("WebUrl", "PrivacyPolicy");

        startActivity(intent);
    }

}
