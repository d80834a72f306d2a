/*
 * Checks what reaches the input service when Dart calls the channel's input methods. Each recorded
 * binder call is decoded back into its event, to compare action, key or point, and display. It
 * also checks the quarter-turn arithmetic of Position.rotate.
 */
package com.sollenor.sula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sollenor.sula.foundation.Offset;
import com.sollenor.sula.input.Position;
import com.sollenor.sula.manager.CursorManager;

import host.ShizukuServer;

import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

public class InputTest extends SulaTestBase {

  private void launchWithShizuku() {
    // The display and the Shizuku server must exist before MainActivity launches, so that display
    // 1 is laid out and injected events reach the recording input binder.
    ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
    ShizukuServer.start(RuntimeEnvironment.getApplication());
    launchMain();
  }

  @Test
  public void dispatchKeyInjectsTheKeyIntoItsDisplay() {
    launchWithShizuku();
    // Each key is injected into the display id given in the arguments, unchanged.
    assertTrue(call("dispatch_key", Map.of("keyCode", KeyEvent.KEYCODE_A, "action",
        KeyEvent.ACTION_DOWN, "displayId", 1)).done);
    call("dispatch_key", Map.of("keyCode", KeyEvent.KEYCODE_ENTER, "action", KeyEvent.ACTION_UP,
        "displayId", 0));

    // injected(i) follows call order, so index 0 is the first dispatch_key.
    KeyEvent first = injected(0);
    assertEquals(KeyEvent.KEYCODE_A, first.getKeyCode());
    assertEquals(KeyEvent.ACTION_DOWN, first.getAction());
    assertEquals(1, first.getDisplayId());
    KeyEvent second = injected(1);
    assertEquals(KeyEvent.KEYCODE_ENTER, second.getKeyCode());
    assertEquals(KeyEvent.ACTION_UP, second.getAction());
    assertEquals(0, second.getDisplayId());
  }

  @Test
  public void dispatchEventWithOffsetInjectsATouchAtThatPoint() {
    launchWithShizuku();
    // The 16 bytes are an int display id (1), an int action, and float x and y. The asserts below
    // expect 12.7 and 34.2 to arrive as 12 and 34, with the fraction dropped.
    assertTrue(call("dispatch_event_with_offset", ByteBuffer.allocate(16).putInt(1)
        .putInt(MotionEvent.ACTION_DOWN).putFloat(12.7f).putFloat(34.2f).array()).done);

    MotionEvent touch = injected(0);
    assertEquals(MotionEvent.ACTION_DOWN, touch.getAction());
    assertEquals(12f, touch.getX(), 0);
    assertEquals(34f, touch.getY(), 0);
    assertEquals(1, touch.getDisplayId());
  }

  @Test
  public void dispatchEventWithCursorTouchesTheDisplayUnderTheCursorOrNothing() {
    launchWithShizuku();
    byte[] up = ByteBuffer.allocate(4).putInt(MotionEvent.ACTION_UP).array();
    assertTrue(call("dispatch_event_with_cursor", up).done);

    MotionEvent touch = injected(0);
    assertEquals(MotionEvent.ACTION_UP, touch.getAction());
    // With the cursor at its reset point (0, 0), the touch is expected at (960, 540) on display 1,
    // the centre of its 1920x1080.
    assertEquals(960f, touch.getX(), 0);
    assertEquals(540f, touch.getY(), 0);
    assertEquals(1, touch.getDisplayId());

    // (-5, 10) lies under no display, so predictDisplay gives null. No touch is injected and the
    // count stays at 1.
    CursorManager.getInstance().cursorPoint = new Offset(-5, 10);
    call("dispatch_event_with_cursor", up);
    assertEquals(1, INPUT.calls.size());
  }

  @Test
  public void rotateTurnsThePointAndTheScreenByQuarterTurns() {
    // Turn 1 maps x to height minus y (2400 - 200 = 2200) and y to x (100), and swaps the size.
    // Turn 2 gives (1080 - 100, 2400 - 200). Turn 3 gives (200, 1080 - 100).
    Position position = new Position(100, 200, 1080, 2400);
    assertEquals(new Position(2200, 100, 2400, 1080), position.rotate(1));
    assertEquals(new Position(980, 2200, 1080, 2400), position.rotate(2));
    assertEquals(new Position(200, 980, 2400, 1080), position.rotate(3));
    assertEquals(position, position.rotate(0));
  }
}
