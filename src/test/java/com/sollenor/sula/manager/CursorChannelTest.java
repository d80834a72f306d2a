/*
 * Tests the main channel's cursor and screen methods and the display nodes behind them. Nodes are
 * chained along x: display 0 spans 0 to 320 and an added 1920-wide display starts at 320. The
 * cursor is one virtual point over that chain, drawn only on the display containing it at the
 * point minus that node's x, as the position of its window. Moves and sets arrive as big-endian
 * bytes, and a move that leaves every display is undone.
 */
package com.sollenor.sula.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;

import com.sollenor.sula.MainActivity;
import com.sollenor.sula.SecondaryActivityWithFloatWindow;
import com.sollenor.sula.SulaTestBase;
import com.sollenor.sula.flutter_platform_view.SulaAppWindowFactory;
import com.sollenor.sula.foundation.DisplayNode;
import com.sollenor.sula.foundation.Offset;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;

/** Display 0 is 320x470; the others are laid out to its right. */
public class CursorChannelTest extends SulaTestBase {

  private static List<DisplayNode> nodes() {
    return ScreenManager.getInstance().displayNodes;
  }

  /** MainActivity on display 0 and a float-window screen on each added display, all connected. */
  private void launchScreens(String... otherDisplays) {
    for (String qualifiers : otherDisplays) {
      ShadowDisplayManager.addDisplay(qualifiers);
    }
    launchMain();
    // Node 0 is MainActivity's own display; every later node gets a float-window screen.
    for (int i = 1; i < nodes().size(); i++) {
      launchOn(nodes().get(i).displayId, SecondaryActivityWithFloatWindow.class, null);
      DisplayNode node = nodes().get(i);
      // Waits until that node's outputStream is set before going on to the next display.
      waitFor(() -> node.outputStream != null);
    }
  }

  private static View cursor(int displayId) {
    return CursorViewManager.cursorViews.get(displayId);
  }

  /**
   * The cursor window's layout x and y change asynchronously, so they are polled.
   */
  private static void waitForCursorAt(int displayId, int x, int y) {
    waitFor(() -> {
      WindowManager.LayoutParams params =
          (WindowManager.LayoutParams) cursor(displayId).getLayoutParams();
      return params.x == x && params.y == y;
    });
  }

  private static byte[] ints(int x, int y) {
    return ByteBuffer.allocate(8).putInt(x).putInt(y).array();
  }

  private static DartExecutor.Reply moveBy(float dx, float dy) {
    // Two big-endian floats, the move's dx and dy.
    return call("move_cursor_v2", ByteBuffer.allocate(8).putFloat(dx).putFloat(dy).array());
  }

  @Test
  public void rotationGivesTheDisplaysOwnNodeItsNewSizeAndRechainsTheOthers() {
    ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    controller.setup();
    RuntimeEnvironment.setQualifiers("w470dp-h320dp-land");
    controller.configurationChange(new Configuration(
        RuntimeEnvironment.getApplication().getResources().getConfiguration()));

    // Landscape swaps display 0 to 470x320, and node 1 is pushed from x 320 to 470.
    assertEquals(470, nodes().get(0).width);
    assertEquals(320, nodes().get(0).height);
    assertEquals(470, nodes().get(1).x);

    ActivityController<MainActivity> onSecond = setUpOn(1, MainActivity.class, null);
    ShadowDisplayManager.changeDisplay(1, "w1080dp-h1920dp");
    Configuration portrait = new Configuration(onSecond.get().getResources().getConfiguration());
    portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
    // The max bounds carry the rotated 1080x1920 size of display 1.
    portrait.windowConfiguration.setMaxBounds(0, 0, 1080, 1920);
    onSecond.configurationChange(portrait);
    // The rotation replaces display 1's node rather than adding one, and node 0 keeps its width.
    assertEquals(2, nodes().size());
    assertEquals(470, nodes().get(0).width);
    assertEquals(1080, nodes().get(1).width);
  }

  @Test
  public void moveCursorV2MovesTheCursorOfTheDisplayUnderItAndUndoesStepsOffEveryDisplay() {
    launchScreens("w1920dp-h1080dp");
    // 1280 = 320 + 960, the centre of the 1920-wide second display.
    assertEquals(1280, CursorManager.getInstance().cursorPoint.x);

    assertTrue(moveBy(100.7f, -40.2f).done);
    // Deltas are cut toward zero, to 100 and -40: (1280,540) becomes (1380,500), and 1380 - 320 =
    // 1060 on display 1.
    waitForCursorAt(1, 1060, 500);
    assertEquals(View.VISIBLE, cursor(1).getVisibility());
    assertEquals(View.GONE, cursor(0).getVisibility());

    moveBy(-1300, -300);
    // (1380,500) minus (1300,300) is (80,200), inside display 0's 0 to 320.
    waitForCursorAt(0, 80, 200);
    assertEquals(View.VISIBLE, cursor(0).getVisibility());
    assertEquals(View.GONE, cursor(1).getVisibility());

    moveBy(-1000, 0);
    // x -920 is on no display, so the point stays at (80,200).
    assertEquals("Offset{x=80, y=200}", CursorManager.getInstance().cursorPoint.toString());
  }

