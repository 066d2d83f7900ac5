/*
 * Creates the one table given by MabDBConst when the database is new. When the version rises,
 * onUpgrade drops that table and calls onCreate again, so every stored row is lost on upgrade.
 */
package net.calvaren.manhealth.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MabDBHelper extends SQLiteOpenHelper {
	private final static String TAG = MabDBHelper.class.getName();

	public MabDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate");
		db.execSQL(MabDBConst.SQL_TABLE_K_CONTENT);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade - " + oldVersion + " -> " + newVersion);
		// The table only caches server content, so it is simply rebuilt.
		db.execSQL("DROP TABLE IF EXISTS " + MabDBConst.TABLE_K_CONTENT);
		// Reusing onCreate keeps the schema statement in one place.
		onCreate(db);
	}
}
