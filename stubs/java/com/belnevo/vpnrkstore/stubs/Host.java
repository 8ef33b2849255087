/*
 * The Android host's part for runs and tests under Robolectric: points nativeLibraryDir at stubs/
 * (where the engine stand-in lies) and the panel setting at the panel stand-in, grants the VPN
 * permission, and starts each
 * service intent that the app hands to startService, as Android would.
 */
package com.belnevo.vpnrkstore.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belnevo.vpnrkstore.VpnRkStoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class Host {

    private static ServiceController<VpnRkStoreService> service;
    private static int startId;

    private Host() {}

    public static void prepare(String panelUrl) {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        app.getSharedPreferences("vpnrkstore", 0).edit().putString("panel_url", panelUrl).apply();
        ShadowVpnService.setPrepareResult(null);  // the user has granted the VPN permission
        service = null;
    }

    /** Delivers the started service intents; returns the last one, or null. */
    public static Intent pumpServices() {
        Intent i, last = null;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(VpnRkStoreService.class, i).create();
            else service.withIntent(i);
            service.startCommand(0, ++startId);
            last = i;
        }
        return last;
    }

    /** Runs the main looper and the services until cond holds or ms pass. */
    public static boolean await(long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);  // the screen's clock follows the wall clock
            pumpServices();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
    }
}
