/*
 * Keeps up to four recently chosen city ids in the "LastCities" table, ordered by position with
 * the most recent at position 1. addLastCity reads the current order through getCitiesID, empties
 * the table, and rewrites the rows through addCity. addCity stamps each row's "updated" time and
 * inserts or updates by city id.
 */
package es.alrario.clases.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;

public class LastCities extends AlrarioSQLiteHelper {

	/**
	 * Sets the table name that the inherited helper methods used below read.
	 */
	public LastCities(Context context) {
		super(context);
		_context = context;
		db_TABLE = "LastCities";
	}

	/**
	 * The column map must be set before super.onCreate so the inherited create step builds the
	 * table with these columns. An SQLException from the index step, such as when the index
	 * already exists, is logged rather than thrown; this matters because getCitiesID also calls
	 * this method.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		HashMap<String, String> dbStruct = new HashMap<String, String>();
		dbStruct.put("city", "INTEGER");
		dbStruct.put("position", "INTEGER");
		dbStruct.put("updated", "TEXT");


		super.setDBStruct(dbStruct);
		super.onCreate(db);

		try {
			String CITY_INDEX_CITIES = "CREATE INDEX city_index ON "	+ db_TABLE + "(" + "city, position" + ")";
			db.execSQL(CITY_INDEX_CITIES);
		}
		catch(SQLException Ex) {
			Log.e("LastCitiesDB", Ex.toString());
		}
	}

	public String[] getCitiesID()
	{
		String[] selectionArgs = null;
		String selection = null;
		return getCitiesID(selection, selectionArgs);
	}

	/**
	 * On an SQLiteException, such as a missing table, it runs onCreate and retries once; a second
	 * failure propagates. Returns the ids as strings in position order, or an empty array when
	 * there are no rows.
	 */
	public String[] getCitiesID(String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = getReadableDatabase();
		String sortOrder = "position ASC";
		Cursor res = null;
		try {
			res = db.query(db_TABLE, getDBFields(),	selection, selectionArgs, null, null, sortOrder);
		} catch (SQLiteException e) {
			onCreate(db);
			res = db.query(db_TABLE, getDBFields(),	selection, selectionArgs, null, null, sortOrder);
		}

		String[] returnCities;
		if(res.getCount() > 0) {
			returnCities = new String[res.getCount()];
			int listPos = 0;

			res.moveToFirst();
			while (res.isAfterLast() == false) {
				returnCities[listPos] = res.getString(res.getColumnIndex("city"));
				listPos++;
				res.moveToNext();
			}
		}
		else
			returnCities = new String[0];
		res.close();

		return returnCities;
	}

	public void clearCities()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(db_TABLE, null, null);
	}

	/**
	 * Overwrites any "updated" value in the caller's ContentValues and closes the database when
	 * done.
	 */
	public void addCity(ContentValues city)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		city.put("updated", df.format(Calendar.getInstance().getTime()));
		String[] where = {String.valueOf(city.get("city"))};
  	    if (getCount(db, where) == 0) {
 		  insertCity(db, city);
 	    } else {
 		  updateCity(db, city);
 	    }
		db.close();
	}

	 private Long insertCity(SQLiteDatabase db, ContentValues city) {
		  return db.insert(db_TABLE, null, city);
	 }

	 private int updateCity(SQLiteDatabase db, ContentValues city) {
		  String whereClause = "city = ?";
		  String[] whereArgs = {String.valueOf(city.get("city"))};
		  return db.update(db_TABLE, city, whereClause, whereArgs);
	 }

	 /**
	  * Puts the chosen city at position 1 and keeps up to three of the earlier cities after it,
	  * skipping a repeat of the chosen one. For example, stored 5,8,2,9 plus a choice of 8 gives
	  * 8,5,2,9, while a choice of 7 gives 7,5,8,2.
	  */
	 public void addLastCity(int city)
	 {

		String[] lastCities = this.getCitiesID();
		if(lastCities.length == 0) {
			ContentValues cityDB = new ContentValues();
			cityDB.put("city", city);
			cityDB.put("position", 1);
			this.addCity(cityDB);
		} else {
			this.clearCities();
			ContentValues cityDB = new ContentValues();
			cityDB.put("city", city);
			cityDB.put("position", 1);
			this.addCity(cityDB);
			int pos = 2;
			for (String cc : lastCities) {
				if (pos < 5 && (Integer.parseInt(cc) != city)) {
					ContentValues valuesCP = new ContentValues();
					valuesCP.put("city", Integer.parseInt(cc));
					valuesCP.put("position", pos);
					this.addCity(valuesCP);
					pos++;
				}
			}
		}
	 }

	/**
	 * A where clause of "1" matches every row and returns the number of rows removed.
	 */
	public int delLastCities()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete(db_TABLE, "1", null);
	}

	/**
	 * Counts the rows for the single city id in where, returning 0 when the cursor is empty.
	 */
	@Override
	protected int getCount(SQLiteDatabase db, String[] where){
		String countQuery = "SELECT count(*) FROM " + db_TABLE + " WHERE city = ?";
		Cursor cursor = db.rawQuery(countQuery, where);
		cursor.moveToFirst();
		int count= 0;
		if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
				count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}
}
