/*
 * Shows the company connections saved in the Configura table of the configuration database and
 * lets the user maintain them. A background task reads the rows into m_tabela, the same list the
 * adapter shows. The task runs again after every change: activation, deletion, or any return from
 * frmConfig. A tap opens frmConfig in mode "A" with the row's NumRegisto, and Nova opens it in
 * mode "N" with 0. The long-press menu leads to the same edit, or to the activation and deletion
 * done here.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Manutenção de Empresas: lista as ligações guardadas em Configura (a activa marcada). Nova
 * Empresa e o toque numa linha abrem o frmConfig ("N" / "A"); o toque longo oferece Editar,
 * Activar e Eliminar. A lista é relida quando o frmConfig volta.
 */
public class frmSelEmpresa extends Activity {

	// Código do pedido ao frmConfig, só comparado aqui
	private static final int FRMCONFIG = 1;

	private Context m_ctx;
	private ListView m_listview;
	private EmpresasAdapter m_adapter;
	/**
	 * The adapter shares this list by reference, so it is refilled in place, never replaced; list
	 * positions index straight into it.
	 */
	private ArrayList<Empresa> m_tabela = new ArrayList<Empresa>();
	private Button butNova;

	/** Uma linha de Configura. */
	public static class Empresa {
		/**
		 * NumRegisto is the key for every update, delete and frmConfig call.
		 */
		public int NumRegisto;
		public String Nome;
		public boolean Activa;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx = this;
		setContentView(R.layout.frmselempresa);
		setTitle("Manutenção de Empresas");

