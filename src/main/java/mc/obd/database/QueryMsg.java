/*
 * Reads and writes the msg table, opening and closing the database on each call as Query does.
 * selectTypeMaxID returns the highest stored id as a string. insert adds a message unless its id
 * is already stored.
 */
package mc.obd.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 平台消息查询
 */
public class QueryMsg {
	protected final String TAG = "QueryMsg";
	private Context context;

	public QueryMsg(Context context) {
		this.context = context;
	}

	/**
	 * 最大的消息ID
	 * 
	 * @return 没有消息时为null
	 */
	public String selectTypeMaxID() {
		DataBaseHelper helper = new DataBaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT MAX(id) FROM msg", null);
			// MAX over an empty table still returns one row holding NULL. The isNull check turns
			// that into null rather than "0".
			return (cursor.moveToFirst() && !cursor.isNull(0)) ? String.valueOf(cursor.getLong(0)) : null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
			helper.close();
		}
	}

	/**
	 * 保存一条消息
	 * 
	 * @return 是否保存(ID已存在时为false)
	 */
	public boolean insert(long id, String title, String content, String time) {
		DataBaseHelper helper = new DataBaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("title", title);
			values.put("content", content);
			values.put("time", time);
			// With CONFLICT_IGNORE, an existing id makes the insert return -1. false therefore
			// means the stored row was left unchanged.
			return db.insertWithOnConflict("msg", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
		} finally {
			db.close();
			helper.close();
		}
	}
}
