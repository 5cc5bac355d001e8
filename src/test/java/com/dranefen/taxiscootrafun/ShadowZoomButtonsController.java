/*
 * Robolectric shadow with empty bodies for three ZoomButtonsController methods, so code that
 * enables either zoom button or shows or hides the controller runs in tests without doing
 * anything.
 */
package com.dranefen.taxiscootrafun;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host mend: Robolectric's framework lacks the zoom controller's view, which osmdroid 4.3 touches
 * in setTileSource.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
