package com.garvilin.music.network;

/**
 * 请求回调, 均在主线程执行
 */
public abstract class AjaxCallBack<T> {
	protected void onStart() {
	}

	protected void onSuccess(T t) {
	}

	protected void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
