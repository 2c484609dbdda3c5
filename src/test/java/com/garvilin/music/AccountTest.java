/*
 * Drives the account screens and the main screen under Robolectric against the test backend,
 * checking what each flow leaves in preferences, the database, the application statics and the
 * next started activity. The helpers chain: register opens Login, clicks its register link and
 * builds Verify from the started intent; verify then asks for a code, types the code the backend
 * issued, submits and builds the following Login. Network replies arrive asynchronously, so steps
 * wait on toast counts or view text instead of checking at once.
 */
package com.garvilin.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendServer;
import cn.jpush.android.api.JPushInterface;
import com.garvilin.music.app.MusicApplication;
import com.garvilin.music.bean.BoxSetting;
import com.garvilin.music.bean.LeaveMessageEntity;
import com.garvilin.music.bean.Member;
import com.garvilin.music.db.DbUtils;
import com.garvilin.music.db.sqlite.WhereBuilder;
import com.garvilin.music.network.AjaxCallBack;
import com.garvilin.music.network.AjaxParams;
import com.garvilin.music.network.FinalHttp;
import com.garvilin.music.ui.Globalvalue;
import com.garvilin.music.ui.Login;
import com.garvilin.music.ui.Verify;
import com.garvilin.music.ui.fragment.MainFragment;
import com.garvilin.music.utils.Constant;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {
	/** Clicks a view and waits for n more toasts; gives the last one. */
	static String click(Activity a, int id, int n) {
		// Counting before the click means only toasts caused by this click satisfy the wait.
		int count = ShadowToast.shownToastCount();
		a.findViewById(id).performClick();
		waitFor(() -> ShadowToast.shownToastCount() >= count + n);
		return ShadowToast.getTextOfLatestToast();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static Intent next(Activity a) {
		// Robolectric removes the intent it returns, so a second call gives the next started
		// intent or null.
		return shadowOf(a).getNextStartedActivity();
	}

	static Verify open(Activity from, int link) {
		from.findViewById(link).performClick();
		return Robolectric.buildActivity(Verify.class, next(from)).setup().get();
	}

	/** Asks a code for mobile, submits it with pw; Login follows with the mobile filled in. */
	static Login verify(Verify v, String mobile, String pw) {
		type(v, R.id.verify_mobile, mobile);
		assertEquals("验证码已发送", click(v, R.id.verify_getcode, 1));
		// The submit succeeds only with the code the backend issued for this mobile.
		type(v, R.id.verify_code, BackendServer.lastCode(mobile));
		type(v, R.id.verify_password, pw);
		click(v, R.id.verify_submit, 1);
		Login login = Robolectric.buildActivity(Login.class, next(v)).setup().get();
		// Checks that the mobile saved by Verify reaches the new Login screen.
		assertEquals(mobile, text(login.getWindow().getDecorView(), R.id.usernamecodedetail));
		return login;
	}

	static Login register(String mobile, String pw) {
		return verify(open(Robolectric.buildActivity(Login.class).setup().get(), R.id.register), mobile, pw);
	}

	static String login(Login l, String pw) {
		type(l, R.id.passeordcodedetail, pw);
		// A login click yields two toasts, and the second one carries the result.
		return click(l, R.id.part213, 2);
	}

	static MainFragment myTab(Intent i) {
		MainFragment main = Robolectric.buildActivity(MainFragment.class, i).setup().get();
		main.findViewById(R.id.rb_tab_myinfo).performClick();
		// Idling the main looper lets the tab switch finish before the caller inspects the views.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void loginKeepsTheMemberAndOpensMain() throws Exception {
		Login l = register("13900000001", "pw1");
		// A wrong password must not start any activity, while the correct one must.
		assertEquals("登陆失败手机号或密码错误", login(l, "bad"));
		assertNull(next(l));
		assertEquals("登陆成功", login(l, "pw1"));
		String id = MusicApplication.memberID;
		// Preferences must hold exactly these four keys, with memberName equal to the mobile.
		assertEquals(Map.of("mobile", "13900000001", "password", "pw1", "memberName", "13900000001", "memberID", id),
				l.getSharedPreferences("music_preference", 0).getAll());
		assertEquals(id, MusicApplication.dbUtils.findFirst(Member.class).getMemberID());
		assertEquals("13900000001", MusicApplication.bindMobile);
		// The push alias is the member ID with its hyphens turned into underscores.
		assertEquals(id.replace("-", "_"), JPushInterface.getAlias());
		assertEquals(MainFragment.class.getName(), next(l).getComponent().getClassName());
		assertTrue(l.isFinishing());
	}

	@Test
	public void registerAndResetPasswordGoThroughVerify() {
		Login l = register("13900000002", "old");
		assertEquals(0, Globalvalue.verify);
		// A password containing a space, & and = checks that form values survive encoding on the
		// way to the backend.
		l = verify(open(l, R.id.findpassword), "13900000002", "新 &=密");
		assertEquals(1, Globalvalue.verify);
		assertEquals("登陆失败手机号或密码错误", login(l, "old"));
		assertEquals("登陆成功", login(l, "新 &=密"));
		// Registering with a code that was never issued shows the backend's error and leaves
		// Verify open.
		Verify v = open(l, R.id.register);
		type(v, R.id.verify_mobile, "13900000012");
		type(v, R.id.verify_code, "x");
		assertEquals("验证码错误", click(v, R.id.verify_submit, 1));
		assertFalse(v.isFinishing());
	}

	@Test
	public void myTabOpensLoginOrShowsTheMember() throws Exception {
		// With nobody logged in, the my-info tab starts Login instead of showing a member.
		assertEquals(Login.class.getName(), next(myTab(null)).getComponent().getClassName());
		Login l = register("13900000003", "pw");
		login(l, "pw");
		MainFragment main = myTab(next(l));
		View my = main.findViewById(R.id.fragment_myinfo);
		waitFor(() -> text(my, R.id.tv_name).equals("13900000003"));
		// The version label is the prefix android: followed by the app's version name.
		assertEquals("android:1.0", text(my, R.id.tv_ver));
		File photo = File.createTempFile("pic", ".png");
		Files.write(photo.toPath(), Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
		AjaxParams p = new AjaxParams();
		p.put("ID", MusicApplication.memberID);
		p.put("trueName", "小明");
		p.put("photo", photo);
		// Edits the member directly through FinalHttp, then broadcasts the member status so the
		// tab reloads the name and photo.
		new FinalHttp().post(Constant.EDIT_MEMBER_INFO, p, new AjaxCallBack<String>() {
			protected void onSuccess(String t) {
				main.sendBroadcast(new Intent("com.garvilin.music.broadcast").putExtra("com.garvilin.music.memberstatus", true));
			}
		});
		ImageView img = my.findViewById(R.id.img_user_photo);
		// Waits until the new name and a bitmap one pixel wide are both shown.
		waitFor(() -> text(my, R.id.tv_name).equals("小明") && img.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 1);
	}

	@Test
	public void logOutDropsTheMemberAndKeepsOnlyTheMobile() throws Exception {
		Login l = register("13900000004", "pw");
		login(l, "pw");
		// This stored message must be dropped by logging out, together with the member.
		MusicApplication.dbUtils.save(new LeaveMessageEntity());
		MainFragment main = myTab(next(l));
		waitFor(() -> text(main.findViewById(R.id.fragment_myinfo), R.id.tv_name).equals("13900000004"));
		main.findViewById(R.id.exit_user).performClick();
		// Confirms the logout dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(main::isFinishing);
		assertNull(MusicApplication.dbUtils.findFirst(Member.class));
		assertTrue(MusicApplication.dbUtils.findAll(LeaveMessageEntity.class).isEmpty());
		// Only the mobile survives in preferences, so a later Login can still show it.
		assertEquals(Map.of("mobile", "13900000004"), main.getSharedPreferences("music_preference", 0).getAll());
		assertEquals(Login.class.getName(), next(main).getComponent().getClassName());
	}

	@Test
	public void modelRecordLoadsItsBoxSettingOnce() throws Exception {
		MainFragment main = startConnected();
		View home = main.findViewById(R.id.fragment_home);
		// The box reports its model record, and the home screen labels come from the box setting
		// loaded for that model.
		boxSends("CHWJD001");
		waitFor(() -> text(home, R.id.label_snow).equals("雪花灯"));
		assertEquals(Arrays.asList("闪烁灯", "照明灯", "绿灯"), Arrays.asList(text(home, R.id.label_flash),
				text(home, R.id.label_light), text(home, R.id.label_greenlight)));
		ImageView snow = home.findViewById(R.id.imagesnow);
		waitFor(() -> snow.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) snow.getDrawable()).getBitmap().getWidth() == 40);
		waitFor(() -> home.findViewById(R.id.layout_mainhome).getBackground() instanceof BitmapDrawable);
		assertEquals("绿灯", MusicApplication.dbUtils.findFirst(BoxSetting.class).getNote4());
		// With the table dropped, repeating the same model must not fetch the setting again, so
		// the table stays empty after waiting and idling.
		MusicApplication.dbUtils.dropTable(BoxSetting.class);
		boxSends("CHWJD001");
		pause(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(MusicApplication.dbUtils.findFirst(BoxSetting.class));
		// A different model loads its own setting, which renames two lights and hides the other
		// two.
		boxSends("CHWJD002");
		waitFor(() -> text(home, R.id.label_snow).equals("氛围灯"));
		assertEquals("彩虹灯", text(home, R.id.label_flash));
		for (int id : new int[] { R.id.imagelight, R.id.label_light, R.id.imagegreenlight, R.id.label_greenlight })
			assertEquals(View.GONE, home.findViewById(id).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.imageflash).getVisibility());
	}

	@Test
	public void imeiRecordLinksTheBox() throws Exception {
		startConnected();
		// An IMEI record from the box must make the backend register that box.
		boxSends("IMEI861234567");
		waitFor(() -> BackendServer.hasBox("IMEI861234567"));
	}

	@Test
	public void dbReadsMissingTablesAsEmptyAndBindsValues() throws Exception {
		DbUtils db = MusicApplication.dbUtils;
		// Tables that were never created read as null or as an empty ArrayList rather than
		// failing.
		assertNull(db.findFirst(BoxSetting.class));
		List<LeaveMessageEntity> none = db.findAll(LeaveMessageEntity.class);
		assertTrue(none instanceof ArrayList && none.isEmpty());
		Member a = new Member(), b = new Member();
		// Quotes and SQL-like text must round-trip unchanged, which shows that values are bound as
		// parameters rather than pasted into the SQL.
		a.setMemberID("a' OR '1'='1");
		a.setTrueName("O'Neil \"Bob\"");
		b.setMemberID("b");
		db.saveAll(Arrays.asList(b, a));
		assertEquals("O'Neil \"Bob\"", db.findFirst(Member.class, WhereBuilder.b("memberID", "=", a.getMemberID())).getTrueName());
		assertEquals("b", db.findFirst(Member.class, WhereBuilder.b("memberID", "=", "b")).getMemberID());
		assertNull(db.findFirst(Member.class, WhereBuilder.b("memberID", "=", "c")));
		assertEquals(2, db.findAll(Member.class).size());
	}

	@Test
	public void httpFailsOnTheMainThreadWhenNothingListensOrNotFound() {
		int[] got = { 0, 0 };
		for (int i = 0; i < 2; i++) {
			int at = i;
			// Port 1 has nothing listening and gives error number -1, while the unknown path on
			// the backend gives 404.
			String url = i == 0 ? "http://127.0.0.1:1/x" : Constant.SERVER + "none";
			AjaxCallBack<String> cb = new AjaxCallBack<String>() {
				protected void onSuccess(String t) {
					got[at] = 1;
				}

				protected void onFailure(Throwable t, int no, String msg) {
					// Records 2 if a callback runs off the main looper, so the final array shows
					// both the delivering thread and the error number.
					got[at] = Looper.myLooper() == Looper.getMainLooper() ? no : 2;
				}
			};
			// Posting from background threads checks that callbacks are still delivered on the
			// main thread.
			new Thread(() -> new FinalHttp().post(url, new AjaxParams(), cb)).start();
		}
		waitFor(() -> got[0] != 0 && got[1] != 0);
		assertArrayEquals(new int[] { -1, 404 }, got);
	}
}
