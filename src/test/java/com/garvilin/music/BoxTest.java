/*
 * Tests of the Bluetooth box protocol, each run with a connected TIMESBABY box unless it tests
 * connecting itself. A test clicks views or feeds records built by rec through boxSends, then
 * checks views, MusicApplication's static fields and the exact bytes returned by written. Records
 * mix ASCII tags with raw bytes, and song names arrive as GBK or UTF-16LE bytes chosen by a flag
 * byte.
 */
package com.garvilin.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import com.garvilin.music.app.MusicApplication;
import com.garvilin.music.ui.fragment.MainFragment;
import com.garvilin.music.utils.CommonUtils;
import com.garvilin.music.utils.TimeUtil;
import com.garvilin.music.view.VerticalSeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class BoxTest extends AppTest {
	/**
	 * Strings become ISO-8859-1 bytes and an Integer becomes one byte from its low eight bits (181
	 * is written as 0xB5); any other part must be a byte[], or the cast throws.
	 */
	static byte[] rec(Object... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			if (p instanceof String) out.write(((String) p).getBytes("ISO-8859-1"));
			else if (p instanceof Integer) out.write((Integer) p);
			else out.write((byte[]) p);
		}
		return out.toByteArray();
	}

	static int pic(View v) {
		// Compares pictures by the resource id the shadow drawable was created from.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	static View in(MainFragment m, int frag, int id) {
		return m.getSupportFragmentManager().findFragmentById(frag).getView().findViewById(id);
	}

	static String title(MainFragment m) {
		return ((TextView) m.findViewById(R.id.label_title)).getText().toString();
	}

	/**
	 * Unlike waitFor, this moves the looper's virtual clock, running delayed messages without any
	 * real waiting.
	 */
	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test // job 1
	public void bluetoothButtonListsBondedDevicesAndConnectsThePick() throws Exception {
		bond("Speaker");
		MainFragment main = startMain();
		main.findViewById(R.id.imagesnow).performClick();
		// With no connection, a light tap only shows the not-connected toast and writes nothing.
		assertEquals(main.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
		assertEquals("", written());
		main.findViewById(R.id.blebutton).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		ListView paired = list.findViewById(R.id.paired_devices);
		assertEquals("Speaker\n00:11:22:33:44:55", paired.getItemAtPosition(0));
		paired.performItemClick(null, 0, 0);
		// The list activity's result is handed to main by hand with receiveResult.
		shadowOf(main).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		waitFor(() -> pic(main.findViewById(R.id.blebutton)) == R.drawable.ble2);
		assertEquals(BluetoothChatService.STATE_CONNECTED, MusicApplication.mChatService.getState());
		// The connect-time writes arrive as one string because written drains everything since its
		// last call.
		assertEquals("ATCSBWATGTHWATGTUC", written());
	}

	@Test // job 2
	public void eachLightTogglesItsPictureAndWritesItsBytes() {
		MainFragment main = startConnected();
		int[] ids = { R.id.imagesnow, R.id.imageflash, R.id.imagelight, R.id.imagegreenlight };
		int[] on = { R.drawable.snowbutton2, R.drawable.flashbutton2, R.drawable.lightbutton2, R.drawable.greenlightbutton2 };
		int[] off = { R.drawable.snowbutton1, R.drawable.flashbutton1, R.drawable.lightbutton1, R.drawable.greenlightbutton1 };
		for (int i = 0; i < 4; i++) {
			View b = main.findViewById(ids[i]);
			b.performClick();
			assertEquals(on[i], pic(b));
			// Light i writes the bit 1<<i (1, 2, 4, 8) after ATLight, then byte 1 when turned on
			// or 0 when turned off, followed by two zero bytes.
			assertEquals("ATLight" + (char) (1 << i) + "\1\0\0", written());
			b.performClick();
			assertEquals(off[i], pic(b));
			assertEquals("ATLight" + (char) (1 << i) + "\0\0\0", written());
		}
	}

	@Test // job 3
	public void modeButtonSwitchesToTheBoxWhoseKeysAreWritten() {
		MainFragment main = startConnected();
		View mode = in(main, R.id.fragment_home, R.id.imgplaymode);
		mode.performClick();
		// From mode 1, one tap gives mode 3 and writes ATTF; the transport keys then write their
		// AT commands, and a second tap returns to 1 with ATBT.
		assertEquals(3, MusicApplication.musicMode);
		assertEquals("ATTF", written());
		for (int id : new int[] { R.id.imgpre, R.id.imgplay, R.id.imgnext }) in(main, R.id.fragment_home, id).performClick();
		assertEquals("ATPreATPlayATNext", written());
		mode.performClick();
		assertEquals(1, MusicApplication.musicMode);
		assertEquals("ATBT", written());
		assertEquals(R.drawable.bt, pic(mode));
	}

	@Test // job 4
	public void nowPlayingRecordsSetTimePictureAndTitle() throws Exception {
		MainFragment main = startConnected();
		// The expected values fit reading the two bytes before the last as a big-endian count of
		// seconds: 0,181 is 181 s, shown as 03:01, and a last byte of 1 shows the pause picture.
		boxSends(rec("CSMU", 0, 2, 0, 0, 0, 5, 0, 181, 1));
		assertEquals("03:01", ((TextView) main.findViewById(R.id.all)).getText().toString());
		assertEquals(R.drawable.tb_pause, pic(in(main, R.id.fragment_home, R.id.imgplay)));
		byte[] name = "歌曲".getBytes("GBK");
		// The byte after the tag is the name's byte length, and the next byte picks the charset, 0
		// for GBK here.
		boxSends(rec("CSMN", name.length, 0, name));
		assertEquals("歌曲", title(main));
	}

	@Test // job 5
	public void tfTabListsTheBoxSongsAndWritesTapsAndLoops() throws Exception {
		MainFragment main = startConnected();
		main.findViewById(R.id.rb_tab_talk).performClick();
		assertEquals("ATTFATSLBW", written());
		byte[] a = "歌曲".getBytes("GBK"), b = "Hi".getBytes("UTF-16LE");
		// Each TF song record is 0x53, a zero, the name's byte length, the charset flag (0 GBK, 1
		// UTF-16LE) and the name.
		boxSends(rec(0x53, 0, a.length, 0, a));
		boxSends(rec(0x53, 0, b.length, 1, b));
		ListView songs = (ListView) in(main, R.id.fragment_talk, R.id.lv_music);
		idleFor(500);
		// The list is still unbuilt after 500 ms of looper time, so the test pauses a real second
		// before polling for it.
		assertNull(songs.getAdapter());
		pause(1000);
		waitFor(() -> { idleFor(500); return songs.getAdapter() != null; });
		assertEquals(2, songs.getCount());
		assertEquals("歌曲", songs.getItemAtPosition(0));
		assertEquals("Hi", songs.getItemAtPosition(1));
		songs.performItemClick(null, 1, 1);
		// Tapping row 1 writes its index as four bytes, \0\0\0\1.
		assertEquals("\0\0\0\1", written());
		View loop = in(main, R.id.fragment_talk, R.id.imagerecycle);
		String[] sent = { "ATLOAL", "ATLOSI", "ATLORA" };
		int[] pics = { R.drawable.repeat, R.drawable.random, R.drawable.recycle };
		for (int r = 0; r < 3; r++) {
			// The mode is set before each tap: from mode 0 the tap writes ATLOAL and shows the
			// repeat picture, from 1 ATLOSI with random, and from 2 ATLORA with recycle.
			MusicApplication.recycleMode = r;
			loop.performClick();
			assertEquals(sent[r], written());
			assertEquals(pics[r], pic(loop));
		}
	}

	static void drag(VerticalSeekBar bar, int level) {
		// The touch y is height*(100-level)/100, so level 100 presses the top of the bar and level
		// 0 the bottom.
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * (100 - level) / 100f, 0));
	}

	@Test // job 6
	public void voiceSliderAsksStepsAndHides() throws Exception {
		MainFragment main = startConnected();
		MusicApplication.musicMode = 3;
		VerticalSeekBar bar = main.findViewById(R.id.voiceseekbar);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		main.findViewById(R.id.imagevoice).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("ATCSBW", written());
		boxSends(rec("VO", 0, 9));
		// The counts fit a 15-step box volume: 9 shows as 9*100/15 = 60, dragging to 100 writes
		// (100-60)/(100/15) = 6 volume-up commands, and dragging to 0 writes 15 volume-down ones.
		assertEquals(60, bar.getProgress());
		drag(bar, 100);
		assertEquals("ATVUBW".repeat(6), written());
		drag(bar, 0);
		assertEquals("ATVDBW".repeat(15), written());
		// In phone mode the slider sets the phone's music-stream volume and writes nothing to the
		// box.
		MusicApplication.musicMode = 1;
		drag(bar, 100);
		AudioManager am = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("", written());
		// The slider hides between 4.9 and 5.1 s of looper time after the last drag.
		idleFor(4900);
		assertEquals(View.VISIBLE, bar.getVisibility());
		idleFor(200);
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test // job 7
	public void modelShowsOnMyTabAndImeiLinksTheBox() throws Exception {
		MainFragment main = startConnected();
		// A CHW record carries the model, shown after the label's prefix; an IMEI record is passed
		// on to the backend.
		boxSends("CHWJD001");
		assertEquals("型号：JD001", ((TextView) main.findViewById(R.id.tv_model)).getText().toString());
		boxSends("IMEI8601");
		waitFor(() -> BackendServer.hasBox("IMEI8601"));
	}

	@Test // job 8
	public void remoteKeysPlayPreviousToggleAndNext() throws Exception {
		File dir = new File(MusicApplication.baseFileMusicPath);
		dir.mkdirs();
		for (String n : new String[] { "a.mp3", "b.mp3" }) {
			File f = new File(dir, n);
			new FileOutputStream(f).close();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		MusicApplication.initLocalFileMusic();
		startConnected();
		// With nothing current, MS 1 acts as previous and wraps to the last of the two songs; 2
		// pauses, and 3 moves next, wrapping from b back to a.
		boxSends(rec("MS", 1));
		assertEquals("b.mp3", MusicApplication.mCurrentFile.getName());
		assertTrue(MusicApplication.mp.isPlaying());
		boxSends(rec("MS", 2));
		assertFalse(MusicApplication.mp.isPlaying());
		boxSends(rec("MS", 3));
		assertEquals("a.mp3", MusicApplication.mCurrentFile.getName());
		assertTrue(MusicApplication.mp.isPlaying());
	}

	@Test // hex, GBK, UTF-16LE and time rules
	public void hexCharsetAndTimeRules() {
		assertEquals("564f00ff", CommonUtils.bytesToHexString(new byte[] { 0x56, 0x4f, 0, -1 }));
		// With the flag false, hex decodes as GBK with ASCII kept; with it true, hex decodes as
		// UTF-16LE; odd-length hex gives an empty string.
		assertEquals("M歌", CommonUtils.hexToStringGBK("4dB8E8", false));
		assertEquals("歌", CommonUtils.hexToStringGBK("4c6b", true));
		assertEquals("", CommonUtils.hexToStringGBK("4d5", false));
		// Under an hour the form is mm:ss; from 3600 s on it is hh:mm:ss.
		assertEquals("00:59", TimeUtil.secToTime(59));
		assertEquals("59:59", TimeUtil.secToTime(3599));
		assertEquals("01:00:01", TimeUtil.secToTime(3601));
	}

	@Test // Unicode names, a name split over CSMN + M, a late M, paused with an hour's total
	public void namesJoinAcrossRecordsButNotAfterAPause() throws Exception {
		MainFragment main = startConnected();
		byte[] u = "歌手".getBytes("UTF-16LE"), g = "一二三四五六七八".getBytes("GBK");
		boxSends(rec("CSMN", u.length, 1, u));
		assertEquals("歌手", title(main));
		// A 16-byte GBK name, sent as 14 bytes, an M tag and the last 2 bytes, is joined into one
		// title.
		boxSends(rec("CSMN", 16, 0, java.util.Arrays.copyOf(g, 14), "M", java.util.Arrays.copyOfRange(g, 14, 16)));
		assertEquals("一二三四五六七八", title(main));
		boxSends(rec("CSMN", u.length + 2, 1, u));
		pause(300);
		// This name is two bytes short; the M bytes that arrive 300 ms later are not joined,
		// though they would decode as UTF-16LE, and the previous title stays.
		boxSends(rec("M", 0x4c, 0x6b));
		assertEquals("一二三四五六七八", title(main));
		// 14*256+17 = 3601 s shows as 01:00:01, and a last byte of 0 shows the play picture.
		boxSends(rec("CSMU", 0, 0, 0, 0, 0, 0, 14, 17, 0));
		assertEquals("01:00:01", ((TextView) main.findViewById(R.id.all)).getText().toString());
		assertEquals(R.drawable.tb_play, pic(in(main, R.id.fragment_home, R.id.imgplay)));
	}

	@Test // a TF name continued in a 53 01 record
	public void tfNameContinuesInTheNextRecord() throws Exception {
		MainFragment main = startConnected();
		main.findViewById(R.id.rb_tab_talk).performClick();
		// Length 4 with only two bytes leaves the name open; a 0x53 record whose second byte is 1
		// carries the rest.
		boxSends(rec(0x53, 0, 4, 0, "ab"));
		boxSends(rec(0x53, 1, "cd"));
		pause(1000);
		ListView songs = (ListView) in(main, R.id.fragment_talk, R.id.lv_music);
		waitFor(() -> { idleFor(500); return songs.getAdapter() != null; });
		assertEquals("abcd", songs.getItemAtPosition(0));
	}

	@Test // the box going away
	public void lostConnectionListensAgainAndShowsBle() throws Exception {
		MainFragment main = startConnected();
		// Closing the feeder ends the app's input stream; the service then goes back to listening
		// and the button shows the unconnected picture.
		shadowOf(socket()).getInputStreamFeeder().close();
		waitFor(() -> MusicApplication.mChatService.getState() == BluetoothChatService.STATE_LISTEN);
		assertEquals(R.drawable.ble, pic(main.findViewById(R.id.blebutton)));
	}
}
