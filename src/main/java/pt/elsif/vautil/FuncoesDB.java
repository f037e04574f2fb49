package pt.elsif.vautil;

import android.content.Context;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Funções sobre os ficheiros das bases de dados.
 */
public class FuncoesDB {

	/**
	 * Encripta a base de dados dbName (em databases/, sem encriptação) com a chave indicada:
	 * exporta-a para um ficheiro temporário encriptado (sqlcipher_export), que passa a ocupar o
	 * lugar do original.
	 */
	public static void encryptDB(Context ctx, String dbName, String key) {
		File original = ctx.getDatabasePath(dbName);
		File temp = ctx.getDatabasePath(dbName + ".crypt_tmp");
		temp.delete();

		// CREATE_IF_NECESSARY: o ATTACH usa as opções da ligação para criar o ficheiro temporário
		SQLiteDatabase db = SQLiteDatabase.openDatabase(original.getPath(), "", null,
				SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
		try {
			db.rawExecSQL("ATTACH DATABASE '" + temp.getPath() + "' AS encrypted KEY '" + key + "'");
			db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
			db.rawExecSQL("DETACH DATABASE encrypted");
		} finally {
			db.close();
		}

		if (!temp.renameTo(original))
			throw new RuntimeException("Não foi possível substituir " + original.getPath());
	}
}
