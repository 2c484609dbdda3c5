package com.garvilin.music.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garvilin.music.utils.CommonUtils;

public class BaseActivity extends Activity implements View.OnClickListener {
	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	@Override
	public void onClick(View v) {
	}

	protected void closeKeyboard(EditText editText) {
		if (editText != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	protected boolean checkNetwork() {
		return CommonUtils.checkNetwork(this);
	}
}
