package com.garvilin.music.bean;

/**
 * 接口返回结果: success 1 成功, 0 失败
 */
public class Result {
	private int success;
	private String errorMsg;

	public int isSuccess() {
		return success;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
