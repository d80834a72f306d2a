/*
 * Holds three lazily made proxies, for the window manager, the activity task manager and the input
 * manager, which other code reaches through get(). Each is built over the same wrap() helper.
 * android.util.Singleton caches the first result of create(), so the lookup and wrapping happen
 * once and every later get() returns that proxy.
 */
package com.sollenor.sula.util;

import android.app.IActivityTaskManager;
import android.content.Context;
import android.hardware.input.IInputManager;
import android.os.IBinder;
import android.util.Singleton;
import android.view.IWindowManager;

import rikka.shizuku.ShizukuBinderWrapper;
import rikka.shizuku.SystemServiceHelper;

/**
 * System services called with Shizuku's rights: each is made once, on first get(), over the
 * service's binder wrapped so that every call goes through the Shizuku server.
 */
public class ShizukuSystemServerApi {

    public static final Singleton<IWindowManager> WINDOW_MANAGER_INTERFACE =
            new Singleton<IWindowManager>() {
                @Override
                protected IWindowManager create() {
                    // asInterface turns the wrapped binder into a typed proxy. Its calls are then
                    // marshalled into the wrapper.
                    return IWindowManager.Stub.asInterface(wrap(Context.WINDOW_SERVICE));
                }
            };

    public static final Singleton<IActivityTaskManager> ACTIVITY_TASK_MANAGER_INTERFACE =
            new Singleton<IActivityTaskManager>() {
                @Override
                protected IActivityTaskManager create() {
                    return IActivityTaskManager.Stub.asInterface(wrap(Context.ACTIVITY_TASK_SERVICE));
                }
            };

    public static final Singleton<IInputManager> INPUT_MANAGER_INTERFACE =
            new Singleton<IInputManager>() {
                @Override
                protected IInputManager create() {
                    return IInputManager.Stub.asInterface(wrap(Context.INPUT_SERVICE));
                }
            };

    /**
     * SystemServiceHelper finds the service's binder by its service name, such as "input".
     * ShizukuBinderWrapper then forwards each transaction to it through Shizuku.
     */
    private static IBinder wrap(String serviceName) {
        return new ShizukuBinderWrapper(SystemServiceHelper.getSystemService(serviceName));
    }
}
