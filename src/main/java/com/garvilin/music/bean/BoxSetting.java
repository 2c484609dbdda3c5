package com.garvilin.music.bean;

/**
 * 音箱设置: 背景图, 四路灯光是否显示及其文字、图标
 */
public class BoxSetting {
	private String backgroundImage;
	private boolean line1, line2, line3, line4;
	private String note1, note2, note3, note4;
	private String icon1, icon2, icon3, icon4;

	public String getBackgroundImage() {
		return backgroundImage;
	}

	public boolean getLine1() {
		return line1;
	}

	public boolean getLine2() {
		return line2;
	}

	public boolean getLine3() {
		return line3;
	}

	public boolean getLine4() {
		return line4;
	}

	public String getNote1() {
		return note1;
	}

	public String getNote2() {
		return note2;
	}

	public String getNote3() {
		return note3;
	}

	public String getNote4() {
		return note4;
	}

	public String getIcon1() {
		return icon1;
	}

	public String getIcon2() {
		return icon2;
	}

	public String getIcon3() {
		return icon3;
	}

	public String getIcon4() {
		return icon4;
	}
}
