/*
 * Hosts a Baidu map inside a FrameLayout and draws survey results on it: a live track or heat
 * dots, hexagon polygons, a rasterised coverage model, or a point-cloud bitmap. All input
 * coordinates are converted with gpsToBd09 before drawing. initMap builds the map view once the
 * privacy preference is set, then layers the ripple view, the optional zoom controls, a status
 * text and the locate button above it; destroyMaps tears that down, and resumeMaps and pauseMaps
 * forward lifecycle calls. Every draw method clears the map and re-adds the base station markers.
 * Auto zoom is driven from LocationRippleView.onDraw, which smooths the RSSI read from
 * SurveyService and calls updateAutoZoom on each frame.
 */
package cn.miteria.survey;

import app.device.CoordinateTransform;
import app.device.Localizer;
import app.device.SignalLevels;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.RequestAuthResultListener;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.GroundOverlayOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Map view for survey results, backed by the Baidu map SDK. */
public final class SurveyMapView extends FrameLayout {
  /**
   * Six labels, one for each entry of ZOOM_LEVELS.
   */
  public static final String[] SCALE_LABELS = {"20 米", "50 米", "100 米", "200 米", "500 米", "1 公里"};
  /**
   * Zoom levels picked by the locateScale preference index; getLocateZoom clamps the index into
   * 0..5, so the default index 2 gives zoom 17.
   */
  public static final int[] ZOOM_LEVELS = {19, 18, 17, 16, 15, 14};

  /**
   * Chooses MapView when true and TextureMapView when false; initMap creates only the chosen one,
   * and getBaiduMap reads whichever field is non-null.
   */
  public final boolean useMapView;
  /**
   * Provider already built; initMap returns early when it matches, and destroyMaps resets it to
   * empty so that the next initMap rebuilds the map.
   */
  public String activeProvider = "";
  public MapView mapView;
  public TextureMapView textureMapView;
  public WebView webView;
  /**
   * Marker overlays for base stations, removed and rebuilt by each addStationMarkers call so that
   * the stations are not duplicated.
   */
  public final List overlays = new ArrayList<>();
  /**
   * Label bitmaps keyed by station name, so each name is rendered once; stations with the same
   * name share one icon.
   */
  public final Map markerIcons = new HashMap<>();
  /**
   * Run after the camera settles: posted by the status-change listeners, and by clampZoomAfterFit
   * 400 ms after it runs.
   */
  public Runnable mapStatusCallback;
  /**
   * Receives map and POI taps, converted through CoordinateTransform.bd09ToWgs84, but only while
   * interactive is true.
   */
  public Consumer clickListener;
  /**
   * When true the LocationRippleView is shown, and together with the hideBaiduDot preference it
   * can hide the SDK's own location dot in updateSurvey.
   */
  public boolean meRippleEnabled;
  public LocationRippleView locationRipple;
  /**
   * Whether auto zoom currently moves the camera; setAutoZoom stores it as the autoZoom
   * preference, and it only has an effect while autoZoomEnabled is set.
   */
  public boolean autoZoomActive;
  /**
   * Zoom at the start of a camera change that began with reason 1, NaN otherwise; if such a change
   * moves the zoom by 0.5 or more, auto zoom is switched off.
   */
  public float zoomBeforeChange = Float.NaN;
  /**
   * Time of the last auto-zoom animation, in the uptime milliseconds that onDraw passes in;
   * updateAutoZoom waits more than 700 ms between animations.
   */
  public long lastAutoZoomAt;
  /**
   * Throttles label refreshes from updateAutoZoom to at most one per second.
   */
  public long lastLabelUpdateAt;
  /**
   * Set once a fit or a locate action has placed the camera, so that later updateSurvey calls stop
   * recentring on the reported centre.
   */
  public boolean mapCentered;
  /**
   * Set by setAutoZoomControl; it gates the custom zoom controls, hides the SDK zoom buttons and
   * allows updateAutoZoom to run.
   */
  public boolean autoZoomEnabled;
  /**
   * When false, taps on the map fire this view's performClick instead of reaching clickListener.
   */
  public boolean interactive;
  public TextView autoZoomLabel;
  public LinearLayout zoomControls;
  /**
   * Kept so that destroyMaps can unregister it from the SDK.
   */
  public RequestAuthResultListener authListener;
  public TextView statusView;
  public ImageButton locateButton;

  /**
   * Defaults to a TextureMapView.
   */
  public SurveyMapView(Context context) {
    this(context, false);
  }
  public SurveyMapView(Context context, boolean useMapView) {
    super(context);
    this.useMapView = useMapView;
  }

  /**
   * Does nothing until the baiduPrivacy preference is true, and setAgreePrivacy is called before
   * SDK initialize. The map view has to exist before applyMapType and the listeners, because
   * getBaiduMap returns null until then. It also has to be added as a child before
   * addLocationRipple, which checks that the map's parent is this view.
   */
  public void initMap() {
    Context context = getContext();
    if (!context.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("baiduPrivacy", false)) return;
    if (context.getSharedPreferences("config", Context.MODE_PRIVATE).contains("mapProvider")) {
      context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().remove("mapProvider").apply();
    }
    String selected = "baidu";
    if (selected.equals(activeProvider)) return;
    // Releases any previous map, auth listener and child views before building a new map.
    destroyMaps();
    activeProvider = selected;
    // A fresh map is not centred yet, so the next updateSurvey centre moves the camera.
    mapCentered = false;
    SDKInitializer.setAgreePrivacy(context.getApplicationContext(), true);
    authListener = (code, message) -> onAuthResult(code, message);
    SDKInitializer.addAuthResultListener(authListener);
    SDKInitializer.setDebugMode(true);
    SDKInitializer.initialize(context.getApplicationContext());
    Log.i("RSSIMap", "SDK initialized=" + SDKInitializer.isInitialized());
    if (useMapView) {
      mapView = new MapView(context);
      mapView.showZoomControls(true);
    } else {
      textureMapView = new TextureMapView(context);
      textureMapView.showZoomControls(true);
    }
    applyMapType();
    getBaiduMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {
      @Override public void onMapClick(LatLng point) {
        // A non-interactive map passes the tap on as a click on this view, so click listeners set
        // on the view itself receive it.
        if (!interactive) { performClick(); return; }
        if (clickListener != null) clickListener.accept(CoordinateTransform.bd09ToWgs84(point.latitude, point.longitude));
      }
      @Override public void onMapPoiClick(MapPoi poi) {
        if (!interactive) { performClick(); return; }
        // POI taps are treated like plain taps at the POI's position; a POI without a position is
        // ignored.
        if (clickListener != null && poi != null && poi.getPosition() != null) clickListener.accept(CoordinateTransform.bd09ToWgs84(poi.getPosition().latitude, poi.getPosition().longitude));
      }
    });
    // When the map finishes loading, the status text is hidden.
    getBaiduMap().setOnMapLoadedCallback(() -> onMapLoaded());
    addView(useMapView ? mapView : textureMapView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    addLocationRipple();
    addZoomControls();
    // Opens at a fixed default position at zoom 12 until survey data or a locate action moves the
    // camera.
    getBaiduMap().setMapStatus(MapStatusUpdateFactory.newLatLngZoom(gpsToBd09(36.0671, 120.3826), 12f));
    addStationMarkers();
    // Starts rendering the new view and unpauses the ripple.
    resumeMaps();
    // Applies the current interactive flag again now that a map exists; this also hides the SDK
    // zoom buttons when the custom zoom controls are enabled.
    setInteractive(interactive);
    if (getBaiduMap() != null) {
      getBaiduMap().setOnMapRenderValidDataListener((valid, result, msg) -> onMapDataValid(valid, result, msg));
      // Bottom-left status text that shows the loading message until onMapLoaded hides it, or
      // until an auth or data error replaces the text.
      statusView = new TextView(context);
      statusView.setText(Localizer.translateStatic("地图加载中…"));
      statusView.setTextColor(0xFF607787);
      statusView.setTextSize(12);
      statusView.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
      statusView.setBackgroundColor(0xEEFFFFFF);
      LayoutParams status = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
      status.setMargins(dpToPx(12), 0, dpToPx(12), dpToPx(28));
      addView(statusView, status);
      // Logs the map size and zoom two seconds later, after layout has had a chance to run.
      postDelayed(() -> logViewSize(), 2000);
    }
    // Added last, so the button sits above all the other children.
    addLocateButton();
  }

