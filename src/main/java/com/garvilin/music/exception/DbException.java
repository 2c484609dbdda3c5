package com.garvilin.music.exception;

/**
 * 数据库操作异常
 */
public class DbException extends Exception {
	public DbException(Throwable cause) {
		super(cause);
	}
}
