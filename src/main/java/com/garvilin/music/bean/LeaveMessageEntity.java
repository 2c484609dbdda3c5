package com.garvilin.music.bean;

import java.io.Serializable;

/**
 * 留言: 内容与回复
 */
public class LeaveMessageEntity implements Serializable {
	private String cont;
	private String reply;

	public String getCont() {
		return cont;
	}

	public String getReply() {
		return reply;
	}
}
