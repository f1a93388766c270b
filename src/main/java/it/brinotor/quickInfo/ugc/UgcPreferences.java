/*
 * Activity offering UGC categories for a map position. onCreate reads the XCoord/YCoord extras and
 * converts them to a latitude/longitude text pair used only for logging. getFormFromId maps the
 * touched view's id to a form layout and starts UgcSecondLevel with that layout and the
 * coordinates. A POI_RESULT coming back is passed on to this activity's caller and closes it.
 */
package it.brinotor.quickInfo.ugc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.android.R;

import it.brinotor.NavManager;
import it.brinotor.common.Utils;

import java.util.Vector;

public class UgcPreferences extends Activity
{  		
		/**
		 * Raw map coordinates from the intent, forwarded unchanged as CoordX/CoordY.
		 */
		private int x, y;
		private Vector<String> llS;

		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);

			setContentView(R.layout.ugc_preferences);
			
			Bundle b = getIntent().getExtras();
			x = b.getInt("XCoord");
			y = b.getInt("YCoord");
			Point pos = new Point(b.getInt("XCoord"), b.getInt("YCoord"));
			Location latlon = NavManager.mMtoLatLong(pos);
			
			llS=Utils.LatLongRep(latlon);
			
			Log.d( "DEBUG", "ONCREATE UGC PREFERENCES x" + llS.elementAt(0));
			Log.d( "DEBUG", "ONCREATE UGC PREFERENCES y" + llS.elementAt(1));
		} 
		
		/**
		 * Views with any other id leave form_id at 0, so nothing is started.
		 */
		public void getFormFromId(View view)
		{
			Bundle b = new Bundle();
			int form_id = 0;
			Log.d( "DEBUG", "GETFORMFROMID UGC PREFERENCES" + view.getId());
			switch (view.getId())
			{
				case R.id.ugc_preferencesRockWreckObstruction:
					form_id = R.layout.ugc_rockwreckobstruction;
					break;
				case R.id.ugc_preferencesBuoys:
					form_id = R.layout.ugc_buoys;
					break;
				case R.id.ugc_preferencesBeaconsAndSigns:
					form_id = R.layout.ugc_beaconsandsigns;
					break;
				case R.id.ugc_preferencesLights:
					form_id = R.layout.ugc_ligths;
					break;
				case R.id.ugc_preferencesShopsAndRepairs:
					form_id = R.layout.ugc_shopsandrepairs;
					break;
				case R.id.ugc_preferencesPortAndMarinas:
					form_id = R.layout.ugc_portandmarinas;
					break;
				case R.id.ugc_preferencesAnchoragesMoorings:
					form_id = R.layout.ugc_anchoragesmoorings;
					break;
				case R.id.ugc_preferencesTextNote:
					form_id = R.layout.ugc_genericinfo;
					break;
			}
			
			if (form_id != 0){ 
				b.putInt("layoutId", form_id);
				b.putInt("CoordX", x);
				b.putInt("CoordY", y);
				Intent i = new Intent(UgcPreferences.this, UgcSecondLevel.class);
				i.putExtras(b);
				startActivityForResult(i, UgcConstants.REQUEST_RESULT);
			}
		}
		
		@Override
		protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
			Log.d( "DEBUG", "UGC PREFERENCES ... onActivityResult " + resultCode);
			
			// The switch tests resultCode, not requestCode. Any result other than POI_RESULT keeps
			// this screen open so another category can be chosen.
			switch( resultCode ) {
					case UgcConstants.POI_RESULT:
						setResult(UgcConstants.POI_RESULT);
						finish();
						break;				
					default:
						break;
			}			
		}
}
