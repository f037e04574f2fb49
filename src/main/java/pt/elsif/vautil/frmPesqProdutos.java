/*
 * Takes a product code by typing, from the description search, or from a search screen, and opens
 * that product's record in frmDadosProdutos. The "OffLine" extra picks the path. Offline, the code
 * goes through ConverteCodigoProduto and the product is loaded with LoadProduto. Online,
 * ImportaTabelas runs first and the product is then read back from the transfer database. Both
 * paths end in AbreFicha, which shows an alert instead when the product has an empty code.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Consulta de Produtos: o produto indica-se pelo código (ou código de barras, offline), pela pesquisa
 * por descrição (offline) ou pelo ecrã de pesquisa (frmProdBasePesquisa offline, frmPesquisa_OL
 * "Produtos" online), e abre-se a sua ficha frmDadosProdutos. Offline lê a base de dados da empresa;
 * online pede primeiro as tabelas do produto ao serviço (ImportaTabelas) para saber se existe.
 */
public class frmPesqProdutos extends Activity {

	private Context m_ctx;
	private boolean m_offline;
	private EditText txtProduto;

	public static Intent GetBaseIntent(Context ctx, boolean offline) {
		Intent it = new Intent(ctx, frmPesqProdutos.class);
		it.putExtra("OffLine", offline);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx = this;
		// With no extra the screen works offline.
		m_offline = getIntent().getBooleanExtra("OffLine", true);
		setContentView(R.layout.frmpesqprodutos);
		setTitle("Consulta de Produtos - " + (m_offline ? "Offline" : "Online"));

		txtProduto = (EditText) findViewById(R.id.frmPesqProdutos_txtProduto);
		// Any editor action, such as Done on the keyboard, runs the lookup, and returning true
		// consumes the event.
		txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				VerProduto();
				return true;
			}
		});

		Button butVerProduto = (Button) findViewById(R.id.frmPesqProdutos_butVerProduto);
		butVerProduto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VerProduto();
			}
		});

		// A pesquisa por descrição lê a base de dados da empresa: só offline
		cPesqDescricao pesqDesc = (cPesqDescricao) findViewById(R.id.frmPesqProdutos_PesqProDesc);
		pesqDesc.setVisibility(m_offline ? View.VISIBLE : View.GONE);
		pesqDesc.setOnClicouListener(new cPesqDescricao.onClicouListener() {
			public void onClicou(String codigo) {
				txtProduto.setText(codigo);
				VerProduto();
			}
		});

		Button butPesquisar = (Button) findViewById(R.id.frmPesqProdutos_butPesquisar);
		butPesquisar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_offline)
					startActivityForResult(frmProdBasePesquisa.GetBaseIntent(m_ctx, ""), MainMod.FRMPRODBASEPESQUISA);
				else
					startActivityForResult(frmPesquisa_OL.GetBaseIntent(m_ctx, "Produtos"), MainMod.FRMPESQUISA_OL);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result or one with no data is ignored. Each known request code reads its own
		// result type into the code field and then runs the lookup as if the code had been typed.
		// An unknown request code returns before the lookup.
		if (resultCode != RESULT_OK || data == null)
			return;
		if (requestCode == MainMod.FRMPRODBASEPESQUISA)
			txtProduto.setText(((Produto) data.getSerializableExtra("ProdutoSel")).Codigo);
		else if (requestCode == MainMod.FRMPESQUISA_OL)
			txtProduto.setText(((RegistoTabela_OL) data.getSerializableExtra("RegistoSel")).Codigo);
		else
			return;
		VerProduto();
	}

	private void VerProduto() {
		// Special characters are cleaned and the spaces trimmed. If nothing is left, nothing
		// happens.
		String codigo = Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString()).trim();
		if (codigo.length() == 0)
			return;
		// When the company option EMP_ZerarProduto is 1, the code goes through Funcoes.Zerar with
		// length 15 before any lookup.
		if (MainMod.EMP_ZerarProduto == 1)
			codigo = Funcoes.Zerar(codigo, 15);
		// This final copy is what the listeners below capture. It is also the text the not-found
		// alert shows.
		final String cod = codigo;

		if (m_offline) {
			// The listener loads whatever codigoProduto the conversion hands back. AbreFicha still
			// gets cod, so a not-found alert shows the code that was entered.
			ConverteCodigoProduto conv = new ConverteCodigoProduto(m_ctx, cod, true);
			conv.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {
				public void onTerminou(String codigoProduto, boolean activaQuant, double quant) {
					Produto p = new Produto();
					p.LoadProduto(m_ctx, codigoProduto);
					AbreFicha(p, cod);
				}
			});
			conv.Converte();
		} else {
			ImportaTabelas imp = new ImportaTabelas();
			imp.Ctx = m_ctx;
			imp.Produto = cod;
			imp.setOnImportaFinishedListener(new ImportaTabelas.ImportaFinishedListener() {
				public void onImportaFinished(boolean success, String errMsg) {
					if (!success) {
						// On a failed import the record is not opened, and the code stays in the
						// field for another try.
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n"
								+ MainMod.FiltraMsgExcep(errMsg), "OK").show();
						return;
					}
					// Success only means the request worked. Whether the product exists is decided
					// in AbreFicha from the Codigo read back.
					AbreFicha(LeProdutoOnline(cod), cod);
				}
			});
			imp.execute();
		}
	}

	/** O produto que o serviço mandou para DB_TransfName (Codigo vazio quando não existe). */
	private Produto LeProdutoOnline(String codigo) {
		Produto p = new Produto();
		DB_Transf db = new DB_Transf(m_ctx, MainMod.DB_TransfName);
		db.open();
		// Only the code, description and ControloRef columns are copied. The record screen gets
		// the rest itself.
		Cursor c = db.Database().rawQuery("Select Codigo, Descricao, ControloRef from Produto Where Codigo=?", new String[] { codigo });
		if (c.moveToFirst()) {
			p.Codigo = c.getString(0);
			p.Descricao = c.getString(1);
			p.ControloRef = c.getInt(2);
		}
		c.close();
		db.close();
		return p;
	}

	private void AbreFicha(Produto p, String codigo) {
		// An empty code means the product was not found: the failure signal, an alert naming the
		// entered code, and focus back on the field so the user can retype.
		if (p.Codigo.length() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção!", "Produto Inexistente !\n(" + codigo + ")", "OK").show();
			txtProduto.requestFocus();
			return;
		}
		// The field is cleared only when a record opens, so the next lookup starts empty.
		txtProduto.setText("");
		// A ficha lê a foto ela própria: não vai no Intent
		p.Foto = null;
		// The record screen is opened in the same mode as this screen.
		startActivity(frmDadosProdutos.GetBaseIntent(m_ctx, p, m_offline));
	}
}
