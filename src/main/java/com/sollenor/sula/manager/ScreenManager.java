/*
 * Lays out the device's displays side by side in one horizontal virtual space and links each
 * display to a cursor client over a local socket. initScreen builds the layout from the current
 * displays and from displays added later, placing each node to the right of the last.
 * predictDisplay and convertPoint map a virtual point to a node and to that node's local
 * coordinates. startDispatcherSocketServer accepts clients that name a display id and stores their
 * output stream on the node, which DisplayNode.moveCursor writes to. connectDispatcher is the
 * client side: it reads those points and moves its display's overlay cursor on the UI thread.
 */
package com.sollenor.sula.manager;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.sollenor.sula.foundation.DisplayNode;
import com.sollenor.sula.foundation.Offset;
import com.sollenor.sula.util.DisplayHelper;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScreenManager {
    static String TAG = "ScreenManager";

    private static ScreenManager instance;

    /**
     * List order is layout order: each node's x equals the previous node's x plus its width.
     * CursorManager.setCursor targets index 1. The accept thread reads it while the main thread
     * adds displays, so iterations work on a snapshot.
     */
    public List<DisplayNode> displayNodes = new CopyOnWriteArrayList<>();

    private LocalServerSocket localServerSocket;

    private ScreenManager() { }

    /**
     * Linear search that returns the first node with the id, or null. If ids repeat, the earlier
     * node wins.
     */
    DisplayNode getDisplayByDisplayId(int displayId) {
        for (DisplayNode displayNode : displayNodes) {
            if (displayNode.displayId == displayId) {
                return displayNode;
            }
        }
        return null;
    }

    public void initScreen(Context context) {
        // The layout outlives a recreated activity: it is made, and its listener registered, once.
        if (!displayNodes.isEmpty()) {
            return;
        }
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays();
        DisplayMetrics displayMetrics;
        for (Display display : displays) {
            // Displays whose name DisplayHelper flags are left out of the layout, so no node or
            // socket link exists for them.
            if (DisplayHelper.isIrrelevantDisplay(display.getName())) {
                continue;
            }

            // Real metrics give the full panel size in pixels, without subtracting system
            // decorations, so node widths cover the whole screen.
            displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);

            // x is passed as 0 and reassigned by addDisplayNode; y stays 0 for every node.
            DisplayNode displayNode = new DisplayNode(display.getDisplayId(), 0, 0, displayMetrics.widthPixels,
                    displayMetrics.heightPixels, display);
            Log.d(TAG, "initScreen addDisplayNode:" + displayNode);

            ScreenManager.getInstance().addDisplayNode(displayNode);
            Log.d(TAG, "initScreen addDisplayNode done:" + ScreenManager.getInstance().displayNodes);
        }

        // With a null handler, callbacks run on the looper of the thread that registers the
        // listener.
        displayManager.registerDisplayListener(new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                // A null display is skipped without touching the layout.
                Display display = displayManager.getDisplay(displayId);
                if (display == null) {
                    return;
                }
                if (DisplayHelper.isIrrelevantDisplay(display.getName())) {
                    return;
                }
                Log.d(TAG, "onDisplayAdded display:" + display);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getRealMetrics(displayMetrics);

                DisplayNode displayNode = new DisplayNode(display.getDisplayId(), 0, 0, displayMetrics.widthPixels,
                        displayMetrics.heightPixels, display);
                Log.d(TAG, "onDisplayAdded addDisplayNode:" + displayNode);
                ScreenManager.getInstance().addDisplayNode(displayNode);
                Log.d(TAG, "onDisplayAdded addDisplayNode done:" + ScreenManager.getInstance().displayNodes);
            }

            // Size changes reach the layout only through updateDisplay, and no node is removed
            // from the list here.
            @Override
            public void onDisplayChanged(int displayId) {

            }

            @Override
            public void onDisplayRemoved(int displayId) {

            }
        }, null);
    }

    /**
     * Returns the first node, in list order, whose rectangle holds the point, or null if no node
     * does. With nodes 1080 and 1920 wide at x 0 and 1080, the point (1080, 500) lands in the
     * first node because its right edge is inclusive.
     */
    public DisplayNode predictDisplay(Offset offset) {
        // offset is virtual point like [x: 100, y: 1488], it not real screen point
        for (DisplayNode displayNode : displayNodes) {
            if (displayNode.contains(offset)) {
                return displayNode;
            }
        }
        return null;
    }

    /**
     * Repeats predictDisplay's search, so for the same unchanged point it picks the same node.
     * Example: (2040, 540) with that node at x 1080 gives the local point (960, 540).
     */
    public Offset convertPoint(Offset virtualPoint) {
        DisplayNode displayNode = predictDisplay(virtualPoint);
        if (displayNode == null) {
            return null;
        }

        int localX = virtualPoint.x - displayNode.x;
        int localY = virtualPoint.y - displayNode.y;

        return new Offset(localX, localY);
    }

    /**
     * Recomputes each x after the first as a running sum of widths, restoring the layout rule
     * after a width change; the first node keeps its x. Widths 1080, 2400 and 1920 give x values
     * 0, 1080 and 3480.
     */
    public void onDisplayChanged() {
        for (int i = 1; i < displayNodes.size(); i++) {
            DisplayNode previousDisplay = displayNodes.get(i - 1);
            DisplayNode currentDisplay = displayNodes.get(i);
            int previousX = currentDisplay.x;
            currentDisplay.x = previousDisplay.x + previousDisplay.width;
            Log.d(TAG, "Adjust display x from " + previousX + " to "+ currentDisplay.x);
        }
    }

    /**
     * index is a list position, not a display id, and an out-of-range index throws
     * IndexOutOfBoundsException. The node takes the real size of the given display, then every
     * node after it is shifted.
     */
    public void updateDisplay(int index, Display display)  {
        DisplayNode displayNode =  this.displayNodes.get(index);
        displayNode.display = display;

        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);

        int width = displayNode.width;
        int height = displayNode.height;

        displayNode.width = metrics.widthPixels;
        displayNode.height = metrics.heightPixels;

        Log.d(TAG, "Adjust display width from " + width + " to "+ displayNode.width);
        Log.d(TAG, "Adjust display width from " + height + " to "+ displayNode.height);

        onDisplayChanged();
    }

    public static ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    // Every new display is arranged to the right of the previous display
    public void addDisplayNode(DisplayNode displayNode) {
        // Rule: start at 0, y not uses
        if (!displayNodes.isEmpty()) {
            DisplayNode lastDisplayNode = displayNodes.get(displayNodes.size() - 1);
            displayNode.x = lastDisplayNode.x + lastDisplayNode.width;

            // Move the cursor to the center of the new display
            int width = displayNode.width / 2;
            int height = displayNode.height / 2;
            // A 1920x1080 display placed at x 1080 puts the cursor at (1080 + 960, 540) =
            // (2040, 540).
            CursorManager.getInstance().cursorPoint.set(displayNode.x + width, height);
        }
        // The node is appended only after its x is set, so any reader of the list sees it with its
        // final position. The first node keeps the x it was built with and does not move the
        // cursor.
        displayNodes.add(displayNode);
    }

    /**
     * The accept loop runs on its own thread so the caller is not blocked. Each client first sends
     * a four-byte big-endian display id; after that, it only receives the eight-byte frames
     * written by DisplayNode.moveCursor.
     */
    public void startDispatcherSocketServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // LocalServerSocket binds a name in the abstract namespace. If the name is
                    // already bound, the constructor throws, and the thread logs the error and
                    // ends.
                    ScreenManager.this.localServerSocket = new LocalServerSocket("sula");

                    Log.d(TAG, "Sula screen socket server started");

                    // Loops until an IOException from accept, readInt or close ends the loop, and
                    // the server with it.
                    while (true) {
                        LocalSocket client = ScreenManager.this.localServerSocket.accept();

                        InputStream inputStream = client.getInputStream();
                        OutputStream outputStream = client.getOutputStream();
                        DataInputStream dis = new DataInputStream(inputStream);
                        // readInt blocks on this same thread until the four id bytes arrive, and
                        // no other client is accepted in the meantime.
                        int displayId = dis.readInt();
                        Log.d(TAG, "displayId -> " + displayId + " connected");

                        // 根据displayId匹配Client端连接
                        DisplayNode displayNode = ScreenManager.getInstance().getDisplayByDisplayId(displayId);
                        if (displayNode != null) {
                            // A client that reconnects replaces its earlier socket, which is closed.
                            if (displayNode.outputStream != null) {
                                displayNode.outputStream.close();
                            }
                            displayNode.outputStream = outputStream;
                            Log.d(TAG, "display connected displayId:" + displayId);
                            Log.d(TAG, "display connected display:" + displayNode.display);
                        } else {
                            // The socket of an unknown id is closed unused.
                            Log.e(TAG, "Error, displayNode is null");
                            client.close();
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "startDispatcherSocketServer error -> " + e);
                }
            }
        }).start();
    }

    /**
     * Client half for one display: connects to the same socket name, sends displayId, then reads
     * cursor frames until the stream ends.
     */
    public void connectDispatcher(Activity activity, int displayId) {
        Log.d(TAG, "connectDispatcher displayId -> " + displayId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocalSocket localSocket = new LocalSocket();
                LocalSocketAddress localSocketAddress = new LocalSocketAddress("sula");
                try {
                    localSocket.connect(localSocketAddress);
                    OutputStream outputStream = localSocket.getOutputStream();
                    ByteBuffer buffer = ByteBuffer.allocate(4);
                    buffer.putInt(displayId);
                    // flip does not change the backing array, so array() still yields all four id
                    // bytes in big-endian order.
                    buffer.flip();
                    outputStream.write(buffer.array());

                    // The live list is held once. Each frame's UI task iterates whatever nodes the
                    // list holds when that task runs.
                    List<DisplayNode> displayNodes = ScreenManager.getInstance().displayNodes;
                    // InputStream used for read cursor position from Server
                    DataInputStream inputStream = new DataInputStream(localSocket.getInputStream());
                    while (true) {
                        byte[] bytes = new byte[8];
                        // read one whole cursor position from server, however the reads split it
                        try {
                            inputStream.readFully(bytes);
                        } catch (EOFException e) {
                            // End of stream ends the loop normally, and the socket is closed
                            // below.
                            break;
                        }

                        ByteBuffer frame = ByteBuffer.wrap(bytes);
                        int x = frame.getInt();
                        int y = frame.getInt();
                        // View updates must run on the UI thread, so each frame is posted as its
                        // own task with its x and y.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only this display's cursor stays visible and every other one is
                                // hidden. Displays with no view are skipped by hideCursor and
                                // showCursor.
                                for (DisplayNode displayNode : displayNodes) {
                                    if (displayNode.displayId != displayId) {
                                        CursorViewManager.hideCursor(displayNode.displayId);
                                    } else {
                                        CursorViewManager.showCursor(displayNode.displayId);
                                    }
                                }
                                // Requires that showCursor with a Context has already added a view
                                // for displayId.
                                CursorViewManager.setCursor(x, y, displayId);
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.e(TAG, "error -> " + e);
                }
                // The stream has ended or failed: the socket is closed.
                try {
                    localSocket.close();
                } catch (IOException e) {
                    Log.e(TAG, "close error -> " + e);
                }
            }
        }).start();
    }
}
