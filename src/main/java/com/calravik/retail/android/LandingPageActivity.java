package com.calravik.retail.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the landing page of a clicked notification; the page URL is the intent's data.
 */
public final class LandingPageActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		Uri data = getIntent().getData();
		if (data != null) {
			webView.loadUrl(data.toString());
		} else {
			finish();
		}
	}
}
