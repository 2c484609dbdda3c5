package com.garvilin.music.bean;

import java.util.ArrayList;

public class LeaveMsgListBean {
	private Result result;
	private ArrayList<LeaveMessageEntity> leaveMsgList;

	public Result getResult() {
		return result;
	}

	public ArrayList<LeaveMessageEntity> getLeaveMsgList() {
		return leaveMsgList;
	}
}
