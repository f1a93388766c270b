package com.android.vending.licensing;

/**
 * Stand-in for the Android licence verification library (no registry serves it): the obfuscator
 * the policy is built with. It keeps nothing, as the stand-in checker always refuses.
 */
public class AESObfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
