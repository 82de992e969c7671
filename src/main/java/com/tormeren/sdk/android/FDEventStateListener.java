package com.tormeren.sdk.android;

/** Told when the gamepad connects (true) or disconnects (false). */
public interface FDEventStateListener {
	void valueChangedHandler(boolean connected);
}
