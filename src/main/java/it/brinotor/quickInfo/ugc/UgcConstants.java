/*
 * Defines the numbers for user-added chart points and fills the tables that turn a picked R.id
 * into what is stored and shown. Each point kind is a pair of shorts: a FEATURE value that many
 * kinds share, and a CODE value that tells kinds apart within one feature. The static block runs
 * once, at class initialization, and fills five maps. Four of them (category, code, iconLayout,
 * titleLayout) are keyed by R.id, layoutForCategory is keyed by feature value alone, and layouts
 * is keyed by the small int kinds. The remaining ints carry request and result code values, and
 * haveMultipleDetails is a fixed flag.
 */
package it.brinotor.quickInfo.ugc;

import com.facebook.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static. The maps are public, non-final HashMaps, so any code can read or add
 * entries once the static block has filled them. The block runs once, before the first access to
 * any map or the first call to haveMultipleDetails.
 */
public class UgcConstants {
	/**
	 * Like every short constant here, this is a compile-time constant. Other classes copy its
	 * value when they are compiled, so changing a value means rebuilding them, and reading such a
	 * constant does not run the static block. FEATURE_ACHARE has no CODE partner and is not used
	 * as a key anywhere in the static block.
	 */
	public static final short FEATURE_ACHARE = 1;

	/**
	 * Holds 7, the same value as every FEATURE_BEACONS_* lateral constant. The layoutForCategory
	 * entry put with it is therefore the one that gives all six beacon lateral kinds the buoys
	 * layout.
	 */
	public static final short FEATURE_BCNLAT = 7;

	/**
	 * Anchorage is the pair (2, 0). Every pair in this file with code 0 is the only pair on its
	 * feature, so for those kinds the feature alone already identifies the kind.
	 */
	public static final short FEATURE_ANCHORAGEMOORINGS_ANCHORAGE = 2;
	public static final short CODE_ANCHORAGEMOORINGS_ANCHORAGE = 0;

	/**
	 * Feature 214 is shared by this mooring service and by the PORTSANDMARINAS and SHOPSANDREPAIRS
	 * kinds below, which differ only by code: (214, 131) here versus (214, 23) for the restaurant.
	 * Because layoutForCategory is keyed by feature alone, every one of them gets the layout
	 * stored under 214, which is restaurant_layout.
	 */
	public static final short FEATURE_ANCHORAGEMOORINGS_MOORINGSERVICE = 214;
	public static final short CODE_ANCHORAGEMOORINGS_MOORINGSERVICE = 131;

	/**
	 * The distance mark is (43, 0). Its feature is a key in layoutForCategory with
	 * textnode_layout.
	 */
	public static final short FEATURE_BEACONS_DISTANCEMARK = 43;
	public static final short CODE_BEACONS_DISTANCEMARK = 0;

	/**
	 * All beacon lateral kinds share feature 7 and are told apart by codes 1 to 6: green lateral
	 * 1, red lateral 2, green-red 3, red-green 4, green-red-green 5, red-green-red 6. The KEEP
	 * constants interleaved with them belong to feature 5, not 7.
	 */
	public static final short FEATURE_BEACONS_GREENLATERAL = 7;
	public static final short CODE_BEACONS_GREENLATERAL = 1;
	
	/**
	 * The beacon cardinal kinds share feature 5, with codes 1 to 4 for south, north, west and
	 * east. Code 1 here and code 1 for green lateral are different kinds, (5, 1) versus (7, 1), so
	 * a code identifies a kind only together with its feature.
	 */
	public static final short FEATURE_BEACONS_KEEPSOUTH = 5;
	public static final short CODE_BEACONS_KEEPSOUTH = 1;
	
	public static final short FEATURE_BEACONS_REDLATERAL = 7;
	public static final short CODE_BEACONS_REDLATERAL = 2;
	
	public static final short FEATURE_BEACONS_KEEPNORTH = 5;
	public static final short CODE_BEACONS_KEEPNORTH = 2;
	
	public static final short FEATURE_BEACONS_GREENRED = 7;
	public static final short CODE_BEACONS_GREENRED = 3;
	
	public static final short FEATURE_BEACONS_KEEPWEST = 5;
	public static final short CODE_BEACONS_KEEPWEST = 3;
	
	public static final short FEATURE_BEACONS_REDGREEN = 7;
	public static final short CODE_BEACONS_REDGREEN = 4;
	
	public static final short FEATURE_BEACONS_KEEPEAST = 5;
	public static final short CODE_BEACONS_KEEPEAST = 4;
	
	public static final short FEATURE_BEACONS_GREENREDGREEN = 7;
	public static final short CODE_BEACONS_GREENREDGREEN = 5;
	
	public static final short FEATURE_BEACONS_REDGREENRED = 7;
	public static final short CODE_BEACONS_REDGREENRED = 6;

	/**
	 * Isolated danger, safe water and special purpose beacons each have a feature of their own (6,
	 * 8 and 9) and code 0. All three features are keys in layoutForCategory with buoys_layout.
	 */
	public static final short FEATURE_BEACONS_ISOLATEDDANGER = 6;
	public static final short CODE_BEACONS_ISOLATEDDANGER = 0;

	public static final short FEATURE_BEACONS_SAFEWATER = 8;
	public static final short CODE_BEACONS_SAFEWATER = 0;

	public static final short FEATURE_BEACONS_SPECIALPURPOSE = 9;
	public static final short CODE_BEACONS_SPECIALPURPOSE = 0;

	/**
	 * The bottom obstruction is (96, 0). Its feature maps to fishingspot_layout in
	 * layoutForCategory.
	 */
	public static final short FEATURE_BOTTOMOBSTRUCTION = 96;
	public static final short CODE_BOTTOMOBSTRUCTION = 0;

	/**
	 * The buoy lateral kinds repeat the beacon code numbering on feature 14 instead of 7. A green
	 * lateral buoy is (14, 1) and a green lateral beacon is (7, 1), so the feature alone says buoy
	 * or beacon.
	 */
	public static final short FEATURE_BUOYS_GREENLATERAL = 14;
	public static final short CODE_BUOYS_GREENLATERAL = 1;
	
	/**
	 * The buoy cardinal kinds use feature 11 with the same codes as the beacon ones on feature 5.
	 * For example, keep-north is (11, 2) for a buoy and (5, 2) for a beacon.
	 */
	public static final short FEATURE_BUOYS_KEEPSOUTH = 11;
	public static final short CODE_BUOYS_KEEPSOUTH = 1;
	
	public static final short FEATURE_BUOYS_REDLATERAL = 14;
	public static final short CODE_BUOYS_REDLATERAL = 2;
	
	public static final short FEATURE_BUOYS_KEEPNORTH = 11;
	public static final short CODE_BUOYS_KEEPNORTH = 2;
	
	public static final short FEATURE_BUOYS_GREENRED = 14;
	public static final short CODE_BUOYS_GREENRED = 3;
	
	public static final short FEATURE_BUOYS_KEEPWEST = 11;
	public static final short CODE_BUOYS_KEEPWEST = 3;
	
	public static final short FEATURE_BUOYS_REDGREEN = 14;
	public static final short CODE_BUOYS_REDGREEN = 4;
	
	public static final short FEATURE_BUOYS_KEEPEAST = 11;
	public static final short CODE_BUOYS_KEEPEAST = 4;
	
	public static final short FEATURE_BUOYS_GREENREDGREEN = 14;
	public static final short CODE_BUOYS_GREENREDGREEN = 5;
	
	public static final short FEATURE_BUOYS_REDGREENRED = 14;
	public static final short CODE_BUOYS_REDGREENRED = 6;

	/**
	 * Isolated danger and safe water buoys use features 13 and 15 with code 0. Each has its own
	 * buoys_layout entry in layoutForCategory.
	 */
	public static final short FEATURE_BUOYS_ISOLATEDDANGER = 13;
	public static final short CODE_BUOYS_ISOLATEDDANGER = 0;

	public static final short FEATURE_BUOYS_SAFEWATER = 15;
	public static final short CODE_BUOYS_SAFEWATER = 0;

	/**
	 * The special purpose buoy is (16, 6). Unlike its beacon counterpart (9, 0), it carries a
	 * nonzero code, even though no other pair uses feature 16.
	 */
	public static final short FEATURE_BUOYS_SPECIALPURPOSE = 16;
	public static final short CODE_BUOYS_SPECIALPURPOSE = 6;

	/**
	 * The mooring buoy is (94, 0). Its feature is a key in layoutForCategory with buoys_layout.
	 */
	public static final short FEATURE_BUOYS_MOONRINGBUOY = 94;
	public static final short CODE_BUOYS_MOONRINGBUOY = 0;

	/**
	 * The dam is (39, 0). It gets textnode_layout through its feature key.
	 */
	public static final short FEATURE_DAM = 39;
	public static final short CODE_DAM = 0;

	/**
	 * Diving spot and fishing spot share feature 218 and differ only by code: (218, 2) and (218,
	 * 1). The single layoutForCategory entry put with FEATURE_DIVINGPOT therefore also covers
	 * fishing spots.
	 */
	public static final short FEATURE_DIVINGPOT = 218;
	public static final short CODE_DIVINGSPOT = 2;

	/**
	 * The fishing facility is (59, 0). It gets textnode_layout.
	 */
	public static final short FEATURE_FISHINGFACILITY = 59;
	public static final short CODE_FISHINGFACILITY = 0;

	public static final short FEATURE_FISHINGSPOT = 218;
	public static final short CODE_FISHINGSPOT = 1;

	/**
	 * FEATURE_LIGHTS (116) has no CODE partner and is not a key in any map filled here. The light
	 * kinds below use features 71, 72 and 73 instead.
	 */
	public static final short FEATURE_LIGHTS = 116;

