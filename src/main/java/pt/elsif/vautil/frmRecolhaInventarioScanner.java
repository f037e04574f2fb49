/*
 * Records inventory counts for one location from product codes that are typed, scanned, picked by
 * description or chosen on the product launcher screen. Each entry path ends by clicking
 * butVerProduto. That handler cleans the code and converts it with ConverteCodigoProduto, then
 * VerProduto checks the code against ProdutosInventario and Produtos. LoadReferencias then loads
 * the matching inventory rows off the UI thread. One matching row gets the entered quantity added
 * to it by ValidaProduto_e_Lanca; several rows are listed through ReferenciasAdapter, where each
 * row's quantity is set directly. m_referencias, m_adapter, evalQuantidade and m_localizacao are
 * shared across these steps.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

public class frmRecolhaInventarioScanner extends Activity {

	Context mctx;
	ImageButton butPesqProdutos;
	ImageButton butVerProduto;
	/**
	 * Rows found by the last LoadReferencias run; the list is rebuilt there, cleared on every new
	 * lookup and after a launch, and is the same list object the adapter shows.
	 */
	ArrayList<Inventario> m_referencias;
	/**
	 * Quantity added on each launch; it starts at 1, is reset to 1 after every successful launch,
	 * and can be replaced by a quantity carried in the barcode.
	 */
	Valor evalQuantidade;
	EditText txtProduto;
	TextView tv_cabRef0;
	TextView tv_cabRef1;
	TextView tv_DescricaoProduto;

	ImageButton butGravar;

	ListView m_lvwReferencias;
	private ReferenciasAdapter m_adapter;

	/**
	 * Location passed in the intent; every query in this screen filters ProdutosInventario on it.
	 */
	String m_localizacao = "";
	/**
	 * Header captions filled in the background by SetCabCaptions from ParamGeral and shown in
	 * tv_cabRef0 and tv_cabRef1.
	 */
	String cabRef0 = "";
	String cabRef1 = "";
	String cabRefDtValidade = "";
	Utilizador m_utilizador;
	/**
	 * Chooses the tablet layouts, both for the screen and for each list row.
	 */
	boolean bigscr;

	ImageButton butMenos;
	ImageButton butMais;
	cPesqDescricao m_pesqdescpro;

	/**
	 * Builds the only intent onCreate can read: both the "Utilizador" and "Localizacao" extras
	 * must be present. The location is stored as a Serializable and read back with getString,
	 * which works because the stored object is a String.
	 */
	public static Intent GetBaseIntent(final Context context, final Utilizador utilizador, final String localizacao) {
		final Intent intent = new Intent(context, frmRecolhaInventarioScanner.class);
		final Bundle extras = new Bundle();
		extras.putSerializable("Utilizador", utilizador);
		extras.putSerializable("Localizacao", localizacao);
		intent.putExtras(extras);
		return (intent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mctx = frmRecolhaInventarioScanner.this;

		// Extras are used without a null check, so the activity expects to be started through
		// GetBaseIntent.
		final Bundle extras = getIntent().getExtras();
		m_utilizador = (Utilizador) extras.getSerializable("Utilizador");
		m_localizacao = extras.getString("Localizacao");

		bigscr = Funcoes.IsBigDisplay(frmRecolhaInventarioScanner.this);
		if (bigscr) {
			setContentView(R.layout.frmrecolhasinventarioscanner_tab);
		} else {
			setContentView(R.layout.frmrecolhasinventarioscanner);
		}

		// -----------------------------------
		// Titulo
		// -----------------------------------
		setTitle("Recolhas de Inventário com Scanner");

		// ---------------------------------------------
		// Associar variaveis/objectos
		// ---------------------------------------------

		tv_cabRef0 = (TextView) findViewById(R.id.frmrecolhasinventario_scanner_cabRef0);
		tv_cabRef1 = (TextView) findViewById(R.id.frmrecolhasinventario_scanner_cabRef1);
		evalQuantidade = (Valor) findViewById(R.id.frmrecolhasinventario_scanner_evalQuantidade);
		txtProduto = (EditText) findViewById(R.id.frmrecolhasinventario_scanner_txtProduto);
		butMais = (ImageButton) findViewById(R.id.frmrecolhasinventario_scanner_butMais);
		butMenos = (ImageButton) findViewById(R.id.frmrecolhasinventario_scanner_butMenos);

		butPesqProdutos = (ImageButton) findViewById(R.id.frmrecolhasinventario_scanner_butPesqProd);
		butVerProduto = (ImageButton) findViewById(R.id.frmrecolhasinventario_scanner_butVerProduto);

		tv_DescricaoProduto = (TextView) findViewById(R.id.frmrecolhasinventario_scanner_txtDescricaoProduto);
		m_lvwReferencias = (ListView) findViewById(R.id.frmrecolhasinventario_scanner_lvwReferencias);

		// -----------------------------------------------------------------
		evalQuantidade.setEnabled(false);
		// Direct typing is disabled and the value is edited through the alert, so the quantity
		// changes only via the alert, the plus/minus buttons or barcode data.
		evalQuantidade.setEditOnAlert(true);
		evalQuantidade.setValor(1);

		m_pesqdescpro = (cPesqDescricao) findViewById(R.id.frmrecolhasinventario_scanner_PesqProDesc);
		// A description search result is sent down the same path as a typed code by filling the
		// field and clicking butVerProduto.
		m_pesqdescpro.setOnClicouListener(new cPesqDescricao.onClicouListener() {
			@Override
			public void onClicou(final String codigo) {
				txtProduto.setText(codigo);
				butVerProduto.performClick();
			}
		});

		// The listener body is empty, so a value entered through the alert only changes the field
		// and triggers nothing else.
		evalQuantidade.setOnValorAlertListener(new Valor.onValorAlertListener() {
			@Override
			public void onValorAlert(final double newvalor) {
			}
		});

		butMais.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				evalQuantidade.setValor(evalQuantidade.getValor() + 1);
			}
		});

		butMenos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The quantity never drops below 1 here: at 3 it becomes 2, at 1 it stays 1.
				if (evalQuantidade.getValor() > 1) {
					evalQuantidade.setValor(evalQuantidade.getValor() - 1);
				}
			}
		});

		butPesqProdutos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent intent = frmLancaProdutos.GetBaseIntent(mctx, 3, m_localizacao, "", m_utilizador);
				startActivityForResult(intent, MainMod.FRMLANCAPRODUTOS);
			}
		});

		butPesqProdutos.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				final Toast toast = Toast.makeText(mctx, "Lançar manualmente pesquisando produtos pela descrição!", Toast.LENGTH_LONG);
				toast.show();
				return false;
			}
		});

		/*
		 * Ao pressionar o botao
		 */
		butVerProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// Clears the previous reference list first, so rows from the last product are not
				// shown while the new lookup runs.
				if (m_referencias != null) {
					m_referencias.clear();
					if (m_adapter != null) {
						m_adapter.notifyDataSetChanged();
					}
				}

				String codigo = txtProduto.getText().toString();
				codigo = Funcoes.LimpaStringsChrEsp(codigo);

				// A blank code (after cleaning and trimming) only clears the description; no
				// lookup is made.
				if (codigo.trim().length() == 0) {
					tv_DescricaoProduto.setText("");
					return;
				}

				/**
				 * Zerar
				 */
				if (MainMod.EMP_ZerarProduto == 1) {
					// Zerar runs only when EMP_ZerarProduto is 1, and the result is written back
					// so the field shows the code actually looked up.
					codigo = Funcoes.Zerar(codigo, 15);
					txtProduto.setText(codigo);
				}

				MainMod.FechaTeclado(mctx, txtProduto);

				// VerProduto runs from the completion listener with the converted code. A barcode
				// quantity replaces evalQuantidade only when UsaQuantCodBarras is 1 and the
				// converter reports a change. Because LoadReferencias finishes later on the UI
				// thread, that quantity is already set when ValidaProduto_e_Lanca reads it.
				final ConverteCodigoProduto converteCodProd = new ConverteCodigoProduto(mctx, codigo, false);
				converteCodProd.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {
					@Override
					public void onTerminou(final String codigoProduto, final boolean bMudouQuant, final double quant) {
						VerProduto(codigoProduto);
						if (MainMod.UsaQuantCodBarras == 1) {
							if (bMudouQuant) {
								evalQuantidade.setValor(quant);
							}
						}
					}
				});
				converteCodProd.Converte();

			}
		});

		/*
		 * Ao carregar no ENTER
		 */
		txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				// Any editor action, not only Enter, starts the lookup; returning false leaves the
				// default action handling in place.
				txtProduto.setText(v.getText());
				butVerProduto.performClick();
				return (false);
			}
		});

		txtProduto.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				// A long press opens the scanner screen only when the field is empty; otherwise it
				// does nothing.
				if (txtProduto.getText().toString().trim().length() == 0) {
					final Intent intent = frmScanner.GetBaseIntent(mctx, "Scan");
					startActivityForResult(intent, MainMod.FRMSCANNER);
				}
				return false;
			}
		});

		// ---------------------------------------
		// Titulos ref0 e ref1
		// ---------------------------------------
		new SetCabCaptions().execute();

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results are handled, and only the scanner's result. Its barcode goes
		// through the same click path as a typed code. A missing bundle or barcode ends in the
		// catch, which only logs the error.
		if (resultCode == RESULT_OK) {
			try {

				// Frm Scanner
				if (requestCode == MainMod.FRMSCANNER) {
					final Bundle bundle = data.getExtras();
					final String barcode = bundle.getString("barcode");
					txtProduto.setText(barcode);
					txtProduto.requestFocus();
					butVerProduto.performClick();
					return;
				}

			} catch (final Exception e) {
				Log.e("Scan", e.getMessage(), e);
			}
		}
	}

	/**
	 * Reads the reference captions while a progress dialog is shown. The database is read in
	 * doInBackground, and the labels are set and the dialog dismissed in onPostExecute on the UI
	 * thread.
	 */
	private class SetCabCaptions extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaInventarioScanner.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Aguarde por Favor");
			this.dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(final Void... args) {

			final DB_Empresa dbempresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			dbempresa.open();
			// Only the first ParamGeral row is used; with no rows the captions stay empty.
			final Cursor cursor = dbempresa.Database().rawQuery("Select * from ParamGeral ", null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						cabRef0 = cursor.getString(cursor.getColumnIndex("DescRef0"));
						cabRef1 = cursor.getString(cursor.getColumnIndex("DescRef1"));
					}
				}
			}
			cursor.close();
			dbempresa.close();
			return (null);
		}

		@Override
		protected void onPostExecute(final Void unused) {
			super.onPostExecute(unused);

			tv_cabRef0.setText(cabRef0);
			tv_cabRef1.setText(cabRef1);

			this.dialog.dismiss();
		}

	}

	/*
	 * * Ver Produtos
	 */
	private void VerProduto(String codigo) {
		// Runs in two stages. A code starting with "654321" is first matched on CodigoBarras for
		// the location, and that row's product code and references replace the code. Any other
		// code is used as the product with no references. A joined query then requires a
		// ProdutosInventario row at the location with Produtos.Movimenta not 0. Every failure
		// plays the fail sound, shows an alert, clears the field and returns without loading
		// references.
		final DB_Empresa dbempresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		dbempresa.open();

		Cursor cursor;
		boolean is654321 = false;

		// ----------------------------------------------
		// Verificar se codigo vem no formato 654321
		// ----------------------------------------------
		final Inventario consulta = new Inventario();
		if (codigo.startsWith("654321")) {
			final String[] args = { codigo, m_localizacao };
			// With several rows for the same barcode, only the first in this descending order is
			// used.
			final String sql = "Select * from ProdutosInventario Where CodigoBarras=? and Localizacao=? Order By CodigoBarras Desc";
			cursor = dbempresa.Database().rawQuery(sql, args);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					if (cursor.moveToNext()) {
						consulta.NumRegisto = cursor.getInt(cursor.getColumnIndex("NumRegisto"));
						consulta.Produto = cursor.getString(cursor.getColumnIndex("Codigo"));
						consulta.Ref0 = cursor.getString(cursor.getColumnIndex("Ref0"));
						consulta.Ref1 = cursor.getString(cursor.getColumnIndex("Ref1"));
						consulta.RefDtValidade = cursor.getString(cursor.getColumnIndex("RefDtValidade"));
						consulta.Localizacao = cursor.getString(cursor.getColumnIndex("Localizacao"));
						consulta.Existencia = cursor.getDouble(cursor.getColumnIndex("Existencia"));
						consulta.Quantidade = cursor.getDouble(cursor.getColumnIndex("Quantidade"));
						codigo = consulta.Produto;
						txtProduto.setText(consulta.Produto);
						is654321 = true;
						cursor.close();
					}
					// Não encontrou na localizacao actual
				} else {
					VibraSounds.Play_Fail(mctx);
					final Alert alert = new Alert(mctx);
					// The alert text depends on MainMod.ProdutoValido: one message for a known
					// product with no row at this location, another for an unknown code.
					if (MainMod.ProdutoValido(mctx, txtProduto.getText().toString())) {
						alert.ShowInfoAlert("Atenção", "Produto sem histórico para a localização seleccionada !", "Ok").show();
					} else {
						alert.ShowInfoAlert("Atenção", "Produto Inexistente !", "Ok").show();
					}
					txtProduto.setText("");
					cursor.close();
					dbempresa.close();
					return;
				}
				cursor.close();
			}
		} else {
			consulta.Produto = codigo;
		}

		/*
		 * Verificar se Movimenta
		 */
		final String sql = "Select Produtos.Movimenta, ProdutosInventario.Quantidade,ProdutosInventario.Descricao,ProdutosInventario.TipoProduto, Produtos.UnidadeVenda from ProdutosInventario "
				+ "inner join Produtos on Produtos.Codigo=ProdutosInventario.Codigo " + "Where ProdutosInventario.Codigo=? and ProdutosInventario.Localizacao=?";
		final String[] args = { codigo, m_localizacao };
		cursor = dbempresa.Database().rawQuery(sql, args);
		// Only the first joined row is read; its Movimenta decides whether the product may be
		// counted.
		if (cursor.moveToNext()) {
			// A Movimenta of 0 stops the lookup with the blocked-product alert and clears both the
			// code and the description.
			if (cursor.getInt(cursor.getColumnIndex("Movimenta")) == 0) {
				cursor.close();
				dbempresa.close();
				final Alert alert = new Alert(mctx);
				VibraSounds.Play_Fail(mctx);
				alert.ShowInfoAlert("Atenção", "Produto Bloqueado !", "Ok").show();
				txtProduto.setText("");
				tv_DescricaoProduto.setText("");
				return;
			}

			final String descricao = cursor.getString(cursor.getColumnIndex("Descricao"));
			final String unidmedV = cursor.getString(cursor.getColumnIndex("UnidadeVenda"));
			final StringBuilder strDesc = new StringBuilder();

			// For example, code "ABC", description "Tinta" and unit "UN" show as "ABC-Tinta [UN]";
			// a blank unit gives "ABC-Tinta".
			strDesc.append(codigo + "-" + descricao);
			if (unidmedV.trim().length() > 0) {
				strDesc.append(" [" + unidmedV + "]");
			}

			tv_DescricaoProduto.setText(strDesc);
			cursor.close();
			dbempresa.close();
		} else {
			// Não encontrou na localizacao actual
			final Alert alert = new Alert(mctx);
			VibraSounds.Play_Fail(mctx);
			if (MainMod.ProdutoValido(mctx, txtProduto.getText().toString())) {
				alert.ShowInfoAlert("Atenção", "Produto sem histórico para a localização seleccionada !", "Ok").show();
			} else {
				alert.ShowInfoAlert("Atenção", "Produto Inexistente !", "Ok").show();
			}
			txtProduto.setText("");
			tv_DescricaoProduto.setText("");
			cursor.close();
			dbempresa.close();
			return;
		}

		// is654321 tells LoadReferencias whether all three references taken from the barcode row
		// must match.
		new LoadReferencias(is654321).execute(consulta);

	}

	/**
	 * Loads the ProdutosInventario rows of one product at the current location, filtered by
	 * references. With one row it launches the quantity at once; with more it shows the rows in
	 * the list.
	 */
	private class LoadReferencias extends AsyncTask<Inventario, Void, Void> {
		boolean m_is654321 = false;

		public LoadReferencias(final boolean is654321) {
			m_is654321 = is654321;
		}

		@Override
		protected void onPreExecute() {
			// The code field is cleared before the query starts, ready for the next scan.
			txtProduto.setText("");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(final Inventario... produtos) {
			// Codigo
			final Inventario prod = produtos[0];

			final DB_Empresa dbempresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			dbempresa.open();
			Cursor cursor;

			final StringBuilder cmdsql = new StringBuilder("Select NumRegisto,TipoProduto,Codigo, Ref0,Ref1,RefDtValidade,Localizacao,Quantidade,Existencia from ProdutosInventario Where Codigo=? and Localizacao=?  ");
			final ArrayList<String> params = new ArrayList<String>();

			// Se veio do scanner ( 654321... CDDDDD ) pesquisar com as
			// referencias obtidas do
			// registo de inventario.
			// Se não, os dados são obtidos do lançamento manual.
			params.add(prod.Produto);
			params.add(m_localizacao);

			// The barcode path matches all three references exactly, empty values included. The
			// manual path adds a filter only for each non-empty reference. For example, Ref0 "A"
			// with Ref1 and RefDtValidade null gives the args [produto, localizacao, "A"]. Codes
			// that are not barcodes reach this point with no references set, so they filter on
			// code and location only.
			if (m_is654321) {
				cmdsql.append(" and Ref0=? and Ref1=? and RefDtValidade=?");
				params.add(prod.Ref0);
				params.add(prod.Ref1);
				params.add(prod.RefDtValidade);
			} else {
				if ((prod.Ref0 != null) && (prod.Ref0.length() > 0)) {
					cmdsql.append(" and Ref0=?");
					params.add(prod.Ref0);
				}
				if ((prod.Ref1 != null) && (prod.Ref1.length() > 0)) {
					cmdsql.append(" and Ref1=?");
					params.add(prod.Ref1);
				}
				if ((prod.RefDtValidade != null) && (prod.RefDtValidade.length() > 0)) {
					cmdsql.append(" and RefDtValidade=?");
					params.add(prod.RefDtValidade);
				}
			}

			// Copies the parameter list into the String[] that rawQuery needs; the placeholders
			// and values stay in the order they were added.
			final String[] args = Arrays.copyOf(params.toArray(), params.toArray().length, String[].class);
			cmdsql.append("order by Localizacao,Ref0,Ref1,RefDtValidade ");

			// The list is replaced on the background thread and only read by onPostExecute and the
			// adapter afterwards.
			m_referencias = new ArrayList<Inventario>();
			cursor = dbempresa.Database().rawQuery(cmdsql.toString(), args);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						final Inventario consulta = new Inventario();
						consulta.Produto = cursor.getString(cursor.getColumnIndex("Codigo"));
						consulta.Localizacao = cursor.getString(cursor.getColumnIndex("Localizacao"));
						consulta.Ref0 = cursor.getString(cursor.getColumnIndex("Ref0"));
						consulta.Ref1 = cursor.getString(cursor.getColumnIndex("Ref1"));
						consulta.RefDtValidade = cursor.getString(cursor.getColumnIndex("RefDtValidade"));
						consulta.Existencia = cursor.getDouble(cursor.getColumnIndex("Existencia"));
						consulta.Quantidade = cursor.getDouble(cursor.getColumnIndex("Quantidade"));
						consulta.NumRegisto = cursor.getInt(cursor.getColumnIndex("NumRegisto"));
						m_referencias.add(consulta);
					}
				}
				cursor.close();
			}
			dbempresa.close();

			return (null);
		}

		@Override
		protected void onPostExecute(final Void unused) {
			super.onPostExecute(unused);

			// With exactly one row the quantity is added at once; with more, the rows are shown so
			// the user can set each row's quantity.
			final Inventario prod = m_referencias.get(0);
			if (m_referencias.size() == 1) {
				ValidaProduto_e_Lanca(prod);
			} else {
				m_adapter = new ReferenciasAdapter(mctx, m_referencias);
				m_lvwReferencias.setAdapter(m_adapter);
			}

			txtProduto.requestFocus();
		}

	}

	/**
	 * Validar Produto
	 * 
	 * @param produto
	 */
	private void ValidaProduto_e_Lanca(final Inventario produto) {
		final String codigo = produto.Produto;
		final DB_Empresa dbempresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		dbempresa.open();
		Cursor cursor;
		final String[] args = { codigo, m_localizacao };

		// Obter descricao do produto a partir da tabela de produtos inventario
		String sql = "Select Descricao from ProdutosInventario Where Codigo=? and Localizacao=?";
		cursor = dbempresa.Database().rawQuery(sql, args);
		boolean bProdutoOK = false;
		if (cursor.getCount() > 0) {
			bProdutoOK = true;
		}
		cursor.close();

		// ---------------------------------------------------------
		// Lancar efectivo ( somar ao lançado anteriormente)
		// ---------------------------------------------------------
		if (bProdutoOK) {

			// NumRegisto is passed as a string because rawQuery takes only string arguments.
			final String[] argsNumRegisto = { "" + produto.NumRegisto };
			sql = "Select Quantidade from ProdutosInventario Where NumRegisto=?";
			cursor = dbempresa.Database().rawQuery(sql, argsNumRegisto);

			// With no row for this NumRegisto the stored quantity counts as 0, so only the entered
			// quantity is written.
			double quantidade = 0;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					quantidade = cursor.getDouble(cursor.getColumnIndex("Quantidade"));
				}
				cursor.close();
			}

			final double quant_lancar = evalQuantidade.getValor();
			final ContentValues cvalues = new ContentValues();
			cvalues.put("Quantidade", quant_lancar + quantidade);
			cvalues.put("Inventariado", 1);

			// The update targets the single record identified by NumRegisto, not every row of the
			// product.
			dbempresa.Update("ProdutosInventario", cvalues, produto.NumRegisto);

			MainMod.m_nregistos_browse.add(new CLancEfect(produto.NumRegisto, "A"));
			evalQuantidade.setValor(1);
			txtProduto.setText("");
			if (m_referencias != null) {
				m_referencias.clear();
			}
			if (m_adapter != null) {
				m_adapter.notifyDataSetChanged();
			}
			Toast.makeText(mctx, "Registo efectuado com sucesso!", Toast.LENGTH_SHORT).show();
			txtProduto.requestFocus();

		} else {
			VibraSounds.Play_Fail(mctx);
			final Alert alert = new Alert(mctx);
			if (MainMod.ProdutoValido(mctx, txtProduto.getText().toString())) {
				alert.ShowInfoAlert("Atenção", "Produto sem histórico para a localização seleccionada !", "Ok").show();
			} else {
				alert.ShowInfoAlert("Atenção", "Produto Inexistente !", "Ok").show();
			}
			txtProduto.setText("");
		}
		dbempresa.close();

	}

	/**
	 * Adapter para as referencias
	 */

	public class ReferenciasAdapter extends BaseAdapter {

		/**
		 * Same list object as m_referencias, so row edits change the items the activity holds.
		 */
		private ArrayList<Inventario> elements;
		private Context c;

		public ReferenciasAdapter(final Context c, final ArrayList<Inventario> elements) {
			this.elements = elements;
			this.c = c;
		}

		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(final int pos) {
			return elements.get(pos);
		}

		@Override
		public long getItemId(final int pos) {
			// The id is simply the position; items have no separate key here.
			return pos;
		}

		public void Remove(final int pos) {
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View v, final ViewGroup parent) {

			final Inventario item = elements.get(position);
			
			// A new row view is inflated only when the list gives no view to reuse.
			if (v == null) {
				final LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr) {
					v = vi.inflate(R.layout.frmrecolhainventarioscanner_row_tab, null);
				} else {
					v = vi.inflate(R.layout.frmrecolhainventarioscanner_row, null);
				}
			}

			final TextView lblLocalizacao = (TextView) v.findViewById(R.id.frmrecolhasinventario_scanner_row_Localizacao);

			final TextView lblRef0 = (TextView) v.findViewById(R.id.frmrecolhasinventario_scanner_row_Ref0);
			final TextView lblRef1 = (TextView) v.findViewById(R.id.frmrecolhasinventario_scanner_row_Ref1);
			final TextView lblRefDtVal = (TextView) v.findViewById(R.id.frmrecolhasinventario_scanner_row_RefDtValidade);
			final Valor evalQuant = (Valor) v.findViewById(R.id.frmrecolhasinventario_scanner_row_evalQuantidade);
			evalQuant.setEnabled(false);
			// Row quantities are edited through the alert. Unlike the main launch, which adds
			// evalQuantidade, a row edit sets the record's quantity to the new value.
			evalQuant.setEditOnAlert(true);

			evalQuant.setValor(item.Quantidade);

			// The tag carries the row position so the shared alert listener can find the matching
			// item in m_referencias.
			evalQuant.setTag(Integer.valueOf(position));
			evalQuant.setOnValorAlertWithTagListener(new Valor.onValorAlertWithTagListener() {
				@Override
				public void onValorAlertWithTag(final double newvalor, final Object tag) {
					final Integer pos = (Integer) tag;
					final Inventario inv = m_referencias.get(pos);
					inv.Quantidade = newvalor;
					MainMod.ActualizaRegistoInventario(mctx, inv, newvalor, m_utilizador);
					ReferenciasAdapter.this.notifyDataSetChanged();

				}
			});

			final ImageButton butMais = (ImageButton) v.findViewById(R.id.frmrecolhasinventario_scanner_row_butMais);
			// Listeners are reattached on every getView, so a reused view always acts on the item
			// it currently shows. Each press saves the new total at once through
			// ActualizaRegistoInventario.
			butMais.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					item.Quantidade = item.Quantidade + 1;
					MainMod.ActualizaRegistoInventario(mctx, item, item.Quantidade, m_utilizador);
					ReferenciasAdapter.this.notifyDataSetChanged();
				}
			});

			final ImageButton butMenos = (ImageButton) v.findViewById(R.id.frmrecolhasinventario_scanner_row_butMenos);
			butMenos.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final double novoval = item.Quantidade - 1;
					// A row can go down to 0 but not below: 1 becomes 0, and at 0 the press is
					// ignored.
					if (novoval >= 0) {
						item.Quantidade = novoval;
						MainMod.ActualizaRegistoInventario(mctx, item, novoval, m_utilizador);
						ReferenciasAdapter.this.notifyDataSetChanged();
					}
				}
			});

			lblLocalizacao.setText(item.Localizacao);

			lblRef0.setText(item.Ref0);
			lblRef1.setText(item.Ref1);
			lblRefDtVal.setText(item.RefDtValidade);

			return (v);
		}

	}

}
