/*
 * Shows the agreement screen in portrait. Pressing accept with no mounted SD card shows a dialog
 * whose OK finishes the activity; with a card, it disables the button and hands off to
 * DownloaderMainActivity.ensureDownloaded. A license check path disables the button and shows an
 * indeterminate progress dialog while a LicenseChecker runs. Its callback re-enables the button on
 * success, or shows a dialog that finishes the activity on denial or error. Results are posted
 * through mHandler, so dialog and button changes run on the thread that created the handler.
 */
package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.facebook.android.R;
import com.talbenor.utils.DownloaderMainActivity;

public class DisclosureActivity extends Activity implements View.OnClickListener {
    /**
     * Your Android Market public key.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    // Generate your own 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
     };

  
    /**
     * Set to null in onCreate and assigned only when a license check starts; onDestroy uses the
     * null to skip cleanup.
     */
    private LicenseChecker mChecker;
    private MyLicenseCheckerCallback mLicenseCheckerCallback;    
    private Button mAcceptButton;
    private Handler mHandler;

    /**
     * Shown when a license check starts and dismissed by whichever result the callback delivers.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	setContentView(R.layout.iagree);  
    	
        mAcceptButton = (Button)findViewById(R.id.ButtonAgree); 
        mAcceptButton.setOnClickListener(this);

        mChecker = null;
    }

	private void checkLicensing() {
		// disable accept button with the start of check
		mAcceptButton.setEnabled(false);

		// Created on the calling thread so that callback results, which may arrive on another
		// thread, can post their UI work back to it.
		mHandler = new Handler();
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		// Try to use more data here. ANDROID_ID is a single point of attack.
		String deviceId = android.provider.Settings.Secure.ANDROID_ID;
		
		mChecker = new LicenseChecker(
		    this, new ServerManagedPolicy(this,
		        new AESObfuscator(SALT, getPackageName(), "AAA" + deviceId + "CCC")),
		    BASE64_PUBLIC_KEY);  // Your public licensing key.

		mProgressDialog = new ProgressDialog(DisclosureActivity.this);
		mProgressDialog.setMessage(getString(R.string.check_license_message));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.show();
		// checkAccess returns at once; the outcome arrives later through allow, dontAllow or
		// applicationError.
		mChecker.checkAccess(mLicenseCheckerCallback);
    }
    // returns true if the SD card is mounted
    private boolean checkSdCard(){
    	// Only MEDIA_MOUNTED counts, so a read-only mount (MEDIA_MOUNTED_READ_ONLY) or any other
    	// state returns false.
    	String externalStorageState = Environment.getExternalStorageState();
    	return Environment.MEDIA_MOUNTED.equals(externalStorageState); 
    }
    
    @Override
    public void onClick(View v) {
    	Log.d("DeBUG", " " + Environment.getExternalStorageState());
    	// Without a mounted card the flow stops here: the dialog's OK button finishes the activity
    	// instead of continuing.
    	if( !checkSdCard() ) {
    		AlertDialog alert = new AlertDialog.Builder(this).create();
    		alert.setTitle(getText(R.string.sd_mounted_title));
    		alert.setMessage(getText(R.string.sd_mounted_message));
    		alert.setButton( getString(R.string.ok), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DisclosureActivity.this.finish();
				}
    		});
    		// BadTokenException is thrown when the window the dialog would attach to is no longer
    		// valid; it is caught and the dialog is simply not shown.
    		try {
    			alert.show();
    		}
    		catch(WindowManager.BadTokenException badTokenException) {
    		}

    	}
    	else {
    			// disable accept button with the start of check
    			mAcceptButton.setEnabled(false);
	        	// The button stays disabled after this, so further taps cannot start the download
	        	// step again.
	        	Intent intent = new Intent(this,DownloaderMainActivity.class); 
	        	DownloaderMainActivity.ensureDownloaded(this,intent);

    	}
    }
	
    /**
     * Receives the LicenseChecker outcome; all three methods skip UI work once the activity is
     * finishing.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        public void allow() {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // if successful, enable the accept button
            mHandler.post(new Runnable() {
                public void run() {
                    mProgressDialog.dismiss();
                    mAcceptButton.setEnabled(true);
                }
            });
        }

        public void dontAllow() {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            displayLicensingResult(getString(R.string.invalid_license_message));
        }

        public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // The error code's enum name is shown to the user as the dialog message.
            displayLicensingResult(errorCode.toString());
        }
    }
    
    /**
     * Posts through mHandler, so it relies on checkLicensing having created the handler. Pressing
     * OK cancels the dialog, and cancelling by OK or by back runs the cancel listener that
     * finishes the activity.
     */
    private void displayLicensingResult(final String result) {
        mHandler.post(new Runnable() {
            public void run() {
                mProgressDialog.dismiss();
            	
                // Build the notification string
                AlertDialog.Builder builder = new AlertDialog.Builder(DisclosureActivity.this);
                builder.setMessage(result)
                       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                           }})
                       
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								DisclosureActivity.this.finish();
							}

						});
                builder.show();
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the checker's service connection only if a check was ever started.
        if( mChecker != null )
        	mChecker.onDestroy();
    }
}
