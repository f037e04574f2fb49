package pt.elsif.vautil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Base de dados com o identificador do dispositivo. O identificador é criado uma vez (UUID
 * aleatório) e guardado; cada abertura coloca-o em MainMod.Device_ID.
 */
public class DB_DeviceID {

	private static final String NOME_FICHEIRO = "DeviceID.db";

	private Context m_ctx;
	private SQLiteDatabase m_db = null;

	public DB_DeviceID(Context ctx) {
		m_ctx = ctx;
	}

	/** Chave vazia: este ficheiro guarda a própria chave do dispositivo. */
	public void open() {
		File f = m_ctx.getDatabasePath(NOME_FICHEIRO);
		m_db = SQLiteDatabase.openOrCreateDatabase(f, "", null);
		m_db.execSQL("Create Table If Not Exists DeviceID (NumRegisto INTEGER PRIMARY KEY, Device_ID TEXT)");

		String id = null;
		Cursor crs = m_db.rawQuery("Select Device_ID From DeviceID Order By NumRegisto", null);
		if (crs.moveToFirst())
			id = crs.getString(0);
		crs.close();

		// Primeira abertura: criar o identificador
		if (id == null) {
			id = UUID.randomUUID().toString();
			ContentValues cv = new ContentValues();
			cv.put("Device_ID", id);
			m_db.insert("DeviceID", null, cv);
		}
		MainMod.Device_ID = id;
	}

	public void close() {
		m_db.close();
	}

	public SQLiteDatabase Database() {
		return m_db;
	}
}
