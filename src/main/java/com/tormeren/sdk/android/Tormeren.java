/*
 * Relays gamepad connection, button and stick events from an FDGamepad instance into the Cordova
 * WebView and caches the latest values for polling. The JavaScript side calls execute with
 * "initSDK" first, which creates the gamepad and installs listeners that mirror each event into
 * fields and push a JavaScript call through loadUrl on the UI thread. "getData_state" packs those
 * same fields into a JSON string for the pending callback. "resume" and "destroy" follow the
 * host's lifecycle, and "connectGamepad" and "disconnectGamepad" forward to the gamepad.
 */
package com.tormeren.sdk.android;

import android.app.Activity;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges Tormeren gamepad events into the WebView by calling the global JavaScript functions
 * Tormeren_connectChanged, Tormeren_buttonChanged and Tormeren_directionChanged. It also keeps the
 * latest state so that getData_state can report it on request.
 */
public class Tormeren extends CordovaPlugin {
	/**
	 * Null until initSDK runs, and null again after Destroy, so only Resume and Destroy check it
	 * before use.
	 */
	private FDGamepad mFDGamepad = null;
	private Activity activity;
	private CordovaWebView webview;
	private CallbackContext callbackContext;
	/**
	 * Written only inside the connection listener's UI-thread runnable, and read by Resume and
	 * getData_state.
	 */
	public boolean isConnected = false;

	/**
	 * Last known pressed state per button, kept in step with each Tormeren_buttonChanged call so a
	 * poll returns the same values.
	 */
	private boolean isPressed_A = false;
	private boolean isPressed_B = false;
	private boolean isPressed_X = false;
	private boolean isPressed_Y = false;
	private boolean isPressed_UP = false;
	private boolean isPressed_DOWN = false;
	private boolean isPressed_LEFT = false;
	private boolean isPressed_RIGHT = false;
	private boolean isPressed_LT = false;
	private boolean isPressed_LB = false;
	private boolean isPressed_RT = false;
	private boolean isPressed_RB = false;
	private boolean isPressed_SELECT = false;
	private boolean isPressed_START = false;
	private boolean isPressed_BACK = false;
	private boolean isPressed_HOME = false;
	private boolean isPressed_MENU = false;
	private boolean isPressed_L = false;
	private boolean isPressed_R = false;
	/**
	 * Last stick positions, replaced as an x/y pair by each thumbstick event and starting at zero
	 * before any arrives.
	 */
	float direction_left_x = 0;
	float direction_left_y = 0;
	float direction_right_x = 0;
	float direction_right_y = 0;

