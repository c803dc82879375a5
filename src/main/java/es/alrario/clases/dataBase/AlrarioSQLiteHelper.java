/*
 * Builds and manages one SQLite table whose name comes from db_TABLE and whose columns come from
 * the name-to-type map in dbStruct. Both must be filled before the database is first opened,
 * because onCreate creates nothing while either is empty. When db_VERSION rises, onUpgrade drops
 * the table and rebuilds it from the current map, so stored rows are lost. getCount counts the
 * rows with a given id, and createBackup copies the whole database file to external storage, for
 * which _context must already be set.
 */
package es.alrario.clases.dataBase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AlrarioSQLiteHelper extends SQLiteOpenHelper {

  // Database Name (Informacio general)
  protected static final String db_NAME = "alrario";
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, which drops
   * and recreates the table.
   */
  protected static final int db_VERSION = 11;

  protected String             db_TABLE = "";
  /**
   * Maps column name to SQL type. HashMap order is unspecified, so the column order in CREATE
   * TABLE and in getDBFields follows the map's own order, not the order of insertion.
   */
  protected HashMap<String, String> dbStruct = new HashMap<>();

  // Utils
  protected DateFormat df             = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
  protected Context _context      = null;
  protected Location location     = null;

  public AlrarioSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  public AlrarioSQLiteHelper(Context context) {
    this(context, db_NAME, null, db_VERSION);
  }

  // Retorno informacio per poder configurar el hashmap des da fora
  protected void setDBStruct(HashMap<String, String> structBD)
  {
    // Stores the caller's map itself rather than a copy, so later changes the caller makes to it
    // show up here.
    dbStruct = structBD;
  }

  // Per despres avacuar de forma rapida la informacio de la bd
  protected String[] getDBFields()
  {
    // Filled in entry-set order, which matches the column order onCreate used as long as the map
    // has not changed since.
    String[] struct_to_return = new String[dbStruct.size()];
    int i = 0;

    for (Map.Entry<String, String> entry : dbStruct.entrySet())
    {
      struct_to_return[i] = entry.getKey();

      i++;
    }

    return struct_to_return;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {

    // With an empty table name or an empty map, no table is created and opening the database does
    // nothing more.
    if (!db_TABLE.isEmpty() && !dbStruct.isEmpty()) {

      String CREATE_TABLE_FIELDS = "";

      for (Map.Entry<String, String> entry : dbStruct.entrySet()) {
        String tmp = entry.getKey();

        // A comma goes only before the second and later columns; e.g. {id:"integer", titol:"text"}
        // gives "id INTEGER PRIMARY KEY, titol TEXT", with the order set by the map.
        CREATE_TABLE_FIELDS += (CREATE_TABLE_FIELDS.isEmpty()? "" : ", ");
        CREATE_TABLE_FIELDS += tmp + " " + (entry.getValue()).toUpperCase();
        // Only a column named exactly "id", in lower case, gets the primary key.
        if (tmp.equals("id")) // Es especial i es key
          CREATE_TABLE_FIELDS += " PRIMARY KEY";
      }

      String CREATE_TABLE = "CREATE TABLE " + db_TABLE + " (" + CREATE_TABLE_FIELDS + ")";
      db.execSQL(CREATE_TABLE);
    }

  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Drop older table if existed

    if (!db_TABLE.isEmpty()) {

      // Every existing row is discarded, and onCreate then rebuilds the table from whatever
      // dbStruct holds at this moment.
      db.execSQL("DROP TABLE IF EXISTS " + db_TABLE);

      // Create tables again
      onCreate(db);
    }
  }

  protected int getCount(SQLiteDatabase db, String[] countWhere)
  {
    // countWhere must supply exactly one value, which is bound to the id placeholder.
    String sql_count = "SELECT count(*) FROM " + db_TABLE + " WHERE id = ?";

    Cursor result_count = db.rawQuery(sql_count, countWhere);
    int num_reg = 0;

    // count(*) yields one row; the guard keeps the result at 0 if the cursor has no row or no
    // column.
    result_count.moveToFirst();
    if ((result_count.getCount() > 0) && (result_count.getColumnCount() > 0)) {
      num_reg = result_count.getInt(0);
    }
    result_count.close();

    return num_reg;
  }

  public void setLocation(Location location)
  {
    this.location = location;
  }

  protected void createBackup()
  {
    // Copia la bbdd local a l'emmagatzematge extern
    try {
      // Copies the database file to the root of external storage as "alrario.sqlite", overwriting
      // any previous copy. _context must be set first. Any failure is printed and ignored.
      File sd = Environment.getExternalStorageDirectory();

      if (sd.canWrite()) {
        // Built from the app's package name under the standard data directory, with db_NAME as the
        // file name.
        String currentDBPath = "/data/data/" + _context.getPackageName() + "/databases/" + db_NAME;
        String backupDBPath = db_NAME + ".sqlite";
        File currentDB = new File(currentDBPath);
        File backupDB = new File(sd, backupDBPath);

        if (currentDB.exists()) {
          FileChannel src = new FileInputStream(currentDB).getChannel();
          FileChannel dst = new FileOutputStream(backupDB).getChannel();
          dst.transferFrom(src, 0, src.size());
          src.close();
          dst.close();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
