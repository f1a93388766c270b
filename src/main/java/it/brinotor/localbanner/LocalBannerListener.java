/*
 * Turns banner callbacks into messages on the given Handler so that results reach that handler's
 * thread: NOBANNER carries no payload, and BANNER carries the JSON object in obj.
 */
package it.brinotor.localbanner;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

public class LocalBannerListener implements LocalBannerListenerInterface {
	
	private Handler mHandler; 
	
	public LocalBannerListener(Handler mHandler){
		this.mHandler= mHandler;
	}
	
	public void onNoBannerEvent() {
		mHandler.sendMessage(Message.obtain(mHandler,LocalBannerCostants.NOBANNER));
	}

	public void onBannerEvent(JSONObject jsonBannerObject) {
		mHandler.sendMessage(Message.obtain(mHandler,LocalBannerCostants.BANNER, 0, 0, jsonBannerObject));
	}

}
