/*
 * Tests of local playback over a real music directory: before each test three songs and a text
 * file are written, with their durations registered in ShadowMediaPlayer, and start loads the list
 * before opening the main screen. Row checks need child views, so idle advances the looper and
 * then measures and lays out the list at 480×800. now gives the current song's index in
 * MusicApplication.listMusic, or -1 when there is none, which is how tests follow next, previous
 * and song ends.
 */
package com.garvilin.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvilin.music.app.MusicApplication;
import com.garvilin.music.ui.fragment.MainFragment;
import com.garvilin.music.view.GifView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class LocalMusicTest extends AppTest {
	File dir;
	List<File> songs;
	MainFragment main;
	ListView list;
	View local;

	@Before
	public void music() throws Exception {
		dir = new File(MusicApplication.baseFileMusicPath);
		dir.mkdirs();
		for (int i = 0; i < 3; i++) {
			// i = 0 makes c.mp3 of 2<<20 bytes and b and a of 9 bytes each; the durations are c 12
			// s, b 11 s and a 10 s, and the list sorted by name is a, b, c.
			File f = file("cba".charAt(i) + ".mp3", i == 0 ? 2 << 20 : 9);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
					new ShadowMediaPlayer.MediaInfo(12000 - 1000 * i, 0));
		}
		// This is not a music file, so it must not be listed.
		file("note.txt", 5);
	}

	void start() {
		// The list is loaded before the screen is built, and songs keeps a reference to it for
		// now().
		MusicApplication.initLocalFileMusic();
		songs = MusicApplication.listMusic;
		main = startMain();
		list = main.findViewById(R.id.lv_localmusic);
		local = (View) list.getParent();
	}

	File file(String name, int bytes) throws Exception {
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[bytes]);
		}
		return f;
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// Without a measure and a layout the ListView creates no rows, and getChildAt would return
		// null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	void click(View root, int id) {
		root.findViewById(id).performClick();
		idle(0);
	}

	void click(int id) {
		click(main.getWindow().getDecorView(), id);
	}

	String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	String title() {
		return text(main.getWindow().getDecorView(), R.id.label_title);
	}

	int pic(View root, int id) {
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void tapRow(int i) {
		list.performItemClick(list.getChildAt(i), i, i);
		idle(0);
	}

	GifView gif(int i) {
		return list.getChildAt(i).findViewById(R.id.bofanggif);
	}

	int now() {
		return songs.indexOf(MusicApplication.mCurrentFile);
	}

	@Test
	public void listsTheMusicFilesNumberedWithSizes() {
		start();
		click(R.id.rb_tab_localmusic);
		assertEquals("播放列表(3)", text(local, R.id.label_localmusictitle));
		assertEquals(3, list.getChildCount());
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals("" + (i + 1), text(row, R.id.musicindex));
			assertEquals("abc".charAt(i) + ".mp3", text(row, R.id.Name));
			// Sizes show in megabytes to one decimal: c's 2097152 bytes is 2.0M, and 9 bytes is
			// 0.0M.
			assertEquals(i == 2 ? "2.0M" : "0.0M", text(row, R.id.FileLength));
			assertEquals(View.GONE, gif(i).getVisibility());
		}
	}

	@Test
	public void tappingARowPlaysAndPausesItAndHomeFollows() {
		start();
		click(R.id.rb_tab_localmusic);
		tapRow(1);
		assertTrue(MusicApplication.mp.isPlaying());
		assertEquals(1, now());
		// The title drops the extension, and the playing row swaps its number for the animated
		// gif.
		assertEquals("b", title());
		assertEquals(View.VISIBLE, gif(1).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.musicindex).getVisibility());
		assertFalse(gif(1).isPaused());
		tapRow(1);
		assertFalse(MusicApplication.mp.isPlaying());
		assertTrue(gif(1).isPaused());
		click(R.id.rb_tab_music);
		View home = main.getWindow().getDecorView();
		assertEquals(R.drawable.tb_play, pic(home, R.id.imgplay));
		// b lasts 11000 ms, shown as 00:11.
		assertEquals("00:11", text(home, R.id.all));
		click(R.id.imgplay);
		assertTrue(MusicApplication.mp.isPlaying());
		assertEquals(R.drawable.tb_pause, pic(home, R.id.imgplay));
		SeekBar bar = main.findViewById(R.id.bar);
		idle(5000);
		// Five seconds into the 11 s song the bar is at 5000*100/11000 = 45.45, shown as 45, and
		// it stays there while paused.
		assertEquals(45, bar.getProgress());
		click(R.id.imgplay);
		assertFalse(MusicApplication.mp.isPlaying());
		assertEquals(R.drawable.tb_play, pic(home, R.id.imgplay));
		idle(3000);
		assertEquals(45, bar.getProgress());
	}

	@Test
	public void nextPreviousAndTheSongsEndFollowTheLoopMode() {
		start();
		click(R.id.imgnext);
		// With nothing current, next starts at index 0.
		assertEquals(0, now());
		click(R.id.imgnext);
		assertEquals("b", title());
		click(R.id.imgpre);
		assertEquals(0, now());
		// a lasts 10 s, so after 10 s of looper time in loop-all mode it has moved on to b.
		idle(10000);
		assertEquals(1, now());
		assertEquals("b", title());
		assertTrue(MusicApplication.mp.isPlaying());
		click(R.id.rb_tab_localmusic);
		click(local, R.id.imagerecycle);
		assertEquals(1, MusicApplication.recycleMode);
		assertEquals(R.drawable.repeat, pic(local, R.id.imagerecycle));
		assertEquals(1, now());
		// In mode 1, with the repeat picture, b (11 s) starts again after it ends.
		idle(11000);
		assertEquals(1, now());
		assertTrue(MusicApplication.mp.isPlaying());
		click(R.id.rb_tab_music);
		// In this mode next keeps b, while previous still moves back to a.
		click(R.id.imgnext);
		assertEquals(1, now());
		click(R.id.imgpre);
		assertEquals(0, now());
		click(R.id.rb_tab_localmusic);
		click(local, R.id.imagerecycle);
		assertEquals(2, MusicApplication.recycleMode);
		assertEquals(R.drawable.random, pic(local, R.id.imagerecycle));
		assertTrue(MusicApplication.mp.isPlaying());
		int at = now();
		click(local, R.id.imagerecycle);
		assertEquals(0, MusicApplication.recycleMode);
		assertEquals(R.drawable.recycle, pic(local, R.id.imagerecycle));
		// Changing the loop mode leaves the current song as it is.
		assertEquals(at, now());
	}

	// A song that ends after main is gone still moves on.
	@Test
	public void songsMoveOnAfterMainIsGone() {
		MusicApplication.initLocalFileMusic();
		Robolectric.buildActivity(MainFragment.class).setup().pause().stop().destroy();
		MusicApplication.PlayNext();
		// PlayNext with nothing current starts a (10 s); 10.5 s later b plays, even though main
		// was destroyed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
		assertEquals(1, MusicApplication.listMusic.indexOf(MusicApplication.mCurrentFile));
		assertTrue(MusicApplication.mp.isPlaying());
	}

	@Test
	public void aRowsDeleteButtonRemovesTheFile() {
		start();
		click(R.id.rb_tab_localmusic);
		File b = songs.get(1);
		click(list.getChildAt(1), R.id.imgdelete);
		assertFalse(b.exists());
		assertFalse(songs.contains(b));
		assertEquals(2, list.getChildCount());
		assertEquals("c.mp3", text(list.getChildAt(1), R.id.Name));
		// After b is deleted the rows renumber, and c becomes row 2.
		assertEquals("2", text(list.getChildAt(1), R.id.musicindex));
	}

	// Wrap-around at both ends, nothing current, a current file gone from the list.
	@Test
	public void playNextAndPlayPreWrapAround() {
		start();
		MusicApplication.mCurrentFile = songs.get(2);
		MusicApplication.PlayNext();
		assertEquals(0, now());
		MusicApplication.PlayPre();
		// From the last song next wraps to 0, and from 0 previous wraps to 2.
		assertEquals(2, now());
		MusicApplication.mCurrentFile = null;
		MusicApplication.PlayPre();
		assertEquals(2, now());
		MusicApplication.mCurrentFile = new File(dir, "gone.mp3");
		// A current file missing from the list is found at index -1, so previous goes to the last
		// song, the same as with nothing current.
		MusicApplication.PlayPre();
		assertEquals(2, now());
		MusicApplication.mCurrentFile = null;
		MusicApplication.recycleMode = 1;
		MusicApplication.PlayNext();
		// In mode 1 with nothing current, next still starts at index 0 and plays.
		assertEquals(0, now());
		assertTrue(MusicApplication.mp.isPlaying());
	}

	// Only music files, sorted by name; a missing directory gives an empty list and tab.
	@Test
	public void musicFilesAreFilteredAndSortedAndMayBeMissing() throws Exception {
		file("d.OGG", 1);
		new File(dir, "e.mp3").mkdir();
		List<File> found = FileUtil.getListMusicFiles(dir.getPath());
		// Extensions match regardless of case, so d.OGG is kept, while the directory named e.mp3
		// and note.txt are left out; names come back sorted.
		assertEquals("[a.mp3, b.mp3, c.mp3, d.OGG]", found.stream().map(File::getName).toList().toString());
		assertTrue(FileUtil.getListMusicFiles(null).isEmpty());
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
		start();
		click(R.id.rb_tab_localmusic);
		assertEquals("播放列表(0)", text(local, R.id.label_localmusictitle));
		assertEquals(0, list.getChildCount());
		click(local, R.id.imagerecycle);
		click(R.id.imgnext);
		click(R.id.imgpre);
		// With an empty list, the loop, next and previous buttons leave nothing current.
		assertNull(MusicApplication.mCurrentFile);
	}
}
