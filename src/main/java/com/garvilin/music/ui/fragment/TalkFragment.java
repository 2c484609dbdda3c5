/*
 * Shows the device's track list and transport controls, driven by hex-encoded strings carried on
 * the app broadcast. The receiver appends track-list chunks to currentMusicStr, and it parses
 * status strings into the current index and play state, which RefreshListView draws on the visible
 * rows. load starts a 10-second timer that checks every 500 ms and builds the list at least one
 * second after MusicApplication.lastReportListTime. Buttons and row taps send commands through
 * MusicApplication.sendMessage; previous, play and next only do so when musicMode is 3.
 */
package com.garvilin.music.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvilin.music.R;
import com.garvilin.music.adapter.MusicListAdapter;
import com.garvilin.music.app.MusicApplication;
import com.garvilin.music.utils.CommonUtils;
import com.garvilin.music.utils.Constant;
import com.garvilin.music.view.GifView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TalkFragment extends BaseFragment implements View.OnClickListener{

	private ImageView preButton = null, nextButton = null, playButton = null;
	
	/**
	 * Raw hex of every track-list chunk received. showMusicList splits it; nothing here resets it,
	 * so later chunks keep being appended.
	 */
	String currentMusicStr = "";
	ListView listViewMusic = null;
	TextView localMusicTitle = null;
	TextView label_alertLoading = null;
	
	/**
	 * Stays at -1 until a status has been parsed, and onScroll skips highlighting while it is
	 * negative.
	 */
	int currentMusicIndex = -1;
	int playMode = 0;

	CountDownTimer timer = null;
	ImageView recycleImage = null;
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String musicList = intent
					.getStringExtra("com.garvilin.music.musiclist");
			if (musicList != null) {
				// Chunks are appended in arrival order, so a list sent across several broadcasts
				// is joined into one string.
				currentMusicStr += musicList;
			}
			
			String csmu = intent.getStringExtra("com.garvilin.music.csmu");
			// A status needs at least 18 hex characters. Characters 0-3 hold the index and 16-17
			// the play state; for example, "000A" plus 12 more characters plus "01" gives index 10
			// and state 1.
			if (csmu != null && csmu.length() >= 18) {
				int currentIndex;
				int iIsTFPlay;
				try {
					currentIndex = Integer.parseInt(csmu.substring(0, 4), 16);// 获取当前索引
					iIsTFPlay = Integer.parseInt(csmu.substring(16, 18), 16);// 获取播放状态
				} catch (NumberFormatException e) {
					// Malformed hex drops the whole update, keeping the previous index and state.
					return;
				}

				currentMusicIndex = currentIndex;
				playMode = iIsTFPlay;
				
				RefreshListView(currentIndex, iIsTFPlay);
				
				// Any positive state counts as playing and shows the pause icon; 0 or below shows
				// the play icon.
				if (iIsTFPlay > 0) {
					MusicApplication.isTFPlay = true;
					playButton.setImageResource(R.drawable.tb_pause);
				} else {
					MusicApplication.isTFPlay = false;
					playButton.setImageResource(R.drawable.tb_play);
				}
			}
			
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_talk, null);
		
		label_alertLoading = (TextView) view.findViewById(R.id.label_alertLoading);
		
		recycleImage = (ImageView) view.findViewById(R.id.imagerecycle);
		preButton = (ImageView) view.findViewById(R.id.imgpre);
		
		playButton = (ImageView) view.findViewById(R.id.imgplay);
		
		nextButton = (ImageView) view.findViewById(R.id.imgnext);
		
		recycleImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon, command and toast are chosen from the current recycleMode, which is
				// only read here. Values other than 0, 1 and 2 do nothing.
				if (MusicApplication.recycleMode == 0) {
					recycleImage.setImageResource(R.drawable.repeat);
					MusicApplication.sendMessage(Constant.ATLOAL);
					Toast.makeText(getActivity(), "顺序循环", 5).show();
				}
				if (MusicApplication.recycleMode == 1) {
					recycleImage.setImageResource(R.drawable.random);
					MusicApplication.sendMessage(Constant.ATLOSI);
					Toast.makeText(getActivity(), "单曲循环", 5).show();
				}
				if (MusicApplication.recycleMode == 2) {
					recycleImage.setImageResource(R.drawable.recycle);
					MusicApplication.sendMessage(Constant.ATLORA);
					Toast.makeText(getActivity(), "随机播放", 5).show();
				}
			}
		});
		
		// Checks every 500 ms for up to 10 s. If the condition never holds, no list is shown,
		// because onFinish does nothing.
		timer = new CountDownTimer(10000, 500) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Requires chunk data and at least 1000 ms since lastReportListTime; for example,
				// a last report at t=2000 ms allows display from t=3000 ms. Cancelling the timer
				// after the first display stops the list from being rebuilt on later ticks.
				if (MusicApplication.lastReportListTime !=null && new Date().getTime()- MusicApplication.lastReportListTime.getTime() >= 1000 && currentMusicStr != "") {
					showMusicList();
					timer.cancel();
				}
			}

			@Override
			public void onFinish() {

			}
		};
		
		preButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are ignored unless musicMode is 3; the same check guards the play and next
				// buttons.
				if (MusicApplication.musicMode == 3) {
					MusicApplication.sendMessage(Constant.ATPre);
				}
			}
		});
		
		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MusicApplication.musicMode == 3) {
					MusicApplication.sendMessage(Constant.ATPlay);
				}
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MusicApplication.musicMode == 3) {
					MusicApplication.sendMessage(Constant.ATNext);
				}
			}
		});
		
		listViewMusic = (ListView) view.findViewById(R.id.lv_music);
		listViewMusic.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Rows are recycled while scrolling, so the highlight is reapplied on every scroll
				// callback to keep the playing marker on the matching row.
				if (currentMusicIndex >= 0) {
					RefreshListView(currentMusicIndex,playMode);
				}			
			}
		});  
		
		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.garvilin.music.broadcast");
		// Registered on the host activity and unregistered in onDestroy.
		getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
		return view;
	}
	
	/**
	 * 显示歌曲列表
	 */
	protected void showMusicList() {
		label_alertLoading.setVisibility(View.GONE);
		List<String> listMp3 = new ArrayList<String>();
		// Element 0 is whatever precedes the first marker, so parsing starts at index 1.
		String[] arrMusicNameHex = currentMusicStr.split("99995300");
		for (int i = 1; i < arrMusicNameHex.length; i++) {
			if (arrMusicNameHex[i].length() < 4) {
				continue;
			}
			int nameLength;
			int charsetMode;
			try {
				// Each record starts with two hex bytes: the name length in bytes, then the
				// charset mode. For example, "0501…" gives length 5 and mode 1, so the first 10
				// hex characters of the name are used.
				nameLength = Integer.parseInt(arrMusicNameHex[i].substring(0, 2), 16);// 获取歌名长度
				charsetMode = Integer.parseInt(arrMusicNameHex[i].substring(2, 4), 16);// 获取编码模式
			} catch (NumberFormatException e) {
				continue;
			}
			// Two characters with a leading minus, such as "-1", parse as a negative length and
			// are skipped.
			if (nameLength < 0) {
				continue;
			}
			
			//去除特殊标记
			arrMusicNameHex[i] = arrMusicNameHex[i].replace("99995301", "");
			arrMusicNameHex[i] = arrMusicNameHex[i].replace("99995302", "");
			arrMusicNameHex[i] = arrMusicNameHex[i].replace("99995303", "");
			arrMusicNameHex[i] = arrMusicNameHex[i].replace("99995304", "");
			
			if (arrMusicNameHex[i].length() < 4) {
				continue;
			}
			String musicNameHex = arrMusicNameHex[i].substring(4);
			// Hex beyond nameLength bytes (two characters per byte) is cut off; a shorter name is
			// kept whole.
			if (musicNameHex.length() > nameLength*2) {
				musicNameHex = musicNameHex.substring(0, nameLength*2);
			}
			String musicName;
			// Mode 1 decodes through hexToStringGBK, and every other mode uses decodeHexStrToGBK.
			if (charsetMode == 1) {
				musicName = CommonUtils.hexToStringGBK(musicNameHex, true);// 转换成gbk编码文本
			} else {
				musicName = CommonUtils.decodeHexStrToGBK(musicNameHex);
			}
			listMp3.add(musicName);
		}

		// Each call sets a new adapter, replacing any list shown before.
		MusicListAdapter adapter = new MusicListAdapter(getActivity(),0, listMp3);
		listViewMusic.setAdapter(adapter);
		listViewMusic.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position goes in the fourth slot of a four-element array sent with an
				// empty string; the other slots stay 0.
				int[] is = new int[4];
                is[3] = position;
				MusicApplication.sendMessage("", is);// 发送播放文件列表中指定索引的文件
			}
		});  
		
	}

	/**
	 * 刷新listview播放暂停状态
	 */
	protected void RefreshListView(int fileIndex,int playStatus) {
		// Only the child views currently laid out are walked; other rows are handled on a later
		// scroll. Each row's musicindex text must hold an integer, because it is parsed to compare
		// with fileIndex.
		for (int i = 0; i < listViewMusic.getChildCount(); i++) {
			View viewChild = listViewMusic.getChildAt(i);
			GifView bofanggif = (GifView) viewChild.findViewById(R.id.bofanggif);
			TextView tvMusicIndex =(TextView) viewChild.findViewById(R.id.musicindex);
			
			int musicIndex = Integer.parseInt(tvMusicIndex.getText().toString());
			if (fileIndex == musicIndex) {
				bofanggif.setVisibility(View.VISIBLE);
				tvMusicIndex.setVisibility(View.GONE);
				// A state other than 0 or 1 shows the gif without changing whether it is paused.
				if (playStatus == 1) {
					bofanggif.setPaused(false);
				} else if(playStatus == 0) {
					bofanggif.setPaused(true);
				}
			} else {
				bofanggif.setVisibility(View.GONE);
				tvMusicIndex.setVisibility(View.VISIBLE);
			}			
		}
	}
	
	@Override
	public void load() {
		// The timer is created in onCreateView, so load must be called after the view exists.
		timer.start();		
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onDestroy() {
		// Unregisters before super.onDestroy, matching the registration in onCreateView.
		getActivity().unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
}
