/*
 * Hosts the Capacitor web app and registers the journey location plugin before the bridge is
 * created.
 */
package com.obladex.visualetvendedores;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(JourneyLocationPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
