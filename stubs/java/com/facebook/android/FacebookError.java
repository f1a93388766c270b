package com.facebook.android;

/**
 * Stand-in for the early Facebook Android SDK (no registry serves it): an error answered by the
 * Facebook service.
 */
public class FacebookError extends Throwable {
}
