/*
 * Shared setup for the Robolectric tests: before each test it starts the backend, resets
 * MusicApplication's static fields and enables the shadow Bluetooth adapter, and after each test
 * it stops any chat service. Subclasses bond a box, start MainFragment, feed box bytes with
 * boxSends and drain the app's writes with written, all through one shadow RFCOMM socket. waitFor
 * and boxSends both pump the main looper while sleeping in real time, because the app's socket
 * threads post their results to it.
 */
package com.garvilin.music;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import backend.BackendServer;
import com.garvilin.music.app.MusicApplication;
import com.garvilin.music.ui.fragment.MainFragment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What every test shares: the backend, the app's static state, the box (Robolectric's Bluetooth shadows). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected BluetoothAdapter adapter;

	@Before
	public void resetApp() {
		BackendServer.start();
		// These fields are static and keep their values from one test to the next, so each is set
		// back here; a left-over service or current file would change what the next test sees.
		MusicApplication.mChatService = null;
		MusicApplication.memberID = null;
		MusicApplication.bindMobile = null;
		MusicApplication.musicMode = 1;
		MusicApplication.recycleMode = 0;
		MusicApplication.mCurrentFile = null;
		MusicApplication.currentBoxModel = "";
		MusicApplication.isMPPlay = true;
		MusicApplication.isTFPlay = true;
		MusicApplication.currentBTVolume = 0;
		MusicApplication.lastReportListTime = null;
		MusicApplication.lastReportMusicNameTime = null;
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	@After
	public void stopBox() {
		// mChatService stays null when a test never started the main screen, so stop is only
		// called when one exists.
		if (MusicApplication.mChatService != null) MusicApplication.mChatService.stop();
	}

	protected MainFragment startMain() {
		return Robolectric.buildActivity(MainFragment.class).setup().get();
	}

	/** A bonded box; one named TIMESBABY is connected when MainFragment starts. */
	protected BluetoothDevice bond(String name) {
		// This is the same address socket() asks for, so bytes fed there reach this device's
		// connection.
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/** Starts MainFragment with a TIMESBABY box and waits until it is connected. */
	protected MainFragment startConnected() {
		bond("TIMESBABY");
		MainFragment main = startMain();
		waitFor(() -> MusicApplication.mChatService.getState() == BluetoothChatService.STATE_CONNECTED);
		// Drains the bytes the app writes on connecting, so a test's first written() holds only
		// what that test caused.
		written();
		return main;
	}

	/** Runs the main looper until cond holds: background threads post their results to it. */
	protected static void waitFor(BooleanSupplier cond) {
		// Ten seconds of real time; fail throws an AssertionError, which ends the loop.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			pause(20);
		}
	}

	protected static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrown unchecked so callers need not declare InterruptedException.
			throw new RuntimeException(e);
		}
	}

	/** Robolectric gives every device one shared socket. */
	protected BluetoothSocket socket() throws Exception {
		return adapter.getRemoteDevice("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/** The box sends these bytes; the app has read and handled them on return. */
	protected void boxSends(byte[] bytes) throws Exception {
		InputStream app = socket().getInputStream();
		shadowOf(socket()).getInputStreamFeeder().write(bytes);
		shadowOf(socket()).getInputStreamFeeder().flush();
		// Always at least five rounds (about 200 ms), then more while the app still has unread
		// input, up to 250 rounds (about 10 s); each round gives the app time to read and runs
		// what it posted to the looper.
		for (int i = 0; i < 5 || (app.available() > 0 && i < 250); i++) {
			pause(40);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected void boxSends(String text) throws Exception {
		boxSends(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** What the app wrote to the box since the last call, one char a byte. */
	protected String written() {
		try {
			InputStream sink = shadowOf(socket()).getOutputStreamSink();
			// Reading exactly what is available consumes it, so the next call returns only later
			// writes; ISO-8859-1 maps each byte 0–255 to one char, so binary bytes can be compared
			// as strings.
			byte[] bytes = new byte[sink.available()];
			sink.read(bytes);
			return new String(bytes, StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