	/**
	 * The activity and WebView kept here are needed by every listener to reach the UI thread and
	 * run JavaScript.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		activity = cordova.getActivity();
		webview = webView;
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		// Only getData_state answers through this stored context, so the latest call's context
		// replaces any earlier one.
		this.callbackContext = callbackContext;
		if (action.equals("initSDK")) {
			initSDK();
		}else if(action.equals("resume")){
			Resume();	
		}else if(action.equals("destroy")){
			Destroy();	
		}else if (action.equals("connectGamepad")) {
			connectGamepad();
		} else if (action.equals("disconnectGamepad")) {
			disconnectGamepad();
		} else if(action.equals("getData_state")){
			getData_state();
		} else {
			// Returning false reports an unknown action to Cordova, while every matched action
			// returns true.
			return false;
		}
		return true;
	}

	/**
	 * Builds one JSON object with a key per button, "Connect", and the four stick axes, and then
	 * sends it as a string rather than as an object.
	 */
	private void getData_state(){
		JSONObject object = new JSONObject();
		try {
			object.put("A",isPressed_A);
			object.put("B",isPressed_B);
			object.put("X",isPressed_X);
			object.put("Y",isPressed_Y);
			object.put("UP",isPressed_UP);
			object.put("DOWN",isPressed_DOWN);
			object.put("LEFT",isPressed_LEFT);
			object.put("RIGHT",isPressed_RIGHT);
			object.put("LT",isPressed_LT);
			object.put("LB",isPressed_LB);
			object.put("RT",isPressed_RT);
			object.put("RB",isPressed_RB);
			object.put("SELECT",isPressed_SELECT);
			object.put("START",isPressed_START);
			object.put("BACK",isPressed_BACK);
			object.put("HOME",isPressed_HOME);
			object.put("MENU",isPressed_MENU);
			object.put("L",isPressed_L);
			object.put("R",isPressed_R);
			object.put("Connect",isConnected);
			object.put("Left_X",direction_left_x);
			object.put("Left_Y",direction_left_y);
			object.put("Right_X",direction_right_x);
			object.put("Right_Y",direction_right_y);
			callbackContext.success(object.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void connectGamepad() {
		mFDGamepad.connectGamepad();
	}

	private void disconnectGamepad() {
		mFDGamepad.disconnectGamepad();
	}

	/**
	 * Reconnects only when a gamepad exists and the last reported state was disconnected, so
	 * repeated resumes do not reconnect a live pad.
	 */
	public void Resume() {
		if (mFDGamepad != null && !isConnected) {
			mFDGamepad.connectGamepad();
		}
	}
	public void Destroy(){
		if (mFDGamepad != null) {
			mFDGamepad.onDestroy();
			// Clearing the field lets a later initSDK or Resume see that no gamepad is active.
			mFDGamepad = null;
		}
	}



	private void initSDK() {
		// Releases any gamepad from an earlier initSDK before a new one replaces it.
		Destroy();
		mFDGamepad = new FDGamepad(activity);
		mFDGamepad.valueChangedHandler = new FDEventStateListener() {

			@Override
			public void valueChangedHandler(final boolean connected) {
				// Each connection change reaches the page as Tormeren_connectChanged with the
				// string 'true' or 'false', not a boolean.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						isConnected = connected;
						if (isConnected) {
							webview.loadUrl("javascript:Tormeren_connectChanged('true')");
						} else {
							webview.loadUrl("javascript:Tormeren_connectChanged('false')");
						}
					}
				});
			}
		};

		mFDGamepad.buttonEventHandler = new FDEventButtonListener() {

			@Override
			public void buttonChangedHandler(FDGamepadButton buttonElement, float value, boolean isPressed) {
				// Maps each button code to a fixed index from 0 (A) to 18 (right thumb), e.g.
				// releasing DPAD_LEFT sends Tormeren_buttonChanged('6','false') and clears
				// isPressed_LEFT. The field is set on the listener's thread, while the page call
				// is queued on the UI thread.
				switch (buttonElement.code) {
				case BTN_A: {
	
					buttonChange(0,isPressed);
					isPressed_A = isPressed;
					break;
				}
				case BTN_B: {
		
					buttonChange(1,isPressed);
					isPressed_B = isPressed;
					break;
				}
				case BTN_X: {
		
					buttonChange(2,isPressed);
					isPressed_X = isPressed;
					break;
				}
				case BTN_Y: {
		
					buttonChange(3,isPressed);
					isPressed_Y = isPressed;
					break;
				}
				case DPAD_UP: {
					
					buttonChange(4,isPressed);
					isPressed_UP = isPressed;
					break;
				}
				case DPAD_DOWN: {
					
					buttonChange(5,isPressed);
					isPressed_DOWN = isPressed;
					break;
				}
				case DPAD_LEFT: {
					
					buttonChange(6,isPressed);
					isPressed_LEFT = isPressed;
					break;
				}
				case DPAD_RIGHT: {
					
					buttonChange(7,isPressed);
					isPressed_RIGHT = isPressed;
					break;
				}
				case BTN_LT: {
					
					buttonChange(8,isPressed);
					isPressed_LT = isPressed;
					break;
				}
				case BTN_LB: {
					

					buttonChange(9,isPressed);
					isPressed_LB = isPressed;
					break;
				}
				case BTN_RT: {
					
					buttonChange(10,isPressed);
					isPressed_RT = isPressed;
					break;
				}
				case BTN_RB: {
					

					buttonChange(11,isPressed);
					isPressed_RB = isPressed;
					break;
				}
				case BTN_SELECT: {
					
					buttonChange(12,isPressed);
					isPressed_SELECT = isPressed;
					break;
				}
				case BTN_START: {
					
					buttonChange(13,isPressed);
					isPressed_START = isPressed;
					break;
				}
				case BTN_BACK: {
					

					buttonChange(14,isPressed);
					isPressed_BACK = isPressed;
					break;
				}
				case BTN_HOME: {
					
					buttonChange(15,isPressed);
					isPressed_HOME = isPressed;
					break;
				}
				case BTN_MENU: {
					
					buttonChange(16,isPressed);
					isPressed_MENU = isPressed;
					break;
				}
				case BTN_THUMBL: {
					

					buttonChange(17,isPressed);
					isPressed_L = isPressed;
					break;
				}
				case BTN_THUMBR: {
					
					buttonChange(18,isPressed);
					isPressed_R = isPressed;
					break;
				}

				// Codes outside the nineteen listed are neither cached nor sent to the page.
				default:

					break;
				}

			}
		};

		// Unlike buttons, axis values are stored inside the UI-thread runnable, just before the
		// page call.
		mFDGamepad.axisEventHandler = new FDEventAxisListener() {
			@Override
			public void axisChangedHandler(FDGamepadDirectionPad dir, float xValue, float yValue) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// A left stick at x 0.5, y -1.0 produces
						// Tormeren_directionChanged('tormeren_direction_left','0.5','-1.0'). Other
						// direction codes are ignored.
						switch (dir.code) {
						case DPAD_THUMBSTICK_L:
							direction_left_x = xValue;
							direction_left_y = yValue;
							webview.loadUrl(
									"javascript:Tormeren_directionChanged('tormeren_direction_left','"+ xValue + "','"+ yValue +"')");
							break;
						case DPAD_THUMBSTICK_R:
							direction_right_x = xValue;
							direction_right_y = yValue;
							webview.loadUrl(
									"javascript:Tormeren_directionChanged('tormeren_direction_right','"+ xValue + "','"+ yValue +"')");
							break;
						}
					}
				});
			}
		};

		// These per-element listeners only log and do not touch the cached state or the page.
		mFDGamepad.buttonA.buttonEventHandler = new FDEventButtonListener() {
			@Override
			public void buttonChangedHandler(FDGamepadButton buttonElement, float value, boolean isPressed) {

				Log.e("", "buttonA pressed=" + isPressed);
			}
		};

		mFDGamepad.dpad.up.buttonEventHandler = new FDEventButtonListener() {
			@Override
			public void buttonChangedHandler(FDGamepadButton buttonElement, float value, boolean isPressed) {
			
				Log.e("", "Dpad-Up pressed:" + isPressed);
			}
		};

		mFDGamepad.leftStick.axisEventHandler = new FDEventAxisListener() {
			@Override
			public void axisChangedHandler(FDGamepadDirectionPad dir, float xValue, float yValue) {
				Log.e("", "leftStick X=" + xValue + ", Y=" + yValue);
			}
		};
	}

	/**
	 * Builds a call such as Tormeren_buttonChanged('3','true') for Y being pressed.
	 */
	private void buttonChange(int buttonCode,Boolean isPressed) {
		// loadUrl runs inside runOnUiThread because the WebView has to be driven from the UI
		// thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				webview.loadUrl("javascript:Tormeren_buttonChanged('"+buttonCode+"','"+String.valueOf(isPressed)+"')");
			}
		});
	}
}
