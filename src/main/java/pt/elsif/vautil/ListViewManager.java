package pt.elsif.vautil;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Read-only grid: a header row and a list built in code, inside a horizontal scroll. _Load runs
 * the SQL statement with its ? values on the database file named by _setDbName, off the UI
 * thread, and keeps every column of every row as text; the ListViewColumns choose which columns
 * are shown and how. Widths, heights and paddings are in dp, text sizes in sp.
 */
public class ListViewManager extends LinearLayout {

	private ArrayList<ListViewColumn> m_colunas = new ArrayList<ListViewColumn>();
	private ArrayList<String[]> m_linhas = new ArrayList<String[]>();
	// Query column name in lower case -> position in a row (names are matched ignoring case).
	private HashMap<String, Integer> m_indices = new HashMap<String, Integer>();

	private String m_dbname = "";
	private String m_sql = "";
	private String[] m_wherepars = null;
	private String m_fieldrecid = "";
	private boolean m_sorted = false;
	private String m_sortkey = "";
	private boolean m_permanentselector = false;
	private int m_textsize = 14;
	private int m_rowheight = 40;
	private int m_cabheight = 40;
	private int m_selecionado = -1;

	private float m_densidade;
	private int m_largurautil = 0;
	private LinearLayout m_cabecalho;
	private ListView m_lista;
	private Adaptador m_adapter;

	private onListClickListener onListClick = null;
	private onLoadFinishedListener onLoadFinished = null;

	public interface onListClickListener
	{
		void onListClick(int idx, long recid);
	}

	public interface onLoadFinishedListener
	{
		void onLoadFinished(int recordCount);
	}

	public void setOnListClickListener(onListClickListener listener)
	{
		onListClick = listener;
	}

	public void setOnLoadFinishedListener(onLoadFinishedListener listener)
	{
		onLoadFinished = listener;
	}

	public ListViewManager(Context context) {
		super(context);
		Init();
	}

