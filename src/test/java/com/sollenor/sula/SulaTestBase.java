/*
 * Base class for the Robolectric tests. Before each test it puts the app's process-wide singletons
 * and caches back to an empty state. It also places recording binders in Shizuku's service cache,
 * so each call the app makes to the input or activity task service is kept as a parcel. Helpers
 * launch activities with a launch display, reach each display's cached engine, act as Dart on the
 * main channel, and drive the main looper until a condition holds.
 */
package com.sollenor.sula;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.view.InputEvent;

import com.sollenor.sula.foundation.Offset;
import com.sollenor.sula.manager.CursorManager;
import com.sollenor.sula.manager.CursorViewManager;
import com.sollenor.sula.manager.ScreenManager;
import com.sollenor.sula.util.FlutterHelper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import rikka.shizuku.Shizuku;
import rikka.shizuku.SystemServiceHelper;

/** Launches the app's screens as Android does and plays Dart's side of the channels. */
@RunWith(RobolectricTestRunner.class)
public abstract class SulaTestBase {

  /**
   * The channel that MainActivity's handler is registered on in engine 0.
   */
  protected static final String CHANNEL = "com.sollenor.sula/sula_channel";

  /** Own service binders, kept by the app's services once made, so made once per class loader. */
  protected static final RecordingService INPUT = new RecordingService();
  /**
   * Records calls to the activity task service, just as INPUT does for input.
   */
  protected static final RecordingService TASKS = new RecordingService();

  /** Robolectric keeps its class loader between tests: the app's process-wide state starts anew. */
  @Before
  public void resetProcess() throws Exception {
    // The previous test's ScreenManager is found by reflection. Its LocalServerSocket is closed
    // first, because dropping the reference alone would leave the socket open.
    ScreenManager screenManager = getStaticField(ScreenManager.class, "instance");
    if (screenManager != null && getField(screenManager, "localServerSocket") != null) {
      ((LocalServerSocket) getField(screenManager, "localServerSocket")).close();
    }
    // With the cached instance cleared, old display nodes do not carry over to the next test.
    setStaticField(ScreenManager.class, "instance", null);
    // (0, 0) is the cursor point that InputTest's cursor touch expects.
    CursorManager.getInstance().cursorPoint = new Offset(0, 0);
    ((Map<?, ?>) getStaticField(CursorViewManager.class, "cursorViews")).clear();
    ((Map<?, ?>) getStaticField(FlutterHelper.class, "engines")).clear();
    // Any binder from the last test is dropped. Clearing the listeners keeps old activities from
    // reacting when this test starts the server.
    Shizuku.onBinderReceived(null, null);
    ((List<?>) getStaticField(Shizuku.class, "RECEIVED_LISTENERS")).clear();
    // Service lookups by name now return the recorders, so the Shizuku-wrapped proxies send their
    // calls into them.
    Map<String, Object> services = getStaticField(SystemServiceHelper.class, "SYSTEM_SERVICE_CACHE");
    services.put("input", INPUT);
    services.put("activity_task", TASKS);
    // The recorders are emptied rather than replaced, since the app's Singleton proxies stay built
    // over the first instances.
    INPUT.calls.clear();
    TASKS.calls.clear();
    // Overlay permission is granted by default, and single tests withdraw it.
    ShadowSettings.setCanDrawOverlays(true);
  }

  protected static MainActivity launchMain() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Returns only once display 0's node has an output stream.
    waitFor(() -> ScreenManager.getInstance().displayNodes.get(0).outputStream != null);
    return activity;
  }

  protected static <T extends Activity> ActivityController<T> setUpOn(int displayId,
      Class<T> activityClass, Intent intent) {
    // The launch display travels in the options bundle, just as ActivityHelper sets it.
    ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId);
    return Robolectric.buildActivity(activityClass, intent, options.toBundle()).setup();
  }

  protected static <T extends Activity> T launchOn(int displayId, Class<T> activityClass,
      Intent intent) {
    return setUpOn(displayId, activityClass, intent).get();
  }

  /**
   * getEngine makes and runs an engine if the display has none yet, so calling this never yields
   * null.
   */
  protected static FlutterEngine engine(int displayId) {
    return FlutterHelper.getEngine(RuntimeEnvironment.getApplication(), displayId);
  }

  protected static DartExecutor dart(int displayId) {
    return engine(displayId).getDartExecutor();
  }

  protected static DartExecutor.Reply call(String method, Object arguments) {
    // Dart's call on engine 0's channel. Its reply gives done and the returned value.
    return dart(0).callFromDart(CHANNEL, method, arguments);
  }

  protected static boolean hasCursor(int displayId) {
    // Cursor views are keyed by display id.
    return ((Map<?, ?>) getStaticField(CursorViewManager.class, "cursorViews"))
        .containsKey(displayId);
  }

  /** The event of the i-th call that reached the input service. */
  protected static <T extends InputEvent> T injected(int i) {
    // enforceInterface reads past the interface header to the arguments. The first argument of
    // injectInputEvent is the event.
    Parcel data = INPUT.calls.get(i);
    data.enforceInterface("android.hardware.input.IInputManager");
    return (T) data.readTypedObject(InputEvent.CREATOR);
  }

  /** Runs the main looper until condition holds; fails after five seconds. */
  protected static void waitFor(BooleanSupplier condition) {
    // 500 rounds with a 10 ms sleep each give about five seconds, plus the time spent idling.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // The last check fails the test if the condition never held.
    assertTrue(condition.getAsBoolean());
  }

  /** A system service that keeps the data of each call it receives. */
  protected static class RecordingService extends Binder {
    public final List<Parcel> calls = new ArrayList<>();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
      // data belongs to the caller, which may recycle it after the call, so a copy is kept to stay
      // readable.
      Parcel copy = Parcel.obtain();
      copy.appendFrom(data, 0, data.dataSize());
      // The copy is rewound so reading starts at its interface header.
      copy.setDataPosition(0);
      calls.add(copy);
      reply.writeNoException();
      // Every call gets the same reply: no exception, then the int 1, which a boolean result reads
      // as true.
      reply.writeInt(1);
      // Returning true marks the transaction code as handled.
      return true;
    }
  }
}
