package com.garvilin.music.bean;

public class BoxSettingBean {
	private Result result;
	private BoxSetting boxSetting;

	public Result getResult() {
		return result;
	}

	public BoxSetting getBoxSetting() {
		return boxSetting;
	}
}