	public ListViewManager(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	private void Init()
	{
		m_densidade = getResources().getDisplayMetrics().density;
		setOrientation(VERTICAL);

		HorizontalScrollView scroll = new HorizontalScrollView(getContext());
		scroll.setFillViewport(true);
		addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout conteudo = new LinearLayout(getContext());
		conteudo.setOrientation(VERTICAL);
		scroll.addView(conteudo, new HorizontalScrollView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		m_cabecalho = new LinearLayout(getContext());
		m_cabecalho.setOrientation(HORIZONTAL);
		m_cabecalho.setBackgroundColor(Color.LTGRAY);
		conteudo.addView(m_cabecalho, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Px(m_cabheight)));

		m_lista = new ListView(getContext());
		conteudo.addView(m_lista, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		m_adapter = new Adaptador();
		m_lista.setAdapter(m_adapter);
		m_lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				m_selecionado = position;
				if (m_permanentselector) m_adapter.notifyDataSetChanged();
				if (onListClick != null) onListClick.onListClick(position, RecordID(position));
			}
		});
	}

	// -------------------------------------------------------------- definição

	public void _addColumn(ListViewColumn col) {
		m_colunas.add(col);
		Refaz();
	}

	public void _setDbName(String value) {
		m_dbname = value;
	}

	public void _setSQLStatement(String value) {
		m_sql = value;
	}

	public void _setSQLWherePars(String[] value) {
		m_wherepars = value;
	}

	public void _setFieldForRecordID(String value) {
		m_fieldrecid = value;
	}

	/**
	 * With sorting on, the loaded rows are put in order of the sort key column, as text ignoring
	 * case.
	 */
	public void _setSorted(boolean value) {
		m_sorted = value;
	}

	public void _setSortkey(String value) {
		m_sortkey = value;
	}

	/**
	 * With the permanent selector the last row touched stays highlighted.
	 */
	public void _setPermanentSelector(boolean value) {
		m_permanentselector = value;
		m_adapter.notifyDataSetChanged();
	}

	public void _setTextSize(int value) {
		m_textsize = value;
		Refaz();
	}

	public void _setRowHeight(int value) {
		m_rowheight = value;
		m_adapter.notifyDataSetChanged();
	}

	public void _setCabHeight(int value) {
		m_cabheight = value;
		m_cabecalho.getLayoutParams().height = Px(value);
		m_cabecalho.requestLayout();
	}

	// -------------------------------------------------------------- dados

	public void _Load() {
		new AT_Load(m_dbname, m_sql, m_wherepars).execute();
	}

	public int _getRecordCount() {
		return m_linhas.size();
	}

	/**
	 * The row last touched, or -1 when none has been since the last load.
	 */
	public int _getSelectedRecordIndex() {
		return m_selecionado;
	}

	public String _getStringColumnValue(String coluna) {
		return _getStringColumnValue(m_selecionado, coluna);
	}

	/**
	 * The value as read from the database (NULL as ""), whether the column is shown or not; ""
	 * for a row or column that does not exist.
	 */
	public String _getStringColumnValue(int linha, String coluna) {
		Integer i = m_indices.get(coluna.toLowerCase());
		if (i == null || linha < 0 || linha >= m_linhas.size()) return "";
		return m_linhas.get(linha)[i];
	}

	/**
	 * Changes a value of a loaded row; refresh redraws the list.
	 */
	public void _setColumnValue(int linha, String coluna, String valor, boolean refresh) {
		Integer i = m_indices.get(coluna.toLowerCase());
		if (i == null || linha < 0 || linha >= m_linhas.size()) return;
		m_linhas.get(linha)[i] = valor;
		if (refresh) m_adapter.notifyDataSetChanged();
	}

	// The record id column as a number, or -1 when it is not one.
	private long RecordID(int linha) {
		try {
			return Long.parseLong(_getStringColumnValue(linha, m_fieldrecid).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private class Resultado {
		String[] colunas = new String[0];
		ArrayList<String[]> linhas = new ArrayList<String[]>();
	}

	private class AT_Load extends AsyncTask<Void, Void, Resultado> {
		private String dbname;
		private String sql;
		private String[] pars;

		AT_Load(String dbname, String sql, String[] pars) {
			this.dbname = dbname;
			this.sql = sql;
			this.pars = pars;
		}

		@Override
		protected Resultado doInBackground(Void... params) {
			Resultado res = new Resultado();
			DB_Empresa db = new DB_Empresa(getContext(), dbname);
			try {
				db.open();
				Cursor c = db.Database().rawQuery(sql, pars);
				res.colunas = c.getColumnNames();
				while (c.moveToNext()) {
					String[] linha = new String[res.colunas.length];
					for (int i = 0; i < linha.length; i++) {
						linha[i] = c.isNull(i) ? "" : c.getString(i);
					}
					res.linhas.add(linha);
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
			return res;
		}

		@Override
		protected void onPostExecute(Resultado res) {
			m_indices.clear();
			for (int i = 0; i < res.colunas.length; i++) {
				String nome = res.colunas[i].toLowerCase();
				if (!m_indices.containsKey(nome)) m_indices.put(nome, i);
			}
			m_linhas = res.linhas;
			if (m_sorted) Ordena();
			m_selecionado = -1;
			m_adapter.notifyDataSetChanged();
			if (onLoadFinished != null) onLoadFinished.onLoadFinished(m_linhas.size());
		}
	}

	private void Ordena() {
		final Integer i = m_indices.get(m_sortkey.toLowerCase());
		if (i == null) return;
		Collections.sort(m_linhas, new Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				return a[i].compareToIgnoreCase(b[i]);
			}
		});
	}

	// -------------------------------------------------------------- apresentação

	private int Px(int dp) {
		return Math.round(dp * m_densidade);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		m_largurautil = w - getPaddingLeft() - getPaddingRight();
		// The widths depend on the size, so the grid is rebuilt after this layout pass.
		post(new Runnable() {
			@Override
			public void run() {
				Refaz();
			}
		});
	}

	// Width in px: the column's own, plus an equal share of the space left over for the columns
	// that expand.
	private int LarguraPx(ListViewColumn col) {
		int largura = Px(col.Largura);
		if (!col.Expande) return largura;
		int total = 0;
		int expandem = 0;
		for (ListViewColumn c : m_colunas) {
			total += Px(c.Largura);
			if (c.Expande) expandem++;
		}
		int sobra = m_largurautil - total;
		if (sobra > 0) largura += sobra / expandem;
		return largura;
	}

	private void Refaz() {
		m_cabecalho.removeAllViews();
		for (ListViewColumn col : m_colunas) {
			TextView tv = Celula(col);
			tv.setText(col.Titulo);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			m_cabecalho.addView(tv);
		}
		m_adapter.notifyDataSetChanged();
	}

	private TextView Celula(ListViewColumn col) {
		TextView tv = new TextView(getContext());
		ConfiguraCelula(tv, col);
		return tv;
	}

	private void ConfiguraCelula(TextView tv, ListViewColumn col) {
		tv.setTextSize(m_textsize);
		tv.setPadding(Px(col.paddingLeft), 0, 0, 0);
		if (col.QuebraLinha) {
			tv.setSingleLine(false);
			tv.setEllipsize(null);
		} else {
			tv.setSingleLine(true);
			tv.setEllipsize(TextUtils.TruncateAt.END);
		}
		if (col.Alinhamento == 1) tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		else if (col.Alinhamento == 2) tv.setGravity(Gravity.CENTER);
		else tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LarguraPx(col), LayoutParams.MATCH_PARENT));
	}

	private String Formata(ListViewColumn col, String valor) {
		if (valor.length() == 0) return "";
		switch (col.TipoDados) {
		case 1:
			return Funcoes.gData(valor);
		case 2:
			try {
				return Funcoes.FDNum(Double.parseDouble(valor), col.CasasDecimais);
			} catch (NumberFormatException e) {
				return valor;
			}
		case 3:
			// "0:Não;1:Sim;" shows 0 as Não and 1 as Sim; other values as they are.
			for (String par : col.Valores.split(";")) {
				int p = par.indexOf(':');
				if (p >= 0 && par.substring(0, p).equals(valor)) return par.substring(p + 1);
			}
			return valor;
		default:
			return valor;
		}
	}

	private class Adaptador extends BaseAdapter {

		@Override
		public int getCount() {
			return m_linhas.size();
		}

		@Override
		public Object getItem(int position) {
			return m_linhas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean quebra = false;
			for (ListViewColumn col : m_colunas) quebra |= col.QuebraLinha;

			// A recycled row is reused when it has one cell per column; sizes and widths are set
			// again each time.
			LinearLayout row;
			if (convertView != null && ((LinearLayout) convertView).getChildCount() == m_colunas.size()) {
				row = (LinearLayout) convertView;
			} else {
				row = new LinearLayout(getContext());
				row.setOrientation(HORIZONTAL);
				for (int c = 0; c < m_colunas.size(); c++) row.addView(new TextView(getContext()));
			}
			row.setMinimumHeight(Px(m_rowheight));
			row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
					quebra ? LayoutParams.WRAP_CONTENT : Px(m_rowheight)));

			String[] linha = m_linhas.get(position);
			for (int c = 0; c < m_colunas.size(); c++) {
				ListViewColumn col = m_colunas.get(c);
				TextView tv = (TextView) row.getChildAt(c);
				ConfiguraCelula(tv, col);
				Integer i = m_indices.get(col.Campo.toLowerCase());
				tv.setText(i == null ? "" : Formata(col, linha[i]));
			}

			if (m_permanentselector && position == m_selecionado) row.setBackgroundColor(Color.rgb(153, 204, 255));
			else row.setBackgroundColor(Color.TRANSPARENT);
			return row;
		}
	}
}
