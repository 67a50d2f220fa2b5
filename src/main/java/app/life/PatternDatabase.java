/*
 * Keeps a SQLite table of pattern entries, each a name, file name, favorite flag and category, and
 * maps its rows to RowItem objects. onCreate builds the table and seeds it from patternlist.csv,
 * preferring a copy in the app's private files over the bundled asset. onUpgrade writes the
 * current rows to that private file, drops the table and calls onCreate, which reads the file
 * back, so names, file names and favorites carry over while ids and categories do not. The query,
 * update and delete methods close the database before returning.
 */
package app.life;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

// Database for persistent storage of pattern and category data
public class PatternDatabase extends SQLiteOpenHelper {
 
    public Context context;

    public PatternDatabase(Context context) {
        // SQLiteOpenHelper compares this version 2 with the stored one; raising it makes onUpgrade
        // run on the next open.
        super(context, "PatternsDB", null, 2);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS patterns ("
        		+ " id INTEGER PRIMARY KEY AUTOINCREMENT,"
        		+ " pattern TEXT,"
        		+ " filename TEXT,"
        		+ " favorite INTEGER,"
        		+ " category TEXT "
        		+ ")");
        // Category is not part of the insert, so seeded rows start with a NULL category.
        SQLiteStatement stmt = db.compileStatement("INSERT INTO patterns "
				+ "(pattern, filename, favorite) VALUES (?, ?, ?)");
        db.beginTransaction();
    	try {
    		File file = context.getFileStreamPath("patternlist.csv");
	        BufferedReader in;
	        // A file exported by onUpgrade takes precedence over the bundled asset.
	        if (file.exists()) {
	        	in = new BufferedReader(new FileReader(file));
	        }
	        else {
		        in = new BufferedReader(new InputStreamReader(
	        			context.getAssets().open("patternlist.csv")));
	        }
			String line;
			while ((line = in.readLine()) != null) {
				// Fields are name, file name and favorite in that order; split drops trailing
				// empty fields, so an exported line such as "glider,g.rle,1," still yields three,
				// while a name containing a comma shifts them.
				String[] lineSplit = line.split(",");
				stmt.bindString(1, lineSplit[0]); // pattern name
				stmt.bindString(2, lineSplit[1]); // filename
				stmt.bindLong(3, Integer.parseInt(lineSplit[2])); // favorite
				stmt.execute();
				stmt.clearBindings();
			}
	    	in.close();
	    	// Marked successful only after every line is inserted; on an IOException
	    	// endTransaction rolls the inserts back, while the table created before the
	    	// transaction remains.
	    	db.setTransactionSuccessful();
    	}
		catch (IOException e) {
			e.printStackTrace();
    	}
		finally {
    		db.endTransaction();
    	}
    }
    
    public void savePattern(String pattern, String filename) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	// If a row with this name exists, the subquery returns its id and REPLACE overwrites that
    	// row, leaving its category NULL; otherwise the id is NULL and a new one is assigned.
    	// Either way the entry is stored as a favorite.
    	SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO patterns "
    			+ "(id, pattern, filename, favorite) VALUES "
    			+ "((SELECT id FROM patterns WHERE pattern=?), ?, ?, ?)"
    			);
    	db.beginTransaction();
		stmt.bindString(1, pattern);
		stmt.bindString(2, pattern);
		stmt.bindString(3, filename);
		stmt.bindLong(4, 1);
		stmt.execute();
		stmt.clearBindings();
    	db.setTransactionSuccessful();
    	db.endTransaction();
	}

    /**
     * Matches on item.itemId and returns the number of rows changed, 0 when no row has that id.
     */
    public int updatePattern(RowItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("pattern", item.title);
        values.put("filename", item.subtitle);
        values.put("favorite", item.favorite);
        values.put("category", item.detail);
        // updating row
        int result = db.update("patterns", values, "id = ?",
                new String[] { String.valueOf(item.itemId) });
        db.close();
        return result;
    }

    public List<RowItem> getAllPatterns() {
        List<RowItem> patternList = new LinkedList<RowItem>();
        // Select All Query
        String selectQuery = "SELECT * FROM patterns ORDER BY pattern";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
        	do {
            	RowItem item = new RowItem();
            	// Columns are read by position in table order: id, pattern, filename, favorite,
            	// category.
            	item.itemId = Integer.parseInt(cursor.getString(0));
            	item.title = cursor.getString(1);
            	item.subtitle = cursor.getString(2);
            	item.favorite = Integer.parseInt(cursor.getString(3));
            	item.detail = cursor.getString(4);
            	patternList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return patternList;
    }

    public void deletePattern(RowItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("patterns", "id = ?",
        		new String[] { String.valueOf(item.itemId) });
        db.close();
    }
    
    public List<RowItem> getFavorites() {
    	List<RowItem> pList = new LinkedList<RowItem>();
    	// Select favorites query
    	String selectQuery = "SELECT * FROM patterns WHERE favorite=1 ORDER BY pattern";
    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
	        	do {
            			RowItem item = new RowItem();
            			item.itemId = Integer.parseInt(cursor.getString(0));
            			item.title = cursor.getString(1);
            			item.subtitle = cursor.getString(2);
            			item.favorite = Integer.parseInt(cursor.getString(3));
                	item.detail = cursor.getString(4);
            			pList.add(item);
            } while (cursor.moveToNext());
        }
    	cursor.close();
    	db.close();
    	return pList;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	try {
    		// Open output file
    		FileOutputStream out = context.openFileOutput("patternlist.csv",
      	        	Context.MODE_PRIVATE);
    		String selectQuery = "SELECT * FROM patterns ORDER BY pattern";
    		String data = "";
    		Cursor c = db.rawQuery(selectQuery, null);
    		
	        	if (c.moveToFirst()) {
	            do {
                	// One line per row with a trailing comma, matching the three-field format
                	// onCreate parses.
                	data += c.getString(1) + ","
    						+ c.getString(2) + ","
    						+ c.getString(3) + ","
    						+ "\n";
                } while (c.moveToNext());
            }
    		
	        	out.write(data.getBytes());
	        	c.close();
	        	out.close();
    	}
    	// If the export failed, the table is kept as it is rather than reseeded from any older file
    	// or the asset.
    	catch (IOException e) { e.printStackTrace(); return; }
    	// The drop must come after the export: onCreate immediately reimports from the file just
    	// written.
    	db.execSQL("DROP TABLE IF EXISTS patterns");
    	onCreate(db);
    }
}
