package com.garvilin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
			assertEquals(i != 0, fragment.isHidden());
		}
		assertNotNull(MusicApplication.dbUtils);
		assertEquals(MusicApplication.baseFilePath + "/music", MusicApplication.baseFileMusicPath);
		assertNotNull(MusicApplication.listMusic);
		assertNotNull(MusicApplication.mp);
		assertTrue(Globalvalue.sw > 0 && Globalvalue.sh > 0);
		assertFalse(main.isFinishing());
	}
}
