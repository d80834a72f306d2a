// Stand-in for the window manager's part in launching an activity on another display. Under
// Robolectric an activity launched there keeps display 0's configuration, so it would measure
// display 0; Android gives it the configuration of its own display, and so does this shadow.
package host;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowActivityOnDisplay extends ShadowActivity {

  @Override
  public void callAttach(Intent intent, Bundle activityOptions,
      Object lastNonConfigurationInstances, Configuration overrideConfig) {
    int displayId = activityOptions == null ? Display.DEFAULT_DISPLAY
        : ActivityOptions.fromBundle(activityOptions).getLaunchDisplayId();
    if (overrideConfig == null && displayId > Display.DEFAULT_DISPLAY) {
      overrideConfig = configurationOf(displayId);
    }
    super.callAttach(intent, activityOptions, lastNonConfigurationInstances, overrideConfig);
  }

  private static Configuration configurationOf(int displayId) {
    Context application = RuntimeEnvironment.getApplication();
    DisplayMetrics metrics = new DisplayMetrics();
    ((DisplayManager) application.getSystemService(Context.DISPLAY_SERVICE))
        .getDisplay(displayId).getRealMetrics(metrics);
    // Every field not set below, screenLayout among them, is copied from the application's
    // configuration, that is from display 0, whereas Android derives the screen-size fields from
    // the display the activity is on.
    Configuration config = new Configuration(application.getResources().getConfiguration());
    config.densityDpi = metrics.densityDpi;
    config.screenWidthDp = (int) (metrics.widthPixels / metrics.density);
    config.screenHeightDp = (int) (metrics.heightPixels / metrics.density);
    config.smallestScreenWidthDp = Math.min(config.screenWidthDp, config.screenHeightDp);
    config.orientation = metrics.widthPixels > metrics.heightPixels
        ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    Rect bounds = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    config.windowConfiguration.setBounds(bounds);
    config.windowConfiguration.setAppBounds(bounds);
    config.windowConfiguration.setMaxBounds(bounds);
    return config;
  }
}
