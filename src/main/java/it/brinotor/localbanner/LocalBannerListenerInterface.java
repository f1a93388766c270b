package it.brinotor.localbanner;

import org.json.JSONObject;

/**
 * Answers of a banner request made by GetBannerThread.
 */
public interface LocalBannerListenerInterface {

	public void onNoBannerEvent();

	public void onBannerEvent(JSONObject jsonBannerObject);
}
