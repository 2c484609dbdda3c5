/*
 * Shows the feedback messages posted under MusicApplication.bindMobile and lets the user post a
 * new one. loadData fetches the list from the server, replaces the LeaveMessageEntity table with
 * it and hands it to refLeaveMsgList, which rebuilds the adapter and sends a broadcast.
 * addLeaveMsg posts a message and calls loadData again on success. A pull-to-refresh, a push
 * broadcast of type 2 and a result for request code 102 each reload the list, the last one from
 * the local table instead of the server. The receiver registered in onCreate is released in
 * onDestroy.
 */
package com.garvilin.music.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garvilin.music.R;
import com.garvilin.music.adapter.MsgListAdapter;
import com.garvilin.music.app.MusicApplication;
import com.garvilin.music.bean.LeaveMessageEntity;
import com.garvilin.music.bean.LeaveMsgBean;
import com.garvilin.music.bean.LeaveMsgListBean;
import com.garvilin.music.exception.DbException;
import com.garvilin.music.network.AjaxCallBack;
import com.garvilin.music.network.AjaxParams;
import com.garvilin.music.network.FinalHttp;
import com.garvilin.music.utils.Constant;
import com.garvilin.music.utils.CustomToast;
import com.garvilin.music.view.RefreshableView;
import com.garvilin.music.view.ScrowllListView;

import java.util.ArrayList;

