// Stand-in for the Google Play services class GoogleMap, with only the members this app calls.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Draws nothing: keeps its markers, camera and listeners. */
public final class GoogleMap {

    // region Variables
    public static final int MAP_TYPE_NORMAL = 1;
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener onCameraChangeListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    // endregion Variables

    GoogleMap() {
    }

    // region Listeners
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
    // endregion Listeners

    // region Methods
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
        if (onCameraChangeListener != null)
            onCameraChangeListener.onCameraChange(cameraPosition);
    }

    /**
     * Ignored here, while the real GoogleMap turns on its my-location layer when enabled.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }
    // endregion Methods

    // region Properties
    public List<Marker> getMarkers() {
        return markers;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * The map type is ignored here, whereas the real GoogleMap changes the tiles it draws.
     */
    public void setMapType(int mapType) {
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) {
        this.infoWindowAdapter = infoWindowAdapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.onCameraChangeListener = listener;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }
    // endregion Properties
}
