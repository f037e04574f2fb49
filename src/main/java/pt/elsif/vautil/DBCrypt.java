package pt.elsif.vautil;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Encriptação das bases de dados das empresas: em segundo plano, cada ficheiro de empresa
 * registado em Configura que ainda esteja sem encriptação é encriptado com a chave do dispositivo
 * (FuncoesDB.encryptDB). No fim avisa o listener (ok, mensagem).
 */
public class DBCrypt {

	/** Cabeçalho de um ficheiro SQLite sem encriptação. */
	private static final byte[] CABECALHO_SQLITE = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

	private Context m_ctx;
	private DBCrypt thisInstance;
	private onTerminouListener onTerminou = null;

	public interface onTerminouListener {
		void onTerminou(boolean ret_ok, String msg);
	}

	public DBCrypt(Context ctx) {
		m_ctx = ctx;
		thisInstance = this;
	}

	public void setOnTerminouListener(onTerminouListener listener) {
		onTerminou = listener;
	}

	public void Processa() {
		new AT_Processa().execute();
	}

	private class AT_Processa extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Ficheiros das empresas
				ArrayList<String> ficheiros = new ArrayList<String>();
				DB_Config cfg = new DB_Config(m_ctx, MainMod.DB_ConfigName);
				cfg.open();
				Cursor crs = cfg.Database().rawQuery("Select FileName from Configura", null);
				while (crs.moveToNext()) {
					ficheiros.add(crs.getString(0));
				}
				crs.close();
				cfg.close();

				for (String nome : ficheiros) {
					File f = m_ctx.getDatabasePath(nome);
					if (f.isFile() && SemEncriptacao(f))
						FuncoesDB.encryptDB(m_ctx, nome, MainMod.Device_ID);
				}
				return "";
			} catch (Exception e) {
				e.printStackTrace();
				return "" + e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String msg) {
			super.onPostExecute(msg);
			if (thisInstance.onTerminou != null)
				thisInstance.onTerminou.onTerminou(msg.length() == 0, msg);
		}
	}

	private static boolean SemEncriptacao(File f) throws IOException {
		byte[] cab = new byte[CABECALHO_SQLITE.length];
		FileInputStream in = new FileInputStream(f);
		int lidos = in.read(cab);
		in.close();
		return lidos == cab.length && Arrays.equals(cab, CABECALHO_SQLITE);
	}
}
