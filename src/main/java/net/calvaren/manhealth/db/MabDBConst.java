/*
 * Names the SQLite database file and version, the single knowledge-content table with its columns,
 * and the CREATE statement that builds it, all used by MabDBMgr and its helper.
 */
package net.calvaren.manhealth.db;

public class MabDBConst {
	public static final String DB_NAME = "mab.db";
	/**
	 * Passed with DB_NAME to MabDBHelper in MabDBMgr.init.
	 */
	public static final int DB_VERSION = 1;
	
	public static final String TABLE_K_CONTENT = "T_K_CONTENT";
	
	public static final String COL_K_CONTENT_ID = "_id";
	public static final String COL_K_CONTENT_SRC_ID = "src_id";
	public static final String COL_K_CONTENT_CAT_ID = "cat_id";
	public static final String COL_K_CONTENT_TITLE = "title";
	public static final String COL_K_CONTENT_SUMMARY = "summary";
	public static final String COL_K_CONTENT_SRC_URL = "src_url";
	public static final String COL_K_CONTENT_THUMBNAIL = "thumbnail";
	public static final String COL_K_CONTENT_CREATE_TIME = "create_time";
	
	/**
	 * The projection used by every query in MabDBMgr; the readers look columns up by name, so this
	 * order does not matter to them.
	 */
	public static final String[] ALL_COL_K_CONTENT = {
		COL_K_CONTENT_ID,
		COL_K_CONTENT_SRC_ID,
		COL_K_CONTENT_CAT_ID,
		COL_K_CONTENT_TITLE,
		COL_K_CONTENT_SUMMARY,
		COL_K_CONTENT_SRC_URL,
		COL_K_CONTENT_THUMBNAIL,
		COL_K_CONTENT_CREATE_TIME
	};
	
	/**
	 * src_id is neither unique nor indexed, so inserting the same record twice stores two rows. In
	 * SQLite a column typed "long" gets NUMERIC affinity, so a thumbnail URL string stays stored
	 * as text.
	 */
	public static final String SQL_TABLE_K_CONTENT = 
		"CREATE TABLE " + TABLE_K_CONTENT + " (" +
		COL_K_CONTENT_ID + " integer primary key autoincrement, " +
		COL_K_CONTENT_SRC_ID + " integer not null, " +
		COL_K_CONTENT_CAT_ID + " integer not null, " +
		COL_K_CONTENT_TITLE + " varchar(128) not null, " +
		COL_K_CONTENT_SUMMARY + " text, " +
		COL_K_CONTENT_SRC_URL + " varchar(256), " +
		COL_K_CONTENT_THUMBNAIL + " long, " +
		COL_K_CONTENT_CREATE_TIME + " long" +
		");";
	

	public static final int STATE_START = 0;
	public static final int STATE_INIT = 3;
	public static final int STATE_END = 4;
	
	
	public static final String STATE_INIT_VAL = "<init>";
	public static final String STATE_END_VAL = "<end>";
}
