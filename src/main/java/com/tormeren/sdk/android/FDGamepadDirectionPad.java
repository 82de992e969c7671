package com.tormeren.sdk.android;

/** The d-pad, with its up button, or a stick; its own handler is told before the gamepad's. */
public class FDGamepadDirectionPad {
	public final FDGamepadCode code;
	public final FDGamepadButton up;
	public FDEventAxisListener axisEventHandler;
	float xValue = 0;
	float yValue = 0;

	FDGamepadDirectionPad(FDGamepadCode code, FDGamepadButton up) {
		this.code = code;
		this.up = up;
	}
}