		m_listview = (ListView) findViewById(R.id.SelEmpresa_lvwEmpresas);
		m_listview.setEmptyView(findViewById(R.id.SelEmpresa_txtVazia));
		m_adapter = new EmpresasAdapter(m_ctx, m_tabela);
		m_listview.setAdapter(m_adapter);

		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Editar(m_tabela.get(position));
			}
		});

		m_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Opcoes(m_tabela.get(position));
				// Returning true consumes the long press, so the tap handler does not also open
				// the editor.
				return true;
			}
		});

		butNova = (Button) findViewById(R.id.SelEmpresa_butNova);
		butNova.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(frmConfig.GetBaseIntent(m_ctx, "N", 0), FRMCONFIG);
			}
		});

		// The first load runs off the UI thread; the empty view shows until onPostExecute fills
		// the list.
		new CarregaEmpresas().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads after any return from frmConfig, saved or cancelled, since resultCode is not
		// checked.
		if (requestCode == FRMCONFIG)
			new CarregaEmpresas().execute();
	}

	private void Editar(Empresa emp) {
		startActivityForResult(frmConfig.GetBaseIntent(m_ctx, "A", emp.NumRegisto), FRMCONFIG);
	}

	private void Opcoes(final Empresa emp) {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_ctx);
		builder.setTitle(emp.Nome);
		builder.setItems(new String[] { "Editar", "Activar", "Eliminar" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0)
					Editar(emp);
				else if (which == 1)
					Activar(emp);
				else if (which == 2)
					Eliminar(emp);
			}
		});
		builder.show();
	}

	/** Passa a empresa a activa, com o mesmo registo da última activa que o frmConfig faz ao gravar. */
	private void Activar(Empresa emp) {
		DB_Config db = new DB_Config(m_ctx, MainMod.DB_ConfigName);
		db.open();
		// All three updates run in one transaction, so a failure part way leaves every row as it
		// was; endTransaction in finally rolls back when setTransactionSuccessful was not reached.
		// Example: with A active and B inactive, activating B gives A LastActivo 1 and Activo 0,
		// and B Activo 1 and LastActivo 0.
		db.Database().beginTransaction();
		try {
			// LastActivo must copy Activo before Activo is cleared, or the record of the previous
			// active row would be lost.
			db.Database().execSQL("Update Configura Set LastActivo=Activo");
			db.Database().execSQL("Update Configura Set Activo=0");
			db.Database().execSQL("Update Configura Set Activo=1, LastActivo=0 Where NumRegisto=?", new Object[] { emp.NumRegisto });
			db.Database().setTransactionSuccessful();
		} finally {
			db.Database().endTransaction();
			db.close();
		}
		new CarregaEmpresas().execute();
	}

	private void Eliminar(final Empresa emp) {
		Alert alert = new Alert(m_ctx);
		alert.setOnRetAlertListener(new Alert.RetAlertListener() {
			public void RetAlert(Context ctx, int alertBtn, String tit, String msg, String retstr) {
				// Any answer other than button 1 keeps the row.
				if (alertBtn != 1)
					return;
				DB_Config db = new DB_Config(m_ctx, MainMod.DB_ConfigName);
				db.open();
				// Deleting the active row leaves no row with Activo 1 until another one is
				// activated.
				db.Database().execSQL("Delete from Configura Where NumRegisto=?", new Object[] { emp.NumRegisto });
				db.close();
				new CarregaEmpresas().execute();
			}
		});
		alert.Show2ButtonAlert("Eliminar Empresa", "Confirma a eliminação da empresa " + emp.Nome + "?", "Sim", "Não");
	}

	public class EmpresasAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<Empresa> elements;

		public EmpresasAdapter(Context context, ArrayList<Empresa> elements) {
			this.context = context;
			this.elements = elements;
		}

		public int getCount() {
			return elements.size();
		}

		public Object getItem(int position) {
			return elements.get(position);
		}

		public long getItemId(int position) {
			// The position serves as the id; the click handlers index m_tabela by position.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Empresa entry = elements.get(position);

			// Rows are recycled: a view is inflated only when convertView is null, and the name
			// and the Activa marker's visibility are set every time, so a reused row never keeps
			// the previous entry's state.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.frmselempresa_row, null);
			}

			TextView txtNome = (TextView) convertView.findViewById(R.id.SelEmpresa_row_txtNome);
			txtNome.setText(entry.Nome);
			TextView txtActiva = (TextView) convertView.findViewById(R.id.SelEmpresa_row_txtActiva);
			txtActiva.setVisibility(entry.Activa ? View.VISIBLE : View.GONE);

			return convertView;
		}
	}

	// -------------------------------------------------------------------------------------------------
	//                                 ASyncTask de Carregamento das Empresas
	// -------------------------------------------------------------------------------------------------

	private class CarregaEmpresas extends AsyncTask<Void, Void, ArrayList<Empresa>> {

		/**
		 * Runs on a background thread and builds a new list, leaving m_tabela untouched until
		 * onPostExecute.
		 */
		protected ArrayList<Empresa> doInBackground(Void... args) {
			ArrayList<Empresa> lista = new ArrayList<Empresa>();
			DB_Config db = new DB_Config(m_ctx, MainMod.DB_ConfigName);
			db.open();
			Cursor cur = db.Database().rawQuery("Select NumRegisto, NomeEmpresa, SQLServer, SQLDatabase, Activo from Configura Order by NumRegisto", null);
			while (cur.moveToNext()) {
				Empresa emp = new Empresa();
				emp.NumRegisto = cur.getInt(cur.getColumnIndex("NumRegisto"));
				emp.Nome = cur.getString(cur.getColumnIndex("NomeEmpresa"));
				// Sem nome (ainda não importada) mostra servidor.base de dados, como o WMenu
				if (emp.Nome == null || emp.Nome.trim().length() == 0)
					emp.Nome = cur.getString(cur.getColumnIndex("SQLServer")) + "." + cur.getString(cur.getColumnIndex("SQLDatabase"));
				// Only an Activo value of exactly 1 marks the row as active.
				emp.Activa = (cur.getInt(cur.getColumnIndex("Activo")) == 1);
				lista.add(emp);
			}
			cur.close();
			db.close();
			return lista;
		}

		/**
		 * Runs on the UI thread: m_tabela is cleared and refilled and the adapter is notified, so
		 * taps index the new contents.
		 */
		protected void onPostExecute(ArrayList<Empresa> lista) {
			m_tabela.clear();
			m_tabela.addAll(lista);
			m_adapter.notifyDataSetChanged();
		}
	}
}
