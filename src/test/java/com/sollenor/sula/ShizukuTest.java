/*
 * Covers what the app does with Shizuku's binder. When it arrives, MainActivity tells Dart the
 * server started and starts a float window on every relevant display other than 0. Displays added
 * later are handled the same way. Binders that arrive again must not add a second display watch,
 * and a destroyed MainActivity must not react. It also checks check_server, and
 * ShizukuManager.execCmd with and without a server.
 */
package com.sollenor.sula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.Application;

import com.sollenor.sula.manager.ScreenManager;
import com.sollenor.sula.manager.ShizukuManager;
import com.sollenor.sula.util.DisplayHelper;

import host.ShizukuServer;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

import rikka.shizuku.Shizuku;

public class ShizukuTest extends SulaTestBase {

  private final Application application = RuntimeEnvironment.getApplication();

  @Test
  public void binderReceivedStartsAScreenOnEveryOtherDisplayAndTellsDart() {
    int second = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
    // A virtual display named by createVD is irrelevant, so it must get no screen and no node. The
    // null surface is never rendered.
    DisplayHelper.createVD(640, 480, 160, null);
    ShizukuServer.start(application);
    MainActivity activity = launchMain();
    // Waits until the app has made its first call to Dart on the channel.
    waitFor(() -> !dart(0).callsToDart(CHANNEL).isEmpty());

    assertEquals("server_started", dart(0).callsToDart(CHANNEL).get(0).method);
    assertEquals("Server激活成功，前期检测用，后续会移除", ShadowToast.getTextOfLatestToast());
    // The first started activity must be a float window on the second display.
    assertStartedOn(second, shadowOf(activity).getNextStartedActivityForResult());
    // No other start is queued, so neither display 0 nor the virtual display got a screen.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    // A display added after launch is picked up by the display watch, while a second virtual
    // display is again left out. So the node count reaches 3, and the new display is node 2.
    int third = ShadowDisplayManager.addDisplay("w800dp-h600dp");
    DisplayHelper.createVD(640, 480, 160, null);
    waitFor(() -> ScreenManager.getInstance().displayNodes.size() == 3);
    assertEquals(third, ScreenManager.getInstance().displayNodes.get(2).displayId);
    assertStartedOn(third, shadowOf(activity).getNextStartedActivityForResult());
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void aBinderReceivedAgainWatchesDisplaysOnceAndADestroyedScreenNotAtAll() {
    ShizukuServer.start(application);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    MainActivity activity = controller.setup().get();
    // The controller is kept so the activity can be destroyed later in the test.
    waitFor(() -> dart(0).callsToDart(CHANNEL).size() == 1);
    restartShizuku();
    // A binder that arrives again makes a second server_started call.
    waitFor(() -> dart(0).callsToDart(CHANNEL).size() == 2);
    int second = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
    waitFor(() -> ScreenManager.getInstance().displayNodes.size() == 2);
    assertStartedOn(second, shadowOf(activity).getNextStartedActivityForResult());
    // A single start for the new display shows displays are watched once, even after two binders.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    // Once MainActivity is destroyed, a new binder and a new display still reach ScreenManager (3
    // nodes), but they bring no third Dart call and no start.
    controller.destroy();
    restartShizuku();
    ShadowDisplayManager.addDisplay("w800dp-h600dp");
    waitFor(() -> ScreenManager.getInstance().displayNodes.size() == 3);
    assertEquals(2, dart(0).callsToDart(CHANNEL).size());
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void checkServerAnswersWhetherShizukuIsRunning() {
    launchMain();
    // Before any server runs, check_server answers false.
    assertEquals(false, call("check_server", null).value);
    ShizukuServer.start(application);
    assertEquals(true, call("check_server", null).value);
  }

  @Test
  public void execCmdReadsTheCommandsOutputAndIsNullWhenItCannotStart() throws IOException {
    // With no server running, execCmd returns null instead of a stream.
    assertNull(ShizukuManager.getInstance().execCmd("echo unreachable"));
    ShizukuServer.start(application);
    // $((6 * 7)) is shell arithmetic, so "42" in the output shows a shell ran the command. echo
    // adds the trailing newline.
    InputStream output = ShizukuManager.getInstance().execCmd("echo sula $((6 * 7))");
    assertEquals("sula 42\n", new String(output.readAllBytes()));
  }

  /** Shizuku's server restarts: its binder dies and a new one arrives. */
  private void restartShizuku() {
    // A null binder stands in for the dead server, and start() then delivers a fresh one.
    Shizuku.onBinderReceived(null, null);
    ShizukuServer.start(application);
  }

  private static void assertStartedOn(int displayId, IntentForResult started) {
    assertEquals(SecondaryActivityWithFloatWindow.class.getName(),
        started.intent.getComponent().getClassName());
    // The launch display id is read back from the options bundle that went with the start.
    assertEquals(displayId, ActivityOptions.fromBundle(started.options).getLaunchDisplayId());
  }
}
