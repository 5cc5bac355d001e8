// Replacement for OSMBonusPack's InfoWindow (stubs/): inflates the given layout and shows it on the
// MapView over a position; subclasses fill it in onOpen.
package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Reopening first closes the window if it is already shown, so onClose runs before onOpen, while
 * closing a window that is not open does nothing.
 */
public abstract class InfoWindow {

    protected View mView;
    protected MapView mMapView;
    protected boolean mIsVisible;

    public InfoWindow(int layoutResId, MapView mapView) {
        mMapView = mapView;
        mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, (ViewGroup) mapView.getParent(), false);
    }

    public View getView() {
        return mView;
    }

    public void open(Object item, GeoPoint position, int offsetX, int offsetY) {
        close();
        mMapView.addView(mView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT, position, MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY));
        mIsVisible = true;
        onOpen(item);
    }

    public void close() {
        if (mIsVisible) {
            mIsVisible = false;
            ((ViewGroup) mView.getParent()).removeView(mView);
            onClose();
        }
    }

    public boolean isOpen() {
        return mIsVisible;
    }

    public abstract void onOpen(Object item);

    public abstract void onClose();
}