public class Feedback extends Activity {
	private EditText leave_msg_edit;
	private ScrowllListView msg_list;
	private MsgListAdapter adapter;
	/**
	 * 服务器返回的留言列表
	 */
	public ArrayList<LeaveMessageEntity> leaveMsgList;
	/**
	 * tool_right becomes the send button in init; txt_empty carries the empty-list message.
	 */
	private TextView tool_right, txt_empty, tool_center;
	/**
	 * 刷新控件
	 */
	private RefreshableView refreshableView;
	/**
	 * 进度条
	 */
	private RelativeLayout progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		msg_list = (ScrowllListView) findViewById(R.id.msg_list);
		tool_center = (TextView) findViewById(R.id.tool_center);
		tool_right = (TextView) findViewById(R.id.tool_right);
		progress = (RelativeLayout) findViewById(R.id.progress);
		leave_msg_edit = (EditText) findViewById(R.id.leave_msg_edit);
		txt_empty = (TextView) findViewById(R.id.txt_empty);
		findViewById(R.id.tool_left).setVisibility(View.GONE);
		refreshableView = (RefreshableView) findViewById(R.id.refreshable_leavemsg_view);
		refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			@Override
			public void onRefresh() {
				try {
					loadData();
					// After loadData returns, the pause holds the refresh state for three seconds
					// before finishRefreshing closes it; an interrupted pause is only logged and
					// the refresh still finishes.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				refreshableView.finishRefreshing();
			}
		}, 0);
		init();
		loadData();
		// The receiver is registered after the first load, so only later pushes trigger a reload;
		// onDestroy pairs this with unregisterReceiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.garvilin.music.push");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * Input is trimmed before the check, so a message of only spaces is rejected with a toast and
	 * never reaches addLeaveMsg.
	 */
	private void init() {
		tool_right.setVisibility(View.VISIBLE);
		tool_center.setText("反馈");
		tool_right.setBackgroundResource(R.drawable.zhuangfa);
		tool_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msgContent = leave_msg_edit.getText().toString().trim();
				if (TextUtils.isEmpty(msgContent)) {
					CustomToast.showShortText(Feedback.this, "你还没有填写留言");
				} else {
					addLeaveMsg(msgContent);
				}

			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Reloads from the server only when the push type extra is 2; an intent without that extra
	 * reads as -1 and is ignored, as is any other type.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int pushType = intent.getIntExtra("com.garvilin.mini2s.pushtype", -1);
			if (pushType == 2) {
				System.out.println("重新刷新");
				loadData();
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 102 rebuilds the list from the local LeaveMessageEntity table that loadData
		// last wrote, without a network call.
		if (requestCode == 102) {
			ArrayList<LeaveMessageEntity> leaveMsgList = null;
			try {
				leaveMsgList = (ArrayList<LeaveMessageEntity>) MusicApplication.dbUtils
						.findAll(LeaveMessageEntity.class);
			} catch (DbException e) {
				e.printStackTrace();
			}
			refLeaveMsgList(leaveMsgList);
		}

	}

	/**
	 * Without a network this only shows a toast; otherwise it posts the bound mobile number to
	 * GET_MSG_LIST and handles the reply in the callback.
	 */
	private void loadData() {
		if (checkNetwork()) {
			FinalHttp http = new FinalHttp();
			AjaxParams params = new AjaxParams();
			params.put("mobile", MusicApplication.bindMobile);
			System.out.println(FinalHttp.getUrlWithQueryString(Constant.GET_MSG_LIST,
					params));
			http.post(Constant.GET_MSG_LIST, params, new AjaxCallBack<String>() {
				@Override
				protected void onStart() {
					progress.setVisibility(View.VISIBLE);
				}

				@Override
				protected void onSuccess(String t) {
					Gson g = new Gson();
					LeaveMsgListBean bean = g.fromJson(t, LeaveMsgListBean.class);
					// Only a parsed reply whose result flag equals 1 changes anything; any other
					// reply leaves the list and the cache as they were.
					if (bean != null && bean.getResult().isSuccess() == 1) {
						leaveMsgList = bean.getLeaveMsgList();
						if (leaveMsgList != null&&leaveMsgList.size()>0) {
							// The table is dropped before saveAll so old rows do not remain beside
							// the new server list; an empty reply keeps the previous cache.
							try {
								MusicApplication.dbUtils
										.dropTable(LeaveMessageEntity.class);
								MusicApplication.dbUtils.saveAll(leaveMsgList);
							} catch (DbException e) {
								e.printStackTrace();
							}
							refLeaveMsgList(leaveMsgList);
						} else  {
							txt_empty.setVisibility(View.VISIBLE);
							txt_empty.setText("你还没有留言");
						}
					}
					// The progress view is hidden on every parsed reply, whether or not the flag
					// was 1.
					progress.setVisibility(View.GONE);

				}

				@Override
				protected void onFailure(Throwable t, int errorNo, String strMsg) {
					progress.setVisibility(View.GONE);
					CustomToast.netDisable(Feedback.this);

				}
			});
		} else {
			CustomToast.netEnable(Feedback.this);
		}
	}

	/**
	 * Builds a fresh MsgListAdapter for the given list on each call instead of updating the old
	 * one, then announces the count through the com.garvilin.music.broadcast action for other
	 * receivers.
	 */
	public void refLeaveMsgList(
			ArrayList<LeaveMessageEntity> leaveMsgList) {
		adapter = new MsgListAdapter(Feedback.this, leaveMsgList);
		msg_list.setAdapter(adapter);
		int count = 0;
		for (LeaveMessageEntity entity : leaveMsgList) {
		}
		Intent mIntent = new Intent("com.garvilin.music.broadcast");
		mIntent.putExtra("com.garvilin.music.msgcount", count);
		sendBroadcast(mIntent);
		System.out.println("发送广播  :" + count);
	}

	/**
	 * Reports only whether an active network is present and marked available; it does not check
	 * that the server answers, so requests can still end in onFailure.
	 */
	private boolean checkNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null || !info.isAvailable()) {
			return false;
		}
		return true;
	}
	/**
	 * Sends the message with the bound mobile number and a fixed feedback type; on a flag of 1 it
	 * clears the input and closes the keyboard, then calls loadData so the new message appears as
	 * the server lists it.
	 */
	private void addLeaveMsg(final String msgContent) {
		if(checkNetwork()){
			FinalHttp http = new FinalHttp();
			AjaxParams params = new AjaxParams();
			params.put("mobile", MusicApplication.bindMobile);
			params.put("FeedbackType", "产品");
			params.put("cont", msgContent);
			http.post(Constant.ADD_LEAVE_MSG, params, new AjaxCallBack<String>() {
				
				@Override
				protected void onStart() {
				}

				@Override
				protected void onSuccess(String t) {
					System.out.println(t);
					Gson gson = new Gson();
					LeaveMsgBean msgBean = gson.fromJson(t, LeaveMsgBean.class);
					if (msgBean != null && msgBean.getResult().isSuccess()==1) {
						leave_msg_edit.setText("");
						closeKeyboard(leave_msg_edit);
						CustomToast.makeToast(Feedback.this, "留言成功");
						txt_empty.setVisibility(View.GONE);
						loadData();
					}else{
						CustomToast.makeToast(Feedback.this, "服务繁忙，稍后重试");
					}
				}
				@Override
				protected void onFailure(Throwable t, int errorNo, String strMsg) {
					t.printStackTrace();
					CustomToast.makeToast(Feedback.this, "服务繁忙，稍后重试");
				}
			});
		}else{
			CustomToast.showShortText(this, "请检查网络");
		}

	}
	/**
	 * Hides the soft keyboard attached to the field's window; a null field is ignored.
	 */
	public void closeKeyboard(EditText editText) {
		if (editText != null) {
			InputMethodManager im = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	
}
