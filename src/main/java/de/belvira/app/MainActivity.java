/*
 * Launches the app as a Capacitor bridge activity with no added behavior.
 */
package de.belvira.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
