// Replacement for OSMBonusPack's Marker (stubs/): draws its icon at its position, anchored as set,
// and opens its InfoWindow above the icon.
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Marker extends Overlay {

    protected GeoPoint mPosition = new GeoPoint(0.0, 0.0);
    protected Drawable mIcon;
    protected float mAnchorU = 0.5f, mAnchorV = 1.0f;
    protected InfoWindow mInfoWindow;
    protected String mTitle;

    /**
     * Unlike OSMBonusPack's Marker, whose constructor sets a default icon and a default bubble
     * info window, this one leaves both null. Until setIcon and setInfoWindow are called, draw
     * paints nothing and showInfoWindow does nothing.
     */
    public Marker(MapView mapView) {
        super(mapView.getContext());
    }

    public void setPosition(GeoPoint position) {
        mPosition = position;
        if (isInfoWindowShown()) {
            showInfoWindow();
        }
    }

    public GeoPoint getPosition() {
        return mPosition;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public void setInfoWindow(InfoWindow infoWindow) {
        mInfoWindow = infoWindow;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void showInfoWindow() {
        if (mInfoWindow != null) {
            int alto = mIcon == null ? 0 : mIcon.getIntrinsicHeight();
            mInfoWindow.open(this, mPosition, 0, -(int) (mAnchorV * alto));
        }
    }

    public void closeInfoWindow() {
        if (mInfoWindow != null) {
            mInfoWindow.close();
        }
    }

    public boolean isInfoWindowShown() {
        return mInfoWindow != null && mInfoWindow.isOpen();
    }

    public void remove(MapView mapView) {
        closeInfoWindow();
        mapView.getOverlays().remove(this);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mIcon == null) {
            return;
        }
        Point punto = mapView.getProjection().toPixels(mPosition, null);
        int ancho = mIcon.getIntrinsicWidth(), alto = mIcon.getIntrinsicHeight();
        int x = punto.x - (int) (mAnchorU * ancho), y = punto.y - (int) (mAnchorV * alto);
        mIcon.setBounds(x, y, x + ancho, y + alto);
        mIcon.draw(canvas);
    }
}
