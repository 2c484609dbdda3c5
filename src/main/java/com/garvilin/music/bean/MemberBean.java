package com.garvilin.music.bean;

public class MemberBean {
	private Result result;
	private Member member;

	public Result getResult() {
		return result;
	}

	public Member getmember() {
		return member;
	}
}
