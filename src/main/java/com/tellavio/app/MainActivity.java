/*
 * Registers the three local plug-ins with the bridge activity, so the web layer can call each one
 * by the name in its annotation.
 */
package com.tellavio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// The app's one activity: Capacitor's bridge hosting the web layer. Local plug-ins load only when
// they are registered here, before super.onCreate builds the bridge.
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(PhoneContactsPlugin.class);
        registerPlugin(PrivacyScreenPlugin.class);
        registerPlugin(SyncPlugin.class);
        // Calling super first would build the bridge without these plug-ins, and web calls to them
        // would fail.
        super.onCreate(savedInstanceState);
    }
}