  @Test
  public void getCursorAnswersTheVirtualPointAsTwoInts() {
    launchMain();
    CursorManager.getInstance().cursorPoint = new Offset(100, 20);
    // Two big-endian ints, as ints() builds them.
    assertArrayEquals(ints(100, 20), (byte[]) call("get_cursor", null).value);
  }

  @Test
  public void setCursorPlacesTheCursorOnTheSecondDisplay() {
    launchScreens("w1920dp-h1080dp");
    assertTrue(call("set_cursor", ints(30, 40)).done);
    // The local 30 on display 1 becomes 320 + 30 = 350 in the chain.
    assertEquals(350, CursorManager.getInstance().cursorPoint.x);
    waitForCursorAt(1, 30, 40);
  }

  @Test
  public void resetCentresTheCursorOnTheFirstDisplayAndDrawsItThere() {
    launchScreens("w1920dp-h1080dp");
    assertTrue(call("reset", null).done);
    assertEquals("Offset{x=140, y=215}", CursorManager.getInstance().cursorPoint.toString());
    waitForCursorAt(0, 140, 215);
    assertEquals(View.VISIBLE, cursor(0).getVisibility());
  }

  @Test
  public void getScreenInfoListsEveryDisplay() throws Exception {
    launchScreens("w1920dp-h1080dp");
    JSONArray infos = new JSONObject((String) call("getScreenInfo", null).value)
        .getJSONArray("infos");
    assertEquals(2, infos.length());
    assertEquals(1, infos.getJSONObject(1).getInt("displayId"));
    assertEquals(1920, infos.getJSONObject(1).getInt("width"));
    // Display 0's height of 470 is reported as well.
    assertEquals(470, infos.getJSONObject(0).getInt("height"));
  }

  @Test
  public void registerPlatformViewRegistersTheFactoryAndReplies() {
    launchMain();
    assertTrue(call("register_platform_view", java.util.Map.of("viewType", "window_a")).done);
    assertTrue(engine(0).getPlatformViewsController().getRegistry().getFactory("window_a")
        instanceof SulaAppWindowFactory);
  }

  @Test
  public void displaysChainAlongXAndTheCursorStartsOnTheLastOne() {
    launchScreens("w1920dp-h1080dp", "w800dp-h600dp");
    assertEquals(0, nodes().get(0).x);
    assertEquals(320, nodes().get(1).x);
    // 320 + 1920 = 2240, and the cursor starts at 2240 + 400 on the 800x600 display, with y 300 =
    // 600 / 2.
    assertEquals(2240, nodes().get(2).x);
    assertEquals("Offset{x=2640, y=300}", CursorManager.getInstance().cursorPoint.toString());

    moveBy(-500, 0);
    // 2640 - 500 = 2140 falls on node 1 at 2140 - 320 = 1820, so display 2's cursor is hidden.
    waitForCursorAt(1, 1820, 300);
    assertEquals(View.GONE, cursor(2).getVisibility());
  }

  @Test
  public void bothEdgesOfANodeAreInsideAndTheEarlierNodeWinsASharedEdge() {
    DisplayNode first = new DisplayNode(0, 0, 0, 1080, 2400);
    DisplayNode second = new DisplayNode(1, 1080, 0, 1920, 1080);
    // Both ends are inclusive: 0 and 1080 on x, 0 and 2400 on y.
    assertTrue(first.contains(new Offset(1080, 2400)));
    assertTrue(first.contains(new Offset(0, 0)));
    assertEquals(false, first.contains(new Offset(-1, 0)));
    // 1081 is past the second node's height of 1080.
    assertEquals(false, second.contains(new Offset(1500, 1081)));
    ScreenManager.getInstance().addDisplayNode(first);
    ScreenManager.getInstance().addDisplayNode(second);
    // x 1080 is inside both nodes, and the node added first is chosen.
    assertEquals(first, ScreenManager.getInstance().predictDisplay(new Offset(1080, 10)));
    assertEquals("Offset{x=420, y=300}",
        ScreenManager.getInstance().convertPoint(new Offset(1500, 300)).toString());
    // 3001 is past the second node's end at 1080 + 1920 = 3000, so no display is found.
    assertNull(ScreenManager.getInstance().predictDisplay(new Offset(3001, 10)));
  }
}
