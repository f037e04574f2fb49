package pt.elsif.vautil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Base de dados da empresa (ficheiro em databases/, aberto pela API net.sqlcipher).
 * Também é usada sobre ficheiros que vêm tal como estão do servidor (etiquetas, online).
 */
public class DB_Empresa {

	private Context m_ctx;
	private String m_nomeFicheiro;
	private SQLiteDatabase m_db = null;

	public DB_Empresa(Context ctx, String nomeFicheiro) {
		m_ctx = ctx;
		m_nomeFicheiro = nomeFicheiro;
	}

	public void open() {
		File f = m_ctx.getDatabasePath(m_nomeFicheiro);
		m_db = SQLiteDatabase.openOrCreateDatabase(f, Chave(), null);
	}

	public void close() {
		m_db.close();
	}

	public SQLiteDatabase Database() {
		return m_db;
	}

	/**
	 * Chave: a base de dados da empresa (MainMod.DB_EmpresaName) é encriptada com a chave do
	 * dispositivo (FuncoesDB.encryptDB com MainMod.Device_ID); os outros ficheiros que esta classe
	 * abre vêm do servidor sem encriptação e abrem-se com a chave vazia.
	 */
	private String Chave() {
		if (m_nomeFicheiro.equals(MainMod.DB_EmpresaName))
			return MainMod.Device_ID;
		return "";
	}

	/** Insere o registo e devolve o rowid (NumRegisto). */
	public long Insert(String tabela, ContentValues valores) {
		return m_db.insert(tabela, null, valores);
	}

	/** Actualiza o registo com o NumRegisto indicado. */
	public int Update(String tabela, ContentValues valores, int numRegisto) {
		return m_db.update(tabela, valores, "NumRegisto=?", new String[] { String.valueOf(numRegisto) });
	}

	public int Update(String tabela, ContentValues valores, String where, String... whereArgs) {
		return m_db.update(tabela, valores, where, whereArgs);
	}

	public void ExecSQL(String sql) {
		m_db.execSQL(sql);
	}

	/** Acrescenta a coluna à tabela quando ainda não existe (tipo, p.ex. "real null"). */
	public void AddField(String tabela, String campo, String tipo) {
		boolean existe = false;
		Cursor crs = m_db.rawQuery("PRAGMA table_info(" + tabela + ")", null);
		while (crs.moveToNext()) {
			if (crs.getString(crs.getColumnIndex("name")).equalsIgnoreCase(campo))
				existe = true;
		}
		crs.close();
		if (!existe)
			m_db.execSQL("Alter Table " + tabela + " Add Column " + campo + " " + tipo);
	}
}
