/*
 * Shows a list of strings as rows, each with a 1-based number and the string itself as the name.
 * Each row also has an animation view that is reset to paused and hidden. The list passed in is
 * the one ArrayAdapter holds and draws from.
 */
package com.garvilin.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvilin.music.R;
import com.garvilin.music.view.GifView;

import java.util.List;

public class MusicListAdapter extends ArrayAdapter<String> {

	private int mResourceId;
	private List<String> mfileNames;
	private List<String> mMusicLenth;
	public MusicListAdapter(Context context, int textViewResourceId, List<String> fileNames) {
		super(context, textViewResourceId, fileNames);
		mResourceId = textViewResourceId;
		mfileNames = fileNames;
		mAdapter = this;
	}
	
	private MusicListAdapter mAdapter;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The item is shown as it is, with no path trimming.
		final String pathName = getItem(position);
		if(convertView == null){
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.music_item, null);
		}
		TextView textViewMusicIndex = (TextView)convertView.findViewById(R.id.musicindex);
		textViewMusicIndex.setText(Integer.toString(position+1));
		
		TextView text = (TextView)convertView.findViewById(R.id.Name);
		text.setText(pathName);
		
		// The animation is reset on each bind, so a recycled row does not keep an animation that
		// was visible or running for an earlier item.
		GifView bofangGif = (GifView)convertView.findViewById(R.id.bofanggif);
		bofangGif.setMovieResource(R.raw.bofanggif);
		bofangGif.setPaused(true);
		bofangGif.setVisibility(View.GONE);
		
		return convertView;
	}
}
