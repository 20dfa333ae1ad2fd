/*
 * Shows the app's About screen. It displays the app version, adds a beta suffix when AppMain
 * reports a beta build, and closes the screen from either the back area or the bottom button. It
 * also forwards create and resume to AdsMgr, so the ads area is filled each time the screen comes
 * back into view.
 */
package com.prinotra.android.BestieCam;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppUtil;

public class AppAbout extends AppCompatActivity {
    protected final String logTag = "AppAbout";
    protected AppAbout activity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResIdsPrimary.appAbout);
        activity = this;

        setupViews();
        // Runs after setupViews so the layout and its views already exist when the ads manager is
        // set up.
        AdsMgr.onAdsCreate(this);
    }

    public void setupViews() {
        findViewById(ResourceIds.backLayout).setOnClickListener(this::onCloseClicked);

        // For example, a versionName of 2.1 with a beta build ends up as "Version: 2.1 (Beta)".
        String verText = String.format("Version: %s", AppUtil.versionName);
        if (AppMain.isBetaVersion()) {
            verText += " (Beta)";
        }
        TextView textVers = findViewById(ResourceIds.versionText);
        textVers.setText(verText);

        Button button1 = findViewById(ResourceIds.closeButton);
        button1.setOnClickListener(this::onBottomButtonClicked);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just once in onCreate, so ads are refreshed whenever the user
        // comes back to this screen.
        AdsMgr.onAdsResume(this, findViewById(ResourceIds.adsLayout), null);
    }

    /*--------------------------------------------------------------------------------*
     * Event Handlers
     *--------------------------------------------------------------------------------*/

    private void onCloseClicked(View view) {
        finish();
    }

    private void onBottomButtonClicked(View view) {
        finish();
    }
}
