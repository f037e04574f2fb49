package pt.elsif.vautil;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

/**
 * Fills an Esel from a query on the company database, off the UI thread. Each row gives a key
 * (colChave) and a text: with a two-character decoration such as "[]" the key is shown between
 * them before the description ("[FC] Factura"), otherwise only the description. Fixed items added
 * with AddPreItems come first. Load_e_Seleciona also selects a key, and the onFinished listener is
 * told once the list is in the Esel.
 */
public class CarregaEsel {

	private Context m_ctx;
	private Esel m_esel;
	private String m_sql;
	private String m_colchave;
	private String m_coldescricao;
	private String m_decoracao;
	private String m_nome;
	private int m_itemlayout;
	private StringBuilder m_preitems = new StringBuilder();

	private onFinishedListener onFinished = null;

	public interface onFinishedListener
	{
		void onFinished();
	}

	public void setOnFinishedListener(onFinishedListener listener)
	{
		onFinished = listener;
	}

	/**
	 * nome only names the Esel in the log when the query fails.
	 */
	public CarregaEsel(Context ctx, Esel esel, String sql, String colChave, String colDescricao,
			String decoracao, String nome, int itemLayout)
	{
		m_ctx = ctx;
		m_esel = esel;
		m_sql = sql;
		m_colchave = colChave;
		m_coldescricao = colDescricao;
		m_decoracao = decoracao;
		m_nome = nome;
		m_itemlayout = itemLayout;
	}

	/**
	 * Adds a fixed item before the rows of the query: its key, its text and a complement appended
	 * to the text when not empty.
	 */
	public void AddPreItems(String chave, String texto, String complemento)
	{
		if (complemento.length() != 0) texto = texto + " " + complemento;
		AddItem(m_preitems, chave, texto);
	}

	public void Carrega()
	{
		new AT_CarregaEsel(null).execute();
	}

	public void Load_e_Seleciona(String chave)
	{
		new AT_CarregaEsel(chave).execute();
	}

	private void AddItem(StringBuilder lista, String chave, String texto)
	{
		if (lista.length() != 0) lista.append(MainMod.Esel_SepReg);
		lista.append(chave);
		lista.append(MainMod.Esel_SepField);
		lista.append(texto);
	}

	private class AT_CarregaEsel extends AsyncTask<Void, Void, String>
	{
		private String m_chavesel;

		AT_CarregaEsel(String chaveSel)
		{
			m_chavesel = chaveSel;
		}

		@Override
		protected String doInBackground(Void... params)
		{
			StringBuilder lista = new StringBuilder(m_preitems);
			DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try {
				db.open();
				Cursor c = db.Database().rawQuery(m_sql, null);
				int ichave = c.getColumnIndex(m_colchave);
				int idesc = c.getColumnIndex(m_coldescricao);
				while (c.moveToNext()) {
					String chave = c.isNull(ichave) ? "" : c.getString(ichave);
					String desc = c.isNull(idesc) ? "" : c.getString(idesc);
					String texto = desc;
					if (m_decoracao.length() >= 2) {
						texto = (m_decoracao.charAt(0) + chave + m_decoracao.charAt(1) + " " + desc).trim();
					}
					AddItem(lista, chave, texto);
				}
				c.close();
			} catch (Exception e) {
				System.out.println("CarregaEsel " + m_nome + ": " + e.getMessage());
			} finally {
				db.close();
			}
			return lista.toString();
		}

		@Override
		protected void onPostExecute(String lista)
		{
			m_esel.SetLista(lista, MainMod.Esel_SepField, MainMod.Esel_SepReg, m_itemlayout);
			if (m_chavesel != null) m_esel.SetChave(m_chavesel);
			if (onFinished != null) onFinished.onFinished();
		}
	}
}
