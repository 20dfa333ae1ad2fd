/*
 * Shows a web page in a WebView built in code, titled according to the "WebUrl" intent extra.
 * onCreate sets the layout, then initViews wires the back and close buttons, both of which finish,
 * and attaches a zoomable WebView with BrowserWebViewClient. The intent is read only after that,
 * because it needs titleText and webView. Two keyword values map to fixed pages and titles; any
 * other value is loaded as given. The client shows the progress bar at each page start and hides
 * it at each finish, always through runOnUiThread.
 */
package com.prinotra.android.BestieCam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prinotra.android.BestieCam.libapi.AppUtil;

public class InAppBrowser extends AppCompatActivity {
	/**
	 * Assigned in onCreate before initViews, which uses it as the WebView's Context; reversing
	 * that order would pass null.
	 */
	private InAppBrowser instance;
	
	private TextView titleText;
	private ProgressBar progressBar;
	private TextView infoText;

	private WebView webView;
	
	//............................................................................

	private void hideProgressAsync() {
		// runOnUiThread runs at once on the UI thread and otherwise posts, so the client callbacks
		// can call this from any thread.
		runOnUiThread(() -> hideProgress());
	}

	private void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}	
	
	//............................................................................
	// ui control events

	private void onCloseClicked(View view) {
		finish();
	}

	private void onBackClicked(View view) {
		finish();
	}

	//............................................................................

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}	

	private void showLoadingAsync(String msg) {
		// The message argument is not shown; only the progress bar is toggled.
		runOnUiThread(() -> showProgress());
	}	
	
	//............................................................................	
	
	public void initViews() {
		try {
			// top x
            ImageButton imgBtnX = (ImageButton)findViewById(ResourceIds.btnTopClose);
			imgBtnX.setOnClickListener((v) -> onCloseClicked(v));
			
			// top back button
			Button backBtn = (Button)findViewById(ResourceIds.btnTopBack);
			backBtn.setOnClickListener((v) -> onBackClicked(v));
			
			titleText = (TextView)findViewById(ResourceIds.titleText);
			progressBar = (ProgressBar)findViewById(ResourceIds.progressBar);
			infoText = (TextView) findViewById(ResourceIds.infoText);
			
			// The WebView is created in code and added to webLayout to fill it.
			webView = new WebView(instance);
			webView.getSettings().setSupportZoom(true); 
			webView.getSettings().setBuiltInZoomControls(true); 
			// Used only for pages that declare no encoding of their own.
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.setWebViewClient(new BrowserWebViewClient());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			LinearLayout webLayout = (LinearLayout)findViewById(ResourceIds.webLayout);
			webLayout.addView(webView, lp);
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	//............................................................................
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResIdsPrimary.inAppBrowser);

		instance = this;
		
		// If initViews failed, titleText or webView may be null; the calls below then throw into
		// the catch.
		initViews();
		
		try {
			Intent it = getIntent();
			
			String url = it.getStringExtra("WebUrl");
			// A null "WebUrl" loads nothing and leaves the view blank.
			if (url != null) {
				// The keyword cases return early so the generic title and load below are skipped.
				if (url.equals("LegalNotices")) {
					titleText.setText("Legal Notices");
					webView.loadUrl("https://www.appmaker.example/legal_notice.php");
					return;
				}
				if (url.equals("PrivacyPolicy")) {
					titleText.setText("Privacy Policy");
					webView.loadUrl("https://www.appmaker.example/privacy_notice.php");
					return;
				}
				
				// Any non-null "WebTitle" sets the fixed "Help Manual" title, and its value is not
				// read.
				if (it.getStringExtra("WebTitle") != null) {
					titleText.setText("Help Manual");
				}
				webView.loadUrl(url);
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		
	}
	
	//............................................................................	
	
	class BrowserWebViewClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, String url) {
			hideProgressAsync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Runs for every page start, redirects included, and each finish hides the bar again.
			showLoadingAsync("Loading...");
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Defers to the default WebViewClient handling, which cancels the load on a
			// certificate error.
			super.onReceivedSslError(view, handler, error);
		}	
	}

}
