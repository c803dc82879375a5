/*
 * Persists AppConfig records in the AppConfig table, one row per package name, and loads the row
 * for the running app. createConfig stamps updated with the current time, counts rows with the
 * same package and then inserts or updates; getConfig queries by the context's package name and
 * builds an AppConfig from the cursor. Failed queries rerun onCreate and retry once, while a
 * failed update calls onUpgrade from version 1 to db_VERSION before its retry.
 */
package es.alrario.clases.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;

public class AppConfigDB extends AlrarioSQLiteHelper {

    public AppConfigDB(Context context) {
        super(context);
        this._context = context;
        this.db_TABLE = "AppConfig";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        HashMap<String, String> dbStruct = new HashMap<String, String>();
        dbStruct.put("id", "INTEGER");
        dbStruct.put("titol", "TEXT");
        dbStruct.put("client", "INTEGER");
        dbStruct.put("package", "TEXT");
        dbStruct.put("aplicacio", "INTEGER");
        dbStruct.put("share", "TEXT");
        dbStruct.put("email", "TEXT");
        dbStruct.put("coneixnos", "TEXT");
        dbStruct.put("facebook", "TEXT");
        dbStruct.put("condicions", "TEXT");
        dbStruct.put("primaryColor", "TEXT");
        dbStruct.put("primaryDarkColor", "TEXT");
        dbStruct.put("backgroundColor", "TEXT");
        dbStruct.put("textColor", "TEXT");
        dbStruct.put("centerText", "INTEGER");
        dbStruct.put("toAlrario", "INTEGER");
        dbStruct.put("otherLinks", "TEXT");
        dbStruct.put("menu", "TEXT");
        dbStruct.put("traduccions", "TEXT");
        dbStruct.put("dateTo", "TEXT");
        dbStruct.put("updated", "TEXT");
        super.setDBStruct(dbStruct);
        super.onCreate(db);

        // An error from CREATE INDEX is only logged, so onCreate still completes if the index
        // cannot be made.
        try {
            db.execSQL("CREATE INDEX package_index ON " + this.db_TABLE + "(package)");
        } catch (SQLException e) {
            Log.e("AppConfigDB", e.toString());
        }
    }

    /**
     * A null whereClause matches all rows, so every stored config is deleted; the handle is closed
     * afterwards.
     */
    public void clearConfig() {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = null;
        String[] where = null;
        db.delete(db_TABLE, whereClause, where);
        db.close();
    }

    private Long insertConfig(SQLiteDatabase db, ContentValues values) {
        return db.insert(db_TABLE, null, values);
    }

    /**
     * Matches by package, so every row with that package receives the same values.
     */
    private int updateCconfig(SQLiteDatabase db, ContentValues values) {
        String selection = "package = ?";
        String[] selectionArgs = { String.valueOf(values.get("package")) };
        int res;
        try {
            res = db.update(db_TABLE, values, selection, selectionArgs);
        } catch (SQLiteException e) {
            // Runs onUpgrade from version 1 to db_VERSION, then retries once; a second failure
            // reaches the caller.
            onUpgrade(db, 1, db_VERSION);
            res = db.update(db_TABLE, values, selection, selectionArgs);
        }
        return res;
    }

    public void createConfig(AppConfig appConfig) {
        SQLiteDatabase db = getWritableDatabase();
        createConfig(appConfig, db);
        db.close();
    }
    /**
     * The count key comes from appConfig.getPackage and the update key from values; both carry the
     * same package, so the two agree. A null package is bound as the text null.
     */
    public void createConfig(AppConfig appConfig, SQLiteDatabase db) {
        ContentValues values = appConfig.getDBValues();
        // Overwrites the updated value from getDBValues with the current time.
        values.put("updated", df.format(Calendar.getInstance().getTime()));

        String[] countWhere = { String.valueOf(appConfig.getPackage()) };
        int count = getCount(db, countWhere);
        if(count == 0) {
            insertConfig(db, values);
        } else {
            updateCconfig(db, values);
        }
    }

    public AppConfig getConfig() {
        String selection = "package = ?";
        // Looks up the row for this app's own package name; the result is null when there is none.
        String[] selectionArgs = { _context.getPackageName() };
        return getConfig(selection, selectionArgs, null, null);
    }

    private AppConfig getConfig(String selection, String[] selectionArgs, String sortOrder, String limit) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor res;
        try {
            res = db.query(db_TABLE, getDBFields(), selection, selectionArgs, null, null, sortOrder, limit);
        } catch (SQLiteException e) {
            onCreate(db);
            res = db.query(db_TABLE, getDBFields(), selection, selectionArgs, null, null, sortOrder, limit);
        }
        AppConfig config = getConfig(res);
        res.close();
        return config;
    }

    /**
     * Walks every matching row and keeps the last one that parses; a row whose dates fail is
     * logged and skipped, leaving the previous result. Returns null for an empty cursor.
     */
    private AppConfig getConfig(Cursor res) {
        AppConfig config = null;

        if (res.getCount() > 0) {
            res.moveToFirst();

            while(res.isAfterLast() == false){
                try {
                    config = new AppConfig(res, _context);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                res.moveToNext();
            }
        }
        return config;
    }

    protected int getCount(SQLiteDatabase db, String[] countWhere) {
        Cursor cursor;
        try {
            cursor = db.rawQuery("SELECT count(*) FROM " + this.db_TABLE + " WHERE package = ?", countWhere);
        } catch (SQLiteException e) {
            onCreate(db);
            cursor = db.rawQuery("SELECT count(*) FROM " + this.db_TABLE + " WHERE package = ?", countWhere);
        }
        cursor.moveToFirst();
        // Yields 0 if the cursor has no row or no column, instead of reading an empty cursor.
        int count = (cursor.getCount() > 0 && cursor.getColumnCount() > 0)? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }
}
