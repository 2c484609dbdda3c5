/*
 * Shows seven image-and-label pairs, each tied to one web address, and opens the chosen address in
 * the Webview activity. onCreateView inflates the layout, looks up all fourteen views and
 * registers this fragment as their only click listener. onClick maps either view of a pair to the
 * same URL constant and starts the activity with that address in its extras. The lazy-load hook
 * from BaseFragment is left as inherited.
 */
package com.garvilin.music.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvilin.music.R;
import com.garvilin.music.ui.Webview;
import com.garvilin.music.utils.Constant;

import java.io.File;
import java.util.ArrayList;

/**
 * 云音乐
 */
public class CloudMusicFragment extends BaseFragment implements View.OnClickListener{
	ImageView imageDuomi,imageBaiDu, imageQQ, imageXimalaya, imageKuwo,
			imageKugo, imageXiami;
	TextView tvDuomi,tvBaiDu, tvQQ, tvXimalaya, tvKuwo,
	tvKugo, tvXiami;
	ArrayList<File> listMusic = null;// 音乐的数量
	ArrayList<File> listMusicPath = null;// 音乐的路径
	String musicPathString = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means the layout root's own layout parameters are dropped,
		// and the view is not attached here.
		View view = inflater.inflate(R.layout.fragment_cloudmusic, null);

		// 获取控件
		imageDuomi = (ImageView) view.findViewById(R.id.imageDuomiMusic);
		imageBaiDu = (ImageView) view.findViewById(R.id.imageBaiduMusic);
		imageQQ = (ImageView) view.findViewById(R.id.imageQQMusic);
		imageXimalaya = (ImageView) view.findViewById(R.id.imageximalaya);
		imageKuwo = (ImageView) view.findViewById(R.id.imageKuwo);
		imageKugo = (ImageView) view.findViewById(R.id.imagekugo);
		imageXiami = (ImageView) view.findViewById(R.id.imageXiami);
		
		tvDuomi = (TextView)view.findViewById(R.id.tvDuomi);
		tvBaiDu = (TextView) view.findViewById(R.id.tvMBaidu);
		tvQQ = (TextView) view.findViewById(R.id.tvQQ);
		tvXimalaya = (TextView) view.findViewById(R.id.tvXimalaya);
		tvKuwo = (TextView) view.findViewById(R.id.tvKuwo);
		tvKugo = (TextView) view.findViewById(R.id.tvKugo);
		tvXiami = (TextView) view.findViewById(R.id.tvXiami);
		
		
		
		// 注册点击事件
		imageDuomi.setOnClickListener(this);
		imageBaiDu.setOnClickListener(this);
		imageQQ.setOnClickListener(this);
		imageXimalaya.setOnClickListener(this);
		imageKuwo.setOnClickListener(this);
		imageKugo.setOnClickListener(this);
		imageXiami.setOnClickListener(this);
		
		tvDuomi.setOnClickListener(this);
		tvBaiDu.setOnClickListener(this);
		tvQQ.setOnClickListener(this);
		tvXimalaya.setOnClickListener(this);
		tvKuwo.setOnClickListener(this);
		tvKugo.setOnClickListener(this);
		tvXiami.setOnClickListener(this);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onClick(View v) {
		// Stays empty when the clicked id matches no case, which skips the launch below.
		String url = "";
		switch (v.getId()) {
		// Each two-case group falls through to one constant, so tapping either the icon or its
		// caption opens the same page.
		case R.id.imageQQMusic:
		case R.id.tvQQ:
			url = Constant.QQMusicURL;
			break;
		case R.id.imageDuomiMusic:
		case R.id.tvDuomi:
			url = Constant.DuomiMusicURL;
			break;
		case R.id.imageBaiduMusic:
		case R.id.tvMBaidu:
			url = Constant.BaiduMusicURL;
			break;
		case R.id.imageKuwo:
		case R.id.tvKuwo:
			url = Constant.KuwoMusicURL;
			break;
		case R.id.imageximalaya:
		case R.id.tvXimalaya:
			url = Constant.XimalayaMusicURL;
			break;
		case R.id.imagekugo:
		case R.id.tvKugo:
			url = Constant.KugoMusicURL;
			break;
		case R.id.imageXiami:
		case R.id.tvXiami:
			url = Constant.XiamiMusicURL;
			break;
		}
		// Only a matched id reaches this point; the address is passed in the extras under the key
		// linkurl.
		if (!url.equals("")) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), Webview.class);
			Bundle bundle = new Bundle();
			bundle.putString("linkurl", url);
			intent.putExtras(bundle);
			startActivity(intent);
		}

	}
}
