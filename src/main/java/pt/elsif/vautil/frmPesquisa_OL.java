/*
 * Downloads one server table, named by the "Tabela" extra, into the local file
 * DB_Online_Transf_Pesq. It then searches that copy by code or description, and returns the tapped
 * row as a RegistoTabela_OL. GetData_OL_Pesquisa runs once in onCreate behind a progress dialog.
 * CarregaRegistos runs only after the download succeeds, and again for each search, on the local
 * file alone. If the download fails, an alert is shown and the screen closes when the alert
 * returns.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Pesquisa Online de uma tabela do servidor ("Produtos", "Clientes"): ao abrir pede-a ao serviço
 * (VAUtil_OL_PesquisaFiltros) para o ficheiro DB_Online_Transf_Pesq e lista os registos cujo código ou
 * descrição contém o texto. O toque num registo devolve-o em "RegistoSel" (RegistoTabela_OL).
 */
public class frmPesquisa_OL extends Activity {

	private Context m_ctx;
	private String m_tabela;
	private EditText txtPesquisa;
	/**
	 * m_registos and m_textos share positions, so a tapped row maps straight to its record.
	 */
	private ArrayList<RegistoTabela_OL> m_registos = new ArrayList<RegistoTabela_OL>();
	private ArrayList<String> m_textos = new ArrayList<String>();
	private ArrayAdapter<String> m_adapter;
	/**
	 * Set in the background step and read in onPostExecute of the same task. An empty value means
	 * the request succeeded.
	 */
	private String lastErrorMsg = "";

	public static Intent GetBaseIntent(Context ctx, String tabela) {
		Intent it = new Intent(ctx, frmPesquisa_OL.class);
		it.putExtra("Tabela", tabela);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx = this;
		m_tabela = getIntent().getStringExtra("Tabela");
		setContentView(R.layout.frmpesquisa_ol);
		setTitle("Pesquisa Online de " + m_tabela);

		txtPesquisa = (EditText) findViewById(R.id.frmPesquisa_OL_txtPesquisa);
		Button butPesquisar = (Button) findViewById(R.id.frmPesquisa_OL_butPesquisar);
		butPesquisar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainMod.FechaTeclado(m_ctx, txtPesquisa);
				// Searching reads only the downloaded copy. The server is not asked again.
				new CarregaRegistos().execute(txtPesquisa.getText().toString().trim());
			}
		});

		ListView lvw = (ListView) findViewById(R.id.frmPesquisa_OL_lvwRegistos);
		lvw.setEmptyView(findViewById(R.id.frmPesquisa_OL_txtVazia));
		m_adapter = new ArrayAdapter<String>(m_ctx, android.R.layout.simple_list_item_1, m_textos);
		lvw.setAdapter(m_adapter);
		lvw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent();
				it.putExtra("RegistoSel", m_registos.get(position));
				setResult(RESULT_OK, it);
				finish();
			}
		});

		// Listing waits for the download. The list stays empty until GetData_OL_Pesquisa's
		// onPostExecute starts CarregaRegistos.
		new GetData_OL_Pesquisa().execute();
	}

	/** Pede a tabela ao serviço e grava-a em DB_Online_Transf_Pesq. */
	private class GetData_OL_Pesquisa extends AsyncTask<Void, Void, Boolean> {

		/**
		 * The dialog is built when the task is constructed, which happens in onCreate on the UI
		 * thread.
		 */
		final ProgressDialog dialog = new ProgressDialog(m_ctx);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor");
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			lastErrorMsg = "";
			// The request parameters are name/value pairs: the SQL server, database, login and
			// password settings from MainMod, plus the table name.
			String[][] valores = { { "sqlServer", MainMod.WS_VAUtilService_SQLServer },
					{ "dbName", MainMod.WS_VAUtilService_SQLDataBase }, { "uid", MainMod.WS_VAUtilService_SQLLogin },
					{ "pwd", MainMod.WS_VAUtilService_SQLPassword }, { "tabela", m_tabela } };
			lastErrorMsg = Funcoes.PedidoParaFicheiro(m_ctx, "VAUtil_OL_PesquisaFiltros", valores, MainMod.DB_Online_Transf_Pesq);
			// PedidoParaFicheiro gives back an error text. Only an empty text counts as success.
			return lastErrorMsg.length() == 0;
		}

		@Override
		protected void onPostExecute(Boolean r) {
			dialog.dismiss();
			if (r) {
				// After a good download every row is listed (empty filter), before the user types
				// anything.
				new CarregaRegistos().execute("");
				return;
			}
			VibraSounds.Play_Fail(m_ctx);
			Alert d = new Alert(m_ctx);
			d.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
			// Whatever button closes the alert, the activity finishes, so the caller gets no
			// result.
			d.setOnRetAlertListener(new Alert.RetAlertListener() {
				public void RetAlert(Context ctx, int button, String msg, String Resposta, String Password) {
					finish();
				}
			});
		}
	}

	/** Lê os registos cujo código ou descrição contém o texto (vazio: todos). */
	private class CarregaRegistos extends AsyncTask<String, Void, ArrayList<RegistoTabela_OL>> {

		protected ArrayList<RegistoTabela_OL> doInBackground(String... args) {
			ArrayList<RegistoTabela_OL> lista = new ArrayList<RegistoTabela_OL>();
			// e.g. "ab" becomes "%ab%". The same value is bound to both the Codigo and the
			// Descricao LIKE.
			String filtro = "%" + args[0] + "%";
			DB_Transf db = new DB_Transf(m_ctx, MainMod.DB_Online_Transf_Pesq);
			db.open();
			// The table name is joined into the SQL text because a placeholder can bind only
			// values, not a table name. It is the same "Tabela" value that was downloaded.
			Cursor c = db.Database().rawQuery("Select Codigo, IfNull(Descricao,'') from " + m_tabela
					+ " Where Codigo like ? or Descricao like ? Order by Descricao", new String[] { filtro, filtro });
			while (c.moveToNext()) {
				RegistoTabela_OL r = new RegistoTabela_OL();
				r.Codigo = c.getString(0);
				r.Descricao = c.getString(1);
				lista.add(r);
			}
			c.close();
			db.close();
			return lista;
		}

		protected void onPostExecute(ArrayList<RegistoTabela_OL> lista) {
			// Both lists are cleared and refilled together, so their positions stay matched, and
			// then the adapter is told to redraw.
			m_registos.clear();
			m_textos.clear();
			for (RegistoTabela_OL r : lista) {
				m_registos.add(r);
				m_textos.add(r.Codigo + " - " + r.Descricao);
			}
			m_adapter.notifyDataSetChanged();
		}
	}
}
