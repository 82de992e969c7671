package com.tormeren.sdk.android;

/** Told when a button is pressed (value 1) or released (value 0). */
public interface FDEventButtonListener {
	void buttonChangedHandler(FDGamepadButton buttonElement, float value, boolean isPressed);
}
