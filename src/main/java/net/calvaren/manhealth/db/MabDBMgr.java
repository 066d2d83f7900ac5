/*
 * Keeps knowledge records in a local SQLite table through a singleton over MabDBHelper. init must
 * run first, because dbHelper stays null until then and every other method uses it. getDBInstance
 * caches one database handle and reopens a writable one whenever the cached handle is null or
 * closed, so a close followed by any query reopens it. insertKnowledge writes a KnowledgeRecord's
 * fields into columns, and the three readers map them back, with the record's id stored in src_id
 * rather than the autoincrement _id.
 */
package net.calvaren.manhealth.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.calvaren.manhealth.model.knowledge.KnowledgeRecord;

public class MabDBMgr {
	private final static String TAG = MabDBMgr.class.getName();

	private static MabDBMgr instance = new MabDBMgr();
		
	/**
	 * Set only by init; null before that.
	 */
	private MabDBHelper dbHelper;
	/**
	 * The cached handle shared by all queries; replaced by open or by getDBInstance when it is
	 * closed.
	 */
	private SQLiteDatabase dbInstance;
	@SuppressWarnings("unused")
	private Context context;	
	
	public MabDBMgr() {
	}
	
	public static MabDBMgr getInstance() {
		return instance;
	}
	
	/**
	 * Always returns true; calling it again replaces the helper but keeps any handle already
	 * cached.
	 */
	public boolean init(Context ctx) {
		this.context = ctx;
		this.dbHelper = new MabDBHelper(this.context, MabDBConst.DB_NAME, null, MabDBConst.DB_VERSION);
		return true;
	}
	
	/**
	 * Opens lazily: the first call, or the first after close, gets a writable database from the
	 * helper.
	 */
	public SQLiteDatabase getDBInstance() {
		if (this.dbInstance == null || !this.dbInstance.isOpen()) {
			this.dbInstance = dbHelper.getWritableDatabase();			
		}
		return this.dbInstance;
	}

	/**
	 * Falls back to a readable database when opening for writing throws SQLiteException, and
	 * returns true either way; a read-only handle stays cached because getDBInstance only reopens
	 * closed handles.
	 */
	public boolean open() {
		Log.d(TAG, "open");
		try {
			this.dbInstance = this.dbHelper.getWritableDatabase();
		} catch (SQLiteException se) {
			this.dbInstance = this.dbHelper.getReadableDatabase();
		}
		return true;
	}

	/**
	 * Goes through getDBInstance, so calling close on a closed or never-opened database first
	 * opens it and then closes it.
	 */
	public void close() {
		Log.d(TAG, "close");
		getDBInstance().close();
	}

	/**
	 * Returns the new row id, or -1 on failure as SQLiteDatabase.insert does; src_url and
	 * create_time are not set and stay null, and no check for an existing src_id is made.
	 */
	public long insertKnowledge(KnowledgeRecord kr) {
		Log.d(TAG, "insertKnowledgeContent - " + kr);
		ContentValues newValues = new ContentValues();
		newValues.put(MabDBConst.COL_K_CONTENT_SRC_ID, kr.getId());
		newValues.put(MabDBConst.COL_K_CONTENT_CAT_ID, kr.getCatId());
		newValues.put(MabDBConst.COL_K_CONTENT_TITLE, kr.getTitle());
		newValues.put(MabDBConst.COL_K_CONTENT_SUMMARY, kr.getDesc());
		newValues.put(MabDBConst.COL_K_CONTENT_THUMBNAIL, kr.getThumbUrl());

		return getDBInstance().insert(MabDBConst.TABLE_K_CONTENT, null, newValues);
	}
	
	/**
	 * Returns all rows of the category with src_id strictly below maxId, newest id first, with no
	 * row limit; for catId 3 and maxId 100 the list starts at src_id 99 and goes down. An empty
	 * list, not null, comes back when nothing matches.
	 */
	public List<KnowledgeRecord> getKnowledgeList(int catId, int maxId) {		
		Log.d(TAG, "getKnowledgeList -  cat: " + catId);
		
		String selection = MabDBConst.COL_K_CONTENT_CAT_ID + " = ? and " + MabDBConst.COL_K_CONTENT_SRC_ID + " < ?";
		String[] selectionArgs = { String.valueOf(catId), String.valueOf(maxId) };
		Cursor cursor = getDBInstance().query(
				MabDBConst.TABLE_K_CONTENT, 
				MabDBConst.ALL_COL_K_CONTENT,
				selection,
				selectionArgs,
				null,
				null,
				MabDBConst.COL_K_CONTENT_SRC_ID + " desc"
				);
		
		// Each row becomes a new KnowledgeRecord; src_url and create_time are read by the
		// projection but not copied into it.
		List<KnowledgeRecord> lstKnowledge = new ArrayList<KnowledgeRecord>();		
		while (cursor.moveToNext()) {
			KnowledgeRecord kr = new KnowledgeRecord();
			kr.setId(cursor.getInt(cursor.getColumnIndex(MabDBConst.COL_K_CONTENT_SRC_ID)));
			kr.setCatId(cursor.getInt(cursor.getColumnIndex(MabDBConst.COL_K_CONTENT_CAT_ID)));
			kr.setTitle(cursor.getString(cursor.getColumnIndex(MabDBConst.COL_K_CONTENT_TITLE)));
			kr.setDesc(cursor.getString(cursor.getColumnIndex(MabDBConst.COL_K_CONTENT_SUMMARY)));
			kr.setThumbUrl(cursor.getString(cursor.getColumnIndex(MabDBConst.COL_K_CONTENT_THUMBNAIL)));
			
			lstKnowledge.add(kr);
		}
		cursor.close();
		
		return lstKnowledge;
	}
	
