/*
 * Checks each screen that can be started on a secondary display: the float-window overlay (plain
 * and side-by-side 3D), SecondaryActivity and Secondary3DActivity. Each must attach display 1's
 * cached engine, register the channel handler and the app-window view factory on it, and show a
 * cursor view where permitted. Further tests check how the overlay hides and returns with window
 * focus, and how a relaunched screen reuses the engine.
 */
package com.sollenor.sula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollenor.sula.manager.ScreenManager;
import com.sollenor.sula.util.FlutterHelper;

import io.flutter.embedding.android.FlutterView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;

/** Each screen is launched on display 1 (1920x1080) with MainActivity's server on display 0. */
public class ScreensTest extends SulaTestBase {

  @Before
  public void plugInDisplay() {
    // The display must exist before MainActivity launches, so that ScreenManager has a node 1 for
    // the screens to use.
    ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
    launchMain();
  }

  private static void assertConnectedWithItsEngine(FlutterView flutterView) {
    // Waits until ScreenManager holds an output stream for node 1 before checking the engine.
    waitFor(() -> ScreenManager.getInstance().displayNodes.get(1).outputStream != null);
    // assertSame shows the view uses FlutterHelper's cached engine for display 1, not a new one.
    assertSame(engine(1), flutterView.getAttachedFlutterEngine());
    assertTrue(dart(1).getMethodCallHandler(CHANNEL) instanceof MethodChannelHandler);
    // The factory under the default view type lets Dart create app windows on this engine.
    assertNotNull(engine(1).getPlatformViewsController().getRegistry()
        .getFactory(FlutterHelper.DEFAULT_VIEW_TYPE));
  }

  private static SecondaryActivityWithFloatWindow floatWindow(boolean sideBySide3D) {
    // The isSideBySide3D extra chooses between the single overlay and the split one.
    Intent intent = new Intent().putExtra("isSideBySide3D", sideBySide3D);
    return launchOn(1, SecondaryActivityWithFloatWindow.class, intent);
  }

  @Test
  public void floatWindowShowsFlutterInAnOverlayOverTheWholeDisplay() {
    SecondaryActivityWithFloatWindow activity = floatWindow(false);

    // The activity's own content is only a placeholder TextView. Flutter is shown in a separate
    // overlay window.
    TextView placeholder =
        (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("Placeholder for FlutterView", placeholder.getText().toString());
    WindowManager.LayoutParams overlay =
        (WindowManager.LayoutParams) activity.flutterViewHome.getLayoutParams();
    // The overlay is an application-overlay window spanning the whole 1920x1080 display.
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, overlay.type);
    assertEquals(1920, overlay.width);
    assertEquals(1080, overlay.height);
    assertTrue(hasCursor(1));
    assertConnectedWithItsEngine(activity.flutterViewHome);
    // Only the float window is checked for the extra second_sula channel.
    assertNotNull(dart(1).getMethodCallHandler("second_sula"));
  }

  @Test
  public void hideWindowHidesTheOverlayUntilThePlaceholderHasFocusAgain() {
    ActivityController<SecondaryActivityWithFloatWindow> controller =
        setUpOn(1, SecondaryActivityWithFloatWindow.class, null);
    SecondaryActivityWithFloatWindow activity = controller.get();
    // The overlay is hidden by the test itself, not by hide_window.
    activity.flutterViewHome.setVisibility(View.INVISIBLE);
    controller.windowFocusChanged(true);
    // Regaining focus does not show an overlay that hide_window did not hide.
    assertEquals(View.INVISIBLE, activity.flutterViewHome.getVisibility());

    // Focus is dropped so that it can be gained again after the hide.
    controller.windowFocusChanged(false);
    activity.flutterViewHome.setVisibility(View.VISIBLE);
    // hide_window is sent on the second_sula channel with an empty payload.
    assertTrue(activity.engine.getDartExecutor()
        .callFromDart("second_sula", "hide_window", new byte[0]).done);
    assertEquals(View.INVISIBLE, activity.flutterViewHome.getVisibility());
    controller.windowFocusChanged(true);
    // After hide_window, the next focus gain makes the overlay visible again.
    assertEquals(View.VISIBLE, activity.flutterViewHome.getVisibility());
  }

