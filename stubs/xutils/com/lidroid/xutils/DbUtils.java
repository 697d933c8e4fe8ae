/* Stand-in for xUtils 2 (com.lidroid.xutils.DbUtils), written from the app's calls: a small ORM on
 * android.database.sqlite. An entity's table is named by @Table (made on first use, then execAfterTableCreated
 * runs); its columns are its fields and its superclasses' fields of plain types (String, numbers, boolean), named
 * by @Column or by the field; the key is the @Id field, else a numeric field named "id" or "_id" (auto-increment,
 * unset while <= 0). */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbUtils {

	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	public static class DaoConfig {
		private final Context context;
		private String dbName = "xUtils.db";
		private int dbVersion = 1;
		private DbUpgradeListener dbUpgradeListener;

		public DaoConfig(Context context) {
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}

		public Context getContext() {
			return context;
		}

		public String getDbName() {
			return dbName;
		}

		public void setDbName(String dbName) {
			this.dbName = dbName;
		}

		public int getDbVersion() {
			return dbVersion;
		}

		public void setDbVersion(int dbVersion) {
			this.dbVersion = dbVersion;
		}

		public DbUpgradeListener getDbUpgradeListener() {
			return dbUpgradeListener;
		}

		public void setDbUpgradeListener(DbUpgradeListener dbUpgradeListener) {
			this.dbUpgradeListener = dbUpgradeListener;
		}
	}

	private static final List<Class<?>> TYPES = Arrays.<Class<?>> asList(String.class, int.class, Integer.class,
			long.class, Long.class, short.class, Short.class, boolean.class, Boolean.class, float.class, Float.class,
			double.class, Double.class);
	private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
	private static final Map<Class<?>, Entity> ENTITIES = new HashMap<Class<?>, Entity>();

	private final SQLiteDatabase db;
	private final Set<String> tables = new HashSet<String>();

	/** one instance per database name (opened again when its file is gone) */
	public static synchronized DbUtils create(DaoConfig config) {
		DbUtils dbUtils = INSTANCES.get(config.getDbName());
		if (dbUtils == null || !dbUtils.db.isOpen() || !new File(dbUtils.db.getPath()).exists()) {
			dbUtils = new DbUtils(config);
			INSTANCES.put(config.getDbName(), dbUtils);
		}
		return dbUtils;
	}

	private DbUtils(DaoConfig config) {
		db = config.getContext().openOrCreateDatabase(config.getDbName(), Context.MODE_PRIVATE, null);
		int oldVersion = db.getVersion();
		if (oldVersion != config.getDbVersion()) {
			// With no upgrade listener, an existing database at another version keeps its tables
			// in this stub; xUtils 2 drops all tables in that case before it sets the new version.
			if (oldVersion != 0 && config.getDbUpgradeListener() != null) {
				config.getDbUpgradeListener().onUpgrade(this, oldVersion, config.getDbVersion());
			}
			db.setVersion(config.getDbVersion());
		}
	}

	public void saveOrUpdate(Object entity) throws DbException {
		try {
			Entity e = table(entity.getClass());
			ContentValues values = new ContentValues();
			for (int i = 0; i < e.fields.size(); i++) {
				put(values, e.columns.get(i), e.fields.get(i).get(entity));
			}
			Object idValue = e.id == null ? null : e.id.get(entity);
			long id = idValue == null ? 0 : ((Number) idValue).longValue();
			if (id > 0 && db.update(e.table, values, e.idColumn + "=?", new String[] { "" + id }) > 0) {
				return;
			}
			if (id > 0) {
				values.put(e.idColumn, id);
			}
			long rowId = db.insertOrThrow(e.table, e.idColumn, values);
			if (e.id != null && id <= 0) {
				Class<?> t = e.id.getType();
				e.id.set(entity, t == int.class || t == Integer.class ? (Object) (int) rowId : (Object) rowId);
			}
		} catch (Exception ex) {
			throw new DbException(ex);
		}
	}

	public <T> List<T> findAll(Selector selector) throws DbException {
		Cursor c = null;
		try {
			// In this stub a table that does not exist yet is created here, and the query then
			// gives an empty list; xUtils 2 returns null from findAll and findFirst without
			// creating the table.
			Entity e = table(selector.getEntityType());
			c = db.rawQuery("SELECT * FROM " + e.table + selector.getClause(), selector.getArgs());
			List<T> list = new ArrayList<T>();
			while (c.moveToNext()) {
				@SuppressWarnings("unchecked")
				T item = (T) e.type.newInstance();
				if (e.id != null) {
					read(c, c.getColumnIndex(e.idColumn), e.id, item);
				}
				for (int i = 0; i < e.fields.size(); i++) {
					read(c, c.getColumnIndex(e.columns.get(i)), e.fields.get(i), item);
				}
				list.add(item);
			}
			return list;
		} catch (Exception ex) {
			throw new DbException(ex);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = findAll(selector.limit(1));
		return list.isEmpty() ? null : list.get(0);
	}

	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		try {
			// In this stub a missing table is created before the delete; xUtils 2 returns without
			// doing anything when the table does not exist.
			Entity e = table(entityType);
			List<String> args = whereBuilder == null ? new ArrayList<String>() : whereBuilder.getArgs();
			db.delete(e.table, whereBuilder == null ? null : whereBuilder.getSql(), args.toArray(new String[args.size()]));
		} catch (Exception ex) {
			throw new DbException(ex);
		}
	}

	/** the class's mapping, its table made if it is not there yet */
	private Entity table(Class<?> type) {
		Entity e = entity(type);
		if (!tables.contains(e.table)) {
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
					new String[] { e.table });
			boolean exists = c.moveToFirst() && c.getInt(0) > 0;
			c.close();
			if (!exists) {
				StringBuilder sql = new StringBuilder("CREATE TABLE " + e.table + " (");
				if (e.id != null) {
					sql.append(e.idColumn).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
				}
				for (int i = 0; i < e.fields.size(); i++) {
					Class<?> t = e.fields.get(i).getType();
					sql.append(i > 0 || e.id != null ? ", " : "").append(e.columns.get(i)).append(t == String.class
							? " TEXT" : t == float.class || t == Float.class || t == double.class || t == Double.class
									? " REAL" : " INTEGER");
				}
				db.execSQL(sql.append(')').toString());
				if (e.execAfter.length() > 0) {
					db.execSQL(e.execAfter);
				}
			}
			tables.add(e.table);
		}
		return e;
	}

	private static final class Entity {
		Class<?> type;
		String table;
		String execAfter = "";
		Field id;
		String idColumn;
		final List<Field> fields = new ArrayList<Field>();
		final List<String> columns = new ArrayList<String>();
	}

	private static synchronized Entity entity(Class<?> type) {
		Entity e = ENTITIES.get(type);
		if (e != null) {
			return e;
		}
		e = new Entity();
		e.type = type;
		Table table = type.getAnnotation(Table.class);
		e.table = table != null && table.name().length() > 0 ? table.name() : type.getName().replace('.', '_');
		if (table != null) {
			e.execAfter = table.execAfterTableCreated();
		}
		Field byName = null;
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || !TYPES.contains(f.getType())) {
					continue;
				}
				f.setAccessible(true);
				Id id = f.getAnnotation(Id.class);
				Column column = f.getAnnotation(Column.class);
				if (id != null) {
					e.id = f;
					e.idColumn = id.column().length() > 0 ? id.column() : f.getName();
				} else if (byName == null && column == null && (f.getName().equals("id") || f.getName().equals("_id"))
						&& f.getType() != String.class && f.getType() != boolean.class && f.getType() != Boolean.class) {
					byName = f;
				} else {
					e.fields.add(f);
					e.columns.add(column != null && column.column().length() > 0 ? column.column() : f.getName());
				}
			}
		}
		if (e.id == null && byName != null) {
			e.id = byName;
			e.idColumn = byName.getName();
		} else if (byName != null) {
			e.fields.add(byName);
			e.columns.add(byName.getName());
		}
		ENTITIES.put(type, e);
		return e;
	}

	private static void put(ContentValues values, String column, Object value) {
		if (value == null) {
			values.putNull(column);
		} else if (value instanceof Boolean) {
			values.put(column, ((Boolean) value) ? 1 : 0);
		} else if (value instanceof Float || value instanceof Double) {
			values.put(column, ((Number) value).doubleValue());
		} else if (value instanceof Number) {
			values.put(column, ((Number) value).longValue());
		} else {
			values.put(column, value.toString());
		}
	}

	private static void read(Cursor c, int index, Field f, Object item) throws IllegalAccessException {
		Class<?> t = f.getType();
		if (index < 0 || c.isNull(index)) {
			if (!t.isPrimitive()) {
				f.set(item, null);
			}
		} else if (t == String.class) {
			f.set(item, c.getString(index));
		} else if (t == int.class || t == Integer.class) {
			f.set(item, c.getInt(index));
		} else if (t == long.class || t == Long.class) {
			f.set(item, c.getLong(index));
		} else if (t == short.class || t == Short.class) {
			f.set(item, c.getShort(index));
		} else if (t == boolean.class || t == Boolean.class) {
			f.set(item, c.getInt(index) != 0);
		} else if (t == float.class || t == Float.class) {
			f.set(item, c.getFloat(index));
		} else {
			f.set(item, c.getDouble(index));
		}
	}
}
