/*
 * Builds key events and single-pointer touch events, each stamped with the current uptime and a
 * target display id, and hands them to the input service through the Shizuku-wrapped IInputManager
 * singleton. Key injection needs no state, so it is static. Touch injection runs on the one shared
 * instance because it keeps the down time of the gesture under way. A gesture's ACTION_DOWN must
 * therefore be injected before its later events for their down times to match. Each event is sent
 * in asynchronous mode, and a failed binder call is only logged.
 */
package com.sollenor.sula.manager;

import android.hardware.input.InputManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sollenor.sula.input.Point;
import com.sollenor.sula.input.Position;
import com.sollenor.sula.util.ShizukuSystemServerApi;

/**
 * Builds key and touch events for a display and injects them through the input service, reached
 * over Shizuku.
 */
public class SulaInputManager {

    private static final String TAG = "SulaInputManager";

    /**
     * The one instance lets touches from every caller share the same down time.
     */
    private static final SulaInputManager INSTANCE = new SulaInputManager();

    /**
     * Down time of the touch gesture under way, set by each ACTION_DOWN.
     */
    private long lastTouchDown;

    private SulaInputManager() {}

    public static SulaInputManager getInstance() {
        return INSTANCE;
    }

    public static void injectKeyEvent(int action, int keyCode, int repeat, int metaState,
            int displayId) {
        // Down time and event time are both now, because no press start is tracked for keys.
        long now = SystemClock.uptimeMillis();
        // The event is marked as coming from the virtual keyboard device, with scan code 0 and no
        // flags.
        KeyEvent event = new KeyEvent(now, now, action, keyCode, repeat, metaState,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD);
        event.setDisplayId(displayId);
        inject(event);
    }

    /**
     * Injects a one-pointer touchscreen event at the position's point.
     */
    public void injectTouch(int action, int pointerId, Position position, float pressure,
            int actionButton, int buttonState, int displayId) {
        long now = SystemClock.uptimeMillis();
        // Only a DOWN resets the down time. Before any DOWN it is still 0, so a MOVE or UP sent
        // first carries down time 0.
        if (action == MotionEvent.ACTION_DOWN) {
            lastTouchDown = now;
        }
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = pointerId;
        properties.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        Point point = position.getPoint();
        coords.x = point.x();
        coords.y = point.y();
        coords.pressure = pressure;
        coords.size = 1;
        // The event has one pointer, no meta state, precision 1 on both axes, device id 0, no edge
        // flags and no flags. The int point becomes float coordinates.
        MotionEvent event = MotionEvent.obtain(lastTouchDown, now, action, 1,
                new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, buttonState, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        event.setActionButton(actionButton);
        event.setDisplayId(displayId);
        inject(event);
        // The binder call has already written the event into its parcel, so the object can go back
        // to MotionEvent's pool.
        event.recycle();
    }

    private static void inject(InputEvent event) {
        try {
            // In ASYNC mode the call returns without waiting for the event to be dispatched.
            ShizukuSystemServerApi.INPUT_MANAGER_INTERFACE.get()
                    .injectInputEvent(event, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
        } catch (RemoteException e) {
            // The caller gets no sign of the failure.
            Log.e(TAG, "inject " + event + " failed", e);
        }
    }
}
