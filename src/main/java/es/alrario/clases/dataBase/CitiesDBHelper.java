/*
 * Stores establishments in one SQLite table and returns them as filtered, sorted and paged lists.
 * It also keeps a "mine" flag on rows and joins with a recent-cities table owned by LastCities.
 * Public methods open a handle through checkReadable or checkWritable, run their statement, and
 * usually close both handles with closeDDBB, so each call reopens the database. Many operations
 * catch SQLiteException, run onCreate (or onUpgrade) to build the table, and retry once.
 * getCities(Cursor) turns rows into Establiment objects and applies the current location to them
 * when one is set.
 */
package es.alrario.clases.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CitiesDBHelper extends AlrarioSQLiteHelper
{
	private static CitiesDBHelper mInstance = null;
	private LastCities lastCities;
	private String sortBy = "name";
	private SQLiteDatabase readableDB = null;
	private SQLiteDatabase writableDB = null;
	
	/**
	 * The table name is assigned here, before any query builds SQL from db_TABLE.
	 */
	public CitiesDBHelper(Context context)
	{
		super(context);
		
		_context = context;
		db_TABLE = "Cities";
		lastCities = new LastCities(context);
	}
	
	/**
	 * Builds a fresh helper on every call.
	 */
	public static CitiesDBHelper getInstance(Context context)
	{
		return new CitiesDBHelper(context);
		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{	
		// The column names and SQL types are handed to the parent with setDBStruct before
		// super.onCreate runs, so the structure is in place for the parent's create step.
		HashMap<String, String> dbStruct = new HashMap<String, String>();
		dbStruct.put("id", "INTEGER");
		dbStruct.put("name", "TEXT");
		dbStruct.put("mineName", "TEXT");
		dbStruct.put("category", "INTEGER");
		dbStruct.put("lat", "REAL");
		dbStruct.put("lng", "REAL");
		dbStruct.put("logo", "TEXT");
		dbStruct.put("url", "TEXT");
		dbStruct.put("distance", "INTEGER");
		dbStruct.put("highlight", "INTEGER");
		dbStruct.put("mine", "INTEGER");
		dbStruct.put("showInAPP", "INTEGER");
		dbStruct.put("isEvent", "INTEGER");
		dbStruct.put("isOther", "INTEGER");
		dbStruct.put("activities", "TEXT");
		dbStruct.put("categoryTxt", "TEXT");
		dbStruct.put("datePubli", "TEXT");
		dbStruct.put("dateFrom", "TEXT");
		dbStruct.put("dateTo", "TEXT");
		dbStruct.put("updated", "TEXT");
		super.setDBStruct(dbStruct);
		
		super.onCreate(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
		// Before super.onUpgrade runs, the method keeps copies of all rows and of the rows flagged
		// mine, then writes them back afterwards. If the read throws SQLiteException, both lists
		// stay null and nothing is restored.
		ArrayList<Establiment> cities = null;
		ArrayList<Establiment> mines  = null;
		try
		{
			cities = getCities(db);
			
			Cursor res = db.query(db_TABLE, getDBFields(), "mine=?", new String[]{"1"}, null, null, null);
			ArrayList<Establiment> establiments = getCities(res);
			res.close();
			mines = (establiments.size() > 0) ? establiments : null;
		}
		catch ( SQLiteException err )
		{
			// No hay base de datos para este usuario.
			// En el siguiente insert deberá ir correctamente.
		}
		
		super.onUpgrade(db, oldVersion, newVersion);
		
		if (cities != null)
			for (int i = 0; i < cities.size() ; i++)
				createCity(cities.get(i), db);

		
		try
		{
			if (mines != null)
			{
				// Mine rows are written again and then flagged with setMine, so they end up with
				// mine = 1 after the reinsert. Any failure here is swallowed.
				for (int i = 0; i < mines.size() ; i++)
				{
					createCity(mines.get(i), db);
					setMine(mines.get(i), db);
				}
			}
		}
		catch ( Exception err )
		{
		}
		
	}
	
	public void checkReadable()
	{
		// Reopens only when there is no handle or it was closed, so repeated calls reuse one open
		// handle until closeDDBB.
		if (readableDB == null || !readableDB.isOpen())
			readableDB = this.getReadableDatabase();
	}
	
	public void checkWritable()
	{
		if (writableDB == null || !writableDB.isOpen())
		this.writableDB = this.getWritableDatabase();
	}
	
	public void clearCities()
	{
		checkWritable();
		
		// Deletes only rows with isEvent 0; event rows stay.
		String strFilter = "isEvent = ?";
		String[] args = {"0"};
		
		writableDB.delete(db_TABLE, strFilter, args);
		closeDDBB();
	}
	
	public void clearActivities()
	{
		checkWritable();
		
		String strFilter = "isEvent = ?";
		String[] args = {"1"};
		try
		{
			writableDB.delete(db_TABLE, strFilter, args);
		}
		catch (SQLiteException err)
		{
			// On failure the table is rebuilt, but the delete is not retried.
			this.onCreate(writableDB);
		}
		closeDDBB();
	}
	
	/**
	 * Clears the isOther flag on all flagged rows instead of deleting them; on SQLiteException it
	 * rebuilds the table and retries once.
	 */
	public void clearOthers()
	{
		checkWritable();
		
		String whereClause = "isOther = ?";
		String[] whereArgs = {"1"};
		
		ContentValues updValues = new ContentValues();
		updValues.put("isOther", 0);
		try
		{
			writableDB.update(db_TABLE, updValues, whereClause, whereArgs);
		}
		catch (SQLiteException err)
		{
			this.onCreate(writableDB);
			writableDB.update(db_TABLE, updValues, whereClause, whereArgs);
		}
		closeDDBB();
	}
	
	private Long insertCity(SQLiteDatabase db, ContentValues values)
	{
		// When the values have no mine key, it defaults to 0. SQLiteDatabase.insert returns the
		// new row id, or -1 on error.
		if (! values.containsKey("mine"))
			values.put("mine", 0);
		return db.insert(db_TABLE, null, values);
	}
	
	/**
	 * Matches rows on the "id" inside the values. On SQLiteException it runs onUpgrade from
	 * version 1 to db_VERSION and retries once. Returns the number of rows changed.
	 */
	private int updateCity(SQLiteDatabase db, ContentValues values)
	{
		String selection = "id = ?";
		String[] selectionArgs = { String.valueOf(values.get("id")) };
		int res;
		try
		{
			res = db.update(db_TABLE, values, selection, selectionArgs);
		}
		catch (SQLiteException err)
		{
			this.onUpgrade(db, 1, db_VERSION);
			res = db.update(db_TABLE, values, selection, selectionArgs);
		}
		return res;
	}
	
	/**
	 * An IllegalStateException from a closed connection is only logged. An SQLiteException
	 * rebuilds the table and tries the write once more.
	 */
	public void createCity(Establiment establiment)
	{
		checkWritable();		
		try
		{
			createCity(establiment, writableDB);
		}
		catch(IllegalStateException e)
		{
			Log.e("CitiesDB", "Create Error => Connection Closed");
		}
		catch (SQLiteException err)
		{
			this.onCreate(writableDB);
			createCity(establiment, writableDB);
		}
		closeDDBB();
	}
	
	public void createCity(Establiment establiment, SQLiteDatabase db)
	{
		ContentValues values = establiment.getDBValues();
		// Overwrites "updated" with the current time, formatted by the inherited df, which
		// getLastUpdated relies on to find the newest write.
		values.put("updated", df.format(Calendar.getInstance().getTime()));
		

		String[] countWhere = { String.valueOf(establiment.getID()) };

		//Comprobar si existe. En caso que no exista crear
		if ( getCount(db, countWhere) == 0 )
			insertCity(db, values);
		else
			updateCity(db, values);
		
	
	}
	
	public ArrayList<Establiment> getActivities()
	{
		String selection = "isEvent = ?";
		String[] selectionArgs = { "1" };
		// The query is sorted by dateFrom; rows whose isActivated returns false are then dropped
		// in memory.
		ArrayList<Establiment> activitiesToCheck = getCities(selection, selectionArgs, "dateFrom ASC");
		
		ArrayList<Establiment> activities = new ArrayList<Establiment>();
		if (activitiesToCheck != null)
		{
			for (int i = 0; i < activitiesToCheck.size(); i++)
			{
				Establiment activity = activitiesToCheck.get(i);
				if (activity.isActivated())
					activities.add(activity);
			}
		}
		return activities;
	}
	
	public ArrayList<Establiment> getOthers()
	{
		String selection = "isOther = ?";
		String[] selectionArgs = { "1" };

		return getCities(selection, selectionArgs, "dateFrom ASC");
	}
	
	/**
	 * Only "name" and "distance" are accepted; any other value keeps the previous order. The
	 * accepted value is concatenated straight into the ORDER BY clause.
	 */
	public void sortBy(String sortField)
	{
		ArrayList<String> validSortFields = new ArrayList<String>();
		validSortFields.add("name");
		validSortFields.add("distance");
		
		if (validSortFields.contains(sortField))
			this.sortBy = sortField;
		
	}
	
	public ArrayList<Establiment> getCities(int pag, int mostrar)
	{
		String selection = "showInAPP = ? AND isEvent = ?";
		String[] selectionArgs = { "1", "0" };
		
		// pag starts at 1. For example, pag 3 with mostrar 20 gives the limit "40, 20", which
		// skips 40 rows and returns up to 20.
		int limitInicial = (pag - 1) * mostrar;
		return getCities(selection, selectionArgs, sortBy + " ASC", String.valueOf(limitInicial) +", "+ String.valueOf(mostrar));
	}
	
	public ArrayList<Establiment> getCities(int pag, int mostrar, String busqueda)
	{
		String selection = "name LIKE ? AND showInAPP = ? AND isEvent = ?";
		// The search text is wrapped in % wildcards, so it matches any name that contains it. It
		// is passed as a bound argument, not concatenated.
		String[] selectionArgs = { "%"+ busqueda +"%", "1", "0" };
		
		int limitInicial = (pag - 1) * mostrar;
		return getCities(selection, selectionArgs, sortBy+ " ASC", String.valueOf(limitInicial) +", "+ String.valueOf(mostrar));
	}
	
	/**
	 * Uses the caller's handle and leaves it open; onUpgrade and setLocation call it with a handle
	 * they manage themselves.
	 */
	public ArrayList<Establiment> getCities(SQLiteDatabase db)
	{
		Cursor res;
		try
		{
			res = db.query(db_TABLE, getDBFields(), null, null, null, null, null);
		}
		catch(SQLiteException err)
		{
			this.onCreate(db);
			res = db.query(db_TABLE, getDBFields(), null, null, null, null, null);
		}
		
		ArrayList<Establiment> cities = getCities(res);
		res.close();
		return cities;
	}
	
	
	public ArrayList<Establiment> getCities(String selection, String[] selectionArgs)
	{
		return getCities(selection, selectionArgs, sortBy + " ASC");
	}
	
	private ArrayList<Establiment> getCities(String selection, String[] selectionArgs, String sortOrder)
	{
		return getCities(selection, selectionArgs, sortOrder, null);
	}
	
	/**
	 * Builds the list from the cursor, then closes the cursor and both helper handles before
	 * returning.
	 */
	private ArrayList<Establiment> getCities(String selection, String[] selectionArgs, String sortOrder, String limit)
	{
		checkReadable();
		Cursor res;		
		try
		{
			res = readableDB.query(db_TABLE, getDBFields(), selection, selectionArgs, null, null, sortOrder, limit);
		}
		catch(SQLiteException err)
		{
			this.onCreate(readableDB);
			res = readableDB.query(db_TABLE, getDBFields(), selection, selectionArgs, null, null, sortOrder, limit);
		}
		
		ArrayList<Establiment> cities = getCities(res);
		res.close();
		closeDDBB();
		return cities;
	}
	
	/**
	 * Walks the cursor from the first row. A row that fails to parse is skipped with a printed
	 * trace. A closed connection is logged, and the rows read so far are returned.
	 */
	private ArrayList<Establiment> getCities(Cursor res)
	{
		ArrayList<Establiment> establiments = new ArrayList<Establiment>();
		try
		{
			if (res.getCount() > 0)
			{
				res.moveToFirst();
				while(res.isAfterLast() == false)
				{
				    try
				    {
						Establiment establiment = new Establiment(res, _context.getResources().getConfiguration().locale);
						if (location != null)
							establiment.setLocation(location);
						establiments.add(establiment);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				    res.moveToNext();
				}
			}
		}
		catch(IllegalStateException err)
		{
			Log.e("CitiesDB", "Get Error => Connection Closed");
		}
		return establiments;
	}
	
	public Establiment getLastUpdated()
	{
		// Sorted by updated descending with a limit of 1; returns null when the table is empty.
		ArrayList<Establiment> establiments = getCities(null, null, "updated DESC", "1");
		return (establiments.size() == 1) ? establiments.get(0) : null;
	}
	
	public ArrayList<Establiment> getLastCities()
	{
		checkReadable();
		
		// Orders recent entries by b.position and leaves out rows flagged mine.
		String LastCitiesQuery = "SELECT * FROM "+db_TABLE+" a INNER JOIN "+lastCities.db_TABLE+" b ON a.id=b.city WHERE a.mine = 0 ORDER BY b.position ASC";
		Cursor res;
		try
		{
			res = readableDB.rawQuery(LastCitiesQuery, null);
		}
		catch (SQLiteException err)
		{
			// On failure it calls lastCities.getCitiesID() and runs the join once more.
			lastCities.getCitiesID();
			res = readableDB.rawQuery(LastCitiesQuery, null);
		}
		
		ArrayList<Establiment> cities =  getCities(res);
		res.close();
		closeDDBB();
		return cities;
	}
	
	public int delLastCities()
	{
		return lastCities.delLastCities();
	}
	
	/**
	 * Returns null instead of an empty list when no row is flagged.
	 */
	public ArrayList<Establiment> getMine()
	{
		ArrayList<Establiment> establiments = getCities("mine=?", new String[]{"1"});
		return(establiments.size() > 0) ? establiments : null;
	}
	
	/**
	 * Adds the id to the recent list unless it matches a row flagged mine.
	 */
	public void addLastCity(int id)
	{
		ArrayList<Establiment> mines = getMine();
		if (mines == null)
			lastCities.addLastCity(id);
		else
		{
			boolean isMine = false;
			for (int i = 0; i < mines.size(); i++)
			{
				Establiment mine = mines.get(i);
				if (mine.getID() == id)
					isMine = true;
			}
			if (!isMine)
				lastCities.addLastCity(id);
		}
	}
	
	public void setMine(Establiment establiment)
	{
		setMine(establiment, true);
	}
	
	/**
	 * With reset, the flag is cleared on all rows first, so only this establishment stays flagged.
	 * Flagging goes through updateCity, so the row must already exist.
	 */
	public void setMine(Establiment establiment, boolean reset)
	{
		checkWritable();
		
		if (reset)
			resetMine(writableDB);
		
		setMine(establiment, writableDB);
		closeDDBB();
	}
	
	public void setMine(Establiment establiment, SQLiteDatabase db)
	{
		ContentValues values = establiment.getDBValues();
		values.put("mine", 1);
		
		updateCity(db, values);
	}
	
	/**
	 * Unlike setMine, this leaves the writable handle open.
	 */
	public void resetMine()
	{
		checkWritable();
		resetMine(writableDB);
	}
	
	public void resetMine(SQLiteDatabase db)
	{
		ContentValues values = new ContentValues();
		values.put("mine", 0);
		
		String selection = "mine = ?";
		String[] selectionArgs = { "1" };
		
		try
		{
			db.update(db_TABLE, values, selection, selectionArgs);
		}
		catch (SQLiteException err)
		{
			this.onCreate(db);
			db.update(db_TABLE, values, selection, selectionArgs);
		}
	}
	
	@Override
	protected int getCount(SQLiteDatabase db, String[] countWhere)
	{
		// If the query hits a closed connection, the cursor stays null and the count returns 0, so
		// createCity would insert.
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery("SELECT count(*) FROM " + db_TABLE + " WHERE id = ?", countWhere);
		}
		catch(IllegalStateException e)
		{
			Log.e("CitiesDB", "Count Error => Connection Closed");
		}
		catch(SQLiteException e)
		{
			this.onCreate(db);
			cursor = db.rawQuery("SELECT count(*) FROM " + db_TABLE + " WHERE id = ?", countWhere);
		}
		int count = 0;
		if (cursor != null)
		{
			cursor.moveToFirst();
			if ( cursor.getCount() > 0 && cursor.getColumnCount() > 0)
				count = cursor.getInt(0);
			cursor.close();
		}
		return count;
	}
	
	/**
	 * The location is stored for later reads in getCities(Cursor). With init, each row gets the
	 * location through Establiment.setLocation and is written back. Otherwise distance is set to 0
	 * on every row. This method uses its own writable handle, not the writableDB field, and closes
	 * it at the end.
	 */
	public void setLocation(Location location, boolean init)
	{
		this.location = location;
		SQLiteDatabase db = getWritableDatabase();
		if (init)
		{
			ArrayList<Establiment> cities = getCities(db);
			for(int i = 0; i < cities.size(); i++)
			{
				Establiment actual = cities.get(i);
				actual.setLocation(location);
				
				ContentValues values = actual.getDBValues();
				try
				{
					updateCity(db, values);
				}
				catch (IllegalStateException err)
				{
					Log.e("CitiesDB", "Update Error => Connection Closed");
					db = getWritableDatabase();
					updateCity(db, values);
				}
			}
		}
		else
		{
			ContentValues locationValues = new ContentValues();
			locationValues.put("distance", 0);
			db.update(db_TABLE, locationValues, null, null);
		}
		db.close();
	}

	/**
	 * Checks each handle for null and open state, so repeated calls close nothing twice.
	 */
	public void closeDDBB()
	{
		if (readableDB != null && readableDB.isOpen())
			readableDB.close();
		if (writableDB != null && writableDB.isOpen())
			writableDB.close();
	}
	
}
