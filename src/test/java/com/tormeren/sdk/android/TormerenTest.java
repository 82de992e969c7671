/*
 * Builds MainActivity under Robolectric, drives the Tormeren plug-in through Cordova's plugin
 * manager, and checks the javascript URL that each change loads into the web view. A fake gamepad
 * with id 7 is added to the shadow InputManager. Key and motion events are dispatched through the
 * decor view, so they pass through the window callback, as real input does. page() returns only
 * the last loaded URL, so each assertion sees only the latest report.
 */
package com.tormeren.sdk.android;

import static android.view.InputDevice.*;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.zalvofen.green.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The plug-in's actions through Cordova from MainActivity, as the page and the gamepad reach them. */
@RunWith(RobolectricTestRunner.class)
public class TormerenTest {
	private static final String CONNECTED = "javascript:Tormeren_connectChanged('true')";
	private static final String DISCONNECTED = "javascript:Tormeren_connectChanged('false')";
	/**
	 * JUnit creates a new test instance for each test, so each test gets its own fully set-up
	 * activity.
	 */
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	/**
	 * Reads the activity's appView field by reflection.
	 */
	private final CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
	private final InputManager inputManager = activity.getSystemService(InputManager.class);

	@Test
	public void startLoadsTheLaunchPageAndRegistersTormeren() {
		assertEquals("file:///android_asset/www/index.html", page());
		assertTrue(appView.getPluginManager().getPlugin("Tormeren") instanceof Tormeren);
	}

	@Test
	public void connectionChangesReachThePage() {
		// No device exists yet, so connecting reports nothing.
		exec("initSDK", "connectGamepad");
		assertNotEquals(CONNECTED, page());
		// Adding to the shadow alone does not tell listeners; tellListeners(1) delivers the add.
		addGamepad();
		tellListeners(1);
		assertEquals(CONNECTED, page());
		exec("disconnectGamepad");
		// After unregistering, a repeated add message must not reconnect.
		tellListeners(1);
		assertEquals(DISCONNECTED, page());
		// Device 7 is already present, so the scan connects at once with no message.
		exec("connectGamepad");
		assertEquals(CONNECTED, page());
		shadowOf(inputManager).removeInputDevice(7);
		tellListeners(2);
		assertEquals(DISCONNECTED, page());
	}

	@Test
	public void resumeReconnectsOnlyBetweenInitSdkAndDestroy() {
		addGamepad();
		// Before initSDK, resume and destroy must not connect.
		exec("resume", "destroy");
		assertNotEquals(CONNECTED, page());
		exec("initSDK", "resume");
		assertEquals(CONNECTED, page());
		exec("destroy");
		assertEquals(DISCONNECTED, page());
		// destroy must put the activity back as the window callback.
		assertSame(activity, activity.getWindow().getCallback());
		exec("resume", "destroy");
		// After destroy, a gamepad key must not reach the page.
		key(ACTION_DOWN, KEYCODE_BUTTON_A, 0, SOURCE_GAMEPAD);
		assertEquals(DISCONNECTED, page());
	}

	@Test
	public void buttonsReachThePageInTheirOrder() {
		// A key's index in this array is the index the page receives; for example,
		// KEYCODE_BUTTON_THUMBR at index 18.
		int[] keys = { KEYCODE_BUTTON_A, KEYCODE_BUTTON_B, KEYCODE_BUTTON_X, KEYCODE_BUTTON_Y, KEYCODE_DPAD_UP,
				KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_BUTTON_L2, KEYCODE_BUTTON_L1,
				KEYCODE_BUTTON_R2, KEYCODE_BUTTON_R1, KEYCODE_BUTTON_SELECT, KEYCODE_BUTTON_START, KEYCODE_BACK,
				KEYCODE_BUTTON_MODE, KEYCODE_MENU, KEYCODE_BUTTON_THUMBL, KEYCODE_BUTTON_THUMBR };
		connect();
		for (int i = 0; i < keys.length; i++) {
			key(ACTION_DOWN, keys[i], 0, SOURCE_GAMEPAD);
			assertEquals("javascript:Tormeren_buttonChanged('" + i + "','true')", page());
			key(ACTION_UP, keys[i], 0, SOURCE_GAMEPAD);
			assertEquals("javascript:Tormeren_buttonChanged('" + i + "','false')", page());
		}
		// A keyboard source, an unmapped BUTTON_C and a repeat are all ignored, so the page still
		// shows the release at index 18.
		key(ACTION_DOWN, KEYCODE_BUTTON_A, 0, SOURCE_KEYBOARD);
		key(ACTION_DOWN, KEYCODE_BUTTON_C, 0, SOURCE_GAMEPAD);
		key(ACTION_DOWN, KEYCODE_BUTTON_B, 1, SOURCE_GAMEPAD);
		assertEquals("javascript:Tormeren_buttonChanged('18','false')", page());
	}

