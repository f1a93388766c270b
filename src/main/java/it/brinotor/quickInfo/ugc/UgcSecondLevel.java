/*
 * Shows a screen whose layout the caller picks through the "layoutId" extra, then turns a tap on
 * one of its items into a request for a more specific form. inflateLayoutByType maps the tapped
 * view's id to a form layout and starts UgcFinalLayout with a bundle that holds the category, that
 * layout and the caller's coordinates. When that activity returns RESULT_EDITED, this one returns
 * POI_RESULT to its own caller and closes. inflateInfo shows a help dialog for three of the
 * layouts. Every method reads the extras saved in onCreate, so onCreate must run first.
 */
package it.brinotor.quickInfo.ugc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.android.R;

public class UgcSecondLevel extends Activity {

	/**
	 * Extras of the launching intent; the code reads "layoutId", "CoordX" and "CoordY" from it,
	 * and every method except onActivityResult depends on it being set.
	 */
	private Bundle                    extras = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Log.d("DEBUG", "ONCREATE UGC PREFERENCES SECOND LEVEL");
	    // Must be read before generateLayout, which takes the layout id from it.
	    extras = this.getIntent().getExtras();
	    generateLayout();
	}

	public void generateLayout() {
		// Bundle.getInt returns 0 for a missing key, so the caller has to supply a real layout
		// resource here.
		int layoutId = extras.getInt("layoutId");
	    setContentView(layoutId);
	}
	
	/**
	 * The View parameter gives this the click-handler signature; v itself is not read, and the
	 * text depends only on the current layoutId.
	 */
	public void inflateInfo(View v) {
		CharSequence info = null;
		// Only three layouts have help text; any other layoutId leaves info null, so the check
		// below shows no dialog.
		switch(extras.getInt("layoutId")){
		//LIGHT LEVEL
		case R.layout.ugc_ligths:     				info = getText(R.string.info_ligths);   	break;
		case R.layout.ugc_beaconsandsigns:     		info = getText(R.string.info_beacons);  	break;
		case R.layout.ugc_buoys:     				info = getText(R.string.info_buoys); 		break;
		}
		
		// isFinishing guards against opening a dialog on an activity that is already closing.
		if (!isFinishing() && info != null) {
			AlertDialog.Builder d = new AlertDialog.Builder(this);
			d.setMessage(info);
			// The only button just dismisses the dialog; nothing else changes.
			d.setNegativeButton(getText(R.string.close),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			d.show();
		}
	}

	/**
	 * Cases fall through until they reach a fillInformationForLayout call, so each group of ids
	 * shares the layout named at its end.
	 */
	public void inflateLayoutByType(View view) {
	    Log.d("DEBUG", "INFLATE LAYOUT BY ID UGC PREFERENCES" + view.getId());
	    // Starts empty, so a view id that matches no case still launches UgcFinalLayout, but with
	    // no category, layout or coordinates in the extras.
	    Bundle layout = new Bundle();
	    
	    int layoutId = view.getId();
	    
	    //Text Type Node
	    switch (layoutId) {
	    case R.id.ugc_genericInfoTextNote:
	    case R.id.ugc_genericInfoWaterTurbolance:
	    	
	    case R.id.ugc_anchorageMooringsAnchorage:
	    	
	    case R.id.ugc_lightsRed:
	    case R.id.ugc_lightsGreen:
	    case R.id.ugc_lightsYellow:
	    case R.id.ugc_lightsWhite:
	    case R.id.ugc_lightsAnyOtherColor:
	    case R.id.ugc_lightsLightFloat:
	    case R.id.ugc_lightsLightVessel:

	    case R.id.ugc_portsAndMarinasCoastGuardStation:
	    case R.id.ugc_portsAndMarinasTravelLift:
	    case R.id.ugc_portsAndMarinasBoatRamp:
	    	
	    case R.id.ugc_rockWreckObstructionOffShorePlatform:
	    case R.id.ugc_rockWreckObstructionFishingFacility:
	    case R.id.ugc_rockWreckObstructionPylonBridgeSupport:
	    case R.id.ugc_rockWreckObstructionLockGate: 
	    case R.id.ugc_rockWreckObstructionDam:

	    	layout = fillInformationForLayout(layoutId, R.layout.textnode_layout); 		///TEXTNODE LAYOUT
	    	break;

	    //Other Layout

	    case R.id.ugc_genericInfoSounding: 
	    	layout = fillInformationForLayout(layoutId, R.layout.sounding_layout); 		///SOUNDING LAYOUT
	    	break;
	    // ugc_genericInfoCompositionOfSeabed gets the same seabed_layout as the seabed types
	    // listed further down.
	    case R.id.ugc_genericInfoCompositionOfSeabed:
	    	layout = fillInformationForLayout(layoutId, R.layout.seabed_layout); 		///SEABED LAYOUT
	    	break;
	    // Fishing and diving spots share this layout with the rock, obstruction and wreck ids
	    // below.
	    case R.id.ugc_genericInfoFishingSpot:
	    case R.id.ugc_genericInfoDivingSpot:
	    case R.id.ugc_rockWreckObstructionRockDry:
	    case R.id.ugc_rockWreckObstructionRockCoverUncover:
	    case R.id.ugc_rockWreckObstructionUnderWater:
	    case R.id.ugc_rockWreckObstructionBottomObstruction:
	    case R.id.ugc_rockWreckObstructionWreckNonDangerous:
	    case R.id.ugc_rockWreckObstructionWreckDangerous:
	    case R.id.ugc_rockWreckObstructionWreckEmerging: 
	    	layout = fillInformationForLayout(layoutId, R.layout.fishingspot_layout); 	///FISHING SPOT LAYOUT
	    	break;
	    	
	    case R.id.ugc_seabedMud:
	    case R.id.ugc_seabedClay:
	    case R.id.ugc_seabedSlit:
	    case R.id.ugc_seabedSand:
	    case R.id.ugc_seabedStone:
	    case R.id.ugc_seabedGravel:
	    case R.id.ugc_seabedPebbles:
	    case R.id.ugc_seabedCobbles:
	    case R.id.ugc_seabedRock:
	    case R.id.ugc_seabedLava:
	    case R.id.ugc_seabedCoral:
	    case R.id.ugc_seabedShells:
	    case R.id.ugc_seabedBoulder:
	    case R.id.ugc_seabedWeedKelp: 
	    	layout = fillInformationForLayout(layoutId, R.layout.seabed_layout); 		///SEABED LAYOUT
	    	break;

	    	
	    case R.id.ugc_anchorageMooringsMooringService:
	    case R.id.ugc_portsAndMarinasFuelDock:
	    case R.id.ugc_portsAndMarinasDinghyDock:
	    case R.id.ugc_portsAndMarinasPublicDock:
	    case R.id.ugc_portsAndMarinasWaterTaxi: 
	    case R.id.ugc_portsAndMarinasYachtClub: 
	    case R.id.ugc_portsAndMarinasHarborMaster: 
	    case R.id.ugc_portsAndMarinasTowingService:
	    case R.id.ugc_shopsAndRepairsResturant:
	    case R.id.ugc_shopsAndRepairsBar:
	    case R.id.ugc_shopsAndRepairsMarineShopChandeller:
	    case R.id.ugc_shopsAndRepairsGroceriesProvisioning:
	    case R.id.ugc_shopsAndRepairsFishingEquipment:
	    case R.id.ugc_shopsAndRepairsDivingSport: 
	    case R.id.ugc_shopsAndRepairsFuelStation:
	    case R.id.ugc_shopsAndRepairsBoatKayakCharter:
	    case R.id.ugc_shopsAndRepairsBoatDealerRepair:
	    case R.id.ugc_shopsAndRepairsEngineDealer:
	    case R.id.ugc_shopsAndRepairsElectronicDealer:
	    case R.id.ugc_shopsAndRepairsBoatYard:
	    case R.id.ugc_shopsAndRepairsOtherRepairs:
	    case R.id.ugc_shopsAndRepairsYachtBrocker:
	    case R.id.ugc_shopsAndRepairsMarineApparel:
	    	layout = fillInformationForLayout(layoutId, R.layout.restaurant_layout); 	///RESTAURANT LAYOUT
	    	break;

	    // The beacon group has no break, so it runs into the buoy group; for example
	    // ugc_beaconsKeepNorth ends with buoys_layout.
	    case R.id.ugc_beaconsGreenLateral:  			///BEACON LAYOUT
	    case R.id.ugc_beaconsRedLateral:
	    case R.id.ugc_beaconsGreenRed:
	    case R.id.ugc_beaconsRedGreen:
	    case R.id.ugc_beaconsGreenRedGreen:
	    case R.id.ugc_beaconsRedGreenRed:
	    case R.id.ugc_beaconsKeepNorth:
	    case R.id.ugc_beaconsKeepEast:
	    case R.id.ugc_beaconsKeepSouth:
	    case R.id.ugc_beaconsKeepWest:
	    case R.id.ugc_beaconsIsolatedDanger:
	    case R.id.ugc_beaconsSafeWater:
	    case R.id.ugc_beaconsSpecialPurpose:
	    case R.id.ugc_beaconsDistanceMark:
	    	
	    case R.id.ugc_buoysGreenLateral: 				///BUOY LAYOUT
	    case R.id.ugc_buoysRedLateral:
	    case R.id.ugc_buoysGreenRed:
	    case R.id.ugc_buoysRedGreen:
	    case R.id.ugc_buoysGreenRedGreen:
	    case R.id.ugc_buoysRedGreenRed:
	    case R.id.ugc_buoysKeepNorth:
	    case R.id.ugc_buoysKeepEast:
	    case R.id.ugc_buoysKeepSouth:
	    case R.id.ugc_buoysKeepWest:
	    case R.id.ugc_buoysIsolatedDanger:
	    case R.id.ugc_buoysSafeWater:
	    case R.id.ugc_buoysSpecialPurpose:
	    case R.id.ugc_buoysMooringBuoy:
	    	layout = fillInformationForLayout(layoutId, R.layout.buoys_layout);
	    	break;
	    
	    case R.id.ugc_portsAndMarinasMarina:
	    case R.id.ugc_portsAndMarinasPortHarbor:
	    	layout = fillInformationForLayout(layoutId, R.layout.marina_layout);			///MARINA LAYOUT
	    	break;
	    }
	    
	    // The result comes back through onActivityResult under REQUEST_UGC.
	    Intent i = new Intent(this, UgcFinalLayout.class);
	    i.putExtras(layout);
	    startActivityForResult(i, UgcConstants.REQUEST_UGC);
	}

	  /**
	   * Only resultCode is examined, so any child that returns RESULT_EDITED closes this screen,
	   * whatever the request code.
	   */
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		    Log.d("DEBUG", "UGC SECOND LEVEL STRING RESULT onActivityResult " + resultCode);
		    switch (resultCode) {
		   		case UgcConstants.RESULT_EDITED:
		   		{
				    Log.d("DEBUG", "UGC SECOND LEVEL STRING RESULT ");
				    // The result is set before finish so that the activity that started this one
				    // receives POI_RESULT.
				    setResult(UgcConstants.POI_RESULT);
				    finish();
				    break;
		   		}
		   		// Any other result, including a cancel, leaves this screen open for another
		   		// choice.
		   		default:
		   			break;
		    }
	  }

		/**
		 * categoryId is the tapped view's id and layoutId is the form layout. Missing coordinates
		 * in extras come through as 0.
		 */
		private Bundle fillInformationForLayout(int categoryId, int layoutId) {
	    	Bundle layout = new Bundle();
	    	layout.putInt("layoutCategory", categoryId);
	    	layout.putInt("layoutId", layoutId);
	    	layout.putInt("CoordX", extras.getInt("CoordX"));
	    	layout.putInt("CoordY", extras.getInt("CoordY"));
	    	return layout;
	  }

}