  @Test
  public void sideBySide3DSplitsTheOverlayIntoFlutterAndItsMirror() {
    SecondaryActivityWithFloatWindow activity = floatWindow(true);

    LinearLayout overlay = (LinearLayout) activity.flutterViewHome.getParent();
    // The overlay is a row holding the Flutter view first and the mirror surface second. Each
    // takes half (960) of the 1920 width.
    assertEquals(2, overlay.getChildCount());
    assertSame(activity.mirrorSurfaceView, overlay.getChildAt(1));
    assertEquals(960, activity.flutterViewHome.getLayoutParams().width);
    assertEquals(960, activity.mirrorSurfaceView.getLayoutParams().width);
    assertEquals(1920, overlay.getLayoutParams().width);

    activity.closeFlutter();
    // Waits for the overlay's removal to run on the main looper.
    waitFor(() -> !overlay.isAttachedToWindow());
  }

  @Test
  public void aScreenLaunchedAgainOnItsDisplayAttachesItsCachedEngineAgain() {
    // A Secondary3DActivity is made and destroyed first, then a float window is made and
    // destroyed. Engine 1 must outlive both.
    setUpOn(1, Secondary3DActivity.class, null).destroy();
    ActivityController<SecondaryActivityWithFloatWindow> controller =
        setUpOn(1, SecondaryActivityWithFloatWindow.class, null);
    FlutterView overlay = controller.get().flutterViewHome;
    controller.destroy();
    // The old overlay must be gone before the next float window is launched.
    waitFor(() -> !overlay.isAttachedToWindow());

    // The new float window must attach the same cached engine.
    assertSame(engine(1), floatWindow(false).flutterViewHome.getAttachedFlutterEngine());
  }

  @Test
  public void secondaryActivityShowsTheCircleCursorOnlyWithOverlayPermission() {
    SecondaryActivity activity = launchOn(1, SecondaryActivity.class, null);
    assertConnectedWithItsEngine(
        (FlutterView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    assertTrue(hasCursor(1));
    // The window is asked to lay out into the display cutout area.
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
        activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

    ShadowSettings.setCanDrawOverlays(false);
    // addDisplay returns the new display's id. With the permission withdrawn, SecondaryActivity on
    // it must make no cursor view.
    int third = ShadowDisplayManager.addDisplay("w800dp-h600dp");
    launchOn(third, SecondaryActivity.class, null);
    assertFalse(hasCursor(third));
  }

  @Test
  public void secondary3DActivityMirrorsAHalfWidthFlutterViewAndPassesLeftTouchesToIt() {
    Secondary3DActivity activity = launchOn(1, Secondary3DActivity.class, null);
    FrameLayout content =
        (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    FlutterView flutterView = (FlutterView) content.getChildAt(0);
    assertConnectedWithItsEngine(flutterView);
    // The Flutter view takes the left half (960 px).
    assertEquals(960, flutterView.getLayoutParams().width);
    assertSame(activity.leftSurface, content.getChildAt(1));
    // The right surface's left margin of 960 puts it in the right half.
    assertEquals(960, ((FrameLayout.LayoutParams) activity.rightSurface.getLayoutParams())
        .leftMargin);
    assertTrue(hasCursor(1));

    List<MotionEvent> received = new ArrayList<>();
    // The listener records each touch that reaches the Flutter view.
    flutterView.setOnTouchListener((view, event) -> received.add(event));
    long now = SystemClock.uptimeMillis();
    // A DOWN at (5, 6) on the left surface must be passed on to the Flutter view exactly once.
    activity.leftSurface.dispatchTouchEvent(
        MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 6, 0));
    assertEquals(1, received.size());
  }
}
