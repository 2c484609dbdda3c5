/*
 * Shows leave-message entities as rows whose background shape depends on where the row sits in the
 * list. Tapping a row opens ShowMsgReplyActivity with the entity as the "entity" extra, and the
 * result comes back under request code 102. The context must be an Activity for that call to work.
 * setLeaveMsgList only swaps the list, so the caller must notify the adapter afterwards.
 */
package com.garvilin.music.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvilin.music.R;
import com.garvilin.music.bean.LeaveMessageEntity;
import com.garvilin.music.ui.ShowMsgReplyActivity;

import java.util.ArrayList;

public class MsgListAdapter extends BaseAdapter {

	private ArrayList<LeaveMessageEntity> leaveMsgList;
	private Context context;

	public MsgListAdapter(Context context,
			ArrayList<LeaveMessageEntity> leaveMsgList) {
		this.leaveMsgList = leaveMsgList;
		this.context = context;
	}

	/**
	 * Only the reference is replaced; nothing redraws until the caller calls notifyDataSetChanged.
	 */
	public void setLeaveMsgList(ArrayList<LeaveMessageEntity> leaveMsgList) {
		this.leaveMsgList = leaveMsgList;
	}

	@Override
	public int getCount() {
		// The list must be non-null, because getCount, getItem and getView all read it directly.
		return leaveMsgList.size();
	}

	@Override
	public Object getItem(int position) {
		return leaveMsgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// The holder caches the row's views in the view's tag, so a recycled row skips the
		// findViewById lookups.
		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.msg_list_item,
					null);
			holder = new ViewHolder();
			holder.msg_item_layout = (RelativeLayout) v
					.findViewById(R.id.msg_item_layout);
			holder.text_content = (TextView) v.findViewById(R.id.text_content);
			holder.msg_tip_img = (ImageView) v.findViewById(R.id.msg_tip_img);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// The background follows size and position: one row gets the fully rounded shape; with
		// three rows, positions 0, 1 and 2 get top, mid and bottom; with two rows, they get top
		// and bottom.
		if (leaveMsgList.size() == 1) {
			holder.msg_item_layout
					.setBackgroundResource(R.drawable.corner_sear_bg_selector);
		} else if (leaveMsgList.size() == 2) {
			if (position == 0) {
				holder.msg_item_layout
						.setBackgroundResource(R.drawable.top_bg_selector);

			} else {
				holder.msg_item_layout
						.setBackgroundResource(R.drawable.bottom_bg_selector);
			}
		} else {
			if (position == 0) {
				holder.msg_item_layout
						.setBackgroundResource(R.drawable.top_bg_selector);

			} else if (position == leaveMsgList.size() - 1) {
				holder.msg_item_layout
						.setBackgroundResource(R.drawable.bottom_bg_selector);
			} else {
				holder.msg_item_layout
						.setBackgroundResource(R.drawable.mid_bg_selector);
			}
		}

		final LeaveMessageEntity messageEntity = leaveMsgList.get(position);
		holder.text_content.setText(messageEntity.getCont());
		// The listener is set again on each bind so that it captures this row's current position.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context,
						ShowMsgReplyActivity.class);
				// The entity is read from the list at click time, so if the list has been
				// replaced, position indexes the new list.
				intent.putExtra("entity", leaveMsgList.get(position));
				((Activity) context).startActivityForResult(intent,
						102);
			}
		});

		return v;
	}

	/**
	 * msg_tip_img is looked up at inflation, but getView never sets it.
	 */
	static class ViewHolder {
		RelativeLayout msg_item_layout;
		TextView text_content;
		ImageView msg_tip_img;
		public ImageView attach_image;

	}

}
