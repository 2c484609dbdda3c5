/*
 * Checks the main screen's start-up under Robolectric: which tab fragments exist and which are
 * hidden, the application statics it sets up, how it reacts to missing Bluetooth and nameless
 * bonded devices, and that its five broadcast receivers live exactly from create to destroy.
 */
package com.garvilin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;

import com.garvilin.music.app.MusicApplication;
import com.garvilin.music.ui.Globalvalue;
import com.garvilin.music.ui.fragment.CloudMusicFragment;
import com.garvilin.music.ui.fragment.HomeFragment;
import com.garvilin.music.ui.fragment.LocalMusicFragment;
import com.garvilin.music.ui.fragment.MainFragment;
import com.garvilin.music.ui.fragment.MyInfoFragment;
import com.garvilin.music.ui.fragment.TalkFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;

public class AppStartTest extends AppTest {
	@Test
	public void mainOpensWithHomeShownAndTheOtherTabsHidden() {
		MainFragment main = startMain();
		Class<?>[] types = { HomeFragment.class, TalkFragment.class, LocalMusicFragment.class,
				MyInfoFragment.class, CloudMusicFragment.class };
		int[] ids = { R.id.fragment_home, R.id.fragment_talk, R.id.fragment_loalmusic, R.id.fragment_myinfo,
				R.id.fragment_cloudmusic };
		for (int i = 0; i < ids.length; i++) {
			Fragment fragment = main.getSupportFragmentManager().findFragmentById(ids[i]);
			assertTrue(types[i].isInstance(fragment));
			// Only the first entry, the home fragment, is visible, so the two arrays must stay in
			// the same order.
			assertEquals(i != 0, fragment.isHidden());
		}
		assertNotNull(MusicApplication.dbUtils);
		assertEquals(MusicApplication.baseFilePath + "/music", MusicApplication.baseFileMusicPath);
		assertNotNull(MusicApplication.listMusic);
		assertNotNull(MusicApplication.mp);
		// The screen width and height in Globalvalue are filled during start-up.
		assertTrue(Globalvalue.sw > 0 && Globalvalue.sh > 0);
		assertFalse(main.isFinishing());
	}

	// Without Bluetooth main finishes and closes; a bonded device without a name is passed over.
	@Test
	public void mainClosesWithoutBluetoothAndSkipsNamelessDevices() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ActivityController<MainFragment> c = Robolectric.buildActivity(MainFragment.class).create();
		// This is checked straight after create, before start and resume run.
		assertTrue(c.get().isFinishing());
		// Destroying releases this half-started activity before Bluetooth support is restored for
		// the next start.
		c.destroy();
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		bond(null);
		startMain();
		// Reaching the listen state shows that start-up went on past the nameless device.
		assertEquals(BluetoothChatService.STATE_LISTEN, MusicApplication.mChatService.getState());
	}

	// Each screen's receiver is registered once, however often main restarts, and unregistered at its end.
	@Test
	public void receiversLastFromCreateToDestroy() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		int before = app.getRegisteredReceivers().size();
		ActivityController<MainFragment> c = Robolectric.buildActivity(MainFragment.class).setup();
		// Five receivers are added once setup has run create through resume.
		assertEquals(before + 5, app.getRegisteredReceivers().size());
		// A full stop and restart must neither add nor drop receivers.
		c.pause().stop().restart().start().resume();
		assertEquals(before + 5, app.getRegisteredReceivers().size());
		c.pause().stop().destroy();
		assertEquals(before, app.getRegisteredReceivers().size());
	}
}
