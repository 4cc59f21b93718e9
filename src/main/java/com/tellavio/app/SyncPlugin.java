/*
 * Gives the web layer a start and a stop call, each sending an Intent for SyncService and
 * resolving at once, without waiting for the service to start or stop.
 */
package com.tellavio.app;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Starts and stops SyncService around the web layer's schedule sync, so the process stays at
// foreground priority while it runs.
@CapacitorPlugin(name = "Sync")
public class SyncPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        // A service started this way must call startForeground soon after it starts, or Android
        // stops the app.
        getContext().startForegroundService(new Intent(getContext(), SyncService.class));
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getContext().stopService(new Intent(getContext(), SyncService.class));
        call.resolve();
    }
}
