/*
 * Shows a list of files as rows, each with a 1-based number, the file name and its size in
 * mebibytes, plus an animation view that starts paused and hidden. Each row's delete icon removes
 * the file from storage and then from the list passed to the constructor. ArrayAdapter keeps a
 * reference to that same list, so removing from mfiles and calling notifyDataSetChanged refreshes
 * the rows.
 */
package com.garvilin.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvilin.music.R;
import com.garvilin.music.view.GifView;

import java.io.File;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<File> {

	private int mResourceId;
	private List<File> mfiles;
	
	public FileListAdapter(Context context, int textViewResourceId, List<File> files) {
		super(context, textViewResourceId, files);
		mResourceId = textViewResourceId;
		mfiles = files;
		mAdapter = this;
	}
	
	private FileListAdapter mAdapter;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final File file = getItem(position);
		if(convertView == null){
			// A recycled row is reused as it is, so every field below is set again on each bind
			// rather than only at inflation.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.music_list_item, null);
		}
		TextView textViewMusicIndex = (TextView)convertView.findViewById(R.id.musicindex);
		textViewMusicIndex.setText(Integer.toString(position+1));
		
		TextView text = (TextView)convertView.findViewById(R.id.Name);
		text.setText(file.getName());
		TextView lenthText = (TextView)convertView.findViewById(R.id.FileLength);
		// Mebibytes to one decimal: 3,500,000 bytes shows as "3.3M".
		double fileLength = Math.round(file.length()*10/1048576.0)/10.0;
		lenthText.setText(fileLength + "M");
		
		// The animation is reset to paused and hidden on each bind, so a recycled row never
		// carries a visible or running animation over from the row it showed before.
		GifView bofangGif = (GifView)convertView.findViewById(R.id.bofanggif);
		bofangGif.setMovieResource(R.raw.bofanggif);
		bofangGif.setPaused(true);
		bofangGif.setVisibility(View.GONE);
		
		ImageView imageDel = (ImageView)convertView.findViewById(R.id.imgdelete);
		imageDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The row goes only when the file is really deleted.
				if(file.exists() && file.isFile() && file.delete()){
					// The removal goes through the constructor's list, which ArrayAdapter shares,
					// and the notify call redraws the list without the deleted row.
					FileListAdapter.this.mfiles.remove(file);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		
		return convertView;
	}
}
