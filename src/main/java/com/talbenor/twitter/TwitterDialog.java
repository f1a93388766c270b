/*
 * Shows a dialog filled by a WebView that loads the given URL and watches where it navigates. When
 * a page asks to load a URL whose scheme is navapp (in any case) and whose host is localhost, the
 * inner client reads the oauth_token and oauth_verifier query parameters, passes them to the
 * listener and dismisses the dialog. Pressing back stops loading and reports onCancel. Loading
 * starts in the constructor, so set the listener right after construction; with none set, the
 * token and the cancel are dropped.
 */
package com.talbenor.twitter;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TwitterDialog extends Dialog {
	public interface TwitterDialogListener {
		public void onAccessTokenReceived(String oAuthToken,
				String oAuthVerifier);

		public void onCancel();
	}

	private WebView mWebView;
	private TwitterWebClient mClient;
	private TwitterDialogListener mListener;

	private String mUrl;

	public TwitterDialog(Context context, String url) {
		super(context);
		mUrl = url;
		mListener = null;

		mClient = new TwitterWebClient();
		mWebView = new WebView(context);
		// Must run before setContentView, because Android refuses window features once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mWebView.setWebViewClient(mClient);
		setContentView(mWebView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		mWebView.loadUrl(mUrl);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// There is no break and the key still goes to super, so the dialog's default back handling
		// runs after onCancel.
		case KeyEvent.KEYCODE_BACK:
			mWebView.stopLoading();
			if (mListener != null)
				mListener.onCancel();
		}
		return super.onKeyUp(keyCode, event);
	}

	private class TwitterWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri;
			boolean ret = false;

			uri = Uri.parse(url);
			if (uri.getScheme().toLowerCase().equals("navapp")
					&& uri.getHost().equals("localhost")) {
				String access_token = uri
						.getQueryParameter("oauth_token");
				String access_verifier = uri
						.getQueryParameter("oauth_verifier");

				if (mListener != null)
					mListener.onAccessTokenReceived(access_token,
							access_verifier);
				dismiss();
				// Returning true keeps the WebView from loading the navapp URL itself; every other
				// URL returns false and loads normally.
				ret = true;
			}
			return ret;
		}
	}

	public void setTwitterDialogListener(TwitterDialogListener listener) {
		mListener = listener;
	}
}
