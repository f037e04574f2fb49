// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (written from the app's
// callers): SQLCipher's native library is built for Android devices and does not load on this JVM,
// so every call hands on to android.database.sqlite.SQLiteDatabase. The key (password) is taken and
// not used: the database files stay plain SQLite. rawExecSQL understands the SQLCipher export
// statements (ATTACH ... KEY, SELECT sqlcipher_export, DETACH) and copies the data plainly.
package net.sqlcipher.database;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

	public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
	public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

	/** Taken for the signatures only; Android's own cursors are used. */
	public interface CursorFactory {
	}

	private static final Pattern ATTACH_KEY = Pattern.compile("(?is)\\s*(ATTACH\\s+.+?\\s+AS\\s+\\S+)\\s+KEY\\s+.*");
	private static final Pattern EXPORT = Pattern.compile("(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']*)'\\s*\\)\\s*;?\\s*");
	private static final Pattern SELECT = Pattern.compile("(?is)\\s*SELECT\\s.*");

	private final android.database.sqlite.SQLiteDatabase m_db;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		m_db = db;
	}

	/** There is no native library to load. */
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
		return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
		return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
	}

	public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
		return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return m_db.rawQuery(sql, selectionArgs);
	}

	public void execSQL(String sql) {
		m_db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		m_db.execSQL(sql, bindArgs);
	}

	public void rawExecSQL(String sql) {
		Matcher m = ATTACH_KEY.matcher(sql);
		if (m.matches()) {
			// the KEY clause is dropped: the file is attached plainly
			m_db.execSQL(m.group(1));
			return;
		}
		m = EXPORT.matcher(sql);
		if (m.matches()) {
			exporta(m.group(1));
			return;
		}
		if (SELECT.matcher(sql).matches()) {
			Cursor c = m_db.rawQuery(sql, null);
			c.moveToFirst();
			c.close();
			return;
		}
		m_db.execSQL(sql);
	}

	/**
	 * What sqlcipher_export does: every table of main (its CREATE statement from sqlite_master and
	 * its rows) and every index is copied into the attached database alias.
	 */
	private void exporta(String alias) {
		// sqlite_master keeps the statements starting with "CREATE TABLE " / "CREATE INDEX " /
		// "CREATE UNIQUE INDEX ", so the object's name follows right after them.
		Cursor c = m_db.rawQuery("SELECT name, sql FROM main.sqlite_master WHERE type = 'table' AND sql IS NOT NULL AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\'", null);
		try {
			while (c.moveToNext()) {
				String nome = "\"" + c.getString(0).replace("\"", "\"\"") + "\"";
				m_db.execSQL("CREATE TABLE " + alias + "." + c.getString(1).substring("CREATE TABLE ".length()));
				m_db.execSQL("INSERT INTO " + alias + "." + nome + " SELECT * FROM main." + nome);
			}
		} finally {
			c.close();
		}
		c = m_db.rawQuery("SELECT sql FROM main.sqlite_master WHERE type = 'index' AND sql IS NOT NULL", null);
		try {
			while (c.moveToNext()) {
				String sql = c.getString(0);
				String inicio = sql.startsWith("CREATE UNIQUE INDEX ") ? "CREATE UNIQUE INDEX " : "CREATE INDEX ";
				m_db.execSQL(inicio + alias + "." + sql.substring(inicio.length()));
			}
		} finally {
			c.close();
		}
		// AUTOINCREMENT counters
		c = m_db.rawQuery("SELECT 1 FROM main.sqlite_master WHERE name = 'sqlite_sequence'", null);
		boolean temSequencia = c.moveToFirst();
		c.close();
		if (temSequencia) {
			m_db.execSQL("DELETE FROM " + alias + ".sqlite_sequence");
			m_db.execSQL("INSERT INTO " + alias + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
		}
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return m_db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return m_db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return m_db.delete(table, whereClause, whereArgs);
	}

	public void beginTransaction() {
		m_db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		m_db.setTransactionSuccessful();
	}

	public void endTransaction() {
		m_db.endTransaction();
	}

	public boolean isOpen() {
		return m_db.isOpen();
	}

	public void close() {
		m_db.close();
	}

	public String getPath() {
		return m_db.getPath();
	}
}
