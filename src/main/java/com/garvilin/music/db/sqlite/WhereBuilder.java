package com.garvilin.music.db.sqlite;

/**
 * 查询条件: "column op ?" 及其参数
 */
public class WhereBuilder {
	private final String sql;
	private final String[] args;

	private WhereBuilder(String sql, String[] args) {
		this.sql = sql;
		this.args = args;
	}

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder(column + " " + op + " ?", new String[] { String.valueOf(value) });
	}

	public String[] getArgs() {
		return args;
	}

	@Override
	public String toString() {
		return sql;
	}
}
