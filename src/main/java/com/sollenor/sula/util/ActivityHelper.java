package com.sollenor.sula.util;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.view.Display;

import com.sollenor.sula.SecondaryActivityWithFloatWindow;

public class ActivityHelper {

    /**
     * Starts the float-window screen in a new task on display. The default display, where
     * MainActivity runs, gets none.
     */
    public static void startActivityOnSecondDisplay(Context context, Display display) {
        if (display.getDisplayId() == Display.DEFAULT_DISPLAY) {
            return;
        }
        Intent intent = new Intent(context, SecondaryActivityWithFloatWindow.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        ActivityOptions options = ActivityOptions.makeBasic();
        options.setLaunchDisplayId(display.getDisplayId());
        context.startActivity(intent, options.toBundle());
    }
}
