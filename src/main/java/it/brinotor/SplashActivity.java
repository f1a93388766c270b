/*
 * Shows the splash layout in portrait for about two seconds on a background thread, then finishes
 * and starts DisclosureActivity.
 */
package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.facebook.android.R;

public class SplashActivity extends Activity {

  // Display time, in milliseconds
  private int mWaitTime = 2000;

 @Override
 protected void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);	 
     
     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
     setContentView(R.layout.splash);

    // Thread for displaying the SplashScreen
    Thread splashTread = new Thread() {
       @Override
       public void run() {
           try {
           	// If the sleep is interrupted, the finally block still finishes and moves on, only
           	// sooner.
           	sleep(mWaitTime);
           }
           catch( InterruptedException e ) {
           	e.printStackTrace();
           }
           finally {	   
               // Called from the worker thread, not the UI thread. The next activity is started
               // even though this one is already finishing.
               finish();
               startActivity(new Intent(SplashActivity.this, DisclosureActivity.class));
               try {
				join(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}     
           }
       }
    };
    // onCreate returns at once; the timing runs entirely on this thread.
    splashTread.start();
 }
}
