/*
 * Shows the shared song list from MusicApplication, marks the row of the current song, and passes
 * taps, mode changes and broadcast commands to MusicApplication's static player. onCreateView sets
 * everything up: it fills the list, installs the shared MediaPlayer's completion and prepared
 * listeners, and registers a receiver that onDestroy unregisters. When a song is prepared, a
 * broadcast carries a playing flag that the receiver stores in iMp3Play. RefreshListView uses that
 * flag to start or pause the animated marker on the current row.
 */
package com.garvilin.music.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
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
import com.garvilin.music.adapter.FileListAdapter;
import com.garvilin.music.app.MusicApplication;
import com.garvilin.music.view.GifView;

import java.io.File;
import java.util.ArrayList;

public class LocalMusicFragment extends BaseFragment implements View.OnClickListener {
	ArrayList<File> listMusic = null;
	ArrayList<File> listMusicPath = null;
	String musicPathString = "";
	ImageView recycleImage = null;
	ListView list = null;
	int currentFilePosition = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_localmusic, null);

		// The adapter and every index lookup below use this shared list itself, not a copy.
		listMusic = (ArrayList<File>) MusicApplication.listMusic; // 歌曲列表
		TextView localMusicTitle = (TextView) view
				.findViewById(R.id.label_localmusictitle);
		localMusicTitle.setText("播放列表" + "(" + listMusic.size() + ")");
		list = (ListView) view.findViewById(R.id.lv_localmusic);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Only on-screen rows exist as child views, so each scroll re-marks them using the
				// last playing flag received.
				RefreshListView(iMp3Play);
			}

		});
		FileListAdapter adapter = new FileListAdapter(getActivity(), 0, listMusic);

		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the song that is playing pauses it; the match uses reference identity
				// with the list entry.
				if(MusicApplication.isMPPlay && MusicApplication.mCurrentFile == listMusic.get(position)) {
					MusicApplication.Pause();
				} else {
					// -1 means no current file; indexOf also gives -1 for a file not in the list,
					// so neither case equals a row position and both load the tapped file.
					int fileIndex = -1;
					if (MusicApplication.mCurrentFile != null)
						fileIndex = listMusic.indexOf(MusicApplication.mCurrentFile);
					
					// The tapped song is current but not playing, so it resumes without being
					// reloaded.
					if (fileIndex == position)
						MusicApplication.StartPlay();
					else {
						MusicApplication.play(listMusic.get(position));
						MusicApplication.StartPlay();
					}
						
					// The flag is set after either branch, so the next tap on this row takes the
					// pause path.
					MusicApplication.isMPPlay = true;
					
					if(MusicApplication.mCurrentFile != null)
					((MainFragment)getActivity()).setTitle(MusicApplication.mCurrentFile.getName());
				}
				
				
			}

		});
		recycleImage = (ImageView) view.findViewById(R.id.imagerecycle);
		recycleImage.setOnClickListener(new View.OnClickListener() {

			// Mode 0 goes to 1 with the repeat icon, 1 to 2 with the random icon, and 2 back to 0
			// with the recycle icon; any other value is left unchanged.
			public void onClick(View arg0) {
				// cycle through the three play modes
				if (MusicApplication.recycleMode == 0) {
					recycleImage.setImageResource(R.drawable.repeat);
					MusicApplication.recycleMode = 1;
					Toast.makeText(getActivity(), "单曲循环", 5).show();
				} else if (MusicApplication.recycleMode == 1) {
					recycleImage.setImageResource(R.drawable.random);
					MusicApplication.recycleMode = 2;
					Toast.makeText(getActivity(), "随机播放", 5).show();
				} else if (MusicApplication.recycleMode == 2) {
					recycleImage.setImageResource(R.drawable.recycle);
					MusicApplication.recycleMode = 0;
					Toast.makeText(getActivity(), "顺序循环", 5).show();
				} 
				// The new mode takes effect when the current song ends; with none loaded, it starts one.
				if (MusicApplication.mCurrentFile == null)
					MusicApplication.PlayNext();

				if(MusicApplication.mCurrentFile != null)
				((MainFragment)getActivity()).setTitle(MusicApplication.mCurrentFile.getName());
			}

		});

		// MediaPlayer holds one completion listener, so this replaces any listener set earlier on
		// the shared player.
		MusicApplication.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				MusicApplication.PlayNext();
				
				// The song may end after this fragment has left its activity.
				if(MusicApplication.mCurrentFile != null && getActivity() != null)
					((MainFragment)getActivity()).setTitle(MusicApplication.mCurrentFile.getName());
			}

		});
		// The duration and a playing flag of 1 are sent on the action this fragment's receiver
		// listens for, so the row marker starts animating once a new song is prepared.
		MusicApplication.mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			public void onPrepared(MediaPlayer mp) {
				int size = mp.getDuration();
				Intent mIntent = new Intent("com.garvilin.music.broadcast.mp3");
				mIntent.putExtra("com.garvilin.music.mp3size", size);
				mIntent.putExtra("com.garvilin.music.ismp3play", 1);
				MusicApplication.mContext.sendBroadcast(mIntent);
			}

		});
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.garvilin.music.broadcast.mp3");
		intentFilter.addAction("com.garvilin.music.broadcast");
		// The receiver is registered on the activity; onDestroy unregisters the same receiver
		// object.
		getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.garvilin.music.broadcast.mp3")) {
				// A missing flag gives -1, which skips the refresh.
				iMp3Play = intent.getIntExtra("com.garvilin.music.ismp3play", -1);
				if (iMp3Play >= 0)
					RefreshListView(iMp3Play);
				
			}
			if (intent.getAction().equals("com.garvilin.music.broadcast")) {
			}
			
			// The button order is read for every received intent, whatever its action. A value of
			// 1 plays the previous song, 3 plays the next, and 2 toggles play and pause by
			// isMPPlay.
			int btorder = intent.getIntExtra("com.garvilin.music.btorder", -1);
			if (btorder == 1) // pre
				MusicApplication.PlayPre();
			if (btorder == 3) // next
				MusicApplication.PlayNext();
			if (btorder == 2) {// play / pause
				if(MusicApplication.isMPPlay) {
					MusicApplication.Pause();
				} else {
					MusicApplication.StartPlay();
				}
			}
			
			
		}

	};


	/**
	 * Holds the last playing flag received; both the receiver and the scroll listener read it.
	 */
	int iMp3Play = 0;
	protected void RefreshListView(int iMp3Play) {
		if(MusicApplication.mCurrentFile != null) {
		    int fileIndex = listMusic.indexOf(MusicApplication.mCurrentFile);
		    // A current file that is not in the list falls back to index 0, so the first row gets
		    // the marker.
		    if (fileIndex < 0)
		    	fileIndex = 0;
			for(int i = 0; i < list.getChildCount(); i++) {
				View viewChild = list.getChildAt(i);
				GifView bofanggif = (GifView)viewChild.findViewById(R.id.bofanggif);
				TextView tvMusicIndex = (TextView)viewChild.findViewById(R.id.musicindex);
				// Rows show 1-based numbers, so a row reading 3 matches fileIndex 2. The parse
				// expects the text to be a plain integer.
				int musicIndex = Integer.parseInt(tvMusicIndex.getText().toString());
				
				if (fileIndex == (musicIndex-1)) {
					bofanggif.setVisibility(View.VISIBLE);
					tvMusicIndex.setVisibility(View.GONE);
					// A flag other than 1 or 0 leaves the marker's pause state as it was.
					if (iMp3Play == 1)
						bofanggif.setPaused(false);
					else if (iMp3Play == 0)
						bofanggif.setPaused(true);
				} else {
					bofanggif.setVisibility(View.GONE);
					tvMusicIndex.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void load() {
	}

	@Override
	public void onClick(View arg0) {
		
	}
	
}
