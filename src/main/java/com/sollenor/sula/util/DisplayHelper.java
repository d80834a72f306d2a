package com.sollenor.sula.util;

import android.app.ActivityThread;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.view.Surface;

/**
 * Makes the virtual displays that app windows show, and tells them apart from real screens.
 */
public class DisplayHelper {

    /**
     * The app's own name, given to every virtual display it makes.
     */
    public static final String VIRTUAL_DISPLAY_NAME = "Sula";

    /**
     * A public virtual display that shows only its own content, rendered into surface.
     */
    public static VirtualDisplay createVD(int width, int height, int densityDpi, Surface surface) {
        DisplayManager displayManager = (DisplayManager) ActivityThread.currentApplication()
                .getSystemService(Context.DISPLAY_SERVICE);
        return displayManager.createVirtualDisplay(VIRTUAL_DISPLAY_NAME, width, height, densityDpi,
                surface, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
                        | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
    }

    /**
     * True for a display that hosts an app window: it neither joins the layout nor gets a screen.
     */
    public static boolean isIrrelevantDisplay(String name) {
        return VIRTUAL_DISPLAY_NAME.equals(name);
    }

    public static boolean isRelevantDisplay(String name) {
        return !isIrrelevantDisplay(name);
    }
}
