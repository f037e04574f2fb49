/*
 * Builds a grid with one button for each distinct first letter, in upper case, of the descriptions
 * of products with Movimenta=1 that pass the user's situation filter. A letter opens
 * frmProdBaseAAZZ. When that returns RESULT_OK, its "where" text is added to the products query
 * and the list is refilled. Tapping a product returns a Produto holding only its code and
 * description as "ProdutoSel". The three lists hold one entry per product at the same position.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;

/**
 * Selecção de Produto por letras: um botão por primeira letra das descrições dos produtos que
 * movimentam; a letra abre o frmProdBaseAAZZ (e, com a pesquisa a três níveis, o
 * frmProdBaseAAAZZZ), cujo filtro ("where") lista aqui os produtos. O toque num produto
 * devolve-o em "ProdutoSel".
 */
public class frmProdBasePesquisa extends Activity {

	// Código do pedido ao frmProdBaseAAZZ, só comparado aqui
	private static final int FRMPRODBASEAAZZ = 1;

	private Context m_ctx;
	/**
	 * Used here only to pass the location on to frmProdBaseAAZZ. The queries on this screen do not
	 * filter by it.
	 */
	private String m_localizacao = "";
	private TableLayout m_grelha;
	private ArrayList<String> m_codigos = new ArrayList<String>();
	private ArrayList<String> m_descricoes = new ArrayList<String>();
	/**
	 * m_codigos, m_descricoes and m_textos are filled in the same loop, so index i in each
	 * describes the same product.
	 */
	private ArrayList<String> m_textos = new ArrayList<String>();
	private ArrayAdapter<String> m_adapter;

	public static Intent GetBaseIntent(Context ctx, String localizacao) {
		Intent it = new Intent(ctx, frmProdBasePesquisa.class);
		it.putExtra("localizacao", localizacao);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx = this;
		m_localizacao = getIntent().getStringExtra("localizacao");
		setContentView(R.layout.frmprodbasepesquisa);
		setTitle("Selecção de Produto");

		m_grelha = (TableLayout) findViewById(R.id.frmProdBasePesquisa_tblLetras);

		ListView lvw = (ListView) findViewById(R.id.frmProdBasePesquisa_lvwProdutos);
		m_adapter = new ArrayAdapter<String>(m_ctx, android.R.layout.simple_list_item_1, m_textos);
		lvw.setAdapter(m_adapter);
		lvw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Só o que a lista tem: quem chama usa o código
				Produto p = new Produto();
				// position indexes the code and description lists, which match the row shown.
				p.Codigo = m_codigos.get(position);
				p.Descricao = m_descricoes.get(position);
				Intent it = new Intent();
				it.putExtra("ProdutoSel", p);
				setResult(RESULT_OK, it);
				finish();
			}
		});

		LoadLetras();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Another request code, a cancel, or no data leaves the list as it was.
		if (requestCode == FRMPRODBASEAAZZ && resultCode == RESULT_OK && data != null)
			LoadProdutos(data.getStringExtra("where"));
	}

	private void LoadLetras() {
		DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		db.open();
		// Takes the distinct upper-cased first character of the descriptions, filtered by the same
		// situation rule as LoadProdutos. "Order by 1" sorts by that letter column.
		Cursor cr = db.Database().rawQuery("Select distinct upper(substr(Produtos.Descricao,1,1)) as letra from Produtos "
				+ "Where Produtos.Movimenta=1 " + MainMod.sqlSituacoesPesquisa(m_ctx, MainMod.Utilizador, "Produtos.Situacao")
				+ " Order by 1", null);
		// porlinha is how many letter buttons fit in one row, from Funcoes.getTotBotoesPorCol with
		// the button width BAZ_Width.
		int porlinha = Funcoes.getTotBotoesPorCol(this, MainMod.BAZ_Width);
		TableRow linha = null;
		while (cr.moveToNext()) {
			// A new TableRow starts when there is none yet or the current one is full. E.g. with
			// porlinha 5 and 12 letters, the rows hold 5, 5 and 2 buttons.
			if (linha == null || linha.getChildCount() >= porlinha) {
				linha = new TableRow(m_ctx);
				m_grelha.addView(linha);
			}
			Button btn = new Button(m_ctx);
			btn.setText(cr.getString(0));
			btn.setWidth(MainMod.BAZ_Width);
			btn.setHeight(MainMod.BAZ_Height);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The letter is read back from the clicked button's text. Only the location
					// and the letter are filled in the request; the other five arguments are
					// empty.
					String letra = ((Button) v).getText().toString();
					Intent it = frmProdBaseAAZZ.GetBaseIntent(m_ctx, m_localizacao, "", "", "", "", "", letra);
					startActivityForResult(it, FRMPRODBASEAAZZ);
				}
			});
			linha.addView(btn);
		}
		cr.close();
		db.close();
	}

	/** Os produtos que movimentam e cumprem o filtro devolvido pelas letras. */
	private void LoadProdutos(String where) {
		// The old rows are cleared first, so each returned filter replaces the list.
		m_codigos.clear();
		m_descricoes.clear();
		m_textos.clear();
		DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		db.open();
		// The filter text goes right after "Movimenta=1 ", so it must continue the condition (for
		// example start with "and"). A null filter adds nothing, which lists every moving product
		// in an allowed situation.
		Cursor cr = db.Database().rawQuery("Select Codigo, Descricao from Produtos Where Produtos.Movimenta=1 " + (where == null ? "" : where)
				+ MainMod.sqlSituacoesPesquisa(m_ctx, MainMod.Utilizador, "Produtos.Situacao") + " Order by Produtos.Descricao", null);
		while (cr.moveToNext()) {
			m_codigos.add(cr.getString(0));
			m_descricoes.add(cr.getString(1));
			m_textos.add(cr.getString(0) + " - " + cr.getString(1));
		}
		cr.close();
		db.close();
		// The adapter wraps m_textos, so this redraws the list from the refilled data.
		m_adapter.notifyDataSetChanged();
	}
}
