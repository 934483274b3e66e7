/*
 * Reads its title and start url from the launching intent's bundle, loads the page in a WebView
 * with JavaScript on, and wires three buttons to the WebView's history.
 */
package com.melbevan.fordowners.core.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melbevan.fordowners.core.R;

/**
 * In-app browser screen: the title and url come in the "bundle" extra; back, forward and refresh
 * move the page's history.
 */
public class WebViewUi extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emap_core_webview);
		Bundle bundle = getIntent().getBundleExtra("bundle");

		((TextView) findViewById(R.id.webview_title)).setText(bundle.getString("title"));
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this screen rather than in another browser.
		webView.setWebViewClient(new WebViewClient());

		findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At the first page of the history, back closes the screen instead.
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		});
		findViewById(R.id.im_forward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no forward page the tap does nothing.
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});
		findViewById(R.id.im_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
		// Loading comes last, after the client is set, so the first page and its links already
		// stay in this WebView.
		webView.loadUrl(bundle.getString("url"));
	}
}
