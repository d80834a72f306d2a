package com.sollenor.sula.manager;

import com.sollenor.sula.foundation.DisplayNode;
import com.sollenor.sula.foundation.Offset;
import com.sollenor.sula.input.Position;

import java.nio.ByteBuffer;

/**
 * Turns touches given by display and point, or at the cursor, into injected touch events.
 */
public class TouchEventManager {

    private static final TouchEventManager INSTANCE = new TouchEventManager();

    private TouchEventManager() {}

    public static TouchEventManager getInstance() {
        return INSTANCE;
    }

    /**
     * A full-pressure touch of pointer 0 at (x, y) on displayId. Injection reads only the point,
     * so the screen size stays unknown.
     */
    public void injectTouchEvent(int displayId, int action, int x, int y) {
        SulaInputManager.getInstance().injectTouch(action, 0, new Position(x, y, 0, 0), 1f, 0, 0,
                displayId);
    }

    /**
     * bytes holds the action as a 4-byte big-endian int. The touch lands at the cursor, local to
     * the display under it; with no display there, nothing is injected.
     */
    public void injectTouchEvent(byte[] bytes) {
        int action = ByteBuffer.wrap(bytes).getInt();
        Offset cursorPoint = CursorManager.getInstance().cursorPoint;
        DisplayNode displayNode = ScreenManager.getInstance().predictDisplay(cursorPoint);
        if (displayNode == null) {
            return;
        }
        Offset localPoint = ScreenManager.getInstance().convertPoint(cursorPoint);
        injectTouchEvent(displayNode.displayId, action, localPoint.x, localPoint.y);
    }
}
