/*
 * Shows one left message and its reply, both read from the LeaveMessageEntity passed as the
 * serializable extra "entity"; the back control returns RESULT_OK to the caller and closes the
 * screen.
 */
package com.garvilin.music.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.garvilin.music.R;
import com.garvilin.music.bean.LeaveMessageEntity;

/**
 * 留言及回复
 */
public class ShowMsgReplyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_msg_reply);
		// The extra is required: without it entity is null and the next line throws.
		LeaveMessageEntity entity = (LeaveMessageEntity) getIntent().getSerializableExtra("entity");
		((TextView) findViewById(R.id.reply_cont)).setText(entity.getCont());
		String reply = entity.getReply();
		((TextView) findViewById(R.id.reply_text)).setText(TextUtils.isEmpty(reply) ? "暂无回复" : reply);
		findViewById(R.id.reply_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