	/**
	 * The coloured lights share feature 71 and are told apart by hex codes: 0x1 white, 0x3 red,
	 * 0x4 green, 0x6 yellow, and 0xC (12) any other colour. The float and vessel lights each have
	 * their own feature, 72 and 73, with code 0.
	 */
	public static final short FEATURE_LIGHTS_ANYOTHERCOLOR = 71;
	public static final short CODE_LIGHTS_ANYOTHERCOLOR = 0xC;

	public static final short FEATURE_LIGHTS_FLOAT = 72;
	public static final short CODE_LIGHTS_FLOAT = 0x00;

	public static final short FEATURE_LIGHTS_GREEN = 71;
	public static final short CODE_LIGHTS_GREEN = 0x4;

	public static final short FEATURE_LIGHTS_RED = 71;
	public static final short CODE_LIGHTS_RED = 0x3;

	public static final short FEATURE_LIGHTS_VESSEL = 73;
	public static final short CODE_LIGHTS_VESSEL = 0x0;

	public static final short FEATURE_LIGHTS_WHITE = 71;
	public static final short CODE_LIGHTS_WHITE = 0x1;

	public static final short FEATURE_LIGHTS_YELLOW = 71;
	public static final short CODE_LIGHTS_YELLOW = 0x6;

	/**
	 * The lock gate is (62, 0) and the offshore platform below is (97, 0). Both features map to
	 * textnode_layout.
	 */
	public static final short FEATURE_LOCKGATE = 62;
	public static final short CODE_LOCKGATE = 0;

	public static final short FEATURE_OFFSHOREPLATFORM = 97;
	public static final short CODE_OFFSHOREPLATFORM = 0;

	/**
	 * The boat ramp is (131, 12), with the code written as 0xC. Feature 131 has the same number as
	 * CODE_ANCHORAGEMOORINGS_MOORINGSERVICE, but that value is a code, not a feature.
	 */
	public static final short FEATURE_PORTSANDMARINAS_BOATRAMP = 131;
	public static final short CODE_PORTSANDMARINAS_BOATRAMP = 0xC;

	/**
	 * The coast guard station is (27, 0). It gets textnode_layout.
	 */
	public static final short FEATURE_PORTSANDMARINAS_COSTAGUARDSTATION = 27;
	public static final short CODE_PORTSANDMARINAS_COSTAGUARDSTATION = 0;

	/**
	 * The dinghy dock and public dock use hex codes 0x80 and 0x81, which are 128 and 129 on
	 * feature 214. Both fit in a short, whose range ends at 32767.
	 */
	public static final short FEATURE_PORTSANDMARINAS_DINGHYDOCK = 214;
	public static final short CODE_PORTSANDMARINAS_DINGHYDOCK = 0x80;

	/**
	 * The fuel dock is (214, 21), the same pair as the SHOPSANDREPAIRS fuel station. The stored
	 * pair alone therefore does not say which of the two was picked; only the R.id key in the maps
	 * below differs.
	 */
	public static final short FEATURE_PORTSANDMARINAS_FUELDOCK = 214;
	public static final short CODE_PORTSANDMARINAS_FUELDOCK = 21;

	/**
	 * Harbour master, towing service, water taxi and yacht club are further codes on feature 214:
	 * 53, 11, 13 and 81.
	 */
	public static final short FEATURE_PORTSANDMARINAS_HARBORMASTER = 214;
	public static final short CODE_PORTSANDMARINAS_HARBORMASTER = 53;

	/**
	 * The marina (257, 0) and the port/harbour (266, 0) are the only features above 255 here. Both
	 * are keys in layoutForCategory with marina_layout.
	 */
	public static final short FEATURE_PORTSANDMARINAS_MARINA = 257;
	public static final short CODE_PORTSANDMARINAS_MARINA = 0;

	public static final short FEATURE_PORTSANDMARINAS_PORTHARBOR = 266;
	public static final short CODE_PORTSANDMARINAS_PORTHARBOR = 0;

	public static final short FEATURE_PORTSANDMARINAS_PUBLICDOCK = 214;
	public static final short CODE_PORTSANDMARINAS_PUBLICDOCK = 0x81;

	public static final short FEATURE_PORTSANDMARINAS_TOWINGSERVICE = 214;
	public static final short CODE_PORTSANDMARINAS_TOWINGSERVICE = 11;

	/**
	 * The travel lift is (33, 4). It has code 4 even though it is the only pair on feature 33.
	 */
	public static final short FEATURE_PORTSANDMARINAS_TRAVELLIFT = 33;
	public static final short CODE_PORTSANDMARINAS_TRAVELLIFT = 4;

	public static final short FEATURE_PORTSANDMARINAS_WATERTAXI = 214;
	public static final short CODE_PORTSANDMARINAS_WATERTAXI = 13;

	public static final short FEATURE_PORTSANDMARINAS_YACHT_CLUB = 214;
	public static final short CODE_PORTSANDMARINAS_YACHT_CLUB = 81;

	/**
	 * The pylon/bridge support is (108, 0). It gets textnode_layout.
	 */
	public static final short FEATURE_PYLONSUPPORT = 108;
	public static final short CODE_PYLONSUPPORT = 0;

	/**
	 * The rocks share feature 154, with code 2 for dry, 3 for underwater and 4 for
	 * covers-and-uncovers. The layoutForCategory entry put with FEATURE_ROCKDRY covers all three.
	 */
	public static final short FEATURE_ROCKCOVERUNCOVER = 154;
	public static final short CODE_ROCKCOVERUNCOVER = 4;

	public static final short FEATURE_ROCKDRY = 154;
	public static final short CODE_ROCKDRY = 2;

	public static final short FEATURE_ROCKUNDERWATER = 154;
	public static final short CODE_ROCKUNDERWATER = 3;

	/**
	 * FEATURE_SEABED is the pair (0, 0) stored for the composition-of-seabed id. No
	 * layoutForCategory entry uses key 0, so layoutForCategory.get(0) returns null.
	 */
	public static final short FEATURE_SEABED = 0;
	public static final short CODE_SEABED = 0;

	/**
	 * The seabed materials share feature 126 with these codes: mud 1, clay 2, slit 3, sand 4,
	 * stone 5, gravel 6, pebbles 7, cobbles 8, rock 9, lava 11, coral 14, shells 17, boulder 18.
	 * Codes 10, 12, 13, 15 and 16 are not used here.
	 */
	public static final short FEATURE_SEABED_BOULDER = 126;
	public static final short CODE_SEABED_BOULDER = 18;

	public static final short FEATURE_SEABED_CLAY = 126;
	public static final short CODE_SEABED_CLAY = 2;

	public static final short FEATURE_SEABED_COBBLES = 126;
	public static final short CODE_SEABED_COBBLES = 8;

	public static final short FEATURE_SEABED_CORAL = 126;
	public static final short CODE_SEABED_CORAL = 14;

	public static final short FEATURE_SEABED_GRAVEL = 126;
	public static final short CODE_SEABED_GRAVEL = 6;

	public static final short FEATURE_SEABED_LAVA = 126;
	public static final short CODE_SEABED_LAVA = 11;

	public static final short FEATURE_SEABED_MUD = 126;
	public static final short CODE_SEABED_MUD = 1;

	public static final short FEATURE_SEABED_PEBBLES = 126;
	public static final short CODE_SEABED_PEBBLES = 7;

	public static final short FEATURE_SEABED_ROCK = 126;
	public static final short CODE_SEABED_ROCK = 9;

	public static final short FEATURE_SEABED_SAND = 126;
	public static final short CODE_SEABED_SAND = 4;

	public static final short FEATURE_SEABED_SHELLS = 126;
	public static final short CODE_SEABED_SHELLS = 17;

	public static final short FEATURE_SEABED_SLIT = 126;
	public static final short CODE_SEABED_SLIT = 3;

	public static final short FEATURE_SEABED_STONE = 126;
	public static final short CODE_SEABED_STONE = 5;

	/**
	 * Weed/kelp is not on feature 126. It is (158, 0), so it needs its own layoutForCategory entry
	 * to get seabed_layout.
	 */
	public static final short FEATURE_SEABED_WEEDKELP = 158;
	public static final short CODE_SEABED_WEEDKELP = 0;

	/**
	 * All shop and repair kinds sit on feature 214 with codes 24, 22, 123, 2, 130, 125, 124, 25,
	 * 21, 20, 127, 3, 41, 23 and 126. No two shop codes are equal, and only 21 is also used by a
	 * port kind (the fuel dock).
	 */
	public static final short FEATURE_SHOPSANDREPAIRS_BAR = 214;
	public static final short CODE_SHOPSANDREPAIRS_BAR = 24;

	public static final short FEATURE_SHOPSANDREPAIRS_BOATDEALERREPAIR = 214;
	public static final short CODE_SHOPSANDREPAIRS_BOATDEALERREPAIR = 22;

	public static final short FEATURE_SHOPSANDREPAIRS_BOATKAYAKCHARTER = 214;
	public static final short CODE_SHOPSANDREPAIRS_BOATKAYAKCHARTER = 123;

	public static final short FEATURE_SHOPSANDREPAIRS_BOATYARD = 214;
	public static final short CODE_SHOPSANDREPAIRS_BOATYARD = 2;

	public static final short FEATURE_SHOPSANDREPAIRS_DIVINGSHOP = 214;
	public static final short CODE_SHOPSANDREPAIRS_DIVINGSHOP = 130;

	public static final short FEATURE_SHOPSANDREPAIRS_ELETTRONICDEALER = 214;
	public static final short CODE_SHOPSANDREPAIRS_ELETTRONICDEALER = 125;

	public static final short FEATURE_SHOPSANDREPAIRS_ENGINEDEALER = 214;
	public static final short CODE_SHOPSANDREPAIRS_ENGINEDEALER = 124;

	public static final short FEATURE_SHOPSANDREPAIRS_FISHINGEQUIPMENT = 214;
	public static final short CODE_SHOPSANDREPAIRS_FISHINGEQUIPMENT = 25;

