/*
 * Keeps the viewer's books in one SQLite table keyed by content id, reached through a single
 * process-wide helper built on the application context. getBookById maps a row to a Book; the
 * writers either upsert the folder and viewer data, replace only the viewer data, or delete one or
 * all rows. The table is made on first open and rebuilt empty whenever the version changes.
 */
package kr.co.welletro.eco_epub3_module.Helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.co.welletro.eco_epub3_module.Model.Book;

/**
 * The epub viewer's book table: content id, title, unpacked folder and viewer data.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "eco_epub3.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "book";

	/**
	 * Shared by every caller of getInstance; the public constructor can still create further
	 * helpers beside it.
	 */
	private static DatabaseHelper instance;

	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			// The application context lives as long as the process, so the shared helper does not
			// hold on to whichever activity asked first.
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// content_id is the primary key, so there is at most one row per id; the other columns are
		// plain text and may be null.
		db.execSQL("CREATE TABLE " + TABLE + " (content_id TEXT PRIMARY KEY, book_name TEXT, root_path TEXT, book_data TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any change of DB_VERSION drops every stored book instead of migrating rows.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/** @return the book, or null when no book has that id */
	public Book getBookById(String contentId) {
		if (contentId == null) {
			return null;
		}
		Cursor c = getReadableDatabase().query(TABLE, new String[] { "content_id", "book_name", "root_path", "book_data" },
				"content_id = ?", new String[] { contentId }, null, null, null);
		try {
			// An empty cursor means no row has that id; the finally block still closes the cursor.
			if (!c.moveToFirst()) {
				return null;
			}
			// The column indexes follow the projection order above, so reordering that array means
			// changing these indexes too.
			return new Book(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
		} finally {
			c.close();
		}
	}

	/** Adds the book, or sets the folder and data of the book already kept under that id. */
	public void insertOrUpdateBook(String contentId, String rootPath, String bookData) {
		ContentValues values = new ContentValues();
		values.put("content_id", contentId);
		values.put("root_path", rootPath);
		values.put("book_data", bookData);
		SQLiteDatabase db = getWritableDatabase();
		// The update runs first, and zero changed rows means the id is new, so the same values are
		// inserted. book_name is not in values, so an inserted row has no title and an updated row
		// keeps its title.
		if (db.update(TABLE, values, "content_id = ?", new String[] { contentId }) == 0) {
			db.insert(TABLE, null, values);
		}
	}

	public void updateBookById(String contentId, String bookData) {
		ContentValues values = new ContentValues();
		values.put("book_data", bookData);
		// Only book_data is written; an unknown id changes no row and raises nothing.
		getWritableDatabase().update(TABLE, values, "content_id = ?", new String[] { contentId });
	}

	public void deleteBook(String contentId) {
		getWritableDatabase().delete(TABLE, "content_id = ?", new String[] { contentId });
	}

	public void clearBook() {
		// A null where clause deletes every row.
		getWritableDatabase().delete(TABLE, null, null);
	}
}
