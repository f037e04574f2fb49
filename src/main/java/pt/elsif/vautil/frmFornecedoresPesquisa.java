/*
 * Lists the suppliers in the company database whose code or name contains the typed text, and
 * returns the tapped one to the caller as "FornecedorSel". onCreate wires the search button and
 * the list, then runs CarregaFornecedores with an empty filter so every supplier shows at first.
 * The task queries in the background, and onPostExecute refills the two lists behind the adapter.
 */
package pt.elsif.vautil;

import android.app.Activity;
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
 * Pesquisa de Fornecedores (tabela Fornecedores da empresa) por parte do código ou do nome. O
 * toque num fornecedor devolve-o em "FornecedorSel".
 */
public class frmFornecedoresPesquisa extends Activity {

	private Context m_ctx;
	private EditText txtPesquisa;
	/**
	 * m_codigos and m_textos stay index-aligned: row i shows m_textos[i], and a tap on it returns
	 * the supplier built from m_codigos[i].
	 */
	private ArrayList<String> m_codigos = new ArrayList<String>();
	private ArrayList<String> m_textos = new ArrayList<String>();
	private ArrayAdapter<String> m_adapter;

	public static Intent GetBaseIntent(Context ctx) {
		Intent it = new Intent(ctx, frmFornecedoresPesquisa.class);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx = this;
		setContentView(R.layout.frmfornecedorespesquisa);
		setTitle("Pesquisa de Fornecedores");

		txtPesquisa = (EditText) findViewById(R.id.frmFornecedoresPesquisa_txtPesquisa);
		Button butPesquisar = (Button) findViewById(R.id.frmFornecedoresPesquisa_butPesquisar);
		butPesquisar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainMod.FechaTeclado(m_ctx, txtPesquisa);
				new CarregaFornecedores().execute(txtPesquisa.getText().toString().trim());
			}
		});

		ListView lvw = (ListView) findViewById(R.id.frmFornecedoresPesquisa_lvwFornecedores);
		lvw.setEmptyView(findViewById(R.id.frmFornecedoresPesquisa_txtVazia));
		// The adapter wraps m_textos itself, so refilling that list and calling
		// notifyDataSetChanged is how the rows change.
		m_adapter = new ArrayAdapter<String>(m_ctx, android.R.layout.simple_list_item_1, m_textos);
		lvw.setAdapter(m_adapter);
		lvw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent();
				it.putExtra("FornecedorSel", new Fornecedor(m_ctx, m_codigos.get(position)));
				setResult(RESULT_OK, it);
				finish();
			}
		});

		// An empty filter becomes "%%" in the task, which matches every code, so the screen opens
		// with all suppliers.
		new CarregaFornecedores().execute("");
	}

	/** Lê os fornecedores cujo código ou nome contém o texto (vazio: todos). */
	private class CarregaFornecedores extends AsyncTask<String, Void, ArrayList<String[]>> {

		protected ArrayList<String[]> doInBackground(String... args) {
			ArrayList<String[]> lista = new ArrayList<String[]>();
			// The text is wrapped for LIKE, e.g. "12" becomes "%12%" and matches a code "A120".
			// The same value binds both placeholders, so code and description are searched alike.
			String filtro = "%" + args[0] + "%";
			DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			db.open();
			// IfNull turns a missing Descricao into "", so the row text never shows null. Rows are
			// sorted by description, not by code.
			Cursor cur = db.Database().rawQuery("Select Codigo, IfNull(Descricao,'') as Descricao from Fornecedores "
					+ "Where Codigo like ? or Descricao like ? Order by Descricao", new String[] { filtro, filtro });
			while (cur.moveToNext())
				lista.add(new String[] { cur.getString(0), cur.getString(1) });
			cur.close();
			db.close();
			return lista;
		}

		protected void onPostExecute(ArrayList<String[]> lista) {
			// Both lists are cleared and refilled together on the UI thread, which keeps their
			// positions matched for the click handler.
			m_codigos.clear();
			m_textos.clear();
			for (String[] f : lista) {
				m_codigos.add(f[0]);
				m_textos.add(f[0] + " - " + f[1]);
			}
			m_adapter.notifyDataSetChanged();
		}
	}
}