	/**
	 * Both bounds are inclusive here, unlike the two-argument version; with maxId 50 and minId 41
	 * at most ten ids are returned, from 50 down to 41, and minId above maxId yields an empty
	 * list.
	 */
	public List<KnowledgeRecord> getKnowledgeList(int catId, int maxId, int minId) {		
		Log.d(TAG, "getKnowledgeList -  cat: " + catId);
		
		String selection = MabDBConst.COL_K_CONTENT_CAT_ID + " = ? and " + MabDBConst.COL_K_CONTENT_SRC_ID + " <= ? and "
				+ MabDBConst.COL_K_CONTENT_SRC_ID + " >= ?";
		String[] selectionArgs = { String.valueOf(catId), String.valueOf(maxId), String.valueOf(minId) };
		Cursor cursor = getDBInstance().query(
				MabDBConst.TABLE_K_CONTENT, 
				MabDBConst.ALL_COL_K_CONTENT,
				selection,
				selectionArgs,
				null,
				null,
				MabDBConst.COL_K_CONTENT_SRC_ID + " desc"
				);
		
		List<KnowledgeRecord> lstKnowledge = new ArrayList<KnowledgeRecord>();		
		while (cursor.moveToNext()) {
			KnowledgeRecord kr = new KnowledgeRecord();
			kr.setId(cursor.getInt(cursor.getColumnIndex(MabDBConst.COL_K_CONTENT_SRC_ID)));
			kr.setCatId(cursor.getInt(cursor.getColumnIndex(MabDBConst.COL_K_CONTENT_CAT_ID)));
			kr.setTitle(cursor.getString(cursor.getColumnIndex(MabDBConst.COL_K_CONTENT_TITLE)));
			kr.setDesc(cursor.getString(cursor.getColumnIndex(MabDBConst.COL_K_CONTENT_SUMMARY)));
			kr.setThumbUrl(cursor.getString(cursor.getColumnIndex(MabDBConst.COL_K_CONTENT_THUMBNAIL)));
			
			lstKnowledge.add(kr);
		}
		cursor.close();
		
		return lstKnowledge;
	}
	
	/**
	 * Matches src_id in any category and reads only the first row if several share it; returns
	 * null when there is no match.
	 */
	public KnowledgeRecord getKnowledge(int kid) {
		KnowledgeRecord kr = null;
		Log.d(TAG, "getKnowledge - KnowledgeId: " + kid);
		String selection = MabDBConst.COL_K_CONTENT_SRC_ID + " = ? ";
		String[] selectionArgs = { String.valueOf(kid) };
		Cursor cursor = getDBInstance().query(
				MabDBConst.TABLE_K_CONTENT, 
				MabDBConst.ALL_COL_K_CONTENT,
				selection,
				selectionArgs,
				null,
				null,
				null
				);
		if (cursor != null && cursor.moveToNext()) {
			kr = new KnowledgeRecord();
			// The id comes from the argument, which equals the row's src_id because the query
			// selected on it.
			kr.setId(kid);
			kr.setCatId(cursor.getInt(cursor.getColumnIndex(MabDBConst.COL_K_CONTENT_CAT_ID)));
			kr.setTitle(cursor.getString(cursor.getColumnIndex(MabDBConst.COL_K_CONTENT_TITLE)));
			kr.setDesc(cursor.getString(cursor.getColumnIndex(MabDBConst.COL_K_CONTENT_SUMMARY)));
			kr.setThumbUrl(cursor.getString(cursor.getColumnIndex(MabDBConst.COL_K_CONTENT_THUMBNAIL)));
		}
		// The cursor is closed whether or not a row was found.
		if (cursor != null) {
			cursor.close();
		}
		Log.d(TAG, "end getKnowledge - " + kr);
		return kr;
	}

}
