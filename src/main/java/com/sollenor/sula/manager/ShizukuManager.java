/*
 * Runs shell commands through the Shizuku service. When BINDER_RECEIVED_LISTENER fires,
 * onServerReceived stores the service interface and, on Android P and later, adds hidden-API
 * exemptions. execCmd then starts sh -c with the given command as a remote process and returns its
 * standard output.
 */
package com.sollenor.sula.manager;

import android.content.pm.IPackageManager;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.lang.reflect.Method;

import moe.shizuku.server.IShizukuService;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuRemoteProcess;

public class ShizukuManager {
    private static class SingletonHolder {
        private static final ShizukuManager INSTANCE = new ShizukuManager();
    }

    private ShizukuManager (){}

    public static ShizukuManager getInstance() {
        return ShizukuManager.SingletonHolder.INSTANCE;
    }

    private static final String TAG = "ShizukuManager";

    public final Shizuku.OnBinderReceivedListener BINDER_RECEIVED_LISTENER = this::onServerReceived;


    /**
     * pingBinder reports whether a live Shizuku binder is held at this moment.
     */
    public boolean isShizukuAvailable() {
        return Shizuku.pingBinder();
    }

    IShizukuService shizukuService;
    IPackageManager packageManager;

    void onServerReceived() {
        shizukuService = IShizukuService.Stub.asInterface(Shizuku.getBinder());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            HiddenApiBypass.addHiddenApiExemptions("L");
        }
    }

    public InputStream execCmd(String cmd) {
        Object remoteProcess = null;
        // Passing the command to sh -c lets a single string hold pipes and redirections.
        String[] commands = new String[] {"sh", "-c", cmd};
        try {
            // newProcess is looked up and called reflectively. Any failure is logged and leaves
            // remoteProcess null.
            Method newProcessMethod = Shizuku.class.getDeclaredMethod("newProcess", String[].class, String[].class, String.class);
            newProcessMethod.setAccessible(true);
            remoteProcess = newProcessMethod.invoke(null, commands, null, null);

        } catch (Exception e) {
            Log.e(TAG, "executeShellCommand: " + Log.getStackTraceString(e));
        }

        // A failure or a result of another type yields null, so callers must check before reading.
        // Only standard output is returned, and the process object is not kept.
        if (remoteProcess instanceof ShizukuRemoteProcess) {
            return ((ShizukuRemoteProcess) remoteProcess).getInputStream();
        } else {
            return null;
        }
    }
}
