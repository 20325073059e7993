/*
 * Creates the obd.db schema at version 1. It makes four key/value tables keyed by key, a login
 * table keyed by account with an ord counter, and a msg table keyed by message id. onUpgrade does
 * nothing, so a higher version number alone changes no tables.
 */
package mc.obd.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库建表
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	/** 数据库文件名 */
	private static final String NAME = "obd.db";
	/** 键值表 */
	private static final String[] KEY_VALUE = { "ad", "menu", "time", "location" };

	public DataBaseHelper(Context context) {
		super(context, NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : KEY_VALUE) {
			// Making key the primary key lets Query.update replace a stored value by inserting
			// with CONFLICT_REPLACE.
			db.execSQL("CREATE TABLE " + table + " (key TEXT PRIMARY KEY, value TEXT)");
		}
		// 账号表,ord越大越新
		db.execSQL("CREATE TABLE login (account TEXT PRIMARY KEY, state TEXT, pwd TEXT, ord INTEGER)");
		// 平台消息表,id即MsgID
		db.execSQL("CREATE TABLE msg (id INTEGER PRIMARY KEY, title TEXT, content TEXT, time TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
