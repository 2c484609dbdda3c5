package com.garvilin.music.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garvilin.music.db.sqlite.WhereBuilder;
import com.garvilin.music.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 简单的对象存取: 表名为类名, 列为类的字段
 */
public class DbUtils {
	private final SQLiteOpenHelper helper;
	private boolean debug;

	public static class DaoConfig {
		private final Context context;
		private String dbName = "app.db";
		private int dbVersion = 1;

		public DaoConfig(Context context) {
			this.context = context;
		}

		public void setDbName(String dbName) {
			this.dbName = dbName;
		}

		public void setDbVersion(int dbVersion) {
			this.dbVersion = dbVersion;
		}
	}

	private DbUtils(DaoConfig config) {
		helper = new SQLiteOpenHelper(config.context, config.dbName, null, config.dbVersion) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static DbUtils create(DaoConfig config) {
		return new DbUtils(config);
	}

	public void configDebug(boolean debug) {
		this.debug = debug;
	}

	private static List<Field> columns(Class<?> cls) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : cls.getDeclaredFields()) {
			int m = f.getModifiers();
			if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static String sqlType(Class<?> t) {
		if (t == int.class || t == long.class || t == boolean.class || t == Integer.class
				|| t == Long.class || t == Boolean.class) {
			return "INTEGER";
		}
		if (t == double.class || t == float.class || t == Double.class || t == Float.class) {
			return "REAL";
		}
		return "TEXT";
	}

	private void exec(SQLiteDatabase db, String sql) {
		if (debug) {
			Log.d("DbUtils", sql);
		}
		db.execSQL(sql);
	}

	private void insert(SQLiteDatabase db, Object entity) throws IllegalAccessException {
		Class<?> cls = entity.getClass();
		List<Field> fields = columns(cls);
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS " + cls.getSimpleName() + " (");
		ContentValues cv = new ContentValues();
		for (int i = 0; i < fields.size(); i++) {
			Field f = fields.get(i);
			sb.append(i > 0 ? ", " : "").append(f.getName()).append(' ').append(sqlType(f.getType()));
			Object v = f.get(entity);
			if (v == null) {
				cv.putNull(f.getName());
			} else if (v instanceof Boolean) {
				cv.put(f.getName(), (Boolean) v ? 1 : 0);
			} else if (v instanceof Double || v instanceof Float) {
				cv.put(f.getName(), ((Number) v).doubleValue());
			} else if (v instanceof Number) {
				cv.put(f.getName(), ((Number) v).longValue());
			} else {
				cv.put(f.getName(), v.toString());
			}
		}
		exec(db, sb.append(")").toString());
		db.insertOrThrow(cls.getSimpleName(), null, cv);
	}

	public void save(Object entity) throws DbException {
		try {
			insert(helper.getWritableDatabase(), entity);
		} catch (SQLException | IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	public void saveAll(List<?> entities) throws DbException {
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			db.beginTransaction();
			try {
				for (Object entity : entities) {
					insert(db, entity);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (SQLException | IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	private <T> List<T> query(Class<T> cls, String where, String[] args, boolean first) throws DbException {
		List<T> list = new ArrayList<T>();
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
					new String[] { cls.getSimpleName() });
			boolean exists = c.moveToFirst() && c.getInt(0) > 0;
			c.close();
			if (!exists) {
				return list;
			}
			String sql = "SELECT * FROM " + cls.getSimpleName() + (where == null ? "" : " WHERE " + where)
					+ (first ? " LIMIT 1" : "");
			if (debug) {
				Log.d("DbUtils", sql);
			}
			c = db.rawQuery(sql, args);
			try {
				List<Field> fields = columns(cls);
				Constructor<T> ctor = cls.getDeclaredConstructor();
				ctor.setAccessible(true);
				while (c.moveToNext()) {
					T entity = ctor.newInstance();
					for (Field f : fields) {
						int i = c.getColumnIndex(f.getName());
						if (i >= 0 && !c.isNull(i)) {
							f.set(entity, read(c, i, f.getType()));
						}
					}
					list.add(entity);
				}
			} finally {
				c.close();
			}
		} catch (SQLException | ReflectiveOperationException e) {
			throw new DbException(e);
		}
		return list;
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		} else if (t == long.class || t == Long.class) {
			return c.getLong(i);
		} else if (t == boolean.class || t == Boolean.class) {
			return c.getInt(i) != 0;
		} else if (t == double.class || t == Double.class) {
			return c.getDouble(i);
		} else if (t == float.class || t == Float.class) {
			return c.getFloat(i);
		}
		return c.getString(i);
	}

	public <T> List<T> findAll(Class<T> cls) throws DbException {
		return query(cls, null, null, false);
	}

	public <T> T findFirst(Class<T> cls) throws DbException {
		List<T> list = query(cls, null, null, true);
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> T findFirst(Class<T> cls, WhereBuilder where) throws DbException {
		List<T> list = query(cls, where.toString(), where.getArgs(), true);
		return list.isEmpty() ? null : list.get(0);
	}

	public void dropTable(Class<?> cls) throws DbException {
		try {
			exec(helper.getWritableDatabase(), "DROP TABLE IF EXISTS " + cls.getSimpleName());
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}
}
