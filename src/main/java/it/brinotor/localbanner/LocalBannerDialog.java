package it.brinotor.localbanner;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a banner's link inside the app: a dialog without title holding a full-size WebView.
 */
public class LocalBannerDialog extends Dialog {

	public LocalBannerDialog(Context context, String url) {
		super(context);
		WebView webView = new WebView(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Links followed from the page stay in this dialog.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		webView.loadUrl(url);
	}
}
