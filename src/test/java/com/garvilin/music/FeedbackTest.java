/*
 * Tests of the member screens against the backend: feedback messages and replies, profile editing
 * with a photo preview, help and service, and the cloud music pages. Before each test a fresh
 * mobile number is registered and logged in through HTTP posts, and the member is stored the way
 * the app's login keeps it, so screens find a member in the database. Screens are built with run,
 * results are passed back with receiveResult, and waitFor polls until background loads show in the
 * views.
 */
package com.garvilin.music;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendServer;
import com.garvilin.music.app.MusicApplication;
import com.garvilin.music.bean.LeaveMessageEntity;
import com.garvilin.music.bean.Member;
import com.garvilin.music.bean.MemberBean;
import com.garvilin.music.images.Util;
import com.garvilin.music.ui.*;
import com.garvilin.music.ui.fragment.MainFragment;
import com.garvilin.music.utils.Constant;
import com.garvilin.music.utils.CropUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class FeedbackTest extends AppTest {
	/**
	 * 10000000 + nextInt(89999999) lies in 10000000..99999998 and so always has eight digits,
	 * giving an eleven-digit number that usually differs per test.
	 */
	String mobile = "137" + (10000000 + new Random().nextInt(89999999));

	/** A registered member, logged in the way Login keeps it. */
	@Before
	public void member() throws Exception {
		// The code request comes first; BackendServer.lastCode then supplies the code that
		// register needs, and login returns the member as JSON.
		post(Constant.GET_VERIFY_CODE, "");
		post(Constant.REGISTER_URL, "&password=p&code=" + BackendServer.lastCode(mobile));
		Member m = new Gson().fromJson(post(Constant.USER_LOGIN_URL, "&password=p"), MemberBean.class).getmember();
		MusicApplication.memberID = m.getMemberID();
		MusicApplication.bindMobile = mobile;
		MusicApplication.dbUtils.save(m);
	}

	String post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// setDoOutput(true) turns the request into a POST; the body always starts with mobile=, so
		// form must begin with &.
		c.setDoOutput(true);
		c.getOutputStream().write(("mobile=" + mobile + form).getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	static <T extends Activity> T run(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Rows are joined as each content text plus ';', so messages a and b read a;b;.
	 */
	static String rows(Activity f) {
		ViewGroup l = f.findViewById(R.id.msg_list);
		String s = "";
		for (int i = 0; i < l.getChildCount(); i++)
			s += ((TextView) l.getChildAt(i).findViewById(R.id.text_content)).getText() + ";";
		return s;
	}

	Feedback feedback(String rows) {
		Feedback f = run(Feedback.class, null);
		// An empty list also waits for the empty-list label text, since zero rows look the same
		// before and after loading.
		waitFor(() -> rows(f).equals(rows) && (!rows.isEmpty() || text(f, R.id.txt_empty).equals("你还没有留言")));
		return f;
	}

	/**
	 * Down at y 10, moves to half and then the full distance, then up, all at x 10.
	 */
	static void pull(View v, int dy) {
		for (int[] e : new int[][] { { ACTION_DOWN, 0 }, { ACTION_MOVE, dy / 2 }, { ACTION_MOVE, dy }, { ACTION_UP, dy } })
			v.dispatchTouchEvent(obtain(0, 0, e[0], 10, 10 + e[1], 0));
	}

	MainFragment myTab() {
		MainFragment main = startMain();
		main.findViewById(R.id.rb_tab_myinfo).performClick();
		waitFor(() -> text(main, R.id.tv_name).equals(mobile));
		return main;
	}

	@Test
	public void feedbackListsAndReloadsOnPullAndPush() throws Exception {
		Feedback f = feedback("");
		post(Constant.ADD_LEAVE_MSG, "&cont=a");
		View r = f.findViewById(R.id.refreshable_leavemsg_view);
		TextView head = (TextView) ((ViewGroup) r).getChildAt(0);
		// A 60-pixel pull leaves the header at its pull text; a 400-pixel pull starts a refresh,
		// and the header returns to that text once the new row has loaded.
		pull(r, 60);
		assertEquals("下拉刷新", head.getText());
		pull(r, 400);
		assertEquals("正在刷新…", head.getText());
		waitFor(() -> rows(f).equals("a;") && head.getText().equals("下拉刷新"));
		post(Constant.ADD_LEAVE_MSG, "&cont=b");
		// A push broadcast of type 2 also reloads the list; the second saved LeaveMessageEntity is
		// then b.
		f.sendBroadcast(new Intent("com.garvilin.music.push").putExtra("com.garvilin.mini2s.pushtype", 2));
		waitFor(() -> rows(f).equals("a;b;"));
		assertEquals("b", MusicApplication.dbUtils.findAll(LeaveMessageEntity.class).get(1).getCont());
	}

	@Test
	public void leavingAMessagePostsItAndListsIt() {
		Feedback f = feedback("");
		// An empty message is refused with a toast; one with spaces around it is listed trimmed,
		// and the edit box is cleared.
		f.findViewById(R.id.tool_right).performClick();
		assertEquals("你还没有填写留言", ShadowToast.getTextOfLatestToast());
		((EditText) f.findViewById(R.id.leave_msg_edit)).setText(" 没声音 ");
		f.findViewById(R.id.tool_right).performClick();
		waitFor(() -> rows(f).equals("没声音;"));
		assertEquals("", text(f, R.id.leave_msg_edit));
		assertEquals(View.GONE, f.findViewById(R.id.txt_empty).getVisibility());
	}

	@Test
	public void rowShowsItsReplyAndBackListsTheDb() throws Exception {
		post(Constant.ADD_LEAVE_MSG, "&cont=a");
		post(Constant.ADD_LEAVE_MSG, "&cont=b");
		// The reply goes to message 0, so row a shows it and row b shows the no-reply text.
		BackendServer.reply(mobile, 0, "已换新");
		Feedback f = feedback("a;b;");
		String[] want = { "a已换新", "b暂无回复", "a;b;a;", "a;b;a;b;" };
		for (int k = 0; k < 2; k++) {
			((ViewGroup) f.findViewById(R.id.msg_list)).getChildAt(k).performClick();
			Intent i = shadowOf(f).getNextStartedActivityForResult().intent;
			ShowMsgReplyActivity s = run(ShowMsgReplyActivity.class, i);
			assertEquals(want[k], text(s, R.id.reply_cont) + text(s, R.id.reply_text));
			s.findViewById(R.id.reply_back).performClick();
			// The test saves the returned entity again itself, so each return adds one row and the
			// expected lists grow: a;b;a; and then a;b;a;b;.
			MusicApplication.dbUtils.save(i.getSerializableExtra("entity"));
			shadowOf(f).receiveResult(i, shadowOf(s).getResultCode(), null);
			String rows = want[k + 2];
			waitFor(() -> rows(f).equals(rows));
		}
	}

	/**
	 * A blank w×h bitmap written as JPEG, then tagged with the EXIF orientation, so the app's
	 * rotation handling can be checked.
	 */
	static File picture(int w, int h, int orientation) throws Exception {
		File f = File.createTempFile("pick", ".jpg", RuntimeEnvironment.getApplication().getFilesDir());
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		ExifInterface x = new ExifInterface(f.getPath());
		x.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
		x.saveAttributes();
		return f;
	}

	/** Picks f, clicks button in the preview and hands its result back. */
	static PhotoPreviewActivity preview(EditMemberInfoActivity e, File f, int button) {
		e.findViewById(R.id.edit_photo).performClick();
		Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result carries the file URI; the app reacts by starting the preview, which is
		// read with getNextStartedActivity.
		shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		Intent i = shadowOf(e).getNextStartedActivity();
		PhotoPreviewActivity p = run(PhotoPreviewActivity.class, i);
		p.findViewById(button).performClick();
		// A condition that always holds makes waitFor pump the main looper once before the result
		// is read.
		waitFor(() -> true);
		shadowOf(e).receiveResult(i, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		return p;
	}

	@Test
	public void editMemberInfoSavesNameAndPreviewedPhoto() throws Exception {
		MainFragment main = myTab();
		main.findViewById(R.id.rluserinfo).performClick();
		Intent edit = shadowOf(main).getNextStartedActivity();
		EditMemberInfoActivity e = run(EditMemberInfoActivity.class, edit);
		ImageView photo = e.findViewById(R.id.edit_photo);
		Object before = photo.getDrawable();
		File f = picture(40, 20, ExifInterface.ORIENTATION_ROTATE_90);
		// The return button closes the preview and leaves the shown photo unchanged.
		PhotoPreviewActivity p = preview(e, f, R.id.pre_return);
		assertTrue(p.isFinishing());
		assertSame(before, photo.getDrawable());
		p = preview(e, f, R.id.pre_confirm);
		Bitmap shown = ((BitmapDrawable) ((ImageView) p.findViewById(R.id.pre_photo)).getDrawable()).getBitmap();
		// A 40×20 picture tagged ROTATE_90 appears in the preview as 20×40.
		assertEquals("20x40", shown.getWidth() + "x" + shown.getHeight());
		// The preview's result names a copy in the cache directory with the same bytes as the
		// picked file.
		File t = new File(shadowOf(p).getResultIntent().getStringExtra("com.garvilin.music.issuebitmapurl"));
		assertEquals(e.getCacheDir(), t.getParentFile());
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(t.toPath()));
		assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		((EditText) e.findViewById(R.id.edit_truename)).setText("小红");
		e.findViewById(R.id.edit_save).performClick();
		waitFor(e::isFinishing);
		Member m = MusicApplication.dbUtils.findFirst(Member.class);
		assertEquals("小红", m.getTrueName());
		// Saving stores the name and a photo URL under BASE_IMG_URL in the member row, and the my
		// tab then shows both.
		assertTrue(m.getPhoto().startsWith(Constant.BASE_IMG_URL));
		ImageView img = main.findViewById(R.id.img_user_photo);
		waitFor(() -> text(main, R.id.tv_name).equals("小红") && img.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 40);
		// A new edit screen built from the same intent loads the saved name and photo.
		EditMemberInfoActivity again = run(EditMemberInfoActivity.class, edit);
		ImageView shownAgain = again.findViewById(R.id.edit_photo);
		waitFor(() -> text(again, R.id.edit_truename).equals("小红") && shownAgain.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void helpRowOpensTheGuideAndServiceRowTheDialog() {
		MainFragment main = myTab();
		main.findViewById(R.id.rl_help).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		GuideActivity g = run(GuideActivity.class, i);
		g.findViewById(R.id.guide_back).performClick();
		assertTrue(g.isFinishing());
		main.findViewById(R.id.rl_service).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The help row's guide closes on its back button; the service row opens a dialog whose
		// title and first text view are checked.
		assertEquals("售后", shadowOf(d).getTitle());
		ViewGroup content = d.findViewById(android.R.id.content);
		assertTrue(((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString().startsWith("售后服务"));
	}

	@Test
	public void cloudButtonPausesMusicAndEachServiceOpensItsPage() throws Exception {
		File song = File.createTempFile("song", ".mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(9000, 0));
		MainFragment main = startMain();
		// Playback starts before the cloud button is tapped, so the test can see it paused.
		MusicApplication.play(song);
		main.findViewById(R.id.rb_tab_localmusic).performClick();
		waitFor(() -> true);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(MusicApplication.mp).getState());
		main.findViewById(R.id.cloudbutton).performClick();
		waitFor(() -> true);
		assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.fragment_cloudmusic).isHidden());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_loalmusic).isHidden());
		assertEquals(View.GONE, main.findViewById(R.id.cloudbutton).getVisibility());
		// The cloud button hides itself, shows the cloud fragment instead of the local one, pauses
		// playback and clears isMPPlay.
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(MusicApplication.mp).getState());
		assertFalse(MusicApplication.isMPPlay);
		int[] ids = { R.id.imageQQMusic, R.id.tvQQ, R.id.imageDuomiMusic, R.id.tvDuomi, R.id.imageBaiduMusic, R.id.tvMBaidu,
				R.id.imageKuwo, R.id.tvKuwo, R.id.imageximalaya, R.id.tvXimalaya, R.id.imagekugo, R.id.tvKugo, R.id.imageXiami, R.id.tvXiami };
		String[] urls = { Constant.QQMusicURL, Constant.DuomiMusicURL, Constant.BaiduMusicURL, Constant.KuwoMusicURL,
				Constant.XimalayaMusicURL, Constant.KugoMusicURL, Constant.XiamiMusicURL };
		for (int k = 0; k < ids.length; k++) {
			main.findViewById(ids[k]).performClick();
			Intent i = shadowOf(main).getNextStartedActivity();
			Webview w = run(Webview.class, i);
			WebView web = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
			// ids holds an image and a text view for each service in urls order, so both views of
			// pair k/2 must load the same page.
			assertEquals(urls[k / 2], shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void pictureDegreeAndTempCopyRules() throws Exception {
		// EXIF orientations 1, 3, 6 and 8 read as 0, 180, 90 and 270 degrees, and a missing file
		// reads as 0.
		Context c = RuntimeEnvironment.getApplication();
		for (int[] o : new int[][] { { 1, 0 }, { 3, 180 }, { 6, 90 }, { 8, 270 } })
			assertEquals(o[1], new Util(c).readPictureDegree(picture(4, 2, o[0]).getPath()));
		assertEquals(0, new Util(c).readPictureDegree("/missing.jpg"));
		int n = c.getCacheDir().list().length;
		// makeTempFile on a missing path returns null and leaves no new file in the cache
		// directory.
		assertNull(CropUtil.makeTempFile("/missing.jpg", c));
		assertEquals(n, c.getCacheDir().list().length);
	}
}
