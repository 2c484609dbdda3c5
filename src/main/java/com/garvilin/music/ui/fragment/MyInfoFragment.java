/*
 * Shows the signed-in member's profile and settings screen. It binds the views, links the menu
 * rows to other screens, and fills in the name and avatar from the member record stored locally.
 * Member data takes this path: a POST to the member-info endpoint, Gson parsing, replacement of
 * the local Member table, then refreshMemberInfo copies the stored record into the views. A
 * broadcast receiver, registered in onCreateView and removed in onDestroy, starts the same refresh
 * when the member-status extra is true and also updates the model label. The exit button wipes the
 * stored member data and preferences, keeps only the saved mobile number, and returns to Login.
 */
package com.garvilin.music.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garvilin.music.R;
import com.garvilin.music.app.MusicApplication;
import com.garvilin.music.app.SharePreference;
import com.garvilin.music.bean.LeaveMessageEntity;
import com.garvilin.music.bean.Member;
import com.garvilin.music.bean.MemberBean;
import com.garvilin.music.db.sqlite.WhereBuilder;
import com.garvilin.music.exception.DbException;
import com.garvilin.music.network.AjaxCallBack;
import com.garvilin.music.network.AjaxParams;
import com.garvilin.music.network.FinalHttp;
import com.garvilin.music.ui.EditMemberInfoActivity;
import com.garvilin.music.ui.Feedback;
import com.garvilin.music.ui.GuideActivity;
import com.garvilin.music.ui.Login;
import com.garvilin.music.ui.ShowPhotoActivity;
import com.garvilin.music.utils.CommonUtils;
import com.garvilin.music.utils.Constant;
import com.garvilin.music.utils.UIHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class MyInfoFragment extends BaseFragment implements View.OnClickListener {

	private View view;
	private TextView tv_name, tv_model;

	private Button btn_ExitUser;
	private TextView tv_ver;
	private ImageView img_user_photo;
	private ImageLoadingListener animateFirstListener = null;// 头像加载
	// PopupWindow对象
	PopupWindow mPopupWindow = null;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Shared avatar options: the view is cleared before each load so an old image never lingers,
	 * and images are cached on disc. They are scaled exactly to the view and decoded as RGB_565,
	 * which uses 2 bytes per pixel where ARGB_8888 uses 4.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true).cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * One broadcast action carries both the member-status and the model extras, so each extra is
	 * checked on its own.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.garvilin.music.broadcast".equals(intent.getAction())) {
				// The extra defaults to false, so a broadcast without it never starts a network
				// request.
				if(intent.getBooleanExtra(
						"com.garvilin.music.memberstatus", false)){
					refreshMemberInfoByNet();
				}
				String model = intent
						.getStringExtra("com.garvilin.music.model");
				if (model != null) {
					// Every occurrence of "CHW" is removed before display, so a model value of
					// "CHWX1" is shown as "型号：X1".
					model = model.replace("CHW", "");
					tv_model.setText("型号：" + model);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with a null parent, so its root layout params are not resolved
		// against the container.
		view = inflater.inflate(R.layout.fragment_about, null);
		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.garvilin.music.broadcast");
		// The receiver is registered on the host activity, so it must be unregistered in onDestroy
		// or the activity keeps holding it.
		getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
		// init must run before any refresh, because refreshMemberInfo and the receiver write into
		// the views that init looks up.
		init(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreateView.
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void load() {
		// With no member ID the login screen is opened, but the refresh below still runs with the
		// empty ID.
		if (TextUtils.isEmpty(MusicApplication.memberID)) {
			UIHelper.jump(getActivity(), Login.class);
		}
		refreshMemberInfoByNet();
	}
	
	/**
	 * Fetches the record for MusicApplication.memberID. Nothing happens when offline, and
	 * onFailure is empty, so on any failure the views keep what they already showed.
	 */
	private void refreshMemberInfoByNet() {
		if (CommonUtils.checkNetwork(getActivity())) {// 是否有网络
			FinalHttp http = new FinalHttp();
			AjaxParams params = new AjaxParams();
			params.put("ID", MusicApplication.memberID);
			http.post(Constant.GET_MEMBER_INFO, params,
					new AjaxCallBack<String>() {
						@Override
						protected void onStart() {
						}

						@Override
						protected void onSuccess(String t) {
							if (!TextUtils.isEmpty(t)) {
								Gson gson = new Gson();
								MemberBean bean = gson.fromJson(t,
										MemberBean.class);
								// isSuccess returns an int, and only 1 counts as success. Any
								// other value leaves the stored record untouched.
								if (bean != null
										&& bean.getResult().isSuccess() == 1) {
									Member entity = bean.getmember();
									// Dropping the whole Member table before saving leaves exactly
									// one member row, which refreshMemberInfo then finds by
									// memberID. If save throws, the table stays empty and the
									// views are not refreshed.
									try {
										// 清除会员信息表数据
										MusicApplication.dbUtils
												.dropTable(Member.class);
										MusicApplication.dbUtils.save(entity);
										refreshMemberInfo();
									} catch (DbException e) {
										e.printStackTrace();
									}

								}
							}
						}

						@Override
						protected void onFailure(Throwable t, int errorNo,
								String strMsg) {
						}
					});
		}
	}

	/**
	 * Reads the stored member for the current ID and shows the avatar and name. A database error
	 * or a missing row leaves the views unchanged.
	 */
	private void refreshMemberInfo() {
		Member entity = null;
		try {
			entity = MusicApplication.dbUtils.findFirst(Member.class, WhereBuilder.b(
					"memberID", "=", MusicApplication.memberID));
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (entity != null) {
			// 头像
			String url = entity.getPhoto();
			// The photo value goes to the image loader as-is, unlike loadinfo, which prefixes it
			// with BASE_IMG_URL.
			if (url != null && !"".equals(url)) {
				imageLoader.displayImage(url, img_user_photo, options,
						animateFirstListener);
			}
			// Falls back to the bound mobile number when no real name is set; for example, an
			// empty trueName shows bindMobile instead.
			if (!TextUtils.isEmpty(entity.getTrueName())) {
				tv_name.setText(entity.getTrueName());
			} else {
				tv_name.setText(entity.getBindMobile());
			}
		}
	}

	/**
	 * Works like refreshMemberInfo, but loads the avatar from BASE_IMG_URL plus the photo path and
	 * makes a tap on it open ShowPhotoActivity.
	 */
	private void loadinfo(View view) {
		Member entity = null;
		try {
			entity = MusicApplication.dbUtils.findFirst(Member.class, WhereBuilder.b(
					"memberID", "=", MusicApplication.memberID));
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (entity != null) {
			// 头像
			String photoUrl = entity.getPhoto();
			String url = Constant.BASE_IMG_URL + entity.getPhoto();
			if (url != null && !"".equals(url)) {
				img_user_photo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								ShowPhotoActivity.class);
						// The viewer receives the unprefixed photo path, not the full URL that is
						// loaded here.
						intent.putExtra("com.garvilin.music.photourl", photoUrl);
						UIHelper.jump(getActivity(), intent);
					}
				});
				imageLoader.displayImage(url, img_user_photo, options,
						animateFirstListener);
			}
			if (!TextUtils.isEmpty(entity.getTrueName())) {
				tv_name.setText(entity.getTrueName());
			} else {
				tv_name.setText(entity.getBindMobile());
			}
		}
	}

	private void init(View view) {
		img_user_photo = (ImageView) view.findViewById(R.id.img_user_photo);
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		tv_model = (TextView) view.findViewById(R.id.tv_model);
		btn_ExitUser = (Button) view.findViewById(R.id.exit_user);
		tv_ver = (TextView) view.findViewById(R.id.tv_ver);
		tv_ver.setText("android:"
				+ CommonUtils.getVersion(getActivity()));

		view.findViewById(R.id.rl_help).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UIHelper.jump(getActivity(),GuideActivity.class,true);
					}
				});
		view.findViewById(R.id.rl_service).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final Context mContext = getActivity();
						// Each tap builds and shows a new dialog containing the service layout.
						Dialog dialog = new Dialog(mContext,
								R.style.FullHeightDialog);
						dialog.setContentView(R.layout.service);
						dialog.setTitle("售后");
						dialog.show();
					}

				});
		view.findViewById(R.id.rl_feedback).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UIHelper.jump(getActivity(),Feedback.class,true);
					}

				});

		view.findViewById(R.id.rluserinfo).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UIHelper.jump(getActivity(),EditMemberInfoActivity.class,true);
					}
				});

		btn_ExitUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage("确定退出当前账号？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The member and message tables are dropped and the stored version
								// code is set to -1. A DbException skips whatever remains of these
								// steps, but logout still continues below.
								try {
									MusicApplication.dbUtils
											.dropTable(Member.class);
									//清空留言数据
									MusicApplication.dbUtils
											.dropTable(LeaveMessageEntity.class);	
									//清空版本号
									SharePreference.putVersionCode(
											getActivity(), -1);
								} catch (DbException e) {
									e.printStackTrace();
								}
								// The mobile number is read before clear() and written back
								// afterwards, so it survives while every other preference is
								// reset.
								String mobileString = SharePreference
										.getMobile(getActivity());
								SharePreference.clear(getActivity());
								SharePreference.putMobile(getActivity(),mobileString);
								
								Intent i = new Intent(getActivity(),
										Login.class);
								i.putExtra("string", "0");
								UIHelper.jump(getActivity(),i);
								// Finishing the host activity removes the signed-out profile from
								// the back stack.
								getActivity().finish();
							}
						});
				builder.setNeutralButton("取消", null);
				builder.create().show();
			}
		});
	}

	/**
	 * 判断wifi是否可用
	 */
	public boolean isWifiConnected(Context context) {
		// Returns true only when a context is given and Wi-Fi network info exists and reports
		// available. A null context or missing Wi-Fi info gives false.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				return mWiFiNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Sets the update agent to pop up its own dialog and to check on any network, then starts a
	 * check. The listener reacts to the status it reports.
	 */
	private void checkUpdates() {
		// 配置自动更新
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(getActivity());

		// 处理更新检查结果
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				// Any status without a case here, such as 2, shows nothing.
				switch (updateStatus) {
				case 0: // has update

					// On Wi-Fi the library's own update dialog is shown directly; otherwise a
					// prompt about mobile data use appears first.
					if (isWifiConnected(getActivity())) {
						UmengUpdateAgent.showUpdateDialog(getActivity(),
								updateInfo);
					} else {
						new AlertDialog.Builder(getActivity())
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle("当前没有wifi连接,下载将花费流量,是否继续?")
								.setPositiveButton("继续",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

											}
										}).create().show();
					}
					break;
				case 1: // has no update
					Toast.makeText(getActivity(), "当前已是最新版本",
							Toast.LENGTH_SHORT).show();
					break;
				case 3: // time out
					Toast.makeText(getActivity(), "超时", Toast.LENGTH_SHORT)
							.show();
					break;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {

	}

}
