package com.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Android licence verification library (no registry serves it): the policy the
 * checker is built with. It keeps nothing, as the stand-in checker always refuses.
 */
public class ServerManagedPolicy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
