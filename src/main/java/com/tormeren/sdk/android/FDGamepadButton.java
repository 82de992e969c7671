package com.tormeren.sdk.android;

/** One button of the gamepad, with a handler of its own that is told before the gamepad's. */
public class FDGamepadButton {
	public final FDGamepadCode code;
	public FDEventButtonListener buttonEventHandler;

	FDGamepadButton(FDGamepadCode code) {
		this.code = code;
	}
}
