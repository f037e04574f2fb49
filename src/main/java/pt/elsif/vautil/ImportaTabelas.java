/*
 * Runs a download on a background thread while a progress dialog is shown. Ctx and Produto must be
 * set before execute(): onPreExecute needs Ctx for the dialog, and doInBackground sends Produto
 * with the service's connection settings as name/value pairs. onPostExecute closes the dialog and
 * reports.
 */
package pt.elsif.vautil;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Importa do serviço (GetVAUtilDadosProduto) as tabelas do produto Produto para a base de dados de
 * transferência DB_TransfName: Produto, Localizacoes, Referencias e ProdutosImpostos. No fim chama
 * onImportaFinished(sucesso, mensagem de erro).
 */
public class ImportaTabelas extends AsyncTask<Void, Void, Boolean> {

	public interface ImportaFinishedListener {
		void onImportaFinished(boolean success, String errMsg);
	}

	public Context Ctx;
	public String Produto;

	private ImportaFinishedListener m_listener;
	private ProgressDialog m_dialog;
	private String lastErrorMsg = "";

	public void setOnImportaFinishedListener(ImportaFinishedListener listener) {
		m_listener = listener;
	}

	@Override
	protected void onPreExecute() {
		m_dialog = ProgressDialog.show(Ctx, "Aguarde por Favor!", "Importando dados do produto ...", true);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		lastErrorMsg = "";
		String[][] valores = { { "sqlServer", MainMod.WS_VAUtilService_SQLServer },
				{ "dbName", MainMod.WS_VAUtilService_SQLDataBase }, { "uid", MainMod.WS_VAUtilService_SQLLogin },
				{ "pwd", MainMod.WS_VAUtilService_SQLPassword }, { "Produto", Produto } };
		// PedidoParaFicheiro returns an empty string on success, and any other text is the error
		// handed to the listener.
		lastErrorMsg = Funcoes.PedidoParaFicheiro(Ctx, "GetVAUtilDadosProduto", valores, MainMod.DB_TransfName);
		return lastErrorMsg.length() == 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The dialog closes before the listener runs, on failure too.
		m_dialog.dismiss();
		if (m_listener != null)
			m_listener.onImportaFinished(result, lastErrorMsg);
	}
}
