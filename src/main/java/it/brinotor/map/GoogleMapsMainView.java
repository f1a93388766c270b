/*
 * Keeps a Google MapView underneath the app's own map, wind and overlay views, aligned with the
 * shared MapInfos extents. The first changed layout, if it is not landscape, builds every child
 * view, sizes the map, configures NavManager if needed and works out the scale-bar label; later
 * changed layouts only reposition the views. Zoom, centring and scrolling are applied through the
 * parent class or NMapView and then mirrored on the Google view by animations. When those
 * animations end, and on each finger lift, setGoogle recomputes the Google centre and zoom from
 * the extents, and currGoogleScale carries the Google view's scale between these steps.
 */
package it.brinotor.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.facebook.android.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import it.brinotor.CommonBase;
import it.brinotor.MainActivityInterface;
import it.brinotor.NavManager;
import it.brinotor.common.NLocationManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.weather.WindViewController;

import java.text.NumberFormat;
import java.util.List;

public class GoogleMapsMainView extends NMainView implements View.OnClickListener,
		GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener, Animation.AnimationListener {
	// Google Maps

	public static final int PICTURE_RESULT = 7;

	public void setMapTransparent(boolean t) {
		mapview.setTransparent(t);

	}

	/**
	 * Works only when the bounds changed. The creation branch runs while mapview is null, and
	 * isInForecastMode can only be set there: the wind forecast is switched off while the views
	 * are built and switched back on after setGoogle has fitted the Google map.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			boolean isInForecastMode = false;
			it.brinotor.MainActivityInterface act = (MainActivityInterface) owner;
			CommonBase base = act.getBase();
			if (mapview == null) {
				// If r exceeds b, as in a landscape first layout, nothing is created and the
				// method returns before any child is laid out, so creation waits for a later
				// changed layout.
				if (r > b) {
					return;

				}

				google = new MapView(this.getContext(),
						"YOUR_MAPS_API_KEY");
				googleController = google.getController();
				SettingsData settings = new SettingsData(this.getContext()
						.getString(R.string.real_app_name));
				this.setGoogleOverlay(settings.googleMapsOverlay);

				Log.e("FIRST LAYOUT ", "L " + l + " T " + t + " R " + r + " B "
						+ b);
				Log.e("MAIN VIEW", "RECREATING MAP VIEW");
				int w = r - l;
				int h = b - t;
				int maxSide = (w > h) ? w : h;
				// mapSide grows in steps of 32 until it reaches the longer side, then is clamped.
				// For 480x800 it reaches 800 and becomes 512, 1280 becomes 1024, and 400 gives
				// 416, which is kept.
				int mapSide = 256;
				while (mapSide < maxSide) {
					mapSide += 32;
				}
				if (mapSide > 900) {
					Log.e("MapSIDE", "" + mapSide);
					mapSide = 1024;
				} else if (mapSide > 512) {
					Log.e("MapSIDE", "" + mapSide);
					mapSide = 512;
				}

				// NavManager is configured with setParams only when getInstance throws. The tile
				// size, storage paths and the UGC_ON preference (default true) are fixed at that
				// first configuration.
				try {
					NavManager.getInstance();
					Log.e("NAV MANAGER", "ALREADY EXISTED");
				} catch (Exception e) {
					SharedPreferences mPreferences = this
							.getContext()
							.getSharedPreferences(
									"BRINOTOR_SETTINGS_"
											+ this.getContext().getString(
													R.string.real_app_name),
									android.content.Context.MODE_PRIVATE);
					boolean ugc_on = mPreferences.getBoolean("UGC_ON", true);
					NavManager.setParams(mapSide, mapSide, key, Environment
							.getExternalStorageDirectory().getAbsolutePath(),
							this.getContext().getCacheDir().getAbsolutePath(),
							ugc_on);

				}
				SettingsData s = new SettingsData(this.getContext().getString(
						R.string.real_app_name));
				NavManager.getInstance().setDeptUnits(s.depthUnits);
				NavManager.getInstance().setSafetyDepth(s.safetyDepths);

				extents.mapSize = mapSide;
				extents.maxSide = maxSide;
				// At this point a map tile of mapSize pixels spans the extents from west to east.
				extents.metersPerPixel = (extents.east - extents.west)
						/ (double) extents.mapSize;

				mapview = new NMapView(this.getContext(), extents, true);

				this.addView(google);
				this.addView(mapview);
				winds = new WindViewController(this.getContext(), null);
				winds.setExtents(extents);
				this.addView(winds);

				if (base.settingsData.windForecast)
					isInForecastMode = true;
				overview = new NOverlayView(this.getContext(), extents,
						this.dist, route, bearing);
				overview.setUndo(undoB);
				overview.setRouteLabel(routeD);
				overview.setRouteLayout(routeLay);
				overview.setSpeedLabel(speedText);

				this.addView(overview);
				overview.setScaleLine(scaleLine);
				overview.setScaleText(scaleText);

				overview.setWinds(winds);
				if (track != null)
					overview.setTrack(track);

				// The track and route have been handed to the overlay view, so the fields are
				// cleared.
				track = null;
				route = null;

				// The scale bar is 58 dp, converted to pixels. The distance is measured diagonally
				// between two points that lie half the bar's width, in map units, either side of
				// the extents' centre along both axes.
				float scale1px = this.getContext().getResources()
						.getDisplayMetrics().density;
				int scalewidth = (int) (58 * scale1px);
				int centerh = this.extents.east
						+ (this.extents.west - this.extents.east) / 2;
				int centerv = this.extents.south
						+ (this.extents.north - this.extents.south) / 2;
				float dist = NavManager.getDistance((int) (centerh - (scalewidth / 2)
						* this.extents.metersPerPixel), (int) (centerv - (scalewidth / 2)
						* this.extents.metersPerPixel), (int) (centerh + (scalewidth / 2)
						* this.extents.metersPerPixel), (int) (centerv + (scalewidth / 2)
						* this.extents.metersPerPixel));

				SettingsData sd = new SettingsData(this.getContext().getString(
						R.string.real_app_name));
				NumberFormat nf = NumberFormat.getInstance();
				String si = "";
				// The nm case applies no factor, so getDistance is treated as nautical miles. For
				// example, 12.34 in km becomes 22.857, shown as "22.9 km". Values of 100 or more
				// are truncated to whole units, and an unknown unit leaves the label empty.
				switch (sd.distanceUnits) {
				case SettingsData.DiUunitKM: // km

					dist *= 1.85227000320;

					if (dist < 100) {
						nf.setMaximumFractionDigits(1);
						si = nf.format(dist) + " km";
					} else
						si = (int) dist + " km";

					break;

				case SettingsData.DiUunitNM: // nm
					if (dist < 100) {
						nf.setMaximumFractionDigits(1);
						si = nf.format(dist) + " nm";
					} else
						si = (int) dist + " nm";
					break;

				case SettingsData.DIUunitMI: // mi
					dist *= 1.15119004250;
					if (dist < 100) {
						nf.setMaximumFractionDigits(1);
						si = nf.format(dist) + " mi";
					} else
						si = (int) dist + " mi";
					break;

				default:
					break;
				}
				this.scaleS = si;

				act.getBase().disableForecast();

			}

			mapview.layout(l, t, r, b);
			overview.layout(l, t, r, b);
			winds.layout(l, t, r, b);

			// The Google view is a square of side maxSide, centred on this view. On 480x800 with
			// maxSide 800 it spans -160,0 to 640,800, overhanging the narrow side.
			int dx = (this.getWidth() - this.extents.maxSide) / 2;
			int dy = (this.getHeight() - this.extents.maxSide) / 2;
			int bx = (this.getWidth() - this.extents.maxSide) / 2
					+ this.extents.maxSide;
			int by = (this.getHeight() - this.extents.maxSide) / 2
					+ this.extents.maxSide;

			google.layout(dx, dy, bx, by);

			setGoogle();
			if (isInForecastMode)
				base.enableForecast();
		}
	}

	private MapView google;
	private MapController googleController;

	/**
	 * The scale currently applied to the Google view. Each zoom animation starts from it, and
	 * setGoogle replaces it.
	 */
	private float currGoogleScale = 1.0f;

	public GoogleMapsMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void zoomUp() {
		// Zooming in is refused when halving metersPerPixel would fall below 0.74. For example,
		// 1.2 would give 0.6, so the zoom is blocked.
		if (!(extents.metersPerPixel / 2 < .74)) {
			super.zoomUp();
			ScaleAnimation s;

			s = new ScaleAnimation(currGoogleScale, currGoogleScale * 2,
					currGoogleScale, currGoogleScale * 2, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			s.setDuration(MapInfos.ANIMATION_TIME);
			// fillAfter holds the doubled scale until onAnimationEnd calls setGoogle, which sets a
			// real Google zoom level instead.
			s.setFillAfter(true);
			s.setAnimationListener(this);
			google.startAnimation(s);
		}
	}

	@Override
	public void setCenter(Point pt, boolean zoomed) {
		try {
			if (zoomed)
				NLocationManager.getInstance().autoCenter = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		AnimationSetCloneable a = null;
		MapInfos tmpex = null;
		if (!zoomed) {
			a = (AnimationSetCloneable) mapview.setCenter(pt);
			tmpex = mapview.getTmpExtents();
		} else
			mapview.setCenterZoomed(pt);

		if (a != null) {
			a.setAnimationListener(this);
			google.startAnimation(a);
		}

		overview.resetCenter(zoomed ? false : true, a, tmpex);

	}

	@Override
	protected void zoomAtPoint(int x, int y) {
		if (!(extents.metersPerPixel / 2 < .74)) {
			AnimationSet a = mapview.zoomAtPoint(x, y);

			if (a != null) {
				// The Google view gets its own copy of the set, so that its scale step can be
				// swapped without touching the animation that drives the overlay.
				AnimationSet googA = ((AnimationSetCloneable) a)
						.clone();
				if (a != null) {
					overview.zoomWithAnimation(a, mapview.getTmpExtents());

				}
				winds.zoomDown();
				List<Animation> aList = googA.getAnimations();
				int i;
				for (i = 0; i < aList.size(); i++) {
					// Each ScaleAnimation in the copy is replaced by a doubling from
					// currGoogleScale about the view's centre. The other animations, such as
					// translations, are kept.
					if (aList.get(i).getClass().equals(ScaleAnimation.class)) {
						ScaleAnimation sc = new ScaleAnimation(currGoogleScale,
								currGoogleScale * 2, currGoogleScale, currGoogleScale * 2,
								Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
								0.5f);
						aList.set(i, sc);
					}

				}

				googA.setAnimationListener(this);
				google.startAnimation(googA);

			}
		}

	}

	@Override
	protected void zoomDown() {
		// Zooming out is refused when doubling metersPerPixel would pass getMaxMpu. With mapSize
		// 512 the limit is 42773, so 25000 is blocked.
		if (!(extents.metersPerPixel * 2 > extents.getMaxMpu())) {
			super.zoomDown();

			ScaleAnimation s;

			s = new ScaleAnimation(currGoogleScale, currGoogleScale * .5f,
					currGoogleScale, currGoogleScale * .5f, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			s.setDuration(MapInfos.ANIMATION_TIME);
			s.setAnimationListener(this);
			s.setFillAfter(true);
			google.startAnimation(s);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		super.onScroll(e1, e2, distanceX, distanceY);
		// The Google view's bounds are shifted by the scroll, converted by NMapView, so the tiles
		// follow the finger until the next refit.
		float[] realScroll = mapview.getRealScroll(distanceX, distanceY);
		google.layout(google.getLeft() - (int) realScroll[0], google.getTop()
				- (int) realScroll[1], google.getRight() - (int) realScroll[0],
				google.getBottom() - (int) realScroll[1]);
		return true;
	}

	public void setGoogle() {
		int dx = (this.getWidth() - this.extents.maxSide) / 2;
		int dy = (this.getHeight() - this.extents.maxSide) / 2;
		int bx = (this.getWidth() - this.extents.maxSide) / 2
				+ this.extents.maxSide;
		int by = (this.getHeight() - this.extents.maxSide) / 2
				+ this.extents.maxSide;

		google.layout(dx, dy, bx, by);

		int centerh = this.extents.west
				+ (this.extents.east - this.extents.west) / 2;
		int centerv = this.extents.south
				+ (this.extents.north - this.extents.south) / 2;

		int kMore = 0;
		// The extents' centre and corners are converted to latitude and longitude. GeoPoint and
		// the span values use millionths of a degree.
		Location l = NavManager.mMtoLatLong(new Point(centerh, centerv));
		Location lsW = NavManager.mMtoLatLong(new Point(extents.west + kMore,
				extents.south + kMore));
		Location lnE = NavManager.mMtoLatLong(new Point(extents.east - kMore,
				extents.north - kMore));
		googleController.setCenter(new GeoPoint((int) (l.getLatitude() * 1E6),
				(int) (l.getLongitude() * 1E6)));

		double lat1 = lnE.getLatitude();
		double lat2 = lsW.getLatitude();
		int latSpan = 0;
		// When the south edge is negative and the north edge positive, abs(lat2) + lat1 is the
		// same value as lat1 - lat2.
		if (lat2 < 0 && lat1 > 0)
			latSpan = (int) ((Math.abs(lat2) + lat1) * 1E6);
		else
			latSpan = (int) ((lat1 - lat2) * 1E6);
		double lon1 = lnE.getLongitude();
		double lon2 = lsW.getLongitude();
		// Example: a south-west corner at 179 and a north-east corner at -179 give 360 - 179 - 179
		// = 2 degrees, which is 2000000.
		int lonSpan = 0;
		// span crossing the antimeridian
		if (lon1 < 0 && lon2 > 0)
			lonSpan = ((int) ((360 + lon1 - lon2) * 1E6));
		else
			lonSpan = (int) ((lon1 - lon2) * 1E6);

		// raise the zoom level until the map span fits the visible extents
		float scale = 200;
		// Each pass sets a zoom level and then measures it. scale is the larger ratio of Google's
		// span to the wanted span, and the loop stops once the map shows no more than the extents.
		// zoom is always one past the level just measured, and the last level tried is 21.
		int zoom = 2;
		float prevscale = 200;
		// The view stays hidden while the intermediate zoom levels are set.
		this.google.setVisibility(View.INVISIBLE);
		while (scale > 1) {

			googleController.setZoom(zoom);
			prevscale = scale;
			zoom++;
			if (zoom > 21)
				break;
			int realLatSpan = this.google.getLatitudeSpan();
			int realLonSpan = this.google.getLongitudeSpan();
			scale = (float) realLatSpan / (float) latSpan;
			float scale2 = (float) realLonSpan / (float) lonSpan;
			scale = (scale2 > scale) ? scale2 : scale;

		}
		// Going back two levels lands on the last level whose span exceeded the wanted one, and
		// prevscale holds that ratio. For example, 1.6 at zoom 10 and 0.8 at 11 give zoom 10 with
		// scale 1.6.
		zoom -= 2;
		googleController.setZoom(zoom);
		scale = prevscale;
		// An instant animation that fills after enlarges the view by that ratio, so its visible
		// span matches the extents.
		ScaleAnimation sa = new ScaleAnimation(scale, scale,
				scale, scale, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		sa.setDuration(0);
		sa.setFillAfter(true);

		int realW = (int) ((bx - dx) * scale);
		int realH = (int) ((by - dy) * scale);
		int offsetX = (bx - dx) - realW;
		int offsetY = (by - dy) - realH;
		this.currGoogleScale = scale;
		google.startAnimation(sa);
		this.google.setVisibility(View.VISIBLE);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The overlay gets the first chance at each touch, then the gesture detector. An
		// unconsumed ACTION_UP redraws the map, resets the scroll offsets and refits the Google
		// view. The method always reports the event as consumed.
		if (!overview.dispatchTouchEvent(ev)) {
			boolean res = false;
			if (!res && !detector.onTouchEvent(ev))
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					mapview.checkAndRedraw(false);
					overview.resetScroll();
					winds.resetScroll();
					setGoogle();

					try {
						NLocationManager loc = NLocationManager.getInstance();

						if (loc.isEnabled() && loc.autoCenter) {

							Point gps = loc.getLastGpsPoint();

							extents.MMToXy(gps, tmpPoint);

							// stop auto-centering once the user moved the map away from the GPS position
							int diffX = this.getWidth() / 2 - tmpPoint.x;
							// Example: on a 480x800 view, a GPS point drawn at 300,420 is 60
							// pixels off the centre horizontally, so auto-centring stops.
							int diffY = this.getHeight() / 2 - tmpPoint.y;
							if (Math.abs(diffX) > 50 || Math.abs(diffY) > 50) {
								loc.autoCenter = false;
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}

		}
		return true;
	}

	@Override
	public void onAnimationEnd(Animation animation) {

		// Each Google zoom or pan animation ends here, and setGoogle replaces its held transform
		// with a fitted zoom level and scale.
		setGoogle();
		Log.e("g", "didset");
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	public void setGoogleOverlay(int overlay) {
		// 0 selects the plain map and 1 the satellite map; street view is off in both cases, and
		// any other value changes nothing.
		switch (overlay) {
		case 0:
			google.setSatellite(false);
			google.setStreetView(false);
			break;

		case 1:
			google.setSatellite(true);
			google.setStreetView(false);
			break;
		}
	}

	@Override
	public void setCenter(int mpu) {
		// After the parent class moves the extents, the Google view is refitted to match.
		super.setCenter(mpu);
		setGoogle();

	}

}
