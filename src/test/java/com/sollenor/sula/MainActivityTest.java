/*
 * Launches MainActivity on display 0 and checks what it sets up. The checks cover the display
 * layout in ScreenManager, the cursor view, engine 0 running Dart, and the activity's handler on
 * the channel. A second test revokes overlay permission and checks that MainActivity opens the
 * settings screen instead.
 */
package com.sollenor.sula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.sollenor.sula.foundation.DisplayNode;
import com.sollenor.sula.manager.ScreenManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;

public class MainActivityTest extends SulaTestBase {

  @Test
  public void startOnDisplayZeroLaysOutDisplaysAndShowsTheArrowCursor() {
    ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
    MainActivity activity = launchMain();

    List<DisplayNode> nodes = ScreenManager.getInstance().displayNodes;
    // Node 0 is the default display and node 1 is the added 1920x1080 one.
    assertEquals(2, nodes.size());
    assertEquals(320, nodes.get(1).x);
    assertEquals(1920, nodes.get(1).width);
    assertTrue(hasCursor(0));
    assertTrue(dart(0).isExecutingDart());
    assertTrue(dart(0).getMethodCallHandler(CHANNEL) instanceof MethodChannelHandler);
    // The handler on engine 0 is the very instance the activity keeps.
    assertEquals(activity.methodChannelHandler, dart(0).getMethodCallHandler(CHANNEL));
  }

  @Test
  public void withoutOverlayPermissionTheSettingsScreenOpensInstead() {
    // resetProcess grants overlay permission, so the grant is withdrawn here before the launch.
    ShadowSettings.setCanDrawOverlays(false);
    MainActivity activity = launchMain();

    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        shadowOf(activity).getNextStartedActivity().getAction());
    // Without the permission, no cursor view is made for display 0.
    assertFalse(hasCursor(0));
  }
}
