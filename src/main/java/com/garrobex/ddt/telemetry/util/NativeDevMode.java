/*
 * Forwards developer-mode telemetry settings to native methods in the telemetrycore library, which
 * is loaded once when the class is initialized.
 */
package com.garrobex.ddt.telemetry.util;

public class NativeDevMode {

	static {
		System.loadLibrary("telemetrycore");
	}

	public void setPacketDumpEnabled(int enabled) {
		// Any positive value enables packet dumping; zero or a negative value disables it.
		boolean isEnabled = (enabled > 0);
		setPacketDumpEnabledNative(isEnabled);
	}

	public void updateStalenessInterval(int stalenessIntervalInSec) {
		setStalenessInterval(stalenessIntervalInSec);
	}

	public void uploadEvents() {
		uploadEventsNow();
	}

	// Native methods
	private native void setPacketDumpEnabledNative(boolean isEnabled);

	private native void setStalenessInterval(int stalenessIntervalInSec);

	private native void uploadEventsNow();
}
