package com.tormeren.sdk.android;

/** Told when a stick's x or y changes. */
public interface FDEventAxisListener {
	void axisChangedHandler(FDGamepadDirectionPad dir, float xValue, float yValue);
}
