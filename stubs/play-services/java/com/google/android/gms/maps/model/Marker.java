// Stand-in for the Google Maps API (stubs/): a marker with a title and an info window flag; no
// Google map draws it here.
package com.google.android.gms.maps.model;

public class Marker {
    private String title;
    private boolean infoWindowShown;

    public String getTitle() {
        // Always null here; a real marker returns the title from its MarkerOptions.
        return title;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public void remove() {
        infoWindowShown = false;
    }
}
