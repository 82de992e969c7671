/*
 * Wraps the activity window's callback in a dynamic proxy, so every key and generic motion event
 * passes through this object before it reaches the original callback. Gamepad buttons become press
 * or release calls, and stick axes become change calls; each is told first to the element's own
 * handler and then to the gamepad-wide one. Connection state is a single device id. connectGamepad
 * sets it from the devices already present, and the InputManager add and remove callbacks keep it
 * current; key and motion events are ignored while it is unset. onDestroy unregisters the listener
 * and puts the original window callback back.
 */
package com.tormeren.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** The gamepad: an input device with a gamepad or joystick source, read through the window. */
public class FDGamepad implements InputManager.InputDeviceListener, InvocationHandler {
	/**
	 * Marks connectedDeviceId as empty; setConnected reports false when given this value.
	 */
	private static final int NOT_CONNECTED = -1;

	public FDEventStateListener valueChangedHandler;
	public FDEventButtonListener buttonEventHandler;
	public FDEventAxisListener axisEventHandler;
	public final FDGamepadButton buttonA;
	public final FDGamepadDirectionPad dpad;
	/**
	 * Both sticks start at 0,0, and moveStick reports only changes from the stored values.
	 */
	public final FDGamepadDirectionPad leftStick = new FDGamepadDirectionPad(FDGamepadCode.DPAD_THUMBSTICK_L, null);
	private final FDGamepadDirectionPad rightStick = new FDGamepadDirectionPad(FDGamepadCode.DPAD_THUMBSTICK_R, null);
	/** The buttons by Android key code. */
	private final SparseArray<FDGamepadButton> buttons = new SparseArray<FDGamepadButton>();
	private final InputManager inputManager;
	private final Window window;
	private final Window.Callback windowCallback;
	/**
	 * Stays at NOT_CONNECTED until connectGamepad or onInputDeviceAdded finds a gamepad.
	 */
	private int connectedDeviceId = NOT_CONNECTED;

	public FDGamepad(Activity activity) {
		// Makes one button per code with a real key code, so codes using KEYCODE_UNKNOWN get no
		// entry; if two codes share a key code, the later one replaces the earlier.
		for (FDGamepadCode code : FDGamepadCode.values()) {
			if (code.keyCode != KeyEvent.KEYCODE_UNKNOWN) {
				buttons.put(code.keyCode, new FDGamepadButton(code));
			}
		}
		buttonA = buttons.get(KeyEvent.KEYCODE_BUTTON_A);
		dpad = new FDGamepadDirectionPad(FDGamepadCode.DPAD, buttons.get(KeyEvent.KEYCODE_DPAD_UP));
		inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
		window = activity.getWindow();
		windowCallback = window.getCallback();
		// The original callback is saved first so that invoke can forward to it, and onDestroy can
		// restore it.
		window.setCallback((Window.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Window.Callback.class }, this));
	}

	/** Connects to the first gamepad found, and listens for gamepads added or removed. */
	public void connectGamepad() {
		// Registering before the scan means a gamepad plugged in afterwards still reaches
		// onInputDeviceAdded; its callbacks run on the main looper's thread.
		inputManager.registerInputDeviceListener(this, new Handler(Looper.getMainLooper()));
		// Takes only the first gamepad found; if none is found, nothing is reported. Calling this
		// while connected reports true again.
		for (int deviceId : inputManager.getInputDeviceIds()) {
			if (isGamepad(deviceId)) {
				setConnected(deviceId);
				return;
			}
		}
	}

	public void disconnectGamepad() {
		inputManager.unregisterInputDeviceListener(this);
		// The handler hears false only once, so a second disconnect sends nothing.
		if (connectedDeviceId != NOT_CONNECTED) {
			setConnected(NOT_CONNECTED);
		}
	}

	public void onDestroy() {
		disconnectGamepad();
		window.setCallback(windowCallback);
	}

	@Override
	public void onInputDeviceAdded(int deviceId) {
		// A second gamepad is ignored while one is held, and it is not taken up when the first is
		// removed.
		if (connectedDeviceId == NOT_CONNECTED && isGamepad(deviceId)) {
			setConnected(deviceId);
		}
	}

	@Override
	public void onInputDeviceRemoved(int deviceId) {
		if (deviceId == connectedDeviceId) {
			setConnected(NOT_CONNECTED);
		}
	}

	@Override
	public void onInputDeviceChanged(int deviceId) {
	}

	private boolean isGamepad(int deviceId) {
		InputDevice device = inputManager.getInputDevice(deviceId);
		// A device that is gone (null) counts as having no sources, so it is not a gamepad.
		int sources = device == null ? 0 : device.getSources();
		// Matches only when the whole mask is present; a keyboard shares just the button class bit
		// with SOURCE_GAMEPAD, so it fails this test.
		return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
				|| (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
	}

	private void setConnected(int deviceId) {
		// The id is stored before the handler runs, so a handler that checks state sees the new
		// value.
		connectedDeviceId = deviceId;
		if (valueChangedHandler != null) {
			valueChangedHandler.valueChangedHandler(deviceId != NOT_CONNECTED);
		}
	}

	/** Every call to the window's callback: key and motion events are read, all handed on. */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Matched by name; every other Window.Callback method is only forwarded.
		if (method.getName().equals("dispatchKeyEvent")) {
			onKeyEvent((KeyEvent) args[0]);
		} else if (method.getName().equals("dispatchGenericMotionEvent")) {
			onMotionEvent((MotionEvent) args[0]);
		}
		// Returns the original callback's result, so whether the event is consumed is still
		// decided there.
		return method.invoke(windowCallback, args);
	}

	private void onKeyEvent(KeyEvent event) {
		FDGamepadButton button = buttons.get(event.getKeyCode());
		// Drops keys with no mapped button and keys not from a gamepad, joystick or d-pad source.
		if (connectedDeviceId == NOT_CONNECTED || button == null || !(event.isFromSource(InputDevice.SOURCE_GAMEPAD)
				|| event.isFromSource(InputDevice.SOURCE_JOYSTICK) || event.isFromSource(InputDevice.SOURCE_DPAD))) {
			return;
		}
		// Events with repeat count above 0 are dropped, so a held key reports one press; other
		// actions are ignored.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			changeButton(button, true);
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			changeButton(button, false);
		}
	}

	private void changeButton(FDGamepadButton button, boolean isPressed) {
		float value = isPressed ? 1 : 0;
		if (button.buttonEventHandler != null) {
			button.buttonEventHandler.buttonChangedHandler(button, value, isPressed);
		}
		if (buttonEventHandler != null) {
			buttonEventHandler.buttonChangedHandler(button, value, isPressed);
		}
	}

	private void onMotionEvent(MotionEvent event) {
		if (connectedDeviceId != NOT_CONNECTED && event.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
			// The left stick reads AXIS_X and AXIS_Y; the right stick reads AXIS_Z and AXIS_RZ.
			moveStick(leftStick, event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y));
			moveStick(rightStick, event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ));
		}
	}

	private void moveStick(FDGamepadDirectionPad stick, float xValue, float yValue) {
		// Exact comparison: if an event moves only the left stick, the right stick's unchanged 0,0
		// is not reported.
		if (xValue == stick.xValue && yValue == stick.yValue) {
			return;
		}
		stick.xValue = xValue;
		stick.yValue = yValue;
		if (stick.axisEventHandler != null) {
			stick.axisEventHandler.axisChangedHandler(stick, xValue, yValue);
		}
		if (axisEventHandler != null) {
			axisEventHandler.axisChangedHandler(stick, xValue, yValue);
		}
	}
}
