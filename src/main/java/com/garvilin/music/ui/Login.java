/*
 * Signs a user in by mobile number and password, both prefilled from SharePreference. signIn posts
 * the fields to the login URL; on a success flag it stores the member in preferences,
 * MusicApplication, the database and Globalvalue, sets the push alias, installs a notification
 * style and opens MainFragment. gotResult receives the outcome of the alias call. The
 * forgot-password and register buttons open Verify after setting Globalvalue.verify to 1 or 0.
 */
package com.garvilin.music.ui;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.gson.Gson;
import com.garvilin.music.R;
import com.garvilin.music.app.BaseActivity;
import com.garvilin.music.app.MusicApplication;
import com.garvilin.music.app.SharePreference;
import com.garvilin.music.bean.MemberBean;
import com.garvilin.music.exception.DbException;
import com.garvilin.music.network.AjaxCallBack;
import com.garvilin.music.network.AjaxParams;
import com.garvilin.music.network.FinalHttp;
import com.garvilin.music.ui.fragment.MainFragment;
import com.garvilin.music.utils.Constant;
import com.garvilin.music.utils.CustomToast;
import com.garvilin.music.utils.UIHelper;

import java.security.NoSuchAlgorithmException;
import java.util.Set;

public class Login extends BaseActivity implements TagAliasCallback{
    RelativeLayout  part1;
    RelativeLayout  parent;
    TextView loginin,register,forgetpassworld;
    EditText  username,userpassword;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        part1=(RelativeLayout)findViewById(R.id.part1);
        loginin=(TextView)findViewById(R.id.part213);
        register=(TextView)findViewById(R.id.register);
        forgetpassworld=(TextView)findViewById(R.id.findpassword);
        username=(EditText)findViewById(R.id.usernamecodedetail);
        userpassword=(EditText)findViewById(R.id.passeordcodedetail);
        username.setText(SharePreference.getMobile(mContext));
        userpassword.setText(SharePreference.getPassword(mContext));
        // Scales the header to the screen width with a 1242:863 ratio; multiplying before dividing
        // keeps precision, e.g. sw 1080 gives 1080*863/1242 = 750 after integer division. If
        // Globalvalue.sw is still 0 the header has zero size.
        ViewGroup.LayoutParams p1=part1.getLayoutParams();
        p1.width=Globalvalue.sw;
        p1.height=Globalvalue.sw*863/1242;
        part1.setLayoutParams(p1);
        parent=(RelativeLayout)findViewById(R.id.parent);
        parent.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					closeKeyboard(username);
					closeKeyboard(userpassword);
				}
				// Returning false lets the touch go on to other handling, so hiding the keyboard
				// on ACTION_DOWN does not consume taps.
				return false;
			}
           
        });
       forgetpassworld.setOnClickListener(new View.OnClickListener(){
           @Override
           public void onClick(View v) {
        	   // Mode 1 is stored before the jump; register stores 0 for the same screen.
        	   Globalvalue.verify=1;
               UIHelper.jump(Login.this, Verify.class, true);
           }
       });
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Globalvalue.verify=0;
              UIHelper.jump(Login.this,Verify.class, true);
              // Register also ends Login here; the forgot-password path does not call finish
              // itself.
              finish();
            }
        });
        loginin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				try {
					signIn();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
            }
        });
    }
	/**
	 * Sends the mobile and password exactly as typed, without trimming; the outcome arrives only
	 * through the callback below.
	 */
	private void signIn() throws NoSuchAlgorithmException{
			if(checkNetwork()){
				FinalHttp http = new FinalHttp();
				AjaxParams params = new AjaxParams();
				params.put("mobile",username.getText().toString());
				params.put("password", userpassword.getText().toString());
				http.post(Constant.USER_LOGIN_URL, params, new AjaxCallBack<String>() {
					@Override
					protected void onStart() {
						CustomToast.makeToast(mContext, "正在登陆");
					}

					@Override
					protected void onSuccess(String t) {
						// An empty body is ignored with no message to the user.
						if(!TextUtils.isEmpty(t)){
							// Every occurrence of the text null becomes an empty string literal
							// before parsing, so a field such as "trueName":null turns into
							// "trueName":"" and reads as empty rather than null.
							String s = t.replace("null", "\"\"");
							Gson gson = new Gson();
							MemberBean memberBean = gson.fromJson(s,MemberBean.class);
							if(memberBean!=null){
								if (memberBean != null&& memberBean.getResult().isSuccess() == 1) {
									CustomToast.makeToast(mContext, "登陆成功");
									SharePreference.putMobile(mContext, username.getText().toString());
									SharePreference.putPassword(mContext, userpassword.getText().toString());
									String memberName = memberBean.getmember().getTrueName();
									// A blank true name falls back to the mobile number as the
									// stored member name.
									if(TextUtils.isEmpty(memberName)){
										memberName = username.getText().toString();
					                }
									SharePreference.putMemberName(mContext, memberName);
									SharePreference.putMobile(mContext, username.getText().toString());
									SharePreference.putMemberID(mContext, memberBean.getmember().getMemberID());
									MusicApplication.memberID = memberBean.getmember().getMemberID();
									// The bindMobile set here is the number Feedback sends when it
									// loads and posts messages.
									MusicApplication.bindMobile = username.getText().toString();
									try {
										MusicApplication.dbUtils.save(memberBean.getmember());
									} catch (DbException e) {
										e.printStackTrace();
									}
									Globalvalue.user_token = memberBean.getmember().getUserToken();
									// The alias is read back from preferences, so it depends on
									// putMemberID above having run; hyphens become underscores,
									// e.g. a-b-c becomes a_b_c. Tags are null and the outcome
									// comes to gotResult.
									String tempst=SharePreference.getMemberID(mContext).replaceAll("-", "_");
									JPushInterface.setAliasAndTags(mContext, tempst,null,Login.this);
									// Builder id 17 is registered with the style that
									// setStyleBasic builds.
									setStyleBasic(17);
									Intent intent = new Intent(mContext,MainFragment.class);
									startActivity(intent);
									finish();
								}else{
									// A failed result shows the server's error message after the
									// failure text.
									CustomToast.showLongText(mContext, "登陆失败"+memberBean.getResult().getErrorMsg());
								}
							}
						}
					}

					@Override
					protected void onFailure(Throwable t, int errorNo, String strMsg) {
						t.printStackTrace();
						CustomToast.showLongText(mContext, "登陆失败");
					}
				});
			}else{
				CustomToast.netEnable(mContext);
			}
		}
    @Override
	public void gotResult(int code, String alias, Set<String> tags) {
		String logs ;
		switch (code) {
		case 0:
			logs = "Set tag and alias success, alias = " + alias
					+ "; tags = " + tags;
			Log.i("JPush", logs);
			break;
		default:
			logs = "Failed with errorCode = " + code + " alias = " + alias
					+ "; tags = " + tags;
			Log.e("JPush", logs);
		}
	}
    /**
     * Registers a notification style under builderId: launcher icon, dismissed when tapped,
     * default sound.
     */
    private void setStyleBasic(int builderId) {
		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(mContext);
		builder.statusBarDrawable = R.drawable.ic_launcher; 
		builder.notificationFlags = Notification.FLAG_AUTO_CANCEL; // 设置为点击后自动消失
		builder.notificationDefaults = Notification.DEFAULT_SOUND; // 设置为铃声
		JPushInterface.setPushNotificationBuilder(builderId, builder);
	}
}
