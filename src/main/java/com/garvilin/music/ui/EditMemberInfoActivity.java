package com.garvilin.music.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.garvilin.music.R;
import com.garvilin.music.app.BaseActivity;
import com.garvilin.music.app.MusicApplication;
import com.garvilin.music.bean.Member;
import com.garvilin.music.bean.MemberBean;
import com.garvilin.music.db.sqlite.WhereBuilder;
import com.garvilin.music.exception.DbException;
import com.garvilin.music.network.AjaxCallBack;
import com.garvilin.music.network.AjaxParams;
import com.garvilin.music.network.FinalHttp;
import com.garvilin.music.utils.Constant;
import com.garvilin.music.utils.CustomToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 修改昵称和头像
 */
public class EditMemberInfoActivity extends BaseActivity {
	private ImageView photo;
	private EditText trueName;
	/** 选好的头像文件 */
	private File photoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_member_info);
		photo = (ImageView) findViewById(R.id.edit_photo);
		trueName = (EditText) findViewById(R.id.edit_truename);
		photo.setOnClickListener(this);
		findViewById(R.id.edit_save).setOnClickListener(this);
		findViewById(R.id.edit_back).setOnClickListener(this);
		Member entity = null;
		try {
			entity = MusicApplication.dbUtils.findFirst(Member.class,
					WhereBuilder.b("memberID", "=", MusicApplication.memberID));
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (entity != null) {
			trueName.setText(entity.getTrueName());
			if (!TextUtils.isEmpty(entity.getPhoto())) {
				ImageLoader.getInstance().displayImage(entity.getPhoto(), photo);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.edit_photo:
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, 1);
			break;
		case R.id.edit_save:
			save();
			break;
		case R.id.edit_back:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == 1 && data.getData() != null) {
			String path = getPath(data.getData());
			if (path != null) {
				Intent intent = new Intent(mContext, PhotoPreviewActivity.class);
				intent.putExtra("com.garvilin.music.photopath", path);
				startActivityForResult(intent, 2);
			}
		} else if (requestCode == 2 && data.getBooleanExtra("com.garvilin.music.affirm", false)) {
			String path = data.getStringExtra("com.garvilin.music.issuebitmapurl");
			if (path != null) {
				photoFile = new File(path);
				photo.setImageBitmap(BitmapFactory.decodeFile(path));
			}
		}
	}

	/** 相册返回的Uri转成文件路径 */
	private String getPath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}

	private void save() {
		if (!checkNetwork()) {
			CustomToast.netEnable(mContext);
			return;
		}
		AjaxParams params = new AjaxParams();
		params.put("ID", MusicApplication.memberID);
		params.put("trueName", trueName.getText().toString());
		if (photoFile != null) {
			try {
				params.put("photo", photoFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		new FinalHttp().post(Constant.EDIT_MEMBER_INFO, params, new AjaxCallBack<String>() {
			@Override
			protected void onStart() {
			}

			@Override
			protected void onSuccess(String t) {
				if (TextUtils.isEmpty(t)) {
					return;
				}
				MemberBean bean = new Gson().fromJson(t, MemberBean.class);
				if (bean != null && bean.getResult().isSuccess() == 1) {
					try {
						MusicApplication.dbUtils.dropTable(Member.class);
						MusicApplication.dbUtils.save(bean.getmember());
					} catch (DbException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent("com.garvilin.music.broadcast");
					intent.putExtra("com.garvilin.music.memberstatus", true);
					sendBroadcast(intent);
					CustomToast.makeToast(mContext, "保存成功");
					finish();
				} else if (bean != null) {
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
