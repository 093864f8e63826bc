/*
 * Shows a single web page in an in-app WebView with JavaScript enabled, with Home to close it and
 * menu items to step back and forward through its history. Callers launch it with start, which
 * passes the page address as the "url" extra that onCreate requires.
 */
package com.brariro.intelliim.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebviewActivity extends Activity {
	WebView webView;
	
	public static void start(Context context, String url) {
		Intent intent = new Intent(context, WebviewActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Intelli IM");

		// getExtras must be non-null here, so the activity has to be launched with the extra, as
		// start does.
		String url = getIntent().getExtras().getString("url");
		
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links not starting with "http", such as mailto: links, are handed to the system.
				// Returning false keeps web links inside this WebView.
				if (!url.startsWith("http")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				return false;
			}
			
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.nav_back:
			// Back and forward do nothing when there is no history in that direction.
			if (webView.canGoBack()) webView.goBack();
			return true;
		case R.id.nav_forward:
			if (webView.canGoForward()) webView.goForward();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

}