  /**
   * The ripple is invalidated because its onDraw stops scheduling further frames while it is
   * paused, and this call restarts that loop.
   */
  public void resumeMaps() {
    if (locationRipple != null) {
      locationRipple.paused = false;
      locationRipple.invalidate();
    }
    if (mapView != null) mapView.onResume();
    if (textureMapView != null) textureMapView.onResume();
    if (webView != null) webView.onResume();
  }

  /**
   * Pausing the ripple ends its redraw loop at its next onDraw.
   */
  public void pauseMaps() {
    if (locationRipple != null) locationRipple.paused = true;
    if (mapView != null) mapView.onPause();
    if (textureMapView != null) textureMapView.onPause();
    if (webView != null) webView.onPause();
  }

  /**
   * Undoes initMap. statusView is cleared so that posted status updates find null and skip.
   * removeAllViews also detaches zoomControls and the ripple, but both objects are kept and
   * reattached by addZoomControls and addLocationRipple.
   */
  public void destroyMaps() {
    if (locationRipple != null) {
      locationRipple.paused = true;
      if (locationRipple.getParent() != null) removeView(locationRipple);
    }
    if (authListener != null) {
      SDKInitializer.removeAuthResultListener(authListener);
      authListener = null;
    }
    statusView = null;
    if (mapView != null) { mapView.onDestroy(); mapView = null; }
    if (textureMapView != null) { textureMapView.onDestroy(); textureMapView = null; }
    if (webView != null) { webView.destroy(); webView = null; }
    removeAllViews();
    locateButton = null;
    activeProvider = "";
  }

