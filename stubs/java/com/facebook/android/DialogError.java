package com.facebook.android;

/**
 * Stand-in for the early Facebook Android SDK (no registry serves it): a failure of the sign-in
 * dialog.
 */
public class DialogError extends Throwable {
}
