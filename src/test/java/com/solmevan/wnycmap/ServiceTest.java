/*
 * Base for every screen test. It runs under Robolectric and starts a local Python service process
 * before each test, stopping it after. Helpers drive screens the way a user would: they find
 * buttons by their text, rebuild the child screen from the Intent an activity started, pass
 * results back, answer dialogs and read list rows. Anything that depends on a network reply goes
 * through waitFor, which advances the main looper while real time passes for the request threads.
 */
package com.solmevan.wnycmap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test against a fresh service replacement from stubs/, on one port for the whole run
 * (MySingleton reads serviceUrl once), and drives screens as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTest {

	/**
	 * Zero means no test has run yet. Once chosen, the port is kept for the whole run, so each new
	 * service process listens where serviceUrl already points.
	 */
	static int port;
	private Process service;

	@Before
	public void startService() throws Exception {
		if (port == 0) {
			// Binding port 0 gets a free port from the system; the socket closes so the service
			// can bind it.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			System.setProperty("serviceUrl", "http://127.0.0.1:" + port + "/");
		}
		service = new ProcessBuilder("python3", "stubs/farm_service.py", String.valueOf(port))
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(service.getInputStream()));
		// The service's first output line must contain "ready" before any screen sends a request.
		String ready = out.readLine();
		assertTrue("service did not start: " + ready, ready != null && ready.contains("ready"));
		// Drains the rest of the output so the process never blocks on a full pipe.
		new Thread(() -> out.lines().forEach(line -> { })).start();
	}

	@After
	public void stopService() throws Exception {
		// Waiting for the exit frees the port before the next test starts another process.
		service.destroy();
		service.waitFor();
	}

	/** Lets the main looper run until the condition holds, while Volley works on its threads. */
	static void waitFor(BooleanSupplier condition) {
		// Fifteen-second deadline. Each round idles the main looper by 20 ms, then sleeps 10 ms of
		// real time so request threads can post their replies.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() takes the activity through creation, start and resume, and makes it visible.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits for the activity to start another for a result and starts that one from its Intent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// Only activities started for a result are seen here; the class-name check fails the test
		// if a different screen was opened.
		waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(screen.getName()));
		// Building from the very Intent keeps every extra the parent put in it.
		return start(screen, intent);
	}

	/** Hands the finished child's result back to the activity that started it. */
	static void giveBack(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// The child's own Intent serves as the request the parent is answering, along with the
		// child's result code and data.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	static Button button(Activity activity, String word) {
		// Searches depth first from the decor view, so a button in any layout is found. The text
		// must match exactly, and the first match wins.
		Button found = find(activity.getWindow().getDecorView(), word);
		assertNotNull("no button " + word, found);
		return found;
	}

	private static Button find(View view, String word) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(word)) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = find(((ViewGroup) view).getChildAt(i), word);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static <T extends Activity> T click(T activity, String word) {
		button(activity, word).performClick();
		// One idle round runs whatever the click posted. Returning the activity lets calls chain,
		// as in next(click(...)).
		waitFor(() -> true);
		return activity;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	static void pick(Activity activity, int id, int position) {
		((Spinner) activity.findViewById(id)).setSelection(position);
		// Idles once so the spinner's posted selection listener runs before the test goes on.
		waitFor(() -> true);
	}

	/** MainMap with the farm number and the map point typed in. */
	static MainMap mainMap(String farmNumber, String lat, String lng) {
		// A null Intent starts MainMap as the launcher would, with no extras.
		MainMap map = start(MainMap.class, null);
		type(map, R.id.farmNumber, farmNumber);
		type(map, R.id.lat, lat);
		type(map, R.id.lng, lng);
		return map;
	}

	/** Reads a page the service serves. */
	static String fetch(String address) throws Exception {
		try (java.io.InputStream in = new java.net.URL(address).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Waits for a dialog other than the progress dialog, presses its button and returns its message. */
	static String answer(int which) {
		// ProgressDialog is an AlertDialog too and shows while a request runs, so it is skipped.
		// Only a showing dialog counts.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(which).performClick();
		// Runs the button handler's posted work before the message is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	static String ok() {
		return answer(DialogInterface.BUTTON_POSITIVE);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static ListView list(Activity activity) {
		ListView list = activity.findViewById(R.id.list);
		// Lays the list out on a 480 by 8000 area so rows are built as if on screen. The notes
		// paging test depends on the last row being in view.
		list.measure(0, 0);
		list.layout(0, 0, 480, 8000);
		return list;
	}

	/** Text of the given view in the given row of the screen's list. */
	static String row(Activity activity, int position, int id) {
		ListView list = list(activity);
		// A null convertView makes the adapter build a new row, whatever the layout holds.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void tap(Activity activity, int position) {
		ListView list = list(activity);
		// Position doubles as the row id, and the idle runs the screen's click handler.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent extras(String... keysAndValues) {
		Intent intent = new Intent();
		// Arguments alternate key then value; an odd count makes the last key throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
		}
		return intent;
	}

	/** The farm's screens read these extras from MainMap. */
	static Intent farm(String farmKey, String farmNumber, String json) {
		return extras(farmKey, farmNumber, "azureServerIdPass", "test-key", "jsonString", json);
	}
}
