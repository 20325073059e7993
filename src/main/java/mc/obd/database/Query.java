/*
 * Local database access. Each call opens its own helper and database, runs one statement, and
 * closes both in finally, so no connection stays open between calls. select and update read and
 * write the key/value tables. selectOnAmount and updateAccount work on the account table, ordered
 * by ord.
 */
package mc.obd.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import mc.obd.tools.LogSwitch;

/**
 * 本地数据库查询(键值表和账号表)
 */
public class Query {
	protected final String TAG = "Query";
	private Context context;

	public Query(Context context) {
		this.context = context;
	}

	/**
	 * 读取键值
	 * 
	 * @return 值,没有保存时为null
	 */
	public String select(String table, String key) {
		DataBaseHelper helper = new DataBaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		try {
			// key is the primary key, so at most one row matches and only the first is read.
			cursor = db.query(table, new String[] { "value" }, "key=?", new String[] { key }, null, null, null);
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
			helper.close();
		}
	}

	/** 写入键值(插入或替换) */
	public void update(String table, String key, String value) {
		DataBaseHelper helper = new DataBaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", value);
			// CONFLICT_REPLACE overwrites any row with the same key, so one call both inserts new
			// values and changes existing ones.
			db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			LogSwitch.d(TAG, "update", table + "/" + key);
		} finally {
			db.close();
			helper.close();
		}
	}

	/**
	 * 读取最新的若干账号
	 * 
	 * @return "STATE/ACCOUNT/PWD"数组,最新的在前;没有时为null
	 */
	public String[] selectOnAmount(String table, int amount) {
		DataBaseHelper helper = new DataBaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		try {
			// Sorting by ord descending with a row limit of amount returns the newest rows; an
			// amount of 5 gives at most five.
			cursor = db.query(table, new String[] { "state", "account", "pwd" }, null, null, null, null, "ord DESC",
					String.valueOf(amount));
			// No rows gives null rather than an empty array, and callers check for null.
			if (cursor.getCount() == 0) {
				return null;
			}
			String[] result = new String[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++) {
				// Joins the columns as state/account/password. Callers split with a limit of 3, so
				// a '/' inside the password survives the round trip.
				result[i] = cursor.getString(0) + "/" + cursor.getString(1) + "/" + cursor.getString(2);
			}
			return result;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
			helper.close();
		}
	}

	/**
	 * 保存账号,同一账号只留一行并排到最前
	 * 
	 * @param accountAndPwd
	 *            "账号/密码"
	 */
	public void updateAccount(String table, String state, String accountAndPwd) {
		// Splits at the first '/', so "user1/p/q" gives account "user1" and password "p/q". Input
		// without any '/' makes substring throw StringIndexOutOfBoundsException.
		int index = accountAndPwd.indexOf("/");
		String account = accountAndPwd.substring(0, index);
		String pwd = accountAndPwd.substring(index + 1);
		DataBaseHelper helper = new DataBaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// The new ord is the current maximum plus one; ords 1, 2 and 3 give 4. INSERT OR
			// REPLACE on the account key removes the old row, so each account appears once and the
			// one just saved sorts first.
			db.execSQL("INSERT OR REPLACE INTO " + table + " (account, state, pwd, ord) VALUES (?, ?, ?, "
					+ "(SELECT IFNULL(MAX(ord), 0) + 1 FROM " + table + "))", new Object[] { account, state, pwd });
			LogSwitch.d(TAG, "updateAccount", account);
		} finally {
			db.close();
			helper.close();
		}
	}
}
