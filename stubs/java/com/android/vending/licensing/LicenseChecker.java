package com.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Android licence verification library (no registry serves it). No licence
 * server stands behind it, so every check is refused: checkAccess always answers dontAllow.
 */
public class LicenseChecker {

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}

	public void onDestroy() {
	}
}
