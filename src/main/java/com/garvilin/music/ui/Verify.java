/*
 * Runs the two-step SMS flow for registering (Globalvalue.verify == 0) or resetting a password
 * (1). One button asks the backend to send a code to the typed mobile; the other submits mobile,
 * code and new password to the URL the flag selects. Both requests share the network check and the
 * mobile parameter built at the top of onClick. A successful submit stores the mobile in
 * preferences, opens Login and closes this screen, while any failure only shows a toast and leaves
 * the screen open.
 */
package com.garvilin.music.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garvilin.music.R;
import com.garvilin.music.app.BaseActivity;
import com.garvilin.music.app.SharePreference;
import com.garvilin.music.bean.MemberBean;
import com.garvilin.music.network.AjaxCallBack;
import com.garvilin.music.network.AjaxParams;
import com.garvilin.music.network.FinalHttp;
import com.garvilin.music.utils.Constant;
import com.garvilin.music.utils.CustomToast;
import com.garvilin.music.utils.UIHelper;

/**
 * 注册(Globalvalue.verify 0) / 找回密码(1)
 */
public class Verify extends BaseActivity {
	EditText mobile, code, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.verify);
		mobile = (EditText) findViewById(R.id.verify_mobile);
		code = (EditText) findViewById(R.id.verify_code);
		password = (EditText) findViewById(R.id.verify_password);
		((TextView) findViewById(R.id.verify_title)).setText(Globalvalue.verify == 0 ? "注册" : "找回密码");
		findViewById(R.id.verify_getcode).setOnClickListener(this);
		findViewById(R.id.verify_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Without a network, neither button sends a request.
		if (!checkNetwork()) {
			CustomToast.netEnable(mContext);
			return;
		}
		// This is captured as final so the submit callback stores exactly the mobile that was
		// sent, even if the field is edited while the request is running.
		final String m = mobile.getText().toString();
		AjaxParams params = new AjaxParams();
		params.put("mobile", m);
		if (v.getId() == R.id.verify_getcode) {
			new FinalHttp().post(Constant.GET_VERIFY_CODE, params, new AjaxCallBack<String>() {
				@Override
				protected void onStart() {
				}

				@Override
				protected void onSuccess(String t) {
					MemberBean bean = parse(t);
					// A null bean means the response body was empty, and in that case nothing is
					// shown.
					if (bean != null && bean.getResult().isSuccess() == 1) {
						CustomToast.makeToast(mContext, "验证码已发送");
					} else if (bean != null) {
						CustomToast.showLongText(mContext, bean.getResult().getErrorMsg());
					}
				}

				@Override
				protected void onFailure(Throwable t, int errorNo, String strMsg) {
					CustomToast.netDisable(mContext);
				}
			});
		} else if (v.getId() == R.id.verify_submit) {
			params.put("code", code.getText().toString());
			params.put("password", password.getText().toString());
			String url = Globalvalue.verify == 0 ? Constant.REGISTER_URL : Constant.RESET_PASSWORD_URL;
			new FinalHttp().post(url, params, new AjaxCallBack<String>() {
				@Override
				protected void onStart() {
				}

				@Override
				protected void onSuccess(String t) {
					MemberBean bean = parse(t);
					if (bean == null) {
						return;
					}
					if (bean.getResult().isSuccess() == 1) {
						// The mobile is saved before the jump so the Login screen that follows can
						// show it.
						SharePreference.putMobile(mContext, m);
						CustomToast.makeToast(mContext, Globalvalue.verify == 0 ? "注册成功" : "密码已重置");
						UIHelper.jump(Verify.this, Login.class);
						finish();
					} else {
						CustomToast.showLongText(mContext, bean.getResult().getErrorMsg());
					}
				}

				@Override
				protected void onFailure(Throwable t, int errorNo, String strMsg) {
					CustomToast.netDisable(mContext);
				}
			});
		}
	}

	/**
	 * Returns null for a null or empty body instead of handing it to Gson.
	 */
	private MemberBean parse(String t) {
		if (TextUtils.isEmpty(t)) {
			return null;
		}
		return new Gson().fromJson(t, MemberBean.class);
	}
}
