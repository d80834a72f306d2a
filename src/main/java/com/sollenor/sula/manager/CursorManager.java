/*
 * Keeps a single cursor position in the virtual space laid out by ScreenManager and turns relative
 * moves or absolute sets into a local point sent to one display's client. A move shifts the shared
 * cursorPoint, then asks ScreenManager which node holds the point and where it falls inside that
 * node. If no node holds it, the shift is reversed, so the cursor stops at the edge of the layout.
 */
package com.sollenor.sula.manager;

import android.view.WindowManager;

import com.sollenor.sula.foundation.DisplayNode;
import com.sollenor.sula.foundation.Offset;

import java.nio.ByteBuffer;

public class CursorManager {

    static String TAG = "CursorManager";

    WindowManager windowManager;

    private static class SingletonHolder {
        private static final CursorManager INSTANCE = new CursorManager();
    }

    private CursorManager (){}

    public static CursorManager getInstance() {
        return CursorManager.SingletonHolder.INSTANCE;
    }

    /**
     * Virtual coordinates, changed in place. moveCursor shifts it, and ScreenManager.addDisplayNode
     * puts it at the centre of the new display.
     */
    public Offset cursorPoint = new Offset(0, 0);

    /**
     * bytes must hold at least eight bytes, read as two big-endian ints, x then y. Fewer bytes
     * throw BufferUnderflowException.
     */
    public static void moveCursor(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        int x = buffer.getInt();
        int y = buffer.getInt();

        // Integer division truncates toward zero, so 25000000 becomes 2 and -5000000 becomes 0. A
        // delta smaller than the divisor moves nothing.
        x = x / 10000000;
        y = y / 10000000;

        Offset virtualPoint = getInstance().cursorPoint;
        virtualPoint.offset(x, y);

        DisplayNode displayNode = ScreenManager
                .getInstance()
                .predictDisplay(virtualPoint);

        Offset localPoint = ScreenManager
                .getInstance()
                .convertPoint(virtualPoint);

        // cursorPoint was already shifted in place, so applying the opposite delta restores its
        // previous value.
        if (displayNode == null) {
            CursorManager.getInstance().cursorPoint.offset(-x, -y);
            return;
        }

        if (localPoint == null) {
            return;
        }

        displayNode.moveCursor(localPoint.x, localPoint.y);
    }

    /**
     * Same path as the byte form, but the deltas are taken as virtual pixels with no scaling.
     */
    public static void moveCursor(int x, int y) {

        Offset virtualPoint = getInstance().cursorPoint;
        virtualPoint.offset(x, y);

        DisplayNode displayNode = ScreenManager
                .getInstance()
                .predictDisplay(virtualPoint);

        Offset localPoint = ScreenManager
                .getInstance()
                .convertPoint(virtualPoint);

        if (displayNode == null) {
            CursorManager.getInstance().cursorPoint.offset(-x, -y);
            return;
        }

        if (localPoint == null) {
            return;
        }

        displayNode.moveCursor(localPoint.x, localPoint.y);
    }

    /**
     * Absolute set: x is taken relative to the node at index 1 and y is used as is. cursorPoint is
     * replaced with a new Offset rather than shifted. Example: with node 1 at x 1080, bytes for
     * (200, 300) give cursorPoint (1280, 300), and the local point (200, 300) is sent to that
     * node.
     */
    public static void setCursor(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        int x = buffer.getInt();
        int y = buffer.getInt();

        // With fewer than two nodes there is no index 1, so the call does nothing.
        if (ScreenManager.getInstance().displayNodes.size() < 2) {
            return;
        }
        DisplayNode displayNode = ScreenManager.getInstance().displayNodes.get(1);

        getInstance().cursorPoint = new Offset(displayNode.x + x, y);

        Offset localPoint = new Offset(x, y);

        if (displayNode == null) {
            CursorManager.getInstance().cursorPoint.offset(-x, -y);
            return;
        }

        displayNode.moveCursor(localPoint.x, localPoint.y);
    }
}
