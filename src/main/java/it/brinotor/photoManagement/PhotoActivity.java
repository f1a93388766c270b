/*
 * Shows a photo marker's thumbnail and leads to its details screen. onCreate copies the marker
 * fields from the launching intent's extras. onStart decodes "<path>_small.jpg" into the image
 * view and onStop recycles it, so the bitmap is held only while the screen is visible. The details
 * button sends the same fields to PhotoDetailsActivity with request code 12. onActivityResult
 * passes a delete or modify outcome, with the marker id, back to this activity's own caller and
 * then finishes.
 */
package it.brinotor.photoManagement;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.android.R;

public class PhotoActivity extends Activity implements DialogInterface.OnClickListener, android.view.View.OnClickListener{
	   
	private int id;

	private Bundle qiBundle;
	private Intent result;

	
	private LinearLayout mLinearLayout;
	
	private ImageView photoView;
	private Bitmap mBitmap;
	private Button details;

	private int dbId;
	private int x;
	private int y;
	private String name;
	private String photoDate;
	private String description;
	private String path;
	
	private static final int MENU_DETAILS = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The extras must be present: getExtras returns null when the intent carries none, and the
		// next line would then throw.
		Bundle bundle = getIntent().getExtras();
		dbId=bundle.getInt("dbId");
		x=bundle.getInt("XCoord");
		y=bundle.getInt("YCoord");
		name=bundle.getString("Name");
		description=bundle.getString("descr");
		photoDate=bundle.getString("Date");
		path=bundle.getString("path");
		
		setContentView(R.layout.photoactivity);
		mLinearLayout=(LinearLayout)findViewById(R.id.photoLayout);
		photoView=(ImageView)findViewById(R.id.Photo);
		details=(Button)findViewById(R.id.photoDetails);
		details.setOnClickListener(this);
	}
	
	   @Override
		protected void onStart() {
		   super.onStart();
		   // Decoding here pairs with the recycle in onStop, so each return to the screen loads a
		   // fresh bitmap; a missing file makes decodeFile return null and leaves the view empty.
		   mBitmap= BitmapFactory.decodeFile(path+"_small.jpg");		
		   photoView.setImageBitmap(mBitmap);
		   photoView.setAdjustViewBounds(true);	
		}
	   
		@Override
		protected void onStop() {
			super.onStop();
			// Recycling frees the pixel memory while the screen is stopped; the recycled bitmap is
			// replaced in onStart before it can be drawn again.
			if (mBitmap != null)
				mBitmap.recycle();
		}


	public void onClick(DialogInterface dialog, int which) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// Result codes other than the two handled here, including a cancel, leave this screen open
		// and report nothing to the caller.
		switch(resultCode){
		
		// A deletion passes the id on under the key "MarkerId", while a modification uses
		// "markerId", so the caller must read each outcome with its own key.
		case PhotoDetailsActivity.ICONDELETED:
			result=new Intent();
			id=data.getExtras().getInt("markerId");
			
			qiBundle=new Bundle();
			qiBundle.putInt("MarkerId", id);
			result.putExtras(qiBundle);
			setResult(PhotoDetailsActivity.ICONDELETED,result);
			finish();
			
			break;
			
		case PhotoDetailsActivity.PHOTOMODIFIED:
			result=new Intent();
			id=data.getExtras().getInt("markerId");
			qiBundle=new Bundle();
			qiBundle.putInt("markerId", id);
			result.putExtras(qiBundle);
			setResult(PhotoDetailsActivity.PHOTOMODIFIED,result);
			
			finish();
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		Bundle qiBundle;
		switch(item.getItemId()){

		case MENU_DETAILS:
			 intent=new Intent(this,PhotoDetailsActivity.class);
			 qiBundle=new Bundle();
			 qiBundle.putInt("dbId", dbId);
			 qiBundle.putInt("XCoord", x);
			 qiBundle.putInt("YCoord", y);
			 qiBundle.putString("Name", name);
			 qiBundle.putString("descr", description);
			 qiBundle.putString("Date", photoDate);
			 qiBundle.putString("path", path);
			 
			 intent.putExtras(qiBundle);

			 startActivityForResult(intent,12);
			
			break;
		

		}
		
		return true;
	}

	/**
	 * The keys must match the ones PhotoDetailsActivity.onCreate reads; a missing string key
	 * arrives there as null.
	 */
	public void onClick(View v) {
		 Intent intent=new Intent(this,PhotoDetailsActivity.class);
		 Bundle qiBundle=new Bundle();
		 qiBundle.putInt("dbId", dbId);
		 qiBundle.putInt("XCoord", x);
		 qiBundle.putInt("YCoord", y);
		 qiBundle.putString("Name", name);
		 qiBundle.putString("descr", description);
		 qiBundle.putString("Date", photoDate);
		 qiBundle.putString("path", path);
		 
		 intent.putExtras(qiBundle);

		 startActivityForResult(intent,12);
			
	}
}
