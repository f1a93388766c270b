package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Stand-in for the early Facebook Android SDK (no registry serves it). There is no sign-in
 * service behind it: authorize completes at once with a local session (its token names the app
 * id) on the main thread, logout forgets it, and request never reaches Facebook, so it always
 * fails with an IOException.
 */
public class Facebook {
	private String accessToken;
	private long accessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public void authorize(Activity activity, final String applicationId, String[] permissions,
			final DialogListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Bundle values = new Bundle();
				setAccessToken("local-session-" + applicationId);
				setAccessExpires(0);
				values.putString("access_token", getAccessToken());
				listener.onComplete(values);
			}
		});
	}

	public void logout(Context context) {
		accessToken = null;
		accessExpires = 0;
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		throw new IOException("stand-in: no Facebook service to " + httpMethod + " " + graphPath);
	}

	/** A token with no expiry (0) or an expiry still ahead. */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
