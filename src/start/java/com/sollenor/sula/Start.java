/*
 * Runs the whole app inside one Robolectric test, acting as the launcher Robolectric lacks. After
 * the setup, a loop of 20 rounds lets time pass and the main looper drain. In each round it takes
 * at most one activity that the app asked to start, and builds it with that activity's own intent
 * and options. At the end it logs which handler engine 0 holds on the app's channel.
 */
package com.sollenor.sula;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.sollenor.sula.util.FlutterHelper;

import host.ShizukuServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app under Robolectric and does the host's part only: a second display is plugged in,
 * overlay permission granted, Shizuku started, MainActivity launched on display 0 and every
 * activity that it starts launched as Android would. The app's log goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws InterruptedException {
    // Sends Log output to the console.
    ShadowLog.stream = System.out;
    // Adds a 1920x1080 display beside the default display 0.
    ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
    ShadowSettings.setCanDrawOverlays(true);
    Application application = RuntimeEnvironment.getApplication();
    // The server is started first, so it is already running when MainActivity is set up.
    ShizukuServer.start(application);
    Robolectric.buildActivity(MainActivity.class).setup();
    // The loop runs for about two seconds in all. With one launch per round, at most 20 started
    // activities are built.
    for (int round = 0; round < 20; round++) {
      Thread.sleep(100);
      // Runs the work posted to the main thread so far, which is where start requests get queued.
      shadowOf(Looper.getMainLooper()).idle();
      ShadowActivity.IntentForResult started =
          shadowOf(application).getNextStartedActivityForResult();
      // An intent without a component, such as a bare settings action, names no class to build, so
      // it is skipped.
      if (started != null && started.intent.getComponent() != null) {
        Log.i("Start", "launching " + started.intent.getComponent().getShortClassName()
            + " on display " + ActivityOptions.fromBundle(started.options).getLaunchDisplayId());
        // Passing the options along keeps the launch display id, so the activity comes up on the
        // display it was asked for.
        Robolectric.buildActivity(classOf(started.intent), started.intent, started.options).setup();
      }
    }
    String channel = "com.sollenor.sula/sula_channel";
    // getEngine makes an engine if none exists for display 0, so this logs a null handler rather
    // than failing when MainActivity never registered one.
    Log.i("Start", "engine 0 handler on " + channel + " -> "
        + FlutterHelper.getEngine(application, 0).getDartExecutor().getMethodCallHandler(channel));
  }

  @SuppressWarnings("unchecked")
  private static Class<android.app.Activity> classOf(Intent intent) {
    try {
      // The class is looked up by the component's name. If it cannot be found, the run stops.
      return (Class<android.app.Activity>) Class.forName(intent.getComponent().getClassName());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
