/*
 * Describes one display as a rectangle in a shared horizontal virtual space, holding its id,
 * position, size, its Android Display and the output stream of the socket client linked to it.
 * moveCursor sends a local point to that client, and contains tests whether a virtual point falls
 * inside the rectangle.
 */
package com.sollenor.sula.foundation;

import android.view.Display;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class DisplayNode {
    public int displayId;
    public int x;
    public int y;
    public int width;
    public int height;
    public OutputStream outputStream;
    public Display display;

    public void moveCursor(int targetX, int targetY)  {
        // ByteBuffer is big-endian by default, so the client reads x and then y as two four-byte
        // ints.
        ByteBuffer buffer = ByteBuffer.allocate(8); // 4个字节的int类型 * 2
        buffer.putInt(targetX);
        buffer.putInt(targetY);

        try {
            // If no client has connected yet, outputStream is null; the NullPointerException is
            // caught and only printed, so the point is dropped.
            outputStream.write(buffer.array());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DisplayNode(int displayId, int x, int y, int width, int height) {
        this(displayId, x, y, width, height, null);
    }

    public DisplayNode(int displayId, int x, int y, int width, int height, Display display) {
        this.displayId = displayId;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.display = display;
    }

    public boolean contains(Offset offset) {
        // All edges are inclusive. A point at x + width therefore lies both in this node and at
        // the left edge of the node placed after it, and ScreenManager.predictDisplay picks the
        // earlier node.
        return offset.x >= x
                && offset.x <= x + width
                && offset.y >= y
                && offset.y <= y + height;
    }

    @Override
    public String toString() {
        return String.format("DisplayNode{displayId=%d, x=%d, y=%d, width=%d, height=%d}",
                displayId, x, y, width, height);
    }
}
