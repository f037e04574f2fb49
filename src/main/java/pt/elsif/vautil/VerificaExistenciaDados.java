package pt.elsif.vautil;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

/**
 * Verifica se a base de dados da empresa já tem os dados importados de que cada módulo precisa
 * e avisa o listener (true = dados presentes).
 */
public class VerificaExistenciaDados {

	private Context m_ctx;
	private VerificaExistenciaDados thisInstance;
	private onVerificadoListener onVerificado = null;

	public interface onVerificadoListener {
		void onVerificado(boolean ret_ok);
	}

	public VerificaExistenciaDados(Context ctx) {
		m_ctx = ctx;
		thisInstance = this;
	}

	public void setOnVerificadoListener(onVerificadoListener listener) {
		onVerificado = listener;
	}

	// Para cada módulo: tabelas que têm de ter registos, tabelas que só têm de existir
	public void VerificaDocFor() {
		new AT_Verifica(new String[] { "ParamGeral", "Produtos" }, new String[] { "DocFor" }).execute();
	}

	public void VerificaDocCli() {
		new AT_Verifica(new String[] { "ParamGeral", "Produtos" }, new String[] { "DocCli" }).execute();
	}

	public void VerificaInventario() {
		new AT_Verifica(new String[] { "ParamGeral", "Produtos", "ProdutosInventario" }, new String[] {}).execute();
	}

	public void VerificaTransferencias() {
		new AT_Verifica(new String[] { "ParamGeral", "Produtos", "ProdutosInventario" },
				new String[] { "TransferenciasLocalizacao" }).execute();
	}

	public void VerificaConsultas() {
		new AT_Verifica(new String[] { "ParamGeral", "Produtos" }, new String[] {}).execute();
	}

	private class AT_Verifica extends AsyncTask<Void, Void, Boolean> {

		private String[] m_comRegistos;
		private String[] m_existem;

		AT_Verifica(String[] comRegistos, String[] existem) {
			m_comRegistos = comRegistos;
			m_existem = existem;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ok = true;
			DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try {
				db.open();
				for (String tabela : m_comRegistos) {
					if (ContaRegistos(db, tabela) == 0)
						ok = false;
				}
				// Uma tabela que não existe faz falhar a contagem (excepção)
				for (String tabela : m_existem) {
					ContaRegistos(db, tabela);
				}
			} catch (Exception e) {
				// Sem base de dados da empresa ou sem as tabelas: dados ainda não importados
				ok = false;
			} finally {
				if (db.Database() != null && db.Database().isOpen())
					db.close();
			}
			return ok;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (thisInstance.onVerificado != null)
				thisInstance.onVerificado.onVerificado(result);
		}
	}

	private static int ContaRegistos(DB_Empresa db, String tabela) {
		int n = 0;
		Cursor crs = db.Database().rawQuery("Select Count(*) From " + tabela, null);
		if (crs.moveToFirst())
			n = crs.getInt(0);
		crs.close();
		return n;
	}
}
