/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the camera and overlays in memory; the view paints a plain base map colour. */
public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener { void onMapClick(LatLng point); void onMapPoiClick(MapPoi poi); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface OnMapRenderValidDataListener { void onMapRenderValidData(boolean valid, int result, String message); }
    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap bitmap); }
    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);
        void onMapStatusChangeStart(MapStatus status, int reason);
        void onMapStatusChange(MapStatus status);
        void onMapStatusChangeFinish(MapStatus status);
    }

    final View view;
    public final List<Overlay> overlays = new CopyOnWriteArrayList<>();
    final UiSettings uiSettings = new UiSettings();
    LatLng target = new LatLng(39.915, 116.404);
    float zoom = 12;
    int mapType = MAP_TYPE_NORMAL;
    public boolean myLocationEnabled, poiShown = true;
    public MyLocationData myLocationData;
    public InfoWindow infoWindow;
    public OnMapClickListener clickListener;
    public OnMapLongClickListener longClickListener;
    OnMapStatusChangeListener statusListener;
    OnMapLoadedCallback loadedCallback;

    BaiduMap(View view) { this.view = view; }

    public void setOnMapClickListener(OnMapClickListener listener) { clickListener = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { longClickListener = listener; }
    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) { statusListener = listener; }
    /**
     * The listener is dropped and never called here, whereas the Baidu SDK reports render-data
     * results to it.
     */
    public void setOnMapRenderValidDataListener(OnMapRenderValidDataListener listener) { }
    // The stand-in has nothing to load: the callback runs once the view is laid out.
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) { loadedCallback = callback; view.post(callback::onMapLoaded); }

    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    public void showMapPoi(boolean show) { poiShown = show; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public void setMyLocationData(MyLocationData data) { myLocationData = data; }
    public void showInfoWindow(InfoWindow window) { infoWindow = window; }
    public void hideInfoWindow() { infoWindow = null; }
    public Projection getProjection() { return new Projection(this); }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = new Overlay(this, options);
        overlays.add(overlay);
        view.postInvalidate();
        return overlay;
    }

    public void clear() { overlays.clear(); infoWindow = null; }

    public MapStatus getMapStatus() {
        LatLngBounds bound = null;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            Projection projection = getProjection();
            bound = new LatLngBounds.Builder().include(projection.fromScreenLocation(new Point(0, view.getHeight())))
                    .include(projection.fromScreenLocation(new Point(view.getWidth(), 0))).build();
        }
        return new MapStatus(target, zoom, bound);
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.bounds != null) {
            target = update.bounds.getCenter();
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                double width = Projection.worldX(update.bounds.northeast.longitude, 0) - Projection.worldX(update.bounds.southwest.longitude, 0);
                double height = Projection.worldY(update.bounds.southwest.latitude, 0) - Projection.worldY(update.bounds.northeast.latitude, 0);
                double fit = Math.min(view.getWidth() / Math.max(width, 1e-9), view.getHeight() / Math.max(height, 1e-9));
                zoom = (float) Math.max(3, Math.min(21, Math.log(fit) / Math.log(2)));
            }
        }
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = Math.max(3, Math.min(21, update.zoom));
        zoom = Math.max(3, Math.min(21, zoom + update.zoomBy));
        OnMapStatusChangeListener listener = statusListener;
        if (listener != null) {
            MapStatus status = getMapStatus();
            listener.onMapStatusChangeStart(status);
            listener.onMapStatusChangeStart(status, 3);
            listener.onMapStatusChange(status);
            listener.onMapStatusChangeFinish(status);
        }
        view.postInvalidate();
    }

    /**
     * Applies the change at once with no animation, unlike the Baidu SDK, whose animateMapStatus
     * moves the camera over time.
     */
    public void animateMapStatus(MapStatusUpdate update) { setMapStatus(update); }

    // Draws the view as it stands (base colour and child views) into a bitmap of its size.
    public void snapshot(SnapshotReadyCallback callback) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) { callback.onSnapshotReady(null); return; }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        callback.onSnapshotReady(bitmap);
    }
}
