package com.tellavio.app;

import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Privacy screen — sets FLAG_SECURE on the activity so the Android app
// switcher / recents thumbnail shows a BLANK card instead of the app
// contents.
@CapacitorPlugin(name = "PrivacyScreen")
public class PrivacyScreenPlugin extends Plugin {

    // { on } → true applies FLAG_SECURE, false clears it.
    @PluginMethod
    public void secure(PluginCall call) {
        // A missing or null "on" counts as false and clears the flag.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Window flags may only change on the UI thread, and the call resolves only once the
        // change is made.
        getActivity().runOnUiThread(() -> {
            if (on) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            call.resolve();
        });
    }
}
