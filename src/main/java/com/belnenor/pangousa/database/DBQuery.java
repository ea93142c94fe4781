/*
 * Caches JSON strings for quadrants and permits in a local SQLite database, one table each, keyed
 * by id and tagged with a version string. Reads match both id and version, so a stored row with
 * another version counts as a miss and yields an empty default object. Because id is the primary
 * key, replacing an entry means deleting it before adding the new version. The constructor opens
 * the database at once, which runs onCreate or onUpgrade as needed.
 */
package com.belnenor.pangousa.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belnenor.pangousa.model.PermitNewInfo;
import com.belnenor.pangousa.model.Quadrant;
import com.belnenor.pangousa.utils.BelnenorLogCat;

public class DBQuery extends SQLiteOpenHelper {

  private static final String DB_NAME = "db";
  /**
   * Raising this value makes onUpgrade drop both tables, which discards all cached JSON.
   */
  private static int DB_VERSION = 3;

  private static final String TABLE_QUADRANTS = "quadrants";
  private static final String CREATE_QUADRANT = "CREATE TABLE IF NOT EXISTS " + TABLE_QUADRANTS + " ( `id` INTEGER NOT NULL, " +
          "`version` TEXT NOT NULL, " + "`json` TEXT NOT NULL, PRIMARY KEY(`id`) )";
  private static final String SELECT_QUADRANT = "SELECT json FROM " + TABLE_QUADRANTS + " WHERE id = ? AND version = ? LIMIT 1;";
  private static final String DROP_QUADRANT = "DROP TABLE IF EXISTS " + TABLE_QUADRANTS;

  private static final String TABLE_PERMITS = "permits";
  private static final String CREATE_PERMIT = "CREATE TABLE IF NOT EXISTS " + TABLE_PERMITS + " ( `id` INTEGER NOT NULL, " +
          "`version` TEXT NOT NULL, " + "`json` TEXT NOT NULL, PRIMARY KEY(`id`) )";
  private static final String SELECT_PERMIT = "SELECT json FROM " + TABLE_PERMITS + " WHERE id = ? AND version = ? LIMIT 1;";
  private static final String DROP_PERMIT = "DROP TABLE IF EXISTS " + TABLE_PERMITS;

  private SQLiteDatabase db;

  public DBQuery(Context ctx) {
    super(ctx, DB_NAME, null, DB_VERSION);
    db = this.getWritableDatabase();
  }

  public Quadrant getQuadrant(int id, String version){
    // Reopens the database if the handle is null; every data method starts with the same guard.
    if(null == db) db = this.getWritableDatabase();
    Quadrant q = new Quadrant();
    String[] whereArgs = {id + "", version};
    Cursor res = db.rawQuery(SELECT_QUADRANT, whereArgs);
    if (res.moveToFirst()) {
      // Only id, version and json are filled; the third constructor argument is passed as null.
      q = new Quadrant(id, version, null, res.getString(0));
    } else BelnenorLogCat.v("Pango", "getQuadrant: No data");
    res.close();
    return q;
  }

  public int deleteQuadrant(int id){
    if(null == db) db = this.getWritableDatabase();
    // Returns the number of rows removed: 0 when the id is absent, and at most 1 because id is the
    // primary key.
    return db.delete(TABLE_QUADRANTS, "id = ?", new String[]{id + ""});
  }

  public int addQuadrant(Quadrant q){
    if(null == db) db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("id", q.getId());
    values.put("version", q.getVersion());
    values.put("json", q.getJson());
    // SQLiteDatabase.insert returns the new row id, or -1 on failure, for example when a row with
    // the same id already exists; the long result is narrowed to int.
    return (int) db.insert(TABLE_QUADRANTS, null, values);
  }

  public PermitNewInfo getPermits(int id, String version){
    if(null == db) db = this.getWritableDatabase();
    PermitNewInfo pi = new PermitNewInfo();
    String[] whereArgs = {id + "", version};
    Cursor res = db.rawQuery(SELECT_PERMIT, whereArgs);
    if (res.moveToFirst()) {
      pi = new PermitNewInfo(id, version, res.getString(0));
    } else BelnenorLogCat.v("Pango", "getPermits: No data");
    res.close();
    return pi;
  }

  public int deletePermits(int id){
    if(null == db) db = this.getWritableDatabase();
    return db.delete(TABLE_PERMITS, "id = ?", new String[]{id + ""});
  }

  public int addPermits(PermitNewInfo pi){
    if(null == db) db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("id", pi.getId());
    values.put("version", pi.getVersion());
    values.put("json", pi.getJson());
    // Like addQuadrant, this returns -1 when a permit row with the same id already exists.
    return (int) db.insert(TABLE_PERMITS, null, values);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(CREATE_QUADRANT);
    db.execSQL(CREATE_PERMIT);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Upgrade drops both tables and recreates them empty, whatever the old and new versions are.
    db.execSQL(DROP_QUADRANT);
    db.execSQL(DROP_PERMIT);
    onCreate(db);
  }
}