	@Test
	public void sticksReachThePage() {
		connect();
		moveSticks(0);
		// The right stick stays at 0,0 and is not reported, so the left stick is the last URL.
		assertEquals("javascript:Tormeren_directionChanged('tormeren_direction_left','0.5','-0.25')", page());
		moveSticks(1);
		// The left stick is unchanged and skipped; only the right stick moves, to 1, 0.
		assertEquals("javascript:Tormeren_directionChanged('tormeren_direction_right','1.0','0.0')", page());
	}

	@Test
	public void getDataStateReportsButtonsConnectionAndSticks() throws Exception {
		connect();
		key(ACTION_DOWN, KEYCODE_BUTTON_Y, 0, SOURCE_GAMEPAD);
		moveSticks(1);
		final String[] state = new String[1];
		// Calls execute directly with a CallbackContext that keeps the result message.
		assertTrue(appView.getPluginManager().getPlugin("Tormeren").execute("getData_state", new JSONArray(),
				new CallbackContext("state", appView) {
					@Override
					public void sendPluginResult(PluginResult result) {
						state[0] = result.getStrMessage();
					}
				}));
		// The .* skips the buttons between Y and R.
		assertTrue(state[0], state[0].matches("\\{\"A\":false,\"B\":false,\"X\":false,\"Y\":true,.*,\"R\":false,"
				+ "\"Connect\":true,\"Left_X\":0.5,\"Left_Y\":-0.25,\"Right_X\":1,\"Right_Y\":0\\}"));
	}

	@Test
	public void elementHandlersLogTheirOwnLines() {
		connect();
		key(ACTION_DOWN, KEYCODE_BUTTON_A, 0, SOURCE_GAMEPAD);
		key(ACTION_DOWN, KEYCODE_DPAD_UP, 0, SOURCE_DPAD);
		moveSticks(0);
		String logs = "";
		// Expects one log line each from the element handlers for buttonA, the d-pad's up button
		// and the left stick.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("")) {
			logs += item.msg + "\n";
		}
		assertEquals("buttonA pressed=true\nDpad-Up pressed:true\nleftStick X=0.5, Y=-0.25\n", logs);
	}

	private void connect() {
		addGamepad();
		exec("initSDK", "connectGamepad");
		assertEquals(CONNECTED, page());
	}

	private void exec(String... actions) {
		for (String action : actions) {
			// Uses the action name as the callback id too.
			appView.getPluginManager().exec("Tormeren", action, action, "[]");
		}
	}

	private String page() {
		return shadowOf((WebView) appView.getView()).getLastLoadedUrl();
	}

	private void addGamepad() {
		// Id 7 with both sources, so either source test in FDGamepad matches.
		shadowOf(inputManager).addInputDevice(
				InputDeviceBuilder.newBuilder().setId(7).setSources(SOURCE_GAMEPAD | SOURCE_JOYSTICK).build());
	}

	/** Tells the device listeners, as no shadow does, that 7 was added (1) or removed (2). */
	private void tellListeners(int what) {
		// Message 1 means added and 2 means removed, for device 7; idle runs the listener
		// callbacks posted to the main looper.
		ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
				ClassParameter.from(int.class, what), ClassParameter.from(int.class, 7));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void key(int action, int keyCode, int repeat, int source) {
		// The device id is 7 and the source is the one given; the other fields are 0.
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, repeat, 0, 7, 0, 0, source));
	}

	/** Moves the left stick to 0.5, -0.25 and the right one to rightX, 0. */
	private void moveSticks(float rightX) {
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
		coords.setAxisValue(MotionEvent.AXIS_Y, -0.25f);
		// AXIS_RZ is left unset, so the right stick's y is 0.
		coords.setAxisValue(MotionEvent.AXIS_Z, rightX);
		activity.getWindow().getDecorView().dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
				1, new MotionEvent.PointerProperties[] { new MotionEvent.PointerProperties() },
				new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, 7, 0, SOURCE_JOYSTICK, 0));
	}
}