	public static final short FEATURE_SHOPSANDREPAIRS_FUELSTATION = 214;
	public static final short CODE_SHOPSANDREPAIRS_FUELSTATION = 21;

	public static final short FEATURE_SHOPSANDREPAIRS_GROCERIESPROVISIONING = 214;
	public static final short CODE_SHOPSANDREPAIRS_GROCERIESPROVISIONING = 20;

	public static final short FEATURE_SHOPSANDREPAIRS_MARINEAPPAREAL = 214;
	public static final short CODE_SHOPSANDREPAIRS_MARINEAPPAREAL = 127;

	public static final short FEATURE_SHOPSANDREPAIRS_MARINESHOPCHANDELLER = 214;
	public static final short CODE_SHOPSANDREPAIRS_MARINESHOPCHANDELLER = 3;

	public static final short FEATURE_SHOPSANDREPAIRS_OTHERREPAIRS = 214;
	public static final short CODE_SHOPSANDREPAIRS_OTHERREPAIRS = 41;

	public static final short FEATURE_SHOPSANDREPAIRS_RESTURANT = 214;
	public static final short CODE_SHOPSANDREPAIRS_RESTURANT = 23;

	public static final short FEATURE_SHOPSANDREPAIRS_YACHTBROKER = 214;
	public static final short CODE_SHOPSANDREPAIRS_YACHTBROKER = 126;

	/**
	 * The sounding is (136, 0). In layoutForCategory it is the only feature mapped to
	 * sounding_layout.
	 */
	public static final short FEATURE_SOUNDING = 136;
	public static final short CODE_SOUNDING = 0;

	/**
	 * The text note is (205, 0), and the water turbulence below is (157, 0). Both map to
	 * textnode_layout.
	 */
	public static final short FEATURE_TEXTNOTE = 205;
	public static final short CODE_TEXTNOTE = 0;

	public static final short FEATURE_WATERTURBULANCE = 157;
	public static final short CODE_WATERTURBULANCE = 0;

	/**
	 * The wrecks share feature 159, with code 1 for non-dangerous, 2 for dangerous and 5 for
	 * emerging. The key put with FEATURE_WRECKDANGEROUS gives all three fishingspot_layout.
	 */
	public static final short FEATURE_WRECKDANGEROUS = 159;
	public static final short CODE_WRECKDANGEROUS = 2;

	public static final short FEATURE_WRECKEMERGING = 159;
	public static final short CODE_WRECKEMERGING = 5;

	public static final short FEATURE_WRECKNONDANGEROUS = 159;
	public static final short CODE_WRECKNONDANGEROUS = 1;
	
	/**
	 * These small ints, spaced by ten from 0 to 50, are the keys of the layouts map. They are a
	 * separate key space from the FEATURE shorts, so TEXT_NOTE (0) is unrelated to FEATURE_SEABED
	 * (0) despite the equal value.
	 */
	public static final int TEXT_NOTE = 0;
	public static final int FISHING_SPOT = 10;
	public static final int DIVING_SPOT = 20;
	/**
	 * WATER_TURBULANCE (40) is declared before SOUNDING (30). Only the values matter, and the six
	 * values are all distinct.
	 */
	public static final int WATER_TURBULANCE = 40;
	public static final int SOUNDING = 30;
	public static final int COMPOSITION_OF_SEABED = 50;
	
	/**
	 * Maps a kind int to a layout resource id. Its six entries are put at the end of the static
	 * block.
	 */
	public static Map<Integer, Integer> layouts = new HashMap<Integer, Integer>();
	
	/**
	 * Maps an R.id to its FEATURE short, and the next map maps the same id to its CODE short. The
	 * static block puts one entry per id in both, and also in iconLayout and titleLayout, so the
	 * four maps share one key set. get returns null for any id outside that set, so adding a kind
	 * means adding all four puts.
	 */
	public static Map<Integer, Short> category = new HashMap<Integer, Short>();
	public static Map<Integer, Short> code = new HashMap<Integer, Short>();
	
	/**
	 * Holds drawable resource ids per R.id. Several ids share a drawable; for example,
	 * poi_shops_anch01o is used by four shop kinds.
	 */
	public static Map<Integer, Integer> iconLayout = new HashMap<Integer, Integer>();
	/**
	 * Holds string resource ids per R.id. Buoy and beacon ids reuse the same strings
	 * (R.string.greenlateral serves both green lateral entries), so the title alone does not tell
	 * them apart.
	 */
	public static Map<Integer, Integer> titleLayout = new HashMap<Integer, Integer>();
	
	/**
	 * Maps a FEATURE value, as an int, to a detail layout. Many kinds share a feature, so one
	 * entry covers all of them, and repeated puts on one key keep the last value given.
	 */
	public static Map<Integer, Integer> layoutForCategory = new HashMap<Integer, Integer>();
	
	/**
	 * REQUEST_UGC has the same number as WATER_TURBULANCE (40), but the two are separate constants
	 * used in separate roles.
	 */
	public static final int REQUEST_UGC =40;
	
	/**
	 * REQUEST_RESULT, POI_RESULT and RESULT_CANCELLED are large hex values, while RESULT_EDITED
	 * and RESULT_MOVE are 41 and 42, right after REQUEST_UGC; all six values differ.
	 * RESULT_CANCELLED is not Android's Activity.RESULT_CANCELED, which is 0, so a test against
	 * one does not match the other.
	 */
	public static final int REQUEST_RESULT = 0x40506;
	public static final int POI_RESULT = 0x10203;
	public static final int RESULT_CANCELLED = 0x40517;
	public static final int RESULT_EDITED = 41;
	public static final int RESULT_MOVE = 42;
	
