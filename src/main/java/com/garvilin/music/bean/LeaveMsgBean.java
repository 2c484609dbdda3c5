package com.garvilin.music.bean;

public class LeaveMsgBean {
	private Result result;

	public Result getResult() {
		return result;
	}
}
