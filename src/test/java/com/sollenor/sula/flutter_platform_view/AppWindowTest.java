/*
 * Tests the window that the "app" platform-view factory makes, driven as Dart drives it.
 * openWindow creates one through the factory that register_platform_view adds, then reports its
 * surface as available; the window answers with a "display" call carrying its virtual display's
 * id. The first test checks that display's metrics, touch injection onto it, the per-window
 * channel methods and dispose. The second shows two windows each injecting onto their own display,
 * forwarding only the pointer that changed and dropping points outside 640x480.
 */
package com.sollenor.sula.flutter_platform_view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.TextureView;

import com.sollenor.sula.MainActivity;
import com.sollenor.sula.SulaTestBase;
import com.sollenor.sula.manager.ScreenManager;

import host.ShizukuServer;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

public class AppWindowTest extends SulaTestBase {

  private static final String WINDOW_CHANNEL = "com.sollenor.neo_desktop/app_window_";

  private MainActivity activity;
  private PlatformView window;
  private TextureView view;

  @Before
  public void registerTheViewType() {
    // The extra display exists before the activity starts, so the screen manager sees it at
    // launch.
    ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
    // The Shizuku server hands the app its binder before launch; move_task later reaches the
    // recorded task-manager parcel through it.
    ShizukuServer.start(RuntimeEnvironment.getApplication());
    activity = launchMain();
    // Adds the "app" factory that openWindow looks up, so this must run first.
    call("register_platform_view", Map.of("viewType", "app"));
  }

  /** As Dart does: one 640x480 window made and shown; answers the id of its display. */
  private int openWindow(int viewId) {
    window = engine(0).getPlatformViewsController().getRegistry().getFactory("app").create(
        activity, viewId, Map.of("packageName", "org.example.notes", "viewId", "" + viewId,
            "width", 640, "height", 480, "densityDpi", 240, "radius", 16.0));
    view = (TextureView) window.getView();
    // The surface becoming available is what leads to the "display" call read below.
    view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 480);
    List<MethodCall> toDart = dart(0).callsToDart(WINDOW_CHANNEL + viewId);
    assertEquals("display", toDart.get(0).method);
    return (Integer) toDart.get(0).arguments;
  }

  private Display display(int displayId) {
    return ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE))
        .getDisplay(displayId);
  }

  /**
   * Always addresses view 7's channel, so it only reaches a window opened with openWindow(7).
   */
  private static DartExecutor.Reply windowCall(String method, Object arguments) {
    return dart(0).callFromDart(WINDOW_CHANNEL + 7, method, arguments);
  }

  /**
   * Points come in x,y pairs, and count = length / 2 drops an odd last value. Pointer ids start at
   * 3: touch(a, 10, 20, 30, 40) gives id 3 at (10,20) and id 4 at (30,40).
   */
  private static MotionEvent touch(int action, float... xys) {
    int count = xys.length / 2;
    PointerProperties[] properties = new PointerProperties[count];
    PointerCoords[] coords = new PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new PointerProperties();
      properties[i].id = i + 3;
      coords[i] = new PointerCoords();
      coords[i].x = xys[2 * i];
      coords[i].y = xys[2 * i + 1];
    }
    // Down and event time 0, no meta or button state, x and y precision 1, and device, edge flags,
    // source and flags all 0.
    return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  public void appWindowShowsAVirtualDisplayAndServesItsChannel() {
    int displayId = openWindow(7);
    DisplayMetrics metrics = new DisplayMetrics();
    display(displayId).getRealMetrics(metrics);
    // Width and density match the 640 and 240 given at creation.
    assertEquals(640, metrics.widthPixels);
    assertEquals(240, metrics.densityDpi);
    shadowOf(activity.getMainLooper()).idle();
    assertEquals(2, ScreenManager.getInstance().displayNodes.size());
    // Takes off one started activity, if any, then requires that no further start is queued.
    shadowOf(activity).getNextStartedActivity();
    assertNull(shadowOf(activity).getNextStartedActivity());

    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
    MotionEvent injected = injected(0);
    assertEquals(MotionEvent.ACTION_DOWN, injected.getAction());
    // Pointer id 3 from touch reaches the injected event unchanged.
    assertEquals(3, injected.getPointerId(0));
    assertEquals(20f, injected.getY(), 0);
    assertEquals(displayId, injected.getDisplayId());

    assertEquals("ok", windowCall("resize", Map.of("width", 800, "height", 600)).value);
    display(displayId).getRealMetrics(metrics);
    assertEquals(800, metrics.widthPixels);
    assertEquals("ok", windowCall("move_task", Map.of("task_id", 42, "display_id", displayId))
        .value);
    // The move arrives as a task-manager parcel holding the task id and then the display id.
    Parcel moved = TASKS.calls.get(0);
    moved.enforceInterface("android.app.IActivityTaskManager");
    assertEquals(42, moved.readInt());
    assertEquals(displayId, moved.readInt());
    assertEquals("ok", windowCall("requestFocus", null).value);
    assertTrue(view.isFocused());
    assertEquals("ok", windowCall("on_resize", null).value);
    assertEquals("ok", windowCall("test", null).value);

    SulaAppWindow appWindow = (SulaAppWindow) window;
    window.dispose();
    // Once disposed, the view's channel no longer handles calls.
    assertEquals("notImplemented", windowCall("test", null).errorCode);
    // Releasing the display and the surface is polled, since it need not finish inside dispose.
    waitFor(() -> display(displayId) == null && !appWindow.surface.isValid());
  }

  @Test
  public void eachWindowTouchesItsDisplayWithTheChangingPointerAloneDroppingPointsOutside() {
    int first = openWindow(7);
    TextureView firstView = view;
    int second = openWindow(8);
    assertNotEquals(first, second);
    // Pointer index 1 goes into the index bits: the second pointer, id 4 at (30,40), goes down.
    int secondDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    firstView.dispatchTouchEvent(touch(secondDown, 10, 20, 30, 40));
    // Index 0 goes up: id 3 at (630,470), inside the 640x480 window, becomes an ACTION_UP on the
    // second display.
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 630, 470, 50, 60));
    // Id 3 at x 641 and id 4 at y 481 are both outside 640x480, so nothing is injected and two
    // calls remain.
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 641, 30, 50, 481));

    assertEquals(2, INPUT.calls.size());
    MotionEvent down = injected(0);
    assertEquals(MotionEvent.ACTION_DOWN, down.getAction());
    assertEquals(4, down.getPointerId(0));
    assertEquals(30f, down.getX(), 0);
    assertEquals(first, down.getDisplayId());
    MotionEvent up = injected(1);
    assertEquals(MotionEvent.ACTION_UP, up.getAction());
    assertEquals(630f, up.getX(), 0);
    assertEquals(second, up.getDisplayId());
  }
}