	//details
	static {
		// The (int) casts are required because the key type is Integer. A short argument would box
		// to Short, which does not compile for put, and a Short passed to get would never equal an
		// Integer key, so lookups must pass the feature as an int. Feature 5 is shared by all four
		// beacon cardinal kinds, so this single entry serves them all.
		layoutForCategory.put((int) FEATURE_BEACONS_KEEPNORTH, R.layout.buoys_layout);
		layoutForCategory.put((int) FEATURE_BEACONS_ISOLATEDDANGER, R.layout.buoys_layout);
		layoutForCategory.put((int) FEATURE_BCNLAT, R.layout.buoys_layout);
		layoutForCategory.put((int) FEATURE_BEACONS_SAFEWATER, R.layout.buoys_layout);
		layoutForCategory.put((int) FEATURE_BEACONS_SPECIALPURPOSE, R.layout.buoys_layout);
		// Keys 14 and 11 are put several times through the lateral and cardinal buoy constants.
		// HashMap.put replaces the value each time, but every repeat stores buoys_layout, so each
		// feature ends up with one entry holding that layout.
		layoutForCategory.put((int) FEATURE_BUOYS_GREENLATERAL, R.layout.buoys_layout);
		layoutForCategory.put((int) FEATURE_BUOYS_KEEPNORTH, R.layout.buoys_layout);
		layoutForCategory.put((int) FEATURE_BUOYS_GREENRED, R.layout.buoys_layout);
		layoutForCategory.put((int) FEATURE_BUOYS_KEEPWEST, R.layout.buoys_layout);
		layoutForCategory.put((int) FEATURE_BUOYS_REDGREEN, R.layout.buoys_layout);
		layoutForCategory.put((int) FEATURE_BUOYS_KEEPEAST, R.layout.buoys_layout);
		layoutForCategory.put((int) FEATURE_BUOYS_GREENREDGREEN, R.layout.buoys_layout);
		layoutForCategory.put((int) FEATURE_BUOYS_ISOLATEDDANGER, R.layout.buoys_layout);
		layoutForCategory.put((int) FEATURE_BUOYS_REDGREENRED, R.layout.buoys_layout);
		layoutForCategory.put((int) FEATURE_BUOYS_SAFEWATER, R.layout.buoys_layout);
		layoutForCategory.put((int) FEATURE_BUOYS_SPECIALPURPOSE, R.layout.buoys_layout);
		layoutForCategory.put((int) FEATURE_BUOYS_MOONRINGBUOY, R.layout.buoys_layout);
		
		// These features get textnode_layout. FEATURE_LIGHTS_ANYOTHERCOLOR is 71, so its entry
		// covers every coloured light, not only the any-other-colour one.
		layoutForCategory.put((int) FEATURE_ANCHORAGEMOORINGS_ANCHORAGE, R.layout.textnode_layout);
		layoutForCategory.put((int) FEATURE_PORTSANDMARINAS_TRAVELLIFT, R.layout.textnode_layout);
		layoutForCategory.put((int) FEATURE_PORTSANDMARINAS_BOATRAMP, R.layout.textnode_layout);
		layoutForCategory.put((int) FEATURE_PORTSANDMARINAS_COSTAGUARDSTATION, R.layout.textnode_layout);
		layoutForCategory.put((int) FEATURE_BEACONS_DISTANCEMARK, R.layout.textnode_layout);
		layoutForCategory.put((int) FEATURE_FISHINGFACILITY, R.layout.textnode_layout);
		layoutForCategory.put((int) FEATURE_LOCKGATE, R.layout.textnode_layout);
		layoutForCategory.put((int) FEATURE_LIGHTS_ANYOTHERCOLOR, R.layout.textnode_layout);
		layoutForCategory.put((int) FEATURE_LIGHTS_FLOAT, R.layout.textnode_layout);
		layoutForCategory.put((int) FEATURE_LIGHTS_VESSEL, R.layout.textnode_layout);
		layoutForCategory.put((int) FEATURE_OFFSHOREPLATFORM, R.layout.textnode_layout);
		layoutForCategory.put((int) FEATURE_DAM, R.layout.textnode_layout);
		layoutForCategory.put((int) FEATURE_PYLONSUPPORT, R.layout.textnode_layout);
		// Key 101 is a plain number with no named constant in this file.
		layoutForCategory.put(101, R.layout.textnode_layout);
		layoutForCategory.put((int) FEATURE_WATERTURBULANCE, R.layout.textnode_layout);
		layoutForCategory.put((int) FEATURE_TEXTNOTE, R.layout.textnode_layout);	
		
		// fishingspot_layout goes to the bottom obstruction (96), both spot kinds (218), all rocks
		// (154), all wrecks (159) and the plain key 213.
		layoutForCategory.put((int) FEATURE_BOTTOMOBSTRUCTION, R.layout.fishingspot_layout);
		layoutForCategory.put((int) FEATURE_DIVINGPOT, R.layout.fishingspot_layout);
		layoutForCategory.put((int) FEATURE_ROCKDRY, R.layout.fishingspot_layout);
		layoutForCategory.put((int) FEATURE_WRECKDANGEROUS, R.layout.fishingspot_layout);
		layoutForCategory.put(213, R.layout.fishingspot_layout);		
	
		
		// FEATURE_SEABED_MUD is 126, so this entry covers every seabed material, not only mud.
		layoutForCategory.put((int) FEATURE_SEABED_MUD, R.layout.seabed_layout);
		layoutForCategory.put((int) FEATURE_SEABED_WEEDKELP, R.layout.seabed_layout);
		
		// Sounding (136) is the only key with sounding_layout.
		layoutForCategory.put((int) FEATURE_SOUNDING, R.layout.sounding_layout);
		
		// Key 214 comes from FEATURE_SHOPSANDREPAIRS_RESTURANT. It gives restaurant_layout to
		// every pair on feature 214, including the bar, fuel dock, harbour master and mooring
		// service.
		layoutForCategory.put((int) FEATURE_SHOPSANDREPAIRS_RESTURANT, R.layout.restaurant_layout);
		// The marina (257) and the port/harbour (266) share marina_layout.
		layoutForCategory.put((int) FEATURE_PORTSANDMARINAS_MARINA, R.layout.marina_layout);
		layoutForCategory.put((int) FEATURE_PORTSANDMARINAS_PORTHARBOR, R.layout.marina_layout);
		
		//single details
		category.put(R.id.ugc_buoysGreenLateral, FEATURE_BUOYS_GREENLATERAL);
		// Each R.id gets four puts that fill category, code, iconLayout and titleLayout together.
		// For example, R.id.ugc_buoysGreenLateral maps to feature 14, code 1, drawable
		// buoys_byca61co and string greenlateral, and layoutForCategory.get(14) then gives
		// buoys_layout.
		code.put(R.id.ugc_buoysGreenLateral, CODE_BUOYS_GREENLATERAL);
		iconLayout.put(R.id.ugc_buoysGreenLateral, R.drawable.buoys_byca61co);
		titleLayout.put(R.id.ugc_buoysGreenLateral, R.string.greenlateral);
		
		category.put(R.id.ugc_buoysRedLateral, FEATURE_BUOYS_REDLATERAL);
		code.put(R.id.ugc_buoysRedLateral, CODE_BUOYS_REDLATERAL);
		iconLayout.put(R.id.ugc_buoysRedLateral, R.drawable.buoys_byco60co);
		titleLayout.put(R.id.ugc_buoysRedLateral, R.string.redlateral);
		
		category.put(R.id.ugc_buoysGreenRed, FEATURE_BUOYS_GREENRED);
		code.put(R.id.ugc_buoysGreenRed, CODE_BUOYS_GREENRED);
		iconLayout.put(R.id.ugc_buoysGreenRed, R.drawable.buoys_byca75co);
		titleLayout.put(R.id.ugc_buoysGreenRed, R.string.greenred);
		
		category.put(R.id.ugc_buoysRedGreen, FEATURE_BUOYS_REDGREEN);
		code.put(R.id.ugc_buoysRedGreen, CODE_BUOYS_REDGREEN);
		iconLayout.put(R.id.ugc_buoysRedGreen, R.drawable.buoys_byco74co);
		titleLayout.put(R.id.ugc_buoysRedGreen, R.string.redgreen);
		
		category.put(R.id.ugc_buoysGreenRedGreen, FEATURE_BUOYS_GREENREDGREEN);
		code.put(R.id.ugc_buoysGreenRedGreen, CODE_BUOYS_GREENREDGREEN);
		iconLayout.put(R.id.ugc_buoysGreenRedGreen, R.drawable.buoys_byca67co);
		titleLayout.put(R.id.ugc_buoysGreenRedGreen, R.string.greenredgreen);
		
		category.put(R.id.ugc_buoysRedGreenRed, FEATURE_BUOYS_REDGREENRED);
		code.put(R.id.ugc_buoysRedGreenRed, CODE_BUOYS_REDGREENRED);
		iconLayout.put(R.id.ugc_buoysRedGreenRed, R.drawable.buoys_byco66co);
		titleLayout.put(R.id.ugc_buoysRedGreenRed, R.string.redgreenred);
		
		
		category.put(R.id.ugc_buoysKeepNorth, FEATURE_BUOYS_KEEPNORTH);
		// The cardinal buoy ids store feature 11 with codes 2 (north), 1 (south), 4 (east) and 3
		// (west), in the order written.
		code.put(R.id.ugc_buoysKeepNorth, CODE_BUOYS_KEEPNORTH);
		iconLayout.put(R.id.ugc_buoysKeepNorth, R.drawable.buoys_bypl68co_top);
		titleLayout.put(R.id.ugc_buoysKeepNorth, R.string.keepnorth);
		
		category.put(R.id.ugc_buoysKeepSouth, FEATURE_BUOYS_KEEPSOUTH);
		code.put(R.id.ugc_buoysKeepSouth, CODE_BUOYS_KEEPSOUTH);
		iconLayout.put(R.id.ugc_buoysKeepSouth, R.drawable.buoys_bypl69co_top);
		titleLayout.put(R.id.ugc_buoysKeepSouth, R.string.keepsouth);
		
		category.put(R.id.ugc_buoysKeepEast, FEATURE_BUOYS_KEEPEAST);
		code.put(R.id.ugc_buoysKeepEast, CODE_BUOYS_KEEPEAST);
		iconLayout.put(R.id.ugc_buoysKeepEast, R.drawable.buoys_bypl70co_top);
		titleLayout.put(R.id.ugc_buoysKeepEast, R.string.keepeast);
		
		category.put(R.id.ugc_buoysKeepWest, FEATURE_BUOYS_KEEPWEST);
		code.put(R.id.ugc_buoysKeepWest, CODE_BUOYS_KEEPWEST);
		iconLayout.put(R.id.ugc_buoysKeepWest, R.drawable.buoys_bypl71co_top);
		titleLayout.put(R.id.ugc_buoysKeepWest, R.string.keepwest);
		
		category.put(R.id.ugc_buoysIsolatedDanger, FEATURE_BUOYS_ISOLATEDDANGER);
		code.put(R.id.ugc_buoysIsolatedDanger, CODE_BUOYS_ISOLATEDDANGER);
		iconLayout.put(R.id.ugc_buoysIsolatedDanger, R.drawable.buoys_bypl72co_top);
		titleLayout.put(R.id.ugc_buoysIsolatedDanger, R.string.isolateddanger);
		
		category.put(R.id.ugc_buoysSpecialPurpose, FEATURE_BUOYS_SPECIALPURPOSE);
		// The special purpose buoy stores code 6, taken from CODE_BUOYS_SPECIALPURPOSE.
		code.put(R.id.ugc_buoysSpecialPurpose, CODE_BUOYS_SPECIALPURPOSE);
		iconLayout.put(R.id.ugc_buoysSpecialPurpose, R.drawable.buoys_bysr62co);
		titleLayout.put(R.id.ugc_buoysSpecialPurpose, R.string.specialpurpose);
		
		category.put(R.id.ugc_buoysSafeWater, FEATURE_BUOYS_SAFEWATER);
		code.put(R.id.ugc_buoysSafeWater, CODE_BUOYS_SAFEWATER);
		iconLayout.put(R.id.ugc_buoysSafeWater, R.drawable.buoys_bypl73co);
		titleLayout.put(R.id.ugc_buoysSafeWater, R.string.safewater);
		
		category.put(R.id.ugc_buoysMooringBuoy, FEATURE_BUOYS_MOONRINGBUOY);
		// The mooring buoy stores (94, 0), and its layout comes from the key 94 put earlier.
		code.put(R.id.ugc_buoysMooringBuoy, CODE_BUOYS_MOONRINGBUOY);
		iconLayout.put(R.id.ugc_buoysMooringBuoy, R.drawable.buoys_mooringbuoy);
		titleLayout.put(R.id.ugc_buoysMooringBuoy, R.string.mooringbuoy);
		
		//beacons
		category.put(R.id.ugc_beaconsGreenLateral, FEATURE_BEACONS_GREENLATERAL);
		// The beacon ids reuse the buoy title strings, but they store feature 7 or 5 instead of 14
		// or 11 and use beacons_* drawables.
		code.put(R.id.ugc_beaconsGreenLateral, CODE_BEACONS_GREENLATERAL);
		iconLayout.put(R.id.ugc_beaconsGreenLateral, R.drawable.beacons_bngn61co);
		titleLayout.put(R.id.ugc_beaconsGreenLateral, R.string.greenlateral);
		
		category.put(R.id.ugc_beaconsRedLateral, FEATURE_BEACONS_REDLATERAL);
		code.put(R.id.ugc_beaconsRedLateral, CODE_BEACONS_REDLATERAL);
		iconLayout.put(R.id.ugc_beaconsRedLateral, R.drawable.beacons_bngn60co);
		titleLayout.put(R.id.ugc_beaconsRedLateral, R.string.redlateral);
		
		category.put(R.id.ugc_beaconsGreenRed, FEATURE_BEACONS_GREENRED);
		code.put(R.id.ugc_beaconsGreenRed, CODE_BEACONS_GREENRED);
		iconLayout.put(R.id.ugc_beaconsGreenRed, R.drawable.beacons_bngn75co);
		titleLayout.put(R.id.ugc_beaconsGreenRed, R.string.greenred);
		
		category.put(R.id.ugc_beaconsRedGreen, FEATURE_BEACONS_REDGREEN);
		code.put(R.id.ugc_beaconsRedGreen, CODE_BEACONS_REDGREEN);
		iconLayout.put(R.id.ugc_beaconsRedGreen, R.drawable.beacons_bngn74co);
		titleLayout.put(R.id.ugc_beaconsRedGreen, R.string.redgreen);
		
		category.put(R.id.ugc_beaconsGreenRedGreen, FEATURE_BEACONS_GREENREDGREEN);
		code.put(R.id.ugc_beaconsGreenRedGreen, CODE_BEACONS_GREENREDGREEN);
		iconLayout.put(R.id.ugc_beaconsGreenRedGreen, R.drawable.beacons_bngn67co);
		titleLayout.put(R.id.ugc_beaconsGreenRedGreen, R.string.greenredgreen);
		
		category.put(R.id.ugc_beaconsRedGreenRed, FEATURE_BEACONS_REDGREENRED);
		code.put(R.id.ugc_beaconsRedGreenRed, CODE_BEACONS_REDGREENRED);
		iconLayout.put(R.id.ugc_beaconsRedGreenRed, R.drawable.beacons_bngn66co);
		titleLayout.put(R.id.ugc_beaconsRedGreenRed, R.string.redgreenred);
		
		category.put(R.id.ugc_beaconsKeepNorth, FEATURE_BEACONS_KEEPNORTH);
		code.put(R.id.ugc_beaconsKeepNorth, CODE_BEACONS_KEEPNORTH);
		iconLayout.put(R.id.ugc_beaconsKeepNorth, R.drawable.beacons_bngn68co_top);
		titleLayout.put(R.id.ugc_beaconsKeepNorth, R.string.keepnorth);
		
		category.put(R.id.ugc_beaconsKeepSouth, FEATURE_BEACONS_KEEPSOUTH);
		code.put(R.id.ugc_beaconsKeepSouth, CODE_BEACONS_KEEPSOUTH);
		iconLayout.put(R.id.ugc_beaconsKeepSouth, R.drawable.beacons_bngn69co);
		titleLayout.put(R.id.ugc_beaconsKeepSouth, R.string.keepsouth);
		
		category.put(R.id.ugc_beaconsKeepEast, FEATURE_BEACONS_KEEPEAST);
		code.put(R.id.ugc_beaconsKeepEast, CODE_BEACONS_KEEPEAST);
		iconLayout.put(R.id.ugc_beaconsKeepEast, R.drawable.beacons_bngn70co_top);
		titleLayout.put(R.id.ugc_beaconsKeepEast, R.string.keepeast);
		
		category.put(R.id.ugc_beaconsKeepWest, FEATURE_BEACONS_KEEPWEST);
		code.put(R.id.ugc_beaconsKeepWest, CODE_BEACONS_KEEPWEST);
		iconLayout.put(R.id.ugc_beaconsKeepWest, R.drawable.beacons_bngn71co_top);
		titleLayout.put(R.id.ugc_beaconsKeepWest, R.string.keepwest);
		
		category.put(R.id.ugc_beaconsIsolatedDanger, FEATURE_BEACONS_ISOLATEDDANGER);
		code.put(R.id.ugc_beaconsIsolatedDanger, CODE_BEACONS_ISOLATEDDANGER);
		iconLayout.put(R.id.ugc_beaconsIsolatedDanger, R.drawable.beacons_bngn72co_top);
		titleLayout.put(R.id.ugc_beaconsIsolatedDanger, R.string.isolateddanger);
		
		category.put(R.id.ugc_beaconsSpecialPurpose, FEATURE_BEACONS_SPECIALPURPOSE);
		code.put(R.id.ugc_beaconsSpecialPurpose, CODE_BEACONS_SPECIALPURPOSE);
		iconLayout.put(R.id.ugc_beaconsSpecialPurpose, R.drawable.beacons_bngn62co);
		titleLayout.put(R.id.ugc_beaconsSpecialPurpose, R.string.specialpurpose);
		
		category.put(R.id.ugc_beaconsSafeWater, FEATURE_BEACONS_SAFEWATER);
		code.put(R.id.ugc_beaconsSafeWater, CODE_BEACONS_SAFEWATER);
		iconLayout.put(R.id.ugc_beaconsSafeWater, R.drawable.beacons_bngn73co);
		titleLayout.put(R.id.ugc_beaconsSafeWater, R.string.safewater);
		
		category.put(R.id.ugc_beaconsDistanceMark, FEATURE_BEACONS_DISTANCEMARK);
		// The distance mark stores (43, 0) and resolves to textnode_layout.
		code.put(R.id.ugc_beaconsDistanceMark, CODE_BEACONS_DISTANCEMARK);
		iconLayout.put(R.id.ugc_beaconsDistanceMark, R.drawable.poi_navigation_dsmk01co);
		titleLayout.put(R.id.ugc_beaconsDistanceMark, R.string.distancemark);
		
		//general info
		category.put(R.id.ugc_genericInfoTextNote, FEATURE_TEXTNOTE);
		// The text note stores (205, 0), and water turbulence below stores (157, 0).
		code.put(R.id.ugc_genericInfoTextNote, CODE_TEXTNOTE);
		iconLayout.put(R.id.ugc_genericInfoTextNote, R.drawable.text_note);
		titleLayout.put(R.id.ugc_genericInfoTextNote, R.string.textnote);
		
		category.put(R.id.ugc_genericInfoWaterTurbolance, FEATURE_WATERTURBULANCE);
		code.put(R.id.ugc_genericInfoWaterTurbolance, CODE_WATERTURBULANCE);
		iconLayout.put(R.id.ugc_genericInfoWaterTurbolance, R.drawable.poi_navigation_watu65c);
		titleLayout.put(R.id.ugc_genericInfoWaterTurbolance, R.string.waterturbulance);
		
		category.put(R.id.ugc_genericInfoFishingSpot, FEATURE_FISHINGSPOT);
		// The fishing spot (218, 1) and the diving spot (218, 2) differ only in code. Both get
		// fishingspot_layout through key 218.
		code.put(R.id.ugc_genericInfoFishingSpot, CODE_FISHINGSPOT);
		iconLayout.put(R.id.ugc_genericInfoFishingSpot, R.drawable.poi_shops_fishspot);
		titleLayout.put(R.id.ugc_genericInfoFishingSpot, R.string.fishingspot);
		
		category.put(R.id.ugc_genericInfoDivingSpot, FEATURE_DIVINGPOT);
		code.put(R.id.ugc_genericInfoDivingSpot, CODE_DIVINGSPOT);
		iconLayout.put(R.id.ugc_genericInfoDivingSpot, R.drawable.divespot);
		titleLayout.put(R.id.ugc_genericInfoDivingSpot, R.string.divingspot);
		
		category.put(R.id.ugc_genericInfoSounding, FEATURE_SOUNDING);
		// The sounding stores (136, 0), which resolves to sounding_layout in layoutForCategory.
		code.put(R.id.ugc_genericInfoSounding, CODE_SOUNDING);
		iconLayout.put(R.id.ugc_genericInfoSounding, R.drawable.poi_navigation_sounding);
		titleLayout.put(R.id.ugc_genericInfoSounding, R.string.sounding);
		
		category.put(R.id.ugc_genericInfoCompositionOfSeabed, FEATURE_SEABED);
		// This id stores (0, 0), while the individual materials below store feature 126.
		// layoutForCategory has no key 0, but the layouts map does hold COMPOSITION_OF_SEABED →
		// seabed_layout.
		code.put(R.id.ugc_genericInfoCompositionOfSeabed, CODE_SEABED);
		iconLayout.put(R.id.ugc_genericInfoCompositionOfSeabed, R.drawable.seabed_cbseabed);
		titleLayout.put(R.id.ugc_genericInfoCompositionOfSeabed, R.string.compositionofseabed);
		
		//rock wreck obstruction 
		category.put(R.id.ugc_rockWreckObstructionRockDry, FEATURE_ROCKDRY);
		// The three rock ids differ only by code on feature 154: 2 here, then 4 and 3.
		code.put(R.id.ugc_rockWreckObstructionRockDry, CODE_ROCKDRY);
		iconLayout.put(R.id.ugc_rockWreckObstructionRockDry, R.drawable.obstructions_rockdry);
		titleLayout.put(R.id.ugc_rockWreckObstructionRockDry, R.string.rockalwasydry);
		
		category.put(R.id.ugc_rockWreckObstructionRockCoverUncover, FEATURE_ROCKCOVERUNCOVER);
		code.put(R.id.ugc_rockWreckObstructionRockCoverUncover, CODE_ROCKCOVERUNCOVER);
		iconLayout.put(R.id.ugc_rockWreckObstructionRockCoverUncover, R.drawable.obstructions_uwrk04c_red);
		titleLayout.put(R.id.ugc_rockWreckObstructionRockCoverUncover, R.string.rockcoveruncover);
				
		category.put(R.id.ugc_rockWreckObstructionUnderWater, FEATURE_ROCKUNDERWATER);
		code.put(R.id.ugc_rockWreckObstructionUnderWater, CODE_ROCKUNDERWATER);
		iconLayout.put(R.id.ugc_rockWreckObstructionUnderWater, R.drawable.obstructions_uwrk03c);
		titleLayout.put(R.id.ugc_rockWreckObstructionUnderWater, R.string.rockunderwater);
		
		category.put(R.id.ugc_rockWreckObstructionBottomObstruction, FEATURE_BOTTOMOBSTRUCTION);
		// The bottom obstruction stores (96, 0) and resolves to fishingspot_layout.
		code.put(R.id.ugc_rockWreckObstructionBottomObstruction, CODE_BOTTOMOBSTRUCTION);
		iconLayout.put(R.id.ugc_rockWreckObstructionBottomObstruction, R.drawable.obstructions_obst01co);
		titleLayout.put(R.id.ugc_rockWreckObstructionBottomObstruction, R.string.bottomobstruction);
		
		category.put(R.id.ugc_rockWreckObstructionWreckNonDangerous, FEATURE_WRECKNONDANGEROUS);
		// The three wreck ids store feature 159 with codes 1, 2 and 5.
		code.put(R.id.ugc_rockWreckObstructionWreckNonDangerous, CODE_WRECKNONDANGEROUS);
		iconLayout.put(R.id.ugc_rockWreckObstructionWreckNonDangerous, R.drawable.obstructions_wrck01co);
		titleLayout.put(R.id.ugc_rockWreckObstructionWreckNonDangerous, R.string.wrecknondangerous);
		
		category.put(R.id.ugc_rockWreckObstructionWreckDangerous, FEATURE_WRECKDANGEROUS);
		code.put(R.id.ugc_rockWreckObstructionWreckDangerous, CODE_WRECKDANGEROUS);
		iconLayout.put(R.id.ugc_rockWreckObstructionWreckDangerous, R.drawable.obstructions_wrck02co);
		titleLayout.put(R.id.ugc_rockWreckObstructionWreckDangerous, R.string.wreckdangerous);
		
		category.put(R.id.ugc_rockWreckObstructionWreckEmerging, FEATURE_WRECKEMERGING);
		code.put(R.id.ugc_rockWreckObstructionWreckEmerging, CODE_WRECKEMERGING);
		iconLayout.put(R.id.ugc_rockWreckObstructionWreckEmerging, R.drawable.obstructions_wrck05co);
		titleLayout.put(R.id.ugc_rockWreckObstructionWreckEmerging, R.string.wreckemerging);
		
		category.put(R.id.ugc_rockWreckObstructionOffShorePlatform, FEATURE_OFFSHOREPLATFORM);
		// The offshore platform, fishing facility, pylon, lock gate and dam each store their own
		// feature with code 0, and all resolve to textnode_layout.
		code.put(R.id.ugc_rockWreckObstructionOffShorePlatform, CODE_OFFSHOREPLATFORM);
		iconLayout.put(R.id.ugc_rockWreckObstructionOffShorePlatform, R.drawable.poi_navigation_ofpf01co);
		titleLayout.put(R.id.ugc_rockWreckObstructionOffShorePlatform, R.string.offshoreplatfmor);
		
		category.put(R.id.ugc_rockWreckObstructionFishingFacility, FEATURE_FISHINGFACILITY);
		code.put(R.id.ugc_rockWreckObstructionFishingFacility, CODE_FISHINGFACILITY);
		iconLayout.put(R.id.ugc_rockWreckObstructionFishingFacility, R.drawable.poi_navigation_fishhaven);
		titleLayout.put(R.id.ugc_rockWreckObstructionFishingFacility, R.string.fishingfacility);
		
		category.put(R.id.ugc_rockWreckObstructionPylonBridgeSupport, FEATURE_PYLONSUPPORT);
		code.put(R.id.ugc_rockWreckObstructionPylonBridgeSupport, CODE_PYLONSUPPORT);
		iconLayout.put(R.id.ugc_rockWreckObstructionPylonBridgeSupport, R.drawable.poi_navigation_fxpt01co);
		titleLayout.put(R.id.ugc_rockWreckObstructionPylonBridgeSupport, R.string.pylonbridgesupport);
		
		category.put(R.id.ugc_rockWreckObstructionLockGate, FEATURE_LOCKGATE);
		code.put(R.id.ugc_rockWreckObstructionLockGate, CODE_LOCKGATE);
		iconLayout.put(R.id.ugc_rockWreckObstructionLockGate, R.drawable.obstructions_gatecon);
		titleLayout.put(R.id.ugc_rockWreckObstructionLockGate, R.string.lockgate);
		
		category.put(R.id.ugc_rockWreckObstructionDam, FEATURE_DAM);
		code.put(R.id.ugc_rockWreckObstructionDam, CODE_DAM);
		iconLayout.put(R.id.ugc_rockWreckObstructionDam, R.drawable.poi_navigation_dam);
		titleLayout.put(R.id.ugc_rockWreckObstructionDam, R.string.dam);
		
		//Lights
		category.put(R.id.ugc_lightsGreen, FEATURE_LIGHTS_GREEN);
		// The light ids store green (71, 4), red (71, 3), white (71, 1), any other colour (71, 12)
		// and yellow (71, 6), then float (72, 0) and vessel (73, 0).
		code.put(R.id.ugc_lightsGreen, CODE_LIGHTS_GREEN);
		iconLayout.put(R.id.ugc_lightsGreen, R.drawable.lights_lightgreen);
		titleLayout.put(R.id.ugc_lightsGreen, R.string.green);
		
		category.put(R.id.ugc_lightsRed, FEATURE_LIGHTS_RED);
		code.put(R.id.ugc_lightsRed, CODE_LIGHTS_RED);
		iconLayout.put(R.id.ugc_lightsRed, R.drawable.lights_lightred);
		titleLayout.put(R.id.ugc_lightsRed, R.string.red);
		
		category.put(R.id.ugc_lightsWhite, FEATURE_LIGHTS_WHITE);
		code.put(R.id.ugc_lightsWhite, CODE_LIGHTS_WHITE);
		iconLayout.put(R.id.ugc_lightsWhite, R.drawable.lights_lightmagenta);
		titleLayout.put(R.id.ugc_lightsWhite, R.string.white);
		
		category.put(R.id.ugc_lightsAnyOtherColor, FEATURE_LIGHTS_ANYOTHERCOLOR);
		code.put(R.id.ugc_lightsAnyOtherColor, CODE_LIGHTS_ANYOTHERCOLOR);
		iconLayout.put(R.id.ugc_lightsAnyOtherColor, R.drawable.lights_lightmagenta);
		titleLayout.put(R.id.ugc_lightsAnyOtherColor, R.string.anyothercolor);
		
		category.put(R.id.ugc_lightsYellow, FEATURE_LIGHTS_YELLOW);
		code.put(R.id.ugc_lightsYellow, CODE_LIGHTS_YELLOW);
		iconLayout.put(R.id.ugc_lightsYellow, R.drawable.lights_lightyellow);
		titleLayout.put(R.id.ugc_lightsYellow, R.string.yellow);
		
		category.put(R.id.ugc_lightsLightFloat, FEATURE_LIGHTS_FLOAT);
		code.put(R.id.ugc_lightsLightFloat, CODE_LIGHTS_FLOAT);
		iconLayout.put(R.id.ugc_lightsLightFloat, R.drawable.lights_ltft01co);
		titleLayout.put(R.id.ugc_lightsLightFloat, R.string.ligthfloat);
		
		category.put(R.id.ugc_lightsLightVessel, FEATURE_LIGHTS_VESSEL);
		code.put(R.id.ugc_lightsLightVessel, CODE_LIGHTS_VESSEL);
		iconLayout.put(R.id.ugc_lightsLightVessel, R.drawable.lights_ltvs01co);
		titleLayout.put(R.id.ugc_lightsLightVessel, R.string.ligthvessel);
		
		//Shops And Repair
		category.put(R.id.ugc_shopsAndRepairsBar, FEATURE_SHOPSANDREPAIRS_BAR);
		// Every shop id stores feature 214, so its layout is restaurant_layout, whatever its code.
		code.put(R.id.ugc_shopsAndRepairsBar, CODE_SHOPSANDREPAIRS_BAR);
		iconLayout.put(R.id.ugc_shopsAndRepairsBar, R.drawable.poi_shops_bar);
		titleLayout.put(R.id.ugc_shopsAndRepairsBar, R.string.bar);
		
		category.put(R.id.ugc_shopsAndRepairsBoatDealerRepair, FEATURE_SHOPSANDREPAIRS_BOATDEALERREPAIR);
		code.put(R.id.ugc_shopsAndRepairsBoatDealerRepair, CODE_SHOPSANDREPAIRS_BOATDEALERREPAIR);
		iconLayout.put(R.id.ugc_shopsAndRepairsBoatDealerRepair, R.drawable.poi_shops_anch01o);
		titleLayout.put(R.id.ugc_shopsAndRepairsBoatDealerRepair, R.string.boatdealerrepair);
		
		category.put(R.id.ugc_shopsAndRepairsBoatKayakCharter, FEATURE_SHOPSANDREPAIRS_BOATKAYAKCHARTER);
		code.put(R.id.ugc_shopsAndRepairsBoatKayakCharter, CODE_SHOPSANDREPAIRS_BOATKAYAKCHARTER);
		iconLayout.put(R.id.ugc_shopsAndRepairsBoatKayakCharter, R.drawable.poi_shops_helm01o);
		titleLayout.put(R.id.ugc_shopsAndRepairsBoatKayakCharter, R.string.boatkayakcharter);
		
		category.put(R.id.ugc_shopsAndRepairsBoatYard, FEATURE_SHOPSANDREPAIRS_BOATYARD);
		code.put(R.id.ugc_shopsAndRepairsBoatYard, CODE_SHOPSANDREPAIRS_BOATYARD);
		iconLayout.put(R.id.ugc_shopsAndRepairsBoatYard, R.drawable.poi_shops_helm01o);
		titleLayout.put(R.id.ugc_shopsAndRepairsBoatYard, R.string.boatyard);
		
		category.put(R.id.ugc_shopsAndRepairsDivingSport, FEATURE_SHOPSANDREPAIRS_DIVINGSHOP);
		code.put(R.id.ugc_shopsAndRepairsDivingSport, CODE_SHOPSANDREPAIRS_DIVINGSHOP);
		iconLayout.put(R.id.ugc_shopsAndRepairsDivingSport, R.drawable.divespot);
		titleLayout.put(R.id.ugc_shopsAndRepairsDivingSport, R.string.divingshop);
		
		category.put(R.id.ugc_shopsAndRepairsElectronicDealer, FEATURE_SHOPSANDREPAIRS_ELETTRONICDEALER);
		code.put(R.id.ugc_shopsAndRepairsElectronicDealer, CODE_SHOPSANDREPAIRS_ELETTRONICDEALER);
		iconLayout.put(R.id.ugc_shopsAndRepairsElectronicDealer, R.drawable.poi_shops_anch01o);
		titleLayout.put(R.id.ugc_shopsAndRepairsElectronicDealer, R.string.electronicdealer);
		
		category.put(R.id.ugc_shopsAndRepairsEngineDealer, FEATURE_SHOPSANDREPAIRS_ENGINEDEALER);
		code.put(R.id.ugc_shopsAndRepairsEngineDealer, CODE_SHOPSANDREPAIRS_ENGINEDEALER);
		iconLayout.put(R.id.ugc_shopsAndRepairsEngineDealer, R.drawable.poi_shops_anch01o);
		titleLayout.put(R.id.ugc_shopsAndRepairsEngineDealer, R.string.enginedealer);
		
		category.put(R.id.ugc_shopsAndRepairsFishingEquipment, FEATURE_SHOPSANDREPAIRS_FISHINGEQUIPMENT);
		code.put(R.id.ugc_shopsAndRepairsFishingEquipment, CODE_SHOPSANDREPAIRS_FISHINGEQUIPMENT);
		iconLayout.put(R.id.ugc_shopsAndRepairsFishingEquipment, R.drawable.poi_shops_fish01o);
		titleLayout.put(R.id.ugc_shopsAndRepairsFishingEquipment, R.string.fishingequipment);
		
		category.put(R.id.ugc_shopsAndRepairsFuelStation, FEATURE_SHOPSANDREPAIRS_FUELSTATION);
		// The fuel station stores (214, 21), the same pair as the fuel dock entry further down.
		code.put(R.id.ugc_shopsAndRepairsFuelStation, CODE_SHOPSANDREPAIRS_FUELSTATION);
		iconLayout.put(R.id.ugc_shopsAndRepairsFuelStation, R.drawable.poi_shops_gas001o);
		titleLayout.put(R.id.ugc_shopsAndRepairsFuelStation, R.string.fuelstation);
		
		category.put(R.id.ugc_shopsAndRepairsGroceriesProvisioning, FEATURE_SHOPSANDREPAIRS_GROCERIESPROVISIONING);
		code.put(R.id.ugc_shopsAndRepairsGroceriesProvisioning, CODE_SHOPSANDREPAIRS_GROCERIESPROVISIONING);
		iconLayout.put(R.id.ugc_shopsAndRepairsGroceriesProvisioning, R.drawable.poi_shops_chandler);
		titleLayout.put(R.id.ugc_shopsAndRepairsGroceriesProvisioning, R.string.groceriesprovisioning);
		
		category.put(R.id.ugc_shopsAndRepairsMarineApparel, FEATURE_SHOPSANDREPAIRS_MARINEAPPAREAL);
		code.put(R.id.ugc_shopsAndRepairsMarineApparel, CODE_SHOPSANDREPAIRS_MARINEAPPAREAL);
		iconLayout.put(R.id.ugc_shopsAndRepairsMarineApparel, R.drawable.poi_shops_chandler);
		titleLayout.put(R.id.ugc_shopsAndRepairsMarineApparel, R.string.marineapparel);
		
		category.put(R.id.ugc_shopsAndRepairsMarineShopChandeller, FEATURE_SHOPSANDREPAIRS_MARINESHOPCHANDELLER);
		code.put(R.id.ugc_shopsAndRepairsMarineShopChandeller, CODE_SHOPSANDREPAIRS_MARINESHOPCHANDELLER);
		iconLayout.put(R.id.ugc_shopsAndRepairsMarineShopChandeller, R.drawable.poi_shops_anch01o);
		titleLayout.put(R.id.ugc_shopsAndRepairsMarineShopChandeller, R.string.marineshopchandeller);
		
		category.put(R.id.ugc_shopsAndRepairsOtherRepairs, FEATURE_SHOPSANDREPAIRS_OTHERREPAIRS);
		code.put(R.id.ugc_shopsAndRepairsOtherRepairs, CODE_SHOPSANDREPAIRS_OTHERREPAIRS);
		iconLayout.put(R.id.ugc_shopsAndRepairsOtherRepairs, R.drawable.poi_shops_repa01o);
		titleLayout.put(R.id.ugc_shopsAndRepairsOtherRepairs, R.string.otherrepairs);
		
		category.put(R.id.ugc_shopsAndRepairsResturant, FEATURE_SHOPSANDREPAIRS_RESTURANT);
		// The restaurant stores (214, 23).
		code.put(R.id.ugc_shopsAndRepairsResturant, CODE_SHOPSANDREPAIRS_RESTURANT);
		iconLayout.put(R.id.ugc_shopsAndRepairsResturant, R.drawable.poi_shops_restaurant);
		titleLayout.put(R.id.ugc_shopsAndRepairsResturant, R.string.restaurant);
		
		category.put(R.id.ugc_shopsAndRepairsYachtBrocker, FEATURE_SHOPSANDREPAIRS_YACHTBROKER);
		code.put(R.id.ugc_shopsAndRepairsYachtBrocker, CODE_SHOPSANDREPAIRS_YACHTBROKER);
		iconLayout.put(R.id.ugc_shopsAndRepairsYachtBrocker, R.drawable.poi_shops_helm01o);
		titleLayout.put(R.id.ugc_shopsAndRepairsYachtBrocker, R.string.yachtbroker);
				
		//Anchorage
		category.put(R.id.ugc_anchorageMooringsAnchorage, FEATURE_ANCHORAGEMOORINGS_ANCHORAGE);
		// The anchorage stores (2, 0), which resolves to textnode_layout.
		code.put(R.id.ugc_anchorageMooringsAnchorage, CODE_ANCHORAGEMOORINGS_ANCHORAGE);
		iconLayout.put(R.id.ugc_anchorageMooringsAnchorage, R.drawable.poi_navigation_port59co);
		titleLayout.put(R.id.ugc_anchorageMooringsAnchorage, R.string.anchorage);
		
		category.put(R.id.ugc_anchorageMooringsMooringService, FEATURE_ANCHORAGEMOORINGS_MOORINGSERVICE);
		// The mooring service stores (214, 131), so it resolves to restaurant_layout through key
		// 214.
		code.put(R.id.ugc_anchorageMooringsMooringService, CODE_ANCHORAGEMOORINGS_MOORINGSERVICE);
		iconLayout.put(R.id.ugc_anchorageMooringsMooringService, R.drawable.poi_navigation_mooringservice);
		titleLayout.put(R.id.ugc_anchorageMooringsMooringService, R.string.mooringservice);
		
		//Port & Marines
		category.put(R.id.ugc_portsAndMarinasBoatRamp, FEATURE_PORTSANDMARINAS_BOATRAMP);
		// The boat ramp stores (131, 12), which resolves to textnode_layout.
		code.put(R.id.ugc_portsAndMarinasBoatRamp, CODE_PORTSANDMARINAS_BOATRAMP);
		iconLayout.put(R.id.ugc_portsAndMarinasBoatRamp, R.drawable.poi_navigation_ramp01co);
		titleLayout.put(R.id.ugc_portsAndMarinasBoatRamp, R.string.boatramp);
		
		category.put(R.id.ugc_portsAndMarinasCoastGuardStation, FEATURE_PORTSANDMARINAS_COSTAGUARDSTATION);
		code.put(R.id.ugc_portsAndMarinasCoastGuardStation, CODE_PORTSANDMARINAS_COSTAGUARDSTATION);
		iconLayout.put(R.id.ugc_portsAndMarinasCoastGuardStation, R.drawable.poi_navigation_cgst65co);
		titleLayout.put(R.id.ugc_portsAndMarinasCoastGuardStation, R.string.coastguardstation);
		
		category.put(R.id.ugc_portsAndMarinasDinghyDock, FEATURE_PORTSANDMARINAS_DINGHYDOCK);
		code.put(R.id.ugc_portsAndMarinasDinghyDock, CODE_PORTSANDMARINAS_DINGHYDOCK);
		iconLayout.put(R.id.ugc_portsAndMarinasDinghyDock, R.drawable.poi_shops_dock02);
		titleLayout.put(R.id.ugc_portsAndMarinasDinghyDock, R.string.dinghydock);
		
		category.put(R.id.ugc_portsAndMarinasTravelLift, FEATURE_PORTSANDMARINAS_TRAVELLIFT);
		code.put(R.id.ugc_portsAndMarinasTravelLift, CODE_PORTSANDMARINAS_TRAVELLIFT);
		iconLayout.put(R.id.ugc_portsAndMarinasTravelLift, R.drawable.poi_navigation_dflt63co);
		titleLayout.put(R.id.ugc_portsAndMarinasTravelLift, R.string.travellift);
		
		category.put(R.id.ugc_portsAndMarinasFuelDock, FEATURE_PORTSANDMARINAS_FUELDOCK);
		// The fuel dock stores (214, 21), identical to the fuel station. Only the R.id keys of the
		// two entries differ.
		code.put(R.id.ugc_portsAndMarinasFuelDock, CODE_PORTSANDMARINAS_FUELDOCK);
		iconLayout.put(R.id.ugc_portsAndMarinasFuelDock, R.drawable.poi_shops_gas001o);
		titleLayout.put(R.id.ugc_portsAndMarinasFuelDock, R.string.fueldock);
		
		category.put(R.id.ugc_portsAndMarinasHarborMaster, FEATURE_PORTSANDMARINAS_HARBORMASTER);
		code.put(R.id.ugc_portsAndMarinasHarborMaster, CODE_PORTSANDMARINAS_HARBORMASTER);
		iconLayout.put(R.id.ugc_portsAndMarinasHarborMaster, R.drawable.poi_navigation_harbourmaster);
		titleLayout.put(R.id.ugc_portsAndMarinasHarborMaster, R.string.harbormaster);
		
		category.put(R.id.ugc_portsAndMarinasMarina, FEATURE_PORTSANDMARINAS_MARINA);
		// The marina stores (257, 0) and the port/harbour below stores (266, 0); both resolve to
		// marina_layout.
		code.put(R.id.ugc_portsAndMarinasMarina, CODE_PORTSANDMARINAS_MARINA);
		iconLayout.put(R.id.ugc_portsAndMarinasMarina, R.drawable.poi_navigation_port59co);
		titleLayout.put(R.id.ugc_portsAndMarinasMarina, R.string.marina);
		
		category.put(R.id.ugc_portsAndMarinasPortHarbor, FEATURE_PORTSANDMARINAS_PORTHARBOR);
		code.put(R.id.ugc_portsAndMarinasPortHarbor, CODE_PORTSANDMARINAS_PORTHARBOR);
		iconLayout.put(R.id.ugc_portsAndMarinasPortHarbor, R.drawable.poi_navigation_harbourmaster);
		titleLayout.put(R.id.ugc_portsAndMarinasPortHarbor, R.string.portharbor);
		
		category.put(R.id.ugc_portsAndMarinasPublicDock, FEATURE_PORTSANDMARINAS_PUBLICDOCK);
		code.put(R.id.ugc_portsAndMarinasPublicDock, CODE_PORTSANDMARINAS_PUBLICDOCK);
		iconLayout.put(R.id.ugc_portsAndMarinasPublicDock, R.drawable.poi_shops_dock02);
		titleLayout.put(R.id.ugc_portsAndMarinasPublicDock, R.string.publicdock);
		
		category.put(R.id.ugc_portsAndMarinasTowingService, FEATURE_PORTSANDMARINAS_TOWINGSERVICE);
		code.put(R.id.ugc_portsAndMarinasTowingService, CODE_PORTSANDMARINAS_TOWINGSERVICE);
		iconLayout.put(R.id.ugc_portsAndMarinasTowingService, R.drawable.poi_navigation_harbourmaster);
		titleLayout.put(R.id.ugc_portsAndMarinasTowingService, R.string.towingservice);
		
		category.put(R.id.ugc_portsAndMarinasWaterTaxi, FEATURE_PORTSANDMARINAS_WATERTAXI);
		code.put(R.id.ugc_portsAndMarinasWaterTaxi, CODE_PORTSANDMARINAS_WATERTAXI);
		iconLayout.put(R.id.ugc_portsAndMarinasWaterTaxi, R.drawable.poi_navigation_harbourmaster);
		titleLayout.put(R.id.ugc_portsAndMarinasWaterTaxi, R.string.watertaxi);
		
		category.put(R.id.ugc_portsAndMarinasYachtClub, FEATURE_PORTSANDMARINAS_YACHT_CLUB);
		code.put(R.id.ugc_portsAndMarinasYachtClub, CODE_PORTSANDMARINAS_YACHT_CLUB);
		iconLayout.put(R.id.ugc_portsAndMarinasYachtClub, R.drawable.poi_navigation_helm01o);
		titleLayout.put(R.id.ugc_portsAndMarinasYachtClub, R.string.yachtclub);
		
		//Composition
		category.put(R.id.ugc_seabedMud, FEATURE_SEABED_MUD);
		// The seabed material ids store feature 126 with the codes listed at the constants. All of
		// them resolve to seabed_layout.
		code.put(R.id.ugc_seabedMud, CODE_SEABED_MUD);
		iconLayout.put(R.id.ugc_seabedMud, R.drawable.seabed_mseabed);
		titleLayout.put(R.id.ugc_seabedMud, R.string.mud);
		
		category.put(R.id.ugc_seabedClay, FEATURE_SEABED_CLAY);
		code.put(R.id.ugc_seabedClay, CODE_SEABED_CLAY);
		iconLayout.put(R.id.ugc_seabedClay, R.drawable.seabed_cyseabed);
		titleLayout.put(R.id.ugc_seabedClay, R.string.clay);
		
		category.put(R.id.ugc_seabedSlit, FEATURE_SEABED_SLIT);
		code.put(R.id.ugc_seabedSlit, CODE_SEABED_SLIT);
		iconLayout.put(R.id.ugc_seabedSlit, R.drawable.seabed_siseabed);
		titleLayout.put(R.id.ugc_seabedSlit, R.string.slit);
		
		category.put(R.id.ugc_seabedSand, FEATURE_SEABED_SAND);
		code.put(R.id.ugc_seabedSand, CODE_SEABED_SAND);
		iconLayout.put(R.id.ugc_seabedSand, R.drawable.seabed_sseabed);
		titleLayout.put(R.id.ugc_seabedSand, R.string.sand);
		
		category.put(R.id.ugc_seabedStone, FEATURE_SEABED_STONE);
		code.put(R.id.ugc_seabedStone, CODE_SEABED_STONE);
		iconLayout.put(R.id.ugc_seabedStone, R.drawable.seabed_stseabed);
		titleLayout.put(R.id.ugc_seabedStone, R.string.stone);
		
		category.put(R.id.ugc_seabedGravel, FEATURE_SEABED_GRAVEL);
		code.put(R.id.ugc_seabedGravel, CODE_SEABED_GRAVEL);
		iconLayout.put(R.id.ugc_seabedGravel, R.drawable.seabed_gseabed);
		titleLayout.put(R.id.ugc_seabedGravel, R.string.gravel);
		
		category.put(R.id.ugc_seabedPebbles, FEATURE_SEABED_PEBBLES);
		code.put(R.id.ugc_seabedPebbles, CODE_SEABED_PEBBLES);
		iconLayout.put(R.id.ugc_seabedPebbles, R.drawable.seabed_pseabed);
		titleLayout.put(R.id.ugc_seabedPebbles, R.string.pebbles);
		
		category.put(R.id.ugc_seabedCobbles, FEATURE_SEABED_COBBLES);
		code.put(R.id.ugc_seabedCobbles, CODE_SEABED_COBBLES);
		iconLayout.put(R.id.ugc_seabedCobbles, R.drawable.seabed_cbseabed);
		titleLayout.put(R.id.ugc_seabedCobbles, R.string.cobbles);
		
		category.put(R.id.ugc_seabedRock, FEATURE_SEABED_ROCK);
		code.put(R.id.ugc_seabedRock, CODE_SEABED_ROCK);
		iconLayout.put(R.id.ugc_seabedRock, R.drawable.seabed_rseabed);
		titleLayout.put(R.id.ugc_seabedRock, R.string.rock);
		
		category.put(R.id.ugc_seabedLava, FEATURE_SEABED_LAVA);
		code.put(R.id.ugc_seabedLava, CODE_SEABED_LAVA);
		iconLayout.put(R.id.ugc_seabedLava, R.drawable.seabed_rseabed);
		titleLayout.put(R.id.ugc_seabedLava, R.string.lava);
		
		category.put(R.id.ugc_seabedCoral, FEATURE_SEABED_CORAL);
		code.put(R.id.ugc_seabedCoral, CODE_SEABED_CORAL);
		iconLayout.put(R.id.ugc_seabedCoral, R.drawable.seabed_coseabed);
		titleLayout.put(R.id.ugc_seabedCoral, R.string.coral);
		
		category.put(R.id.ugc_seabedShells, FEATURE_SEABED_SHELLS);
		code.put(R.id.ugc_seabedShells, CODE_SEABED_SHELLS);
		iconLayout.put(R.id.ugc_seabedShells, R.drawable.seabed_shseabed);
		titleLayout.put(R.id.ugc_seabedShells, R.string.shells);
		
		category.put(R.id.ugc_seabedBoulder, FEATURE_SEABED_BOULDER);
		code.put(R.id.ugc_seabedBoulder, CODE_SEABED_BOULDER);
		iconLayout.put(R.id.ugc_seabedBoulder, R.drawable.seabed_rseabed);
		titleLayout.put(R.id.ugc_seabedBoulder, R.string.boulder);
		
		category.put(R.id.ugc_seabedWeedKelp, FEATURE_SEABED_WEEDKELP);
		// Weed/kelp stores (158, 0), which has its own seabed_layout entry.
		code.put(R.id.ugc_seabedWeedKelp, CODE_SEABED_WEEDKELP);
		iconLayout.put(R.id.ugc_seabedWeedKelp, R.drawable.seabed_wdseabed);
		titleLayout.put(R.id.ugc_seabedWeedKelp, R.string.weedkelp);
		
		// These entries use the kind ints, not features. DIVING_SPOT and SOUNDING share
		// fishingspot_layout with FISHING_SPOT, and WATER_TURBULANCE shares textnode_layout with
		// TEXT_NOTE.
		layouts.put(TEXT_NOTE, R.layout.textnode_layout);
		layouts.put(FISHING_SPOT, R.layout.fishingspot_layout);
		layouts.put(DIVING_SPOT, R.layout.fishingspot_layout);
		// For the sounding, this map gives fishingspot_layout, while layoutForCategory.get(136)
		// gives sounding_layout. The layout obtained therefore depends on which map is read.
		layouts.put(SOUNDING, R.layout.fishingspot_layout);
		layouts.put(WATER_TURBULANCE, R.layout.textnode_layout);
		layouts.put(COMPOSITION_OF_SEABED, R.layout.seabed_layout);
	}
	
	/**
	 * Returns true unconditionally and reads no state. Calling it initializes the class, so the
	 * maps are filled by the time it returns.
	 */
	public static boolean haveMultipleDetails(){
		return true;
	}

}