  /**
   * Redraws the live survey from a JSON payload whose points are [lat, lng, value] arrays. With
   * heat set it draws translucent circles of radius 12 by default; otherwise it draws radius-3
   * dots joined by 6 px lines coloured by the later point. fit frames all points. center sets the
   * SDK location dot and, on the first call since the map was built, centres the camera at the
   * locate zoom. JSON errors are passed on unchecked through rethrow.
   */
  public void updateSurvey(JSONObject payload) {
    try {
    if (webView != null) {
      // With a WebView present, the payload goes to its page script and nothing is drawn natively.
      webView.evaluateJavascript("window.updateSurvey&&window.updateSurvey(" + payload.toString() + ")", null);
      return;
    }
    if (getBaiduMap() == null) return;
    // Clearing removes every overlay, station markers included, so those are added again right
    // away.
    getBaiduMap().clear();
    addStationMarkers();
    JSONArray points = payload.getJSONArray("points");
    boolean surveyHeat = payload.optBoolean("heat");
    int surveyDotRadius = payload.optInt("radius", surveyHeat ? 12 : 3);
    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    LatLng previous = null;
    for (int i = 0; i < points.length(); i++) {
      JSONArray point = points.getJSONArray(i);
      LatLng next = gpsToBd09(point.getDouble(0), point.getDouble(1));
      int color = colorFor(point.getDouble(2));
      bounds.include(next);
      if (surveyHeat) {
        // Keeps the RGB and sets alpha to 0x99, for example 0xFF00C000 becomes 0x9900C000.
        int softColor = (color & 0xFFFFFF) | 0x99000000;
        getBaiduMap().addOverlay(new CircleOptions().center(next).radius(surveyDotRadius).fillColor(softColor).stroke(new Stroke(1, softColor)));
      } else {
        getBaiduMap().addOverlay(new CircleOptions().center(next).radius(surveyDotRadius).fillColor(color).stroke(new Stroke(1, color)));
        // Skips zero-length segments when two consecutive points coincide.
        if (previous != null && !previous.equals(next)) {
          getBaiduMap().addOverlay(new PolylineOptions().points(Arrays.asList(previous, next)).color(color).width(6));
        }
      }
      previous = next;
    }
    // Only fits when there is at least one point. mapCentered is set before the posted fit runs,
    // so the center block below leaves the camera alone.
    if (payload.optBoolean("fit") && points.length() > 0) {
      LatLngBounds area = bounds.build();
      mapCentered = true;
      post(() -> applyFit(points, area));
    }
    JSONArray center = payload.optJSONArray("center");
    // Without a center, the SDK location dot is turned off.
    if (center == null) { getBaiduMap().setMyLocationEnabled(false); return; }
    LatLng marker = gpsToBd09(center.getDouble(0), center.getDouble(1));
    // The SDK dot is shown unless the ripple is enabled and hideBaiduDot is set; with
    // meRippleEnabled false it is always shown.
    boolean circle = !meRippleEnabled || !getContext().getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("hideBaiduDot", false);
    getBaiduMap().setMyLocationEnabled(circle);
    if (circle) getBaiduMap().setMyLocationData(new MyLocationData.Builder().latitude(marker.latitude).longitude(marker.longitude).accuracy(10).build());
    if (!mapCentered) {
      getBaiduMap().setMapStatus(MapStatusUpdateFactory.newLatLngZoom(marker, getLocateZoom()));
      mapCentered = true;
    }
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }

  /** Rethrows checked exceptions such as JSONException without declaring them. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The generic cast lets a checked exception pass out unchecked; the method never returns
    // normally, which is why callers write throw rethrow(...).
    throw (T) thrown;
  }

  public void applyMapType() {
    if (getBaiduMap() == null) return;
    // Reads the mapSatellite preference on every call, so calling this after the preference
    // changes switches the map type.
    boolean satellite = getContext().getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("mapSatellite", false);
    getBaiduMap().setMapType(satellite ? 2 /* MAP_TYPE_SATELLITE */ : 1 /* MAP_TYPE_NORMAL */);
  }

  public void reloadMarkers() { addStationMarkers(); }
  public void setClickListener(Consumer listener) { clickListener = listener; }
  /**
   * Only takes effect if the map already exists, so call it after initMap.
   */
  public void setLongPressListener(Consumer listener) {
    if (getBaiduMap() != null) getBaiduMap().setOnMapLongClickListener(point -> listener.accept(CoordinateTransform.bd09ToWgs84(point.latitude, point.longitude)));
  }
  /**
   * This method and addZoomControls both install the map's single status-change listener, so
   * whichever runs last decides what happens when a camera change finishes.
   */
  public void setMapStatusCallback(Runnable callback) {
    mapStatusCallback = callback;
    if (getBaiduMap() != null) getBaiduMap().setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
      @Override public void onMapStatusChangeStart(MapStatus status, int reason) { }
      @Override public void onMapStatusChangeStart(MapStatus status) { }
      @Override public void onMapStatusChange(MapStatus status) { }
      @Override public void onMapStatusChangeFinish(MapStatus status) { post(callback); }
    });
  }
  /**
   * Frames radius / 2 on each side of the centre. A degree of latitude is taken as 111320 m, and
   * longitude degrees shrink by cos(latitude), floored at 0.01. Example: radius 1000 at latitude
   * 60 gives 500/111320 ≈ 0.00449° of latitude and 500/(0.5 × 111320) ≈ 0.00898° of longitude.
   */
  public void fitToRadius(double latitude, double longitude, double radius) {
    double half = radius / 2;
    double latitudeSpan = half / 111320d;
    double longitudeSpan = half / (Math.max(.01d, Math.cos(Math.toRadians(latitude))) * 111320d);
    LatLngBounds bounds = new LatLngBounds.Builder().include(gpsToBd09(latitude - latitudeSpan, longitude - longitudeSpan)).include(gpsToBd09(latitude + latitudeSpan, longitude + longitudeSpan)).build();
    fitBounds(bounds);
  }

  public void copyMapStatusFrom(SurveyMapView other) {
    // Copies the other view's camera only when both maps exist.
    if (getBaiduMap() != null && other.getBaiduMap() != null) {
      MapStatus status = other.getBaiduMap().getMapStatus();
      if (status != null) getBaiduMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(status));
    }
  }

  /**
   * Each polygon array holds its value at index 0 and six vertices as lat, lng pairs at indices 4
   * to 15; indices 1 to 3 are not read. The fill keeps the level colour with alpha 0xB3.
   * surveyCenter is [lat, lng, radius]; a positive radius adds an unfilled outlined circle at z 10
   * and includes its centre in the fit.
   */
  public void drawPolygons(List polygons, boolean autoFit, double[] surveyCenter) {
    if (getBaiduMap() == null) return;
    BaiduMap map = getBaiduMap();
    map.clear();
    map.setMyLocationEnabled(false);
    addStationMarkers();
    // With no polygons, the camera stays where it is.
    if (polygons.isEmpty()) return;
    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    for (double[] polygon : (List<double[]>) polygons) {
      List<LatLng> shape = new ArrayList<>(6);
      for (int i = 0; i < 6; i++) {
        LatLng p = gpsToBd09(polygon[4 + i * 2], polygon[5 + i * 2]);
        shape.add(p);
        bounds.include(p);
      }
      int color = colorFor(polygon[0]);
      map.addOverlay(new PolygonOptions().points(shape).fillColor((0x00FFFFFF & color) | 0xB3000000)
          .stroke(new Stroke(1, 0x66FFFFFF)));
    }
    if (surveyCenter != null && surveyCenter[2] > 0) {
      LatLng c = gpsToBd09(surveyCenter[0], surveyCenter[1]);
      map.addOverlay(new CircleOptions().center(c).radius((int) Math.round(surveyCenter[2]))
          .fillColor(0x00000000).stroke(new Stroke(4, 0xCC1D3A4F)).zIndex(10));
      bounds.include(c);
    }
    if (autoFit) fitBounds(bounds.build());
  }

  /** Draws the points as dots on one bitmap covering the visible area plus half of it on each side. */
  public void drawPointCloud(List points, double dotRadius) {
    BaiduMap map = getBaiduMap();
    if (map == null) return;
    map.clear();
    map.setMyLocationEnabled(false);
    addStationMarkers();
    if (points == null || points.isEmpty()) return;
    // Used only to size the bitmap; the chosen view decides the pixel budget.
    View view = useMapView ? mapView : textureMapView;
    MapStatus status = map.getMapStatus();
    // Needs a laid-out view and the SDK's visible bounds; without them there is nothing to size
    // the bitmap from, so nothing is drawn.
    if (view == null || status == null || status.bound == null || view.getWidth() <= 0 || view.getHeight() <= 0) return;
    LatLngBounds visible = status.bound;
    double west = visible.southwest.longitude;
    double east = visible.northeast.longitude;
    double south = visible.southwest.latitude;
    double north = visible.northeast.latitude;
    // Rejects a visible area whose east edge is not east of the west edge, or whose north edge is
    // not north of the south edge.
    if (!(east > west && north > south)) return;
    // Pads by half the span on each side, so the bitmap covers twice the visible width and height;
    // a visible area 0.01° wide becomes 0.02° wide.
    double padLng = (east - west) * 0.5;
    double padLat = (north - south) * 0.5;
    double minLng = west - padLng;
    double maxLng = east + padLng;
    double minLat = south - padLat;
    double maxLat = north + padLat;
    // Twice the view size, capped at 1600 px per side; a 1080 × 1920 view gives a 1600 × 1600
    // bitmap.
    int width = Math.min(1600, view.getWidth() * 2);
    int height = Math.min(1600, view.getHeight() * 2);
    double pxPerLng = width / (maxLng - minLng);
    double cosLat = Math.cos(Math.toRadians((minLat + maxLat) / 2.0));
    double pxPerLat = height / (maxLat - minLat);
    // The dot radius is turned from metres into longitude degrees and then into pixels using the
    // horizontal scale; it is at least 2 px.
    double radiusLng = dotRadius / (Math.max(0.01, cosLat) * 111320.0);
    float radiusPx = (float) Math.max(2.0, radiusLng * pxPerLng);
    // Points up to 1.5 dot radii outside the padded area are still drawn, so that dots cut by the
    // edge show partly.
    double marginLng = radiusLng * 1.5;
    double marginLat = dotRadius / 111320.0 * 1.5;
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
    // Only dots of 4 px or more are blurred, with a blur radius of 35% of the dot radius.
    if (radiusPx >= 4f) paint.setMaskFilter(new BlurMaskFilter(radiusPx * 0.35f, BlurMaskFilter.Blur.NORMAL));
    int drawn = 0;
    for (double[] point : (List<double[]>) points) {
      LatLng p = gpsToBd09(point[0], point[1]);
      if (p.longitude < minLng - marginLng || p.longitude > maxLng + marginLng) continue;
      if (p.latitude < minLat - marginLat || p.latitude > maxLat + marginLat) continue;
      paint.setColor(CoverageUtils.colorForLevel(point[2]));
      // Y is flipped so that north is at the top of the bitmap.
      canvas.drawCircle((float) ((p.longitude - minLng) * pxPerLng), (float) ((maxLat - p.latitude) * pxPerLat), radiusPx, paint);
      drawn++;
    }
    // When no point fell inside, the bitmap is recycled and no overlay is added.
    if (drawn == 0) {
      bitmap.recycle();
      return;
    }
    // Stretches the bitmap over the padded bounds at 0.7 transparency, at z 1, below the markers
    // at z 20.
    map.addOverlay(new GroundOverlayOptions()
        .positionFromBounds(new LatLngBounds.Builder().include(new LatLng(minLat, minLng))
            .include(new LatLng(maxLat, maxLng)).build())
        .image(BitmapDescriptorFactory.fromBitmap(bitmap))
        .transparency(0.7f)
        .zIndex(1));
  }

  /** Draws the coverage model as one ground overlay bitmap of colour-interpolated triangles,
   *  plus contour lines and dotted sector outlines. */
  public void drawSurveyData(CoverageUtils.CoverageModel model, boolean autoFit) {
    if (getBaiduMap() == null) return;
    BaiduMap map = getBaiduMap();
    map.clear();
    map.setMyLocationEnabled(false);
    addStationMarkers();
    if (model.isEmpty()) return;
    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    // Vertex count comes from lats; lons and values are indexed with the same indices.
    final int n = model.lats.length;
    double[] lngs = new double[n];
    double[] lats = new double[n];
    double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
    double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
    // Converts every vertex once, keeping its BD-09 position for rasterising and tracking the
    // bounding box.
    for (int i = 0; i < n; i++) {
      LatLng p = gpsToBd09(model.lats[i], model.lons[i]);
      lngs[i] = p.longitude;
      lats[i] = p.latitude;
      minLng = Math.min(minLng, lngs[i]);
      maxLng = Math.max(maxLng, lngs[i]);
      minLat = Math.min(minLat, lats[i]);
      maxLat = Math.max(maxLat, lats[i]);
      bounds.include(p);
    }
    // The raster is drawn only when there are triangles and the bounding box has width and height.
    if (model.triangles.length > 0 && maxLng > minLng && maxLat > minLat) {
      double spanLng = maxLng - minLng;
      double spanLat = maxLat - minLat;
      // Scaling the longitude span by cos(latitude) puts both spans in comparable units, so the
      // longer side gets 1536 px.
      double metersLng = spanLng * Math.cos(Math.toRadians((minLat + maxLat) / 2));
      // Aspect-preserving raster: 1536 px on the longer side.
      int width, height;
      // Example: a longitude span of 0.02° at latitude 60 scales to 0.01; with a latitude span of
      // 0.005 that gives width 1536 and height 768. The shorter side is never below 16 px.
      if (metersLng >= spanLat) {
        width = 1536;
        height = Math.max(16, (int) (1536 * spanLat / metersLng));
      } else {
        height = 1536;
        width = Math.max(16, (int) (1536 * metersLng / spanLat));
      }
      Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bmp);
      // triangles is a flat index list with three entries per triangle; each entry gives one x, y
      // pair and one level colour, so drawVertices blends the colours across each triangle.
      float[] verts = new float[model.triangles.length * 2];
      int[] colors = new int[model.triangles.length];
      for (int t = 0; t < model.triangles.length; t++) {
        int idx = model.triangles[t];
        verts[t * 2] = (float) ((lngs[idx] - minLng) / spanLng * width);
        // Y is flipped so that north is at the top.
        verts[t * 2 + 1] = (float) ((maxLat - lats[idx]) / spanLat * height);
        colors[t] = CoverageUtils.colorForLevel(model.values[idx]);
      }
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(0xFFFFFFFF);
      canvas.drawVertices(Canvas.VertexMode.TRIANGLES, verts.length, verts, 0, null, 0,
          colors, 0, null, 0, 0, paint);
      // Covers the vertex bounding box at 0.72 transparency, at z 1, below the contours (z 12) and
      // the sector outlines (z 11).
      map.addOverlay(new GroundOverlayOptions()
          .positionFromBounds(new LatLngBounds.Builder().include(new LatLng(minLat, minLng))
              .include(new LatLng(maxLat, maxLng)).build())
          .image(BitmapDescriptorFactory.fromBitmap(bmp))
          .transparency(0.72f)
          .zIndex(1));
    }
    // Contour lines, then dotted sector outlines.
    for (double[] line : model.contours) {
      // A contour needs at least two lat, lng pairs to form a line.
      if (line.length < 4) continue;
      List<LatLng> path = new ArrayList<>(line.length / 2);
      for (int i = 0; i < line.length; i += 2) path.add(gpsToBd09(line[i], line[i + 1]));
      map.addOverlay(new PolylineOptions().points(path).color(0xFFE60012).width(5).zIndex(12));
    }
    for (CoverageUtils.SectorFit fit : model.sectors) {
      for (double[] outline : fit.outlines) {
        List<LatLng> clean = new ArrayList<>(outline.length / 2);
        for (int i = 0; i < outline.length; i += 2) {
          LatLng p = gpsToBd09(outline[i], outline[i + 1]);
          clean.add(p);
          // Sector outlines are added to the fit bounds, but contour lines are not.
          bounds.include(p);
        }
        // An outline with fewer than two points cannot form a line.
        if (clean.size() < 2) continue;
        map.addOverlay(new PolylineOptions().points(clean).color(0xFFE60012).width(4)
            .dottedLine(true).zIndex(11));
      }
    }
    if (autoFit) fitBounds(bounds.build());
  }

  public void takeSnapshot(Consumer callback) {
    BaiduMap map = getBaiduMap();
    // Without a map the callback receives null at once; otherwise it receives whatever the SDK
    // snapshot delivers.
    if (map == null) { callback.accept(null); return; }
    map.snapshot(bitmap -> callback.accept(bitmap));
  }

  public static int colorFor(double value) {
    // Shared colour scale, also used for the ripple and the track.
    return SignalLevels.levelColor(value);
  }

  /** Frames the area around the centre on a plain map without POIs, snapshots it after a delay
   *  and passes on only the points whose surroundings are not mostly blue. The previous map
   *  type and camera are restored afterwards. */
  public void captureSurveySnapshot(List sourcePoints, double centerLat, double centerLng,
                                    double boundingRadius, Consumer callback) {
    final BaiduMap map = getBaiduMap();
    if (map == null) { callback.accept(null); return; }
    // Camera and map type are saved here and restored in filterVisiblePoints once the snapshot has
    // been filtered.
    final MapStatus savedStatus = map.getMapStatus();
    final int savedType = map.getMapType();
    // Clearing the overlays and hiding POIs leaves only the plain base map in the snapshot.
    map.clear();
    map.setMyLocationEnabled(false);
    map.setMapType(1 /* MAP_TYPE_NORMAL */);
    map.showMapPoi(false);
    double metersPerLng = 111320d * Math.max(.01d, Math.cos(Math.toRadians(centerLat)));
    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    // A box of boundingRadius metres on each side of the centre; at latitude 60 and radius 500
    // that is about 0.0045° of latitude and 0.009° of longitude.
    bounds.include(gpsToBd09(centerLat - boundingRadius / 111320d, centerLng - boundingRadius / metersPerLng));
    bounds.include(gpsToBd09(centerLat + boundingRadius / 111320d, centerLng + boundingRadius / metersPerLng));
    map.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds.build()));
    // Takes the snapshot 3500 ms after the camera move.
    postDelayed(() -> takeFilteredSnapshot(callback, sourcePoints, savedType, savedStatus), 3500);
  }

  public final void takeFilteredSnapshot(Consumer callback, List points, int savedType, MapStatus savedStatus) {
    BaiduMap map = getBaiduMap();
    if (map == null) { callback.accept(null); return; }
    // The filter runs inside the snapshot callback, so restoring the map happens only after the
    // bitmap exists.
    map.snapshot(bitmap -> filterVisiblePoints(map, points, savedType, savedStatus, callback, bitmap));
  }

  /**
   * Projects each point to screen pixels and samples a 5 × 5 grid at 3 px steps (offsets −6 to 6)
   * around it. A sample counts as blue when blue ≥ 235, red ≤ 195, green is 185 to 228 and blue
   * exceeds red by 50 or more. A point is kept when fewer than 13 of its 25 samples are blue.
   * Points within 6 px of an edge are dropped, so every sample lies inside the bitmap.
   */
  public final void filterVisiblePoints(BaiduMap map, List points, int savedType, MapStatus savedStatus, Consumer callback, Bitmap bitmap) {
    List<double[]> visible = null;
    try {
    if (bitmap != null && map.getProjection() != null) {
      visible = new ArrayList<>();
      int bitmapWidth = bitmap.getWidth();
      int bitmapHeight = bitmap.getHeight();
      for (double[] point : (List<double[]>) points) {
        Point screen = map.getProjection().toScreenLocation(gpsToBd09(point[0], point[1]));
        if (screen == null || screen.x < 2 || screen.y < 2 || screen.x >= bitmapWidth - 2 || screen.y >= bitmapHeight - 2
            || screen.x < 6 || screen.y < 6 || screen.x >= bitmapWidth - 6 || screen.y >= bitmapHeight - 6) continue;
        int blueSamples = 0;
        for (int sx = -6; sx <= 6; sx += 3) {
          for (int sy = -6; sy <= 6; sy += 3) {
            int pixel = bitmap.getPixel(screen.x + sx, screen.y + sy);
            int red = (pixel >> 16) & 255;
            int green = (pixel >> 8) & 255;
            int blue = pixel & 255;
            if (blue >= 235 && red <= 195 && green >= 185 && green <= 228 && blue - red >= 50) blueSamples++;
          }
        }
        if (blueSamples < 13) visible.add(point);
      }
    }
    } catch (Exception ignored) {
      // Any failure gives null rather than a partial list.
      visible = null;
    }
    // Restores POIs, map type, camera and station markers whether or not filtering succeeded.
    map.showMapPoi(true);
    map.setMapType(savedType);
    if (savedStatus != null) map.setMapStatus(MapStatusUpdateFactory.newMapStatus(savedStatus));
    addStationMarkers();
    callback.accept(visible);
  }

  public void hideInfoWindow() { if (getBaiduMap() != null) getBaiduMap().hideInfoWindow(); }

  /**
   * Builds a rounded white card around the text, passes −6 dp as the InfoWindow's y offset, and
   * hides the window when the card is tapped.
   */
  public void showInfoWindow(double latitude, double longitude, String text) {
    BaiduMap map = getBaiduMap();
    if (map == null) return;
    TextView info = new TextView(getContext());
    info.setText(text);
    info.setTextSize(13);
    info.setTextColor(0xFF17303F);
    info.setLineSpacing(0, 1.15f);
    info.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
    GradientDrawable frame = new GradientDrawable();
    frame.setColor(0xF7FFFFFF);
    frame.setCornerRadius(dpToPx(10));
    frame.setStroke(1, 0x33000000);
    info.setBackground(frame);
    info.setOnClickListener(v -> onInfoWindowClick(v));
    map.showInfoWindow(new InfoWindow(info, gpsToBd09(latitude, longitude), -dpToPx(6)));
  }

  public final void onInfoWindowClick(View ignored) {
    if (getBaiduMap() != null) getBaiduMap().hideInfoWindow();
  }

  /**
   * Null before initMap and after destroyMaps, which is why nearly every method checks it first.
   */
  public final BaiduMap getBaiduMap() {
    if (mapView != null) return mapView.getMap();
    if (textureMapView != null) return textureMapView.getMap();
    return null;
  }

  /**
   * Marks the map as centred and defers the move to the view's message queue; clampZoomAfterFit
   * follows 300 ms after the move.
   */
  public final void fitBounds(LatLngBounds bounds) {
    mapCentered = true;
    post(() -> applyBounds(bounds));
  }
  public final void applyBounds(LatLngBounds bounds) {
    if (getBaiduMap() == null) return;
    getBaiduMap().setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds));
    postDelayed(() -> clampZoomAfterFit(bounds), 300);
  }
  public final void applyFit(JSONArray points, LatLngBounds bounds) {
    if (getBaiduMap() == null) return;
    // A single point gives bounds with no size, so it is centred at zoom 17 instead.
    if (points.length() == 1) getBaiduMap().setMapStatus(MapStatusUpdateFactory.newLatLngZoom(bounds.getCenter(), 17));
    else getBaiduMap().setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds));
  }
  /**
   * Caps the zoom after a fit of a small area. With locateScale 2, a fit that lands at zoom 19 is
   * reset to 17 around the bounds' centre. mapStatusCallback runs 400 ms later, 700 ms after
   * applyBounds.
   */
  public final void clampZoomAfterFit(LatLngBounds bounds) {
    if (getBaiduMap() != null && getBaiduMap().getMapStatus() != null && getBaiduMap().getMapStatus().zoom > getLocateZoom()) {
      getBaiduMap().setMapStatus(MapStatusUpdateFactory.newLatLngZoom(bounds.getCenter(), getLocateZoom()));
    }
    postDelayed(this::runMapStatusCallback, 400);
  }
  public final void runMapStatusCallback() { if (mapStatusCallback != null) mapStatusCallback.run(); }

  /**
   * Code 0 keeps the loading text; any other code shows the authorization failure with the code.
   * Needs a non-null statusView, which the Later wrapper checks.
   */
  public final void showAuthStatus(int code) { statusView.setText(code == 0 ? Localizer.translateStatic("地图加载中…") : Localizer.translateStatic("地图授权未通过（") + code + "）"); }
  public final void showAuthStatusLater(int code) {
    if (statusView != null) Localizer.bindRefresh(statusView, () -> showAuthStatus(code));
  }
  public final void showDataError(int code) { statusView.setText(Localizer.translateStatic("地图数据暂不可用（") + code + "）"); }
  public final void showDataErrorLater(int code) { if (statusView != null) Localizer.bindRefresh(statusView, () -> showDataError(code)); }
  /**
   * The auth result is posted to this view's thread before the text changes.
   */
  public final void onAuthResult(int result, String message) {
    Log.i("RSSIMap", "Map authorization code=" + result);
    post(() -> showAuthStatusLater(result));
  }
  public final void onMapLoaded() {
    Log.i("RSSIMap", "Baidu map loaded");
    if (statusView != null) statusView.setVisibility(View.GONE);
  }
  public final void onMapDataValid(boolean valid, int result, String message) {
    Log.i("RSSIMap", "Map data valid=" + valid + " code=" + result);
    // Only invalid data shows an error; valid data leaves the text to onMapLoaded.
    if (!valid && statusView != null) post(() -> showDataErrorLater(result));
  }

  public final void logViewSize() {
    if (getBaiduMap() != null) {
      MapStatus status = getBaiduMap().getMapStatus();
      Log.i("RSSIMap", "Map view size=" + (useMapView ? mapView : textureMapView).getWidth()
          + "x" + (useMapView ? mapView : textureMapView).getHeight()
          + " zoom=" + (status == null ? "null" : status.zoom));
    }
  }

  /**
   * Clamps the stored index into range: index 9 gives 14 and index −1 gives 19.
   */
  public final float getLocateZoom() {
    int index = getContext().getSharedPreferences("config", Context.MODE_PRIVATE).getInt("locateScale", 2);
    return ZOOM_LEVELS[Math.max(0, Math.min(ZOOM_LEVELS.length - 1, index))];
  }

  /**
   * Removes the previous markers (failures ignored), reloads the stations and places each one with
   * its bottom-centre anchor on the station position, at z 20 above the survey data.
   */
  public final void addStationMarkers() {
    if (getBaiduMap() == null) return;
    for (Object overlay : overlays) { try { ((Overlay) overlay).remove(); } catch (Exception ignored) { } }
    overlays.clear();
    for (BaseStationStore.BaseStation station : (List<BaseStationStore.BaseStation>) BaseStationStore.loadBaseStations(getContext())) {
      BitmapDescriptor icon = (BitmapDescriptor) markerIcons.get(station.name);
      if (icon == null) {
        icon = BitmapDescriptorFactory.fromBitmap(createLabelBitmap(station.name));
        markerIcons.put(station.name, icon);
      }
      overlays.add(getBaiduMap().addOverlay(new MarkerOptions().position(gpsToBd09(station.lat, station.lon)).icon(icon).anchor(.5f, 1f).zIndex(20)));
    }
  }

  /**
   * Draws a 54 dp tall icon: a dark rounded label 20 dp tall with the name centred in white, above
   * two legs that run from an apex at 28 dp to points 9 dp either side of the bottom, a crossbar 9
   * dp above the bottom, and a red upper arc with a filled red dot at the apex. Width is the text
   * width plus 16 dp, and at least 36 dp.
   */
  public final Bitmap createLabelBitmap(String text) {
    float density = getResources().getDisplayMetrics().density;
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setTextSize(12 * density);
    textPaint.setColor(Color.WHITE);
    textPaint.setFakeBoldText(true);
    float textWidth = textPaint.measureText(text);
    int width = (int) Math.max(textWidth + 16 * density, 36 * density);
    int height = (int) (54 * density);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(0xFF1D3A4F);
    canvas.drawRoundRect(new RectF(0, 0, width, 20 * density), 6 * density, 6 * density, paint);
    canvas.drawText(text, (width - textWidth) / 2f, 14 * density, textPaint);
    float cx = width / 2f;
    float top = 24 * density;
    float bottom = height - 2 * density;
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2.5f * density);
    paint.setColor(0xFF1D3A4F);
    canvas.drawLine(cx, top + 4 * density, cx - 9 * density, bottom, paint);
    canvas.drawLine(cx, top + 4 * density, cx + 9 * density, bottom, paint);
    canvas.drawLine(cx - 5 * density, bottom - 9 * density, cx + 5 * density, bottom - 9 * density, paint);
    paint.setColor(0xFFE60012);
    canvas.drawArc(new RectF(cx - 7 * density, top - 3 * density, cx + 7 * density, top + 11 * density), 200, 140, false, paint);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawCircle(cx, top + 4 * density, 3 * density, paint);
    return bitmap;
  }

  /**
   * Rounds to the nearest pixel; 10 dp at density 2.75 gives 28.
   */
  public final int dpToPx(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }

  /**
   * Always reports the click as handled.
   */
  @Override public boolean performClick() { super.performClick(); return true; }

  /** Keeps the parent from intercepting touches until the gesture is lifted or cancelled. */
  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    // A parent that scrolls cannot take over a pan or pinch partway through; it is allowed to
    // intercept again once the gesture is lifted or cancelled.
    if (getParent() != null) {
      getParent().requestDisallowInterceptTouchEvent(
          event.getActionMasked() != MotionEvent.ACTION_UP
              && event.getActionMasked() != MotionEvent.ACTION_CANCEL);
    }
    return super.dispatchTouchEvent(event);
  }
  /**
   * Gestures stay enabled whatever the value; the flag only changes how taps are routed. The SDK
   * zoom buttons show only when the custom controls are off.
   */
  public void setInteractive(boolean value) {
    interactive = value;
    if (getBaiduMap() != null) {
      getBaiduMap().getUiSettings().setAllGesturesEnabled(true);
      if (textureMapView != null) textureMapView.showZoomControls(!autoZoomEnabled);
      if (mapView != null) mapView.showZoomControls(!autoZoomEnabled);
    }
  }
  public void setAutoZoomControl(boolean enabled) {
    autoZoomEnabled = enabled;
    // Active only when the controls are enabled and the autoZoom preference is not false; the
    // preference defaults to true.
    autoZoomActive = enabled && getContext().getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("autoZoom", true);
    addZoomControls();
  }

  /**
   * Enabling adds the ripple, which only works once the map is a child. Disabling pauses and
   * detaches the ripple but keeps the object.
   */
  public void setMeRipple(boolean enabled) {
    meRippleEnabled = enabled;
    if (enabled) {
      addLocationRipple();
      return;
    }
    if (locationRipple != null && locationRipple.getParent() != null) {
      locationRipple.paused = true;
      removeView(locationRipple);
    }
  }

  /**
   * Builds the controls once and attaches them again after destroyMaps removed all children, or
   * brings them to the front. The 72 dp right margin leaves room for the 48 dp locate button and
   * its 12 dp margins. The status listener it installs turns auto zoom off after a large zoom
   * change that began with reason 1, and refreshes the label.
   */
  public final void addZoomControls() {
    if (!autoZoomEnabled) return;
    if (zoomControls == null) {
      zoomControls = new LinearLayout(getContext());
      zoomControls.setOrientation(LinearLayout.HORIZONTAL);
      autoZoomLabel = createZoomButton(Localizer.translateStatic("自动缩放"));
      autoZoomLabel.setOnClickListener(v -> onAutoZoomClick(v));
      TextView out = createZoomButton("−"), in = createZoomButton("＋");
      out.setOnClickListener(v -> onZoomOutClick(v));
      in.setOnClickListener(v -> onZoomInClick(v));
      zoomControls.addView(autoZoomLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(36)));
      LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(dpToPx(36), dpToPx(36));
      first.setMargins(dpToPx(6), 0, 0, 0);
      zoomControls.addView(out, first);
      LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(dpToPx(36), dpToPx(36));
      second.setMargins(dpToPx(6), 0, 0, 0);
      zoomControls.addView(in, second);
    }
    if (zoomControls.getParent() == null) {
      LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
      params.setMargins(dpToPx(12), dpToPx(12), dpToPx(72), 0);
      addView(zoomControls, params);
    } else zoomControls.bringToFront();
    if (getBaiduMap() != null) {
      if (textureMapView != null) textureMapView.showZoomControls(false);
      if (mapView != null) mapView.showZoomControls(false);
      getBaiduMap().setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
        @Override public void onMapStatusChangeStart(MapStatus status) { }
        @Override public void onMapStatusChangeStart(MapStatus status, int reason) {
          zoomBeforeChange = reason == 1 && status != null ? status.zoom : Float.NaN;
        }
        @Override public void onMapStatusChange(MapStatus status) { }
        @Override public void onMapStatusChangeFinish(MapStatus status) {
          if (!Float.isNaN(zoomBeforeChange) && status != null && Math.abs(status.zoom - zoomBeforeChange) >= .5f) setAutoZoom(false);
          zoomBeforeChange = Float.NaN;
          updateAutoZoomLabel();
          if (mapStatusCallback != null) post(mapStatusCallback);
        }
      });
    }
    updateAutoZoomLabel();
  }

  /**
   * Pill-shaped text button with a 36 dp height set by the caller.
   */
  public final TextView createZoomButton(String label) {
    TextView button = new TextView(getContext());
    button.setText(label);
    button.setTextSize(13);
    button.setTextColor(0xFF0A6B62);
    button.setGravity(Gravity.CENTER);
    button.setPadding(dpToPx(12), 0, dpToPx(12), 0);
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xF2FFFFFF);
    background.setCornerRadius(dpToPx(18));
    background.setStroke(1, 0x22000000);
    button.setBackground(background);
    button.setElevation(dpToPx(3));
    button.setClickable(true);
    return button;
  }

  /**
   * Resetting lastAutoZoomAt lets the next frame zoom at once after auto zoom is switched back on.
   */
  public final void onAutoZoomClick(View ignored) { setAutoZoom(!autoZoomActive); lastAutoZoomAt = 0; }
  public final void onZoomOutClick(View ignored) {
    // A manual zoom switches auto zoom off before animating.
    setAutoZoom(false);
    if (getBaiduMap() != null) getBaiduMap().animateMapStatus(MapStatusUpdateFactory.zoomOut());
  }
  public final void onZoomInClick(View ignored) {
    setAutoZoom(false);
    if (getBaiduMap() != null) getBaiduMap().animateMapStatus(MapStatusUpdateFactory.zoomIn());
  }
  /**
   * Persists the choice, so setAutoZoomControl restores it later.
   */
  private void setAutoZoom(boolean enabled) {
    autoZoomActive = enabled;
    getContext().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("autoZoom", enabled).apply();
    updateAutoZoomLabel();
  }
  /**
   * Measures the ground distance along the view's horizontal middle line and divides it by the
   * width: 2160 m across 1080 px gives 2 m/px. Returns NaN without a map, layout or projection, or
   * when projection fails.
   */
  public double getMetersPerPixel() {
    BaiduMap map = getBaiduMap();
    View view = useMapView ? mapView : textureMapView;
    if (map == null || view == null || view.getWidth() <= 0 || map.getProjection() == null) return Double.NaN;
    try {
      int y = view.getHeight() / 2;
      LatLng left = map.getProjection().fromScreenLocation(new Point(0, y));
      LatLng right = map.getProjection().fromScreenLocation(new Point(view.getWidth(), y));
      if (left == null || right == null) return Double.NaN;
      return DistanceUtil.getDistance(left, right) / view.getWidth();
    } catch (Exception ignored) { return Double.NaN; }
  }
  /**
   * Shows off, or on with the ground width of the view: 2 m/px × 1080 px = 2160 m shows as 2.2km,
   * and 540 m shows as 540m.
   */
  public final void updateAutoZoomLabel() {
    if (autoZoomLabel == null) return;
    if (!autoZoomActive) { autoZoomLabel.setText(Localizer.translateStatic("自动缩放·关")); return; }
    double metersPerPixel = getMetersPerPixel();
    View view = useMapView ? mapView : textureMapView;
    if (Double.isNaN(metersPerPixel) || view == null || view.getWidth() <= 0) { autoZoomLabel.setText(Localizer.translateStatic("自动缩放·开")); return; }
    double meters = metersPerPixel * view.getWidth();
    autoZoomLabel.setText(Localizer.translateStatic("自动缩放·开 ") + (meters >= 1000 ? String.format(Locale.ROOT, "%.1fkm", meters / 1000) : Math.round(meters) + "m"));
  }

  /**
   * Inserted directly above the map view, so the zoom controls, status text and locate button stay
   * above the ripple.
   */
  public final void addLocationRipple() {
    if (!meRippleEnabled) return;
    View map = useMapView ? mapView : textureMapView;
    if (map == null || map.getParent() != this) return;
    if (locationRipple == null) locationRipple = new LocationRippleView(getContext());
    if (locationRipple.getParent() != null) removeView(locationRipple);
    addView(locationRipple, indexOfChild(map) + 1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    locationRipple.paused = false;
    locationRipple.invalidate();
  }
  /**
   * Maps the smoothed RSSI, clamped to −110..−40, onto 0..1 and a desired screen width of 500 to
   * 10000 m, so a stronger signal zooms out. The step is log2 of current over desired metres per
   * pixel, rounded and clamped to 12..18. Example: −75 gives 5250 m; on 1080 px at 2 m/px the
   * scale is 0.411, log2 is −1.28, so zoom 16 becomes 15.
   */
  public final void updateAutoZoom(Location location, boolean rssiFresh, long now) {
    if (!autoZoomEnabled) return;
    if (now - lastLabelUpdateAt > 1000) { lastLabelUpdateAt = now; post(this::updateAutoZoomLabel); }
    Double smoothedRssi = locationRipple == null ? null : locationRipple.getSmoothedRssi();
    // Needs auto zoom on, a fresh RSSI sample and more than 700 ms since the last animation.
    if (!autoZoomActive || !rssiFresh || smoothedRssi == null || now - lastAutoZoomAt <= 700) return;
    BaiduMap map = getBaiduMap();
    View view = useMapView ? mapView : textureMapView;
    if (map == null || view == null || view.getWidth() <= 0 || map.getMapStatus() == null) return;
    double progress = (Math.max(-110, Math.min(-40, smoothedRssi)) + 110) / 70;
    double desiredScreenMeters = 500 + progress * 9500;
    double metersPerPixel = getMetersPerPixel();
    if (Double.isNaN(metersPerPixel) || metersPerPixel <= 0) return;
    float currentZoom = map.getMapStatus().zoom;
    double scale = metersPerPixel / (desiredScreenMeters / view.getWidth());
    int target = Math.max(12, Math.min(18, (int) Math.round(currentZoom + Math.log(scale) / Math.log(2))));
    // No animation when the rounded zoom would not change; lastAutoZoomAt only advances when the
    // camera moves.
    if (target == Math.round(currentZoom)) return;
    lastAutoZoomAt = now;
    map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(gpsToBd09(location.getLatitude(), location.getLongitude()), target));
  }
  /**
   * 48 dp crosshair button in the top-right corner with a ripple background.
   */
  public final void addLocateButton() {
    locateButton = new ImageButton(getContext());
    locateButton.setContentDescription(Localizer.translateStatic("定位到手机当前位置"));
    locateButton.setImageDrawable(new LocateIconDrawable());
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xFFFFFFFF);
    background.setCornerRadius(dpToPx(12));
    locateButton.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x22008B7D), background, null));
    locateButton.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
    locateButton.setElevation(dpToPx(4));
    LayoutParams params = new LayoutParams(dpToPx(48), dpToPx(48), Gravity.TOP | Gravity.RIGHT);
    params.setMargins(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
    addView(locateButton, params);
    locateButton.setOnClickListener(v -> onLocateClick(v));
  }
  public final void onLocateClick(View ignored) { centerOnPhoneLocation(); }

  /**
   * Age comes from the elapsed-realtime clock. A missing fix, a negative age or a fix older than
   * 120 s shows a toast with SurveyService's status instead. With auto zoom active only the centre
   * moves; otherwise the locate zoom is applied too.
   */
  public final void centerOnPhoneLocation() {
    Location phoneLocation = SurveyService.location;
    long ageMillis = phoneLocation == null ? Long.MAX_VALUE : (SystemClock.elapsedRealtimeNanos() - phoneLocation.getElapsedRealtimeNanos()) / 1_000_000;
    if (phoneLocation == null || ageMillis < 0 || ageMillis > 120_000) {
      String status = SurveyService.phoneLocationStatus;
      Toast.makeText(getContext(), Localizer.translateStatic("尚未获取有效手机定位") + (status == null || status.isEmpty() ? "" : "：" + status), Toast.LENGTH_LONG).show();
      return;
    }
    if (getBaiduMap() != null) {
      LatLng center = gpsToBd09(phoneLocation.getLatitude(), phoneLocation.getLongitude());
      getBaiduMap().animateMapStatus(autoZoomEnabled && autoZoomActive
          ? MapStatusUpdateFactory.newLatLng(center)
          : MapStatusUpdateFactory.newLatLngZoom(center, getLocateZoom()));
      mapCentered = true;
    } else if (webView != null) {
      webView.evaluateJavascript("window.centerSurvey&&window.centerSurvey([" + phoneLocation.getLatitude() + "," + phoneLocation.getLongitude() + "])", null);
    }
  }

  public final LatLng gpsToBd09(double wgsLatitude, double wgsLongitude) {
    // Creates a new converter for each call, so it holds no state between calls.
    return new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(new LatLng(wgsLatitude, wgsLongitude)).convert();
  }

  /** Crosshair icon of the locate button. */
  public static final class LocateIconDrawable extends Drawable {
    /**
     * Shared by every draw; setAlpha and setColorFilter change it.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    @Override public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      float x = bounds.exactCenterX(), y = bounds.exactCenterY();
      // Works on a 24-unit grid fitted to the smaller side: ring of radius 7, ticks from 7 to 11,
      // centre dot of radius 3.
      float unit = Math.min(bounds.width(), bounds.height()) / 24f;
      paint.setColor(0xFF008B7D);
      paint.setStrokeWidth(2f * unit);
      paint.setStyle(Paint.Style.STROKE);
      canvas.drawCircle(x, y, 7f * unit, paint);
      canvas.drawLine(x - 11f * unit, y, x - 7f * unit, y, paint);
      canvas.drawLine(x + 7f * unit, y, x + 11f * unit, y, paint);
      canvas.drawLine(x, y - 11f * unit, x, y - 7f * unit, paint);
      canvas.drawLine(x, y + 7f * unit, x, y + 11f * unit, paint);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawCircle(x, y, 3f * unit, paint);
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * Reported as translucent because only the strokes are painted.
     */
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
  }

  /** Ripple around the phone's own location, laid above the map so it follows the map.
   *  It draws while SurveyService holds a phone fix; the smoothed RSSI colours it when a fresh reading is available. */
  public final class LocationRippleView extends View {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Exponential average of RSSI samples, null until the first fresh sample.
     */
    public Double smoothedRssi;
    /**
     * Timestamp of the last sample folded in, so the same sample is not averaged twice across
     * frames.
     */
    public long lastRssiAt = -1;
    /**
     * When true, onDraw draws nothing and schedules no further frames.
     */
    public boolean paused;

    public LocationRippleView(Context context) {
      super(context);
      // Needed so that onDraw runs for a View that has no background. Together with onTouchEvent
      // returning false, touches pass through to the map below.
      setWillNotDraw(false);
      setClickable(false);
      setFocusable(false);
      strokePaint.setStyle(Paint.Style.STROKE);
    }

    public Double getSmoothedRssi() { return smoothedRssi; }

    /**
     * Each frame reads the phone fix, projects it to screen pixels, folds in any new RSSI, drives
     * updateAutoZoom and draws. It redraws at animation rate while connected and every 150 ms
     * otherwise.
     */
    @Override public void onDraw(Canvas canvas) {
      if (paused) return;
      long now = SystemClock.uptimeMillis();
      boolean status = false;
      try {
        Location location = SurveyService.location;
        BaiduMap map = getBaiduMap();
        if (location != null && map != null && map.getProjection() != null) {
          Point center = map.getProjection().toScreenLocation(gpsToBd09(location.getLatitude(), location.getLongitude()));
          if (center != null) {
            Double rawRssi = SurveyService.rssi;
            long rawRssiAt = SurveyService.rssiAt;
            // A sample counts as fresh for 10 seconds.
            boolean rssiFresh = rawRssi != null && SystemClock.elapsedRealtime() - rawRssiAt < 10_000;
            if (rssiFresh && rawRssiAt != lastRssiAt) {
              // Weights the new sample by 0.4: −80 followed by −70 gives −76.
              smoothedRssi = smoothedRssi == null ? rawRssi : smoothedRssi * .6 + rawRssi * .4;
              lastRssiAt = rawRssiAt;
            }
            updateAutoZoom(location, rssiFresh, now);
            // Disconnected draws grey with no rings or halo.
            boolean disconnected = !SurveyService.deviceConnected() || !rssiFresh || smoothedRssi == null;
            // Below −100 the core blinks and no rings are drawn.
            boolean stale = !disconnected && smoothedRssi < -100;
            float cx = center.x, cy = center.y;
            float coreRadius = dpToPx(8);
            int color = disconnected ? 0xFF9AA7B2 : colorFor(smoothedRssi);
            if (!disconnected && !stale) {
              // Ring reach rises with signal: −20 gives 4 and −70 gives 1.65, clamped to 0.3..5.
              // That figure times 1000 is divided by metres per pixel and held between 24 and 900
              // dp.
              double meters = smoothedRssi >= -40
                  ? 3 + (smoothedRssi + 40) / 40 * 2
                  : .3 + (smoothedRssi + 100) / 60 * 2.7;
              meters = Math.max(.3, Math.min(5, meters));
              double metersPerPixel = getMetersPerPixel();
              if (!Double.isNaN(metersPerPixel) && metersPerPixel > 0) {
                float maxRadius = (float) Math.max(dpToPx(24), Math.min(dpToPx(900), meters * 1000 / metersPerPixel));
                // Three rings 700 ms apart share a 2100 ms cycle, each growing with a cubic
                // ease-out while alpha falls from 0.6 to 0.22 over the first 55% of the cycle and
                // then to 0.
                long period = 2100, gap = 700;
                for (int index = 0; index < 3; index++) {
                  // The double modulo keeps age non-negative when now is smaller than index × gap.
                  long age = ((now - index * gap) % period + period) % period;
                  float progress = age / (float) period;
                  float remaining = 1 - progress;
                  float eased = 1 - remaining * remaining * remaining;
                  float radius = coreRadius + (maxRadius - coreRadius) * eased;
                  float alpha = progress < .55f ? .6f + (.22f - .6f) * (progress / .55f) : .22f * (1 - (progress - .55f) / .45f);
                  // The fill uses 30% of the ring alpha and the stroke 85%.
                  fillPaint.setColor((color & 0x00FFFFFF) | (Math.round(alpha * .3f * 255) << 24));
                  canvas.drawCircle(cx, cy, radius, fillPaint);
                  strokePaint.setStrokeWidth(dpToPx(2));
                  strokePaint.setColor((color & 0x00FFFFFF) | (Math.round(alpha * .85f * 255) << 24));
                  canvas.drawCircle(cx, cy, radius, strokePaint);
                }
              }
            }
            // The core swells by up to 22% over a 2100 ms cycle, but not when disconnected or
            // stale.
            float breathing = (disconnected || stale) ? 1 : 1 + .22f * (float) (.5 - .5 * Math.cos((now % 2100) / 2100f * Math.PI * 2));
            // A stale core drops to alpha 0.12 for 350 ms in every 700 ms.
            float alpha = stale && now % 700 >= 350 ? .12f : 1;
            if (!disconnected) {
              fillPaint.setColor((color & 0x00FFFFFF) | (Math.round(alpha * .15f * 255) << 24));
              canvas.drawCircle(cx, cy, coreRadius * breathing * 1.7f, fillPaint);
            }
            // Since & binds tighter than |, the white's RGB is kept and the computed alpha is
            // added; the rim is 2.5 dp wider than the core.
            fillPaint.setColor((disconnected ? 0xFFF3F6FA : 0xFFFFFFFF) & 0x00FFFFFF | (Math.round(alpha * 255) << 24));
            canvas.drawCircle(cx, cy, coreRadius * breathing + 2.5f * getResources().getDisplayMetrics().density, fillPaint);
            fillPaint.setColor((color & 0x00FFFFFF) | (Math.round(alpha * 255) << 24));
            canvas.drawCircle(cx, cy, coreRadius * breathing, fillPaint);
            status = !disconnected;
          }
        }
      } catch (Exception ignored) { }
      // While paused this point is never reached, which ends the loop until resumeMaps invalidates
      // the view.
      if (status) postInvalidateOnAnimation(); else postInvalidateDelayed(150);
    }

    @Override public boolean onTouchEvent(MotionEvent event) { return false; }
  }
}
