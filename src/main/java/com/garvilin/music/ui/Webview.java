/*
 * Opens the page named by the linkurl extra in a full-screen WebView with JavaScript enabled.
 */
package com.garvilin.music.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 在应用内打开音乐网站
 */
public class Webview extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// 链接在本页内打开
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the URL here stops the system from handing the link
				// to an external browser.
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(getIntent().getExtras().getString("linkurl"));
	}
}
