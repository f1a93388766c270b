/*
 * Dialog without a title bar, showing the localbannerdialog layout, in which GetBanner looks for
 * the title, message, moreinfobutton and cancelbutton views.
 */
package it.brinotor.localbanner;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.facebook.android.R;

public class LocalBannerPopUp extends Dialog{	
	public LocalBannerPopUp (Context mContext){
        super(mContext);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.requestWindowFeature(-1);
        this.requestWindowFeature(-2);
        this.setContentView(R.layout.localbannerdialog);
	}
}
