/*
 * Records lines of a supplier document in the local DocFor table, either as new lines or by
 * editing one existing line. A typed, scanned or searched product code goes through butVerProduto,
 * which converts it, looks it up in Produtos and sets m_produto, then loads and shows the
 * reference selectors when the product has reference control. Choosing or typing a reference
 * starts VerificaReferencias, which fills the shared mDtValid list and the mJaLancouProdUmaRef
 * flag. The save button runs ContinuaGravar1, continuaGravar, continuaGravar2 and
 * continuaGravarFim in that order, and each step may stop or wait on a confirmation. The final
 * step writes through InsertUpdateDocFor and then updates the ProdutosInventario keys through
 * MainMod.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Must be started with the bundle built by GetBaseIntent, because onCreate reads those keys
 * without checking them. Mode "A" edits the DocFor row m_numregisto. Any other mode gets the
 * insert title, but only "N" leads to a write in InsertUpdateDocFor.
 */
public class frmRecolhaDocFor_Ins extends Activity {
	
	// Caso seja em modo Insercao entao m_regDocFor sera null.
	// Caso seja em modo Edicao entao tera uma instancia de RegistoDocFor.
	RegistoDocFor m_regDocFor;
	
	/**
	 * Copy of one DocFor row, used in edit mode to prefill the widgets and to preselect the stored
	 * references. Fields keep their empty or zero defaults when no row matches.
	 */
	private class RegistoDocFor {
		int NumRegisto = 0;
		String Utilizador = "";
		String Vendedor = "";
		String Fornecedor = "";
		String Tipo = "";
		String Localizacao = "";
		String Produto = "";
		double Quantidade = 0.0;
		String SAFT_SerialNumber = "";
		String Ref0C = "";
		String Ref1C = "";
		String RefDtValidade = "";
	
		int PrecoAlterado = 0;
		double Preco = 0.0;
		
		public RegistoDocFor () { }
		
		public RegistoDocFor (int numregisto) { LoadRegisto(numregisto); }
		
		/**
		 * Opens its own DB_Empresa through the outer m_ctx, so m_ctx must already be set; onCreate
		 * does this before it builds the record. Only the first row is copied, and the connection
		 * is closed on both the found and the not-found paths.
		 */
		public void LoadRegisto (int numregisto) {
			DB_Empresa dbemp = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
			dbemp.open();
			// The record number is passed as a string bind argument to the query.
			String[] valores = {numregisto + ""};
			Cursor c = dbemp.Database().rawQuery("Select * from docfor Where numregisto=?", valores);
			if (c != null) {
				if (c.moveToFirst()) {
					this.NumRegisto = c.getInt(c.getColumnIndex("NumRegisto"));
					this.Utilizador = c.getString(c.getColumnIndex("Utilizador"));
					this.Vendedor = c.getString(c.getColumnIndex("Vendedor"));
					this.Fornecedor = c.getString(c.getColumnIndex("Fornecedor"));
					this.Tipo = c.getString(c.getColumnIndex("Tipo"));
					this.Localizacao = c.getString(c.getColumnIndex("Localizacao"));
					this.Produto = c.getString(c.getColumnIndex("Produto"));
					this.Quantidade = c.getDouble(c.getColumnIndex("Quantidade"));
					this.Ref0C = c.getString(c.getColumnIndex("Ref0C"));
					this.Ref1C = c.getString(c.getColumnIndex("Ref1C"));
					this.RefDtValidade = c.getString(c.getColumnIndex("RefDtValidade"));
					this.SAFT_SerialNumber = c.getString(c.getColumnIndex("SAFT_SerialNumber"));
					this.PrecoAlterado = c.getInt(c.getColumnIndex("PrecoAlterado"));
					this.Preco = c.getDouble(c.getColumnIndex("Preco"));
				}
				c.close();
			}
			dbemp.close();
		}
	}
	
	/**
	 * Set to the activity itself at the start of onCreate; every DB_Empresa, Alert and CarregaEsel
	 * in this class uses it.
	 */
	Context m_ctx;
	Utilizador m_utilizador;
	String m_vendedor;
	String m_tipo;
	Fornecedor m_fornecedor;
	
	/**
	 * Empty until onCreate copies the "Modo" extra into it. Branches compare it with "A" or "N".
	 */
	String m_modo = "";
	int m_numregisto = 0;
	
	TextView lblDescProduto;
	/**
	 * Set only when butVerProduto finds a code in Produtos whose Movimenta is not 0; it is null
	 * otherwise. ContinuaGravar1 refuses to save while it is null, and every later save step reads
	 * its control flags.
	 */
	Produto m_produto;

	EditText txtSerialNumber;
	EditText txtProduto;
	Valor evalQuantidade;
	ImageButton butMenos;
	ImageButton butMais;
	ImageButton butVerProduto;
	ImageButton butPesquisaProduto;
	ImageButton butAddProd;

	cPesqDescricao m_pesqdescpro;

	LinearLayout loRef0;
	Esel eselRef0;
	EditText txtAddRef0;
	ImageButton butPesqRef0;
	CarregaEsel ceselRef0;

	LinearLayout loRef1;
	Esel eselRef1;
	EditText txtAddRef1;
	ImageButton butPesqRef1;
	CarregaEsel ceselRef1;

	LinearLayout loRefDtValidade;
	Esel eselRefDtValidade;
	Edata edatAddRefDtValidade;
	CarregaEsel ceselRefDtValidade;

	Esel eselLocalizacoes;
	/**
	 * 0 on big displays and the eselcustomitem_15 layout otherwise. It is passed as the item
	 * layout to every CarregaEsel here.
	 */
	int item_layout_esel;

	// Preco
	CheckBox chkAltPreco;
	Valor evalPreco;

	ImageButton butGravar;
	
	EToggleButton chkLancaRapido;
	
	/**
	 * True only while CarregaReferencias builds the selectors; while it is set,
	 * VerificaReferencias skips its expiry-date query.
	 */
	private boolean mLoadingRef = false;
	/**
	 * Expiry dates found for the current product and reference pair, in the order given by the
	 * query's order by. onPostExecute may preselect the first one, and continuaGravar2 checks the
	 * chosen date against the list.
	 */
	private ArrayList<String> mDtValid = new ArrayList<>();
	/**
	 * Set by VerificaReferencias when the same product and reference pair already exists in
	 * ProdutosInventario or DocFor. continuaGravar then asks before saving a product with
	 * ControloRef_Separa 1.
	 */
	private boolean mJaLancouProdUmaRef = false;
	
	// LinearLayout do BarCode/SerialNumber
	LinearLayout lo_SerialNumber;

	/**
	 * onPreExecute reads the reference widgets on the UI thread and resets the shared state.
	 * doInBackground runs up to two queries, and onPostExecute dismisses the dialog and may
	 * preselect a date. With ForValidadeAtEnd true the date selector is left alone; every call
	 * site here passes false.
	 */
	private class VerificaReferencias extends AsyncTask<Void, Void, Void> {
		ProgressDialog pgdial;
		private String mRef0 = "";
		private String mRef1 = "";
		private boolean mForValidadeAtEnd;
		
		public VerificaReferencias(boolean ForValidadeAtEnd) {
			mForValidadeAtEnd = ForValidadeAtEnd;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Typed text wins over the selector, and only the typed text is trimmed. The test uses
			// the untrimmed length, so a field holding only spaces gives mRef0 "" instead of the
			// selector key; " L12 " gives "L12".
			if (txtAddRef0.getText().toString().length() != 0) mRef0 = txtAddRef0.getText().toString().trim();
			else mRef0 = eselRef0.GetChave().toString();
			if (txtAddRef1.getText().toString().length() != 0) mRef1 = txtAddRef1.getText().toString().trim();
			else mRef1 = eselRef1.GetChave().toString();
			
			// Not cancelable, so the form stays blocked until onPostExecute dismisses the dialog.
			pgdial = new ProgressDialog(m_ctx);
			pgdial.setCancelable(false);
			pgdial.setIndeterminate(true);
			pgdial.setTitle("Aguarde por favor");
			pgdial.setMessage("Carregando datas de validade...");
			pgdial.show();
			
			// Cleared before the background work starts, so dates and the already-launched flag
			// from an earlier product or reference never outlive a new check.
			mDtValid.clear();
			mJaLancouProdUmaRef = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Dates are skipped while CarregaReferencias is running, when both references are
			// empty, or when the product has no expiry control. In those cases mDtValid stays
			// empty, and also with no validated product (an unknown code clears it).
			if ((mRef0+mRef1).trim().length() != 0 && !mLoadingRef && m_produto != null && m_produto.ControloRef_DtValidade == 1) {
				DB_Empresa dbemp = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
				try {
					dbemp.open(); 
					
					// Carregar Datas de Validade
					String codigo = txtProduto.getText().toString();
					// The union merges dates from inventory and from earlier document lines and
					// drops duplicates. The order by sorts the text values, so mDtValid.get(0) is
					// the lowest string.
					String sql = "Select distinct RefDtValidade as RefDtValidade from ProdutosInventario Where Codigo=? and "+"Ref0=? and "+"Ref1=?";
					sql += " union ";
					sql += "Select distinct RefDtValidade as RefDtValidade from DocFor Where Produto=? and "+"Ref0C=? and "+"Ref1C=?";
					sql += " order by RefDtValidade";
					String[] args = { codigo, mRef0, mRef1, codigo, mRef0, mRef1 };
					Cursor c = dbemp.Database().rawQuery(sql, args);
					while (c.moveToNext()) {
						mDtValid.add(c.getString(c.getColumnIndex("RefDtValidade")));
					}
					c.close();
				}
				catch (Exception e) { 
					e.printStackTrace(); 
				}
				finally {
					// The finally block closes the connection whenever it is still open, including
					// after a caught exception.
					if (dbemp.Database().isOpen()) dbemp.close();
				}
				
			}
			// This check ignores mLoadingRef and empty references. With both references empty it
			// looks for rows whose two references are also empty.
			if (m_produto != null && m_produto.ControloRef_Separa == 1) {
				DB_Empresa dbemp = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
				try {
					dbemp.open(); 
					String codigo = txtProduto.getText().toString();
					String sql = "Select distinct Ref0 as Ref0, Ref1 as Ref1 from ProdutosInventario Where Codigo=? and "+"Ref0=? and "+"Ref1=?";
					sql += " union ";
					sql += "Select distinct Ref0C as Ref0, Ref1C as Ref1 from DocFor Where Produto=? and "+"Ref0C=? and "+"Ref1C=?";
					String[] args = { codigo, mRef0, mRef1, codigo, mRef0, mRef1 };
					Cursor c = dbemp.Database().rawQuery(sql, args);
					while (c.moveToNext()) {
						// Each row is trimmed and lowercased and compared with the lowercased
						// mRef0 and mRef1; any single match sets the flag.
						String r0 = c.getString(c.getColumnIndex("Ref0")).toLowerCase().trim();
						String r1 = c.getString(c.getColumnIndex("Ref1")).toLowerCase().trim();
						if (r0.equals(mRef0.toLowerCase()) && r1.equals(mRef1.toLowerCase()))
							mJaLancouProdUmaRef = true;
					}
					c.close();
				}
				catch (Exception e) { 
					e.printStackTrace(); 
				}
				finally {
					if (dbemp.Database().isOpen()) dbemp.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgdial.dismiss();
			// Preselects the first date only when at least one date was found and ForValidadeAtEnd
			// is false; otherwise the selector keeps its value.
			if (mDtValid.size()>0) {
				if (!mForValidadeAtEnd) eselRefDtValidade.SetChave(mDtValid.get(0));
			}
		}
	}
	
	/**
	 * The bundle keys here must match the ones onCreate reads. Utilizador and Fornecedor travel as
	 * Serializable extras, so the activity receives copies of them.
	 */
	public static Intent GetBaseIntent(Context ctx, String modo, int numregisto, Utilizador utilizador, String vendedor, String tipo, Fornecedor fornecedor) {
		Intent it = new Intent(ctx,frmRecolhaDocFor_Ins.class);
		Bundle b = new Bundle();
		b.putString("Modo", modo);
		b.putInt("NumRegisto", numregisto);
		b.putSerializable("Utilizador", utilizador);
		b.putString("Vendedor", vendedor);
		b.putString("Tipo", tipo);
		b.putSerializable("Fornecedor", fornecedor);
		it.putExtras(b);
		return it;
	}

	boolean bigscr = false;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come first, because the edit-mode record load a few lines below already opens the
		// database through m_ctx.
		m_ctx = this;

		Bundle extras = getIntent().getExtras();
		
		m_modo = extras.getString("Modo");
		m_numregisto = extras.getInt("NumRegisto");
		// The stored row is loaded before the widgets exist, so the later prefill and the
		// reference preselection can read m_regDocFor.
		if (m_modo.equals("A")) {
			setTitle("Recolha de Doc. Fornecedores (Editar)");
			m_regDocFor = new RegistoDocFor(m_numregisto);
		} else {
			setTitle("Recolha de Doc. Fornecedores (Inserir)");
		}
		m_utilizador = (Utilizador)extras.getSerializable("Utilizador");
		m_vendedor = extras.getString("Vendedor");
		m_tipo = extras.getString("Tipo");
		m_fornecedor = (Fornecedor)extras.getSerializable("Fornecedor");
		
		// The assignment inside the condition stores the display check in bigscr and picks both
		// the layout and the selector item layout.
		if (bigscr = Funcoes.IsBigDisplay(this)) {
			item_layout_esel=0;
			setContentView(R.layout.frmrecolhadocfor_adicionar_tab);
		} else {
			item_layout_esel=R.layout.eselcustomitem_15;
			setContentView(R.layout.frmrecolhadocfor_adicionar);
		}

		// Referencias
		loRef0 = (LinearLayout)findViewById(R.id.loRef0);
		loRef1 = (LinearLayout)findViewById(R.id.loRef1);
		loRefDtValidade = (LinearLayout)findViewById(R.id.loRefDtValidade);
		
		// BarCode/SerialNumber
		lo_SerialNumber = (LinearLayout)findViewById(R.id.frmRecolhaDocFor_Adicionar_LOSerialNumber);
		txtSerialNumber = (EditText)findViewById(R.id.frmRecolhaDocFor_Adicionar_txtNumeroSerie);
		
		
		eselLocalizacoes = (Esel)findViewById(R.id.frmRecolhaDocFor_Adicionar_eselLocalizacao);

		txtProduto = (EditText)findViewById(R.id.frmRecolhaDocFor_Adicionar_txtProduto);

		evalQuantidade = (Valor)findViewById(R.id.frmRecolhaDocFor_Adicionar_evalQuantidade);
		evalQuantidade.setEnabled(false);
		evalQuantidade.setEditOnAlert(true);
		evalQuantidade.setNumDec(MainMod.Config_CasaDecQuant);

		chkAltPreco = (CheckBox)findViewById(R.id.frmRecolhaDocFor_Adicionar_chkAltPreco);
		
		// The price-change checkbox state persists as 0 or 1 under "DocFor_AltPreco". It is
		// restored here before the listener is attached, so this setChecked does not fire the
		// listener while evalPreco is still unassigned.
		int altprc = SaveSettings.getIntSetting(m_ctx,"DocFor_AltPreco",0);
		chkAltPreco.setChecked(Funcoes.IntToBool(altprc));
		chkAltPreco.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int altprc = Funcoes.BoolToInt(chkAltPreco.isChecked()); 
				SaveSettings.setIntSetting(m_ctx,"DocFor_AltPreco",altprc);
				evalPreco.setEditOnAlert(chkAltPreco.isChecked());
				// Unchecking sets the price back to 0.0, so a price typed earlier is not saved
				// along with PrecoAlterado 0.
				if (altprc == 0) evalPreco.setValor(0.0);
			}
		});
		
		evalPreco = (Valor)findViewById(R.id.frmRecolhaDocFor_Adicionar_evalPreco);
		evalPreco.setEnabled(false); 
		evalPreco.setEditOnAlert(Funcoes.IntToBool(altprc));
		evalPreco.setNumDec(MainMod.Config_CasaDecPreco);
		

		lblDescProduto = (TextView)findViewById(R.id.frmRecolhaDocFor_Adicionar_txtDescricaoProduto);
		
		chkLancaRapido = (EToggleButton)findViewById(R.id.frmRecolhaDocFor_Adicionar_chkLancaScanner);
		
		txtProduto.setHint("Código do Produto");
		
		evalQuantidade.setHint("Quantidade");

		m_pesqdescpro = (cPesqDescricao)findViewById(R.id.frmRecolhaDocFor_Adicionar_PesqProDesc);
		// A code picked from the description search is written to the code field and then
		// validated the same way as a typed code.
		m_pesqdescpro.setOnClicouListener(new cPesqDescricao.onClicouListener() {
			@Override
			public void onClicou(String codigo) {
				txtProduto.setText(codigo);
				butVerProduto.performClick();
			}
		});

		// Localizacao
		CarregaEsel cesel = new CarregaEsel(m_ctx,eselLocalizacoes,
				"Select * from ProdutosInventarioTabelas Where Tabela='Localizacao' order by Codigo",
				"Codigo", "Descricao", "[]",
				"eselLocalizacoes",item_layout_esel);
		// The empty key with the label "Localização" gives the list a "no location" entry, which
		// ContinuaGravar1 rejects when saving.
		cesel.AddPreItems("", "Localização", "");

		// In insert mode, once the list has loaded, it selects the location of the latest DocFor
		// line for the same type and supplier. When none exists GetLocalizacao returns "".
		cesel.setOnFinishedListener(new CarregaEsel.onFinishedListener() {
			@Override
			public void onFinished() {
				if (m_modo.equals("N")) eselLocalizacoes.SetChave(GetLocalizacao(m_tipo,m_fornecedor.Codigo));
			}
		});
		
		// Edit mode loads the list and selects the stored location; insert mode only loads it and
		// relies on the finished listener.
		if (m_modo.equals("A")) cesel.Load_e_Seleciona(m_regDocFor.Localizacao);
		else cesel.Carrega();
		
		// Referencias
		eselRef0 = (Esel)findViewById(R.id.frmRecolhaDocFor_Adicionar_eselRef0);
		txtAddRef0 = (EditText)findViewById(R.id.frmRecolhaDocFor_Adicionar_txtAddRef0);
		butPesqRef0 = (ImageButton)findViewById(R.id.frmRecolhaDocFor_Adicionar_butPesqRef0);
		butPesqRef0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The search dialog receives the current product code. A confirmed result only
				// sets the selector key, and the typed field still takes precedence when saving.
				Dlg_PesqTabelas dlg = new  Dlg_PesqTabelas(m_ctx,"Pesquisa de "+MainMod.EMP_NomeRef0,"Ref0",txtProduto.getText().toString());
				dlg.setOnPesqTabelasResultListener(new Dlg_PesqTabelas.OnPesqTabelasResultListener() {
					@Override
					public void OnPesqTabelas(Boolean ok, String mcodigo) {
						if (ok) eselRef0.SetChave(mcodigo); 
					}
				});
				dlg.show();
			}
		});

		eselRef1 = (Esel)findViewById(R.id.frmRecolhaDocFor_Adicionar_eselRef1);
		txtAddRef1 = (EditText)findViewById(R.id.frmRecolhaDocFor_Adicionar_txtAddRef1);
		butPesqRef1 = (ImageButton)findViewById(R.id.frmRecolhaDocFor_Adicionar_butPesqRef1);
		butPesqRef1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dlg_PesqTabelas dlg = new  Dlg_PesqTabelas(m_ctx,"Pesquisa de "+MainMod.EMP_NomeRef1,"Ref1",txtProduto.getText().toString());
				dlg.setOnPesqTabelasResultListener(new Dlg_PesqTabelas.OnPesqTabelasResultListener() {
					@Override
					public void OnPesqTabelas(Boolean ok, String mcodigo) {
						if (ok) eselRef1.SetChave(mcodigo); 
					}
				});
				dlg.show();
			}
		});

		eselRefDtValidade = (Esel)findViewById(R.id.frmRecolhaDocFor_Adicionar_eselDtValidade);
		edatAddRefDtValidade = (Edata)findViewById(R.id.frmRecolhaDocFor_Adicionar_edatAddRefDtValidade);
		
		// Selecting a reference re-runs the expiry-date and already-launched checks for the new
		// pair.
		eselRef0.setOnSelClickListener(new Esel.OnSelClickListener() {
			@Override
			public void onSelClick() {
				new VerificaReferencias(false).execute();
			}
		});
		
		eselRef1.setOnSelClickListener(new Esel.OnSelClickListener() {
			@Override
			public void onSelClick() {
				new VerificaReferencias(false).execute();
			}
		});
		
		// Leaving a typed reference field with text in it runs the same check as picking from the
		// selector.
		txtAddRef0.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && txtAddRef0.getText().toString().length() != 0) new VerificaReferencias(false).execute();
			}
		});
		
		txtAddRef1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && txtAddRef1.getText().toString().trim().length() != 0) new VerificaReferencias(false).execute();
			}
		});

		// Gravar
		butGravar = (ImageButton)findViewById(R.id.frmRecolhaDocFor_Adicionar_butGravar);
		// Stays disabled until butVerProduto validates a product with references. Quick-launch
		// products without references are saved through performClick, which works even while the
		// button is disabled.
		butGravar.setEnabled(false);
		butGravar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The zero-price confirmation appears only when a code is present and price change
				// is checked. Only answer 1 continues. Every other path goes straight to
				// ContinuaGravar1, which does its own checks.
				if (txtProduto.getText().toString().trim().length() > 0) {
					if (chkAltPreco.isChecked() && evalPreco.getValor() == 0.0) {
						Alert alert = new Alert(m_ctx);
						alert.setOnRetAlertListener(new Alert.RetAlertListener() {
							@Override
							public void RetAlert(Context ctx, int resposta, String titulo, String msg, String tag) {
								if (resposta == 1) ContinuaGravar1();
							}
						});
						alert.Show2ButtonAlert("Indicou preço zero!", "Pretende continuar?", "Sim", "Não");
					} else {
						ContinuaGravar1();
					}
				} else {
					ContinuaGravar1();
				}
			}
		});

		// Ver Produto
		butVerProduto = (ImageButton)findViewById(R.id.frmRecolhaDocFor_Adicionar_butVerProduto);
		butVerProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Funcoes.LimpaStringsChrEsp cleans the typed code. If the result is blank the
				// click does nothing, so m_produto keeps its previous value.
				String codigo = Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString());
				if (codigo.trim().length() == 0) return;
				
				// Zerar Codigo do Produto
				if (MainMod.EMP_ZerarProduto == 1) {
					// When EMP_ZerarProduto is 1, the code goes through Funcoes.Zerar with width
					// 15, and the result is written back to the field before conversion.
					codigo = Funcoes.Zerar(codigo, 15); 
					txtProduto.setText(codigo);
				}
				// The converter's listener receives the resulting code, a flag for whether the
				// input carried a quantity, and that quantity. The whole lookup runs inside that
				// callback.
				ConverteCodigoProduto conv = new ConverteCodigoProduto(m_ctx, codigo, false);
				conv.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {
					@Override
					public void onTerminou(String codigoout, boolean activaQuantidade, double quantidade) {
						txtProduto.setText(codigoout);						
						// A quantity from the code replaces the field only when UsaQuantCodBarras
						// is 1 and the converter flagged one.
						if (MainMod.UsaQuantCodBarras == 1 && activaQuantidade) evalQuantidade.setValor(quantidade);
						DB_Empresa dbemp = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
						dbemp.open();

						String[] codigos = { codigoout };
						
						// The ifnull defaults treat a missing Movimenta as 1, which allows the
						// product. They also turn missing text columns into '', so the later trim
						// and equals calls get strings.
						Cursor cs = dbemp.Database().rawQuery("Select Codigo,Descricao,ifnull(DescricaoAgeMar,'') as DescricaoAgeMar, " +
								"IfNull(Movimenta,1) as Movimenta," +
								"ControloRef, ControloRef_DtValidade,ControloRef_Separa, IfNull(UnidadeVenda,'') as UnidadeVenda, " +
								"IfNull(SAFT_SerialNumber,'') as SAFT_SerialNumber, IfNull(SAFT_SerialNumberT,'') as SAFT_SerialNumberT " +
								"from Produtos Where Codigo=? " + " ", codigos);
						if (cs != null) {
							if(cs.moveToFirst()) {
								// Movimenta 0 means the product is blocked. The cursor and the
								// connection are closed here because the return skips the closes
								// at the end, and the form is reset as for an unknown code.
								if (cs.getInt(cs.getColumnIndex("Movimenta")) == 0) { //Bloqueado?
									cs.close();
									dbemp.close();
									m_produto = null;
									butGravar.setEnabled(false);
									lblDescProduto.setText("");
									Alert alert = new Alert(m_ctx);
									VibraSounds.Play_Fail(m_ctx);
									txtProduto.setText("");
									
									// SerialNumber
									txtSerialNumber.setText("");
									lo_SerialNumber.setVisibility(View.GONE);
									
									alert.ShowInfoAlert("Atenção!", "Produto Bloqueado !", "OK").show();
									txtProduto.requestFocus();
									return;
								}
								m_produto = new Produto();
								m_produto.Codigo = cs.getString(cs.getColumnIndex("Codigo"));
								m_produto.Descricao = cs.getString(cs.getColumnIndex("Descricao"));
								m_produto.DescricaoAgeMar = cs.getString(cs.getColumnIndex("DescricaoAgeMar"));
								m_produto.ControloRef = cs.getInt(cs.getColumnIndex("ControloRef"));
								m_produto.ControloRef_DtValidade = cs.getInt(cs.getColumnIndex("ControloRef_DtValidade"));
								m_produto.ControloRef_Separa = cs.getInt(cs.getColumnIndex("ControloRef_Separa"));
								String uv = cs.getString(cs.getColumnIndex("UnidadeVenda"));
								
								// SerialNumber
								m_produto.SAFT_SerialNumber = cs.getString(cs.getColumnIndex("SAFT_SerialNumber"));
								m_produto.SAFT_SerialNumberT = cs.getString(cs.getColumnIndex("SAFT_SerialNumberT"));
								
								StringBuilder sb = new StringBuilder();
								sb.append(m_produto.Descricao);
								
								// Adds the sales unit in brackets; Descricao "Agua" with unit "L"
								// shows "Agua [L]", and an empty unit adds nothing.
								if (uv.trim().length() > 0) sb.append(" ["+uv+"]");
								
								lblDescProduto.setText(sb.toString());
								
								// SerialNumber
								if (m_produto.SAFT_SerialNumber.equals("NoLanca")) {
									lo_SerialNumber.setVisibility(View.VISIBLE);
									txtSerialNumber.requestFocus();
								} else {
									lo_SerialNumber.setVisibility(View.GONE);
								}
								
								lblDescProduto.setTextColor(Color.YELLOW);

								// Reference control 1 loads the three selectors and shows the
								// reference rows. The date row also needs ControloRef_DtValidade
								// 1. Any other value hides all of them.
								if (m_produto.ControloRef == 1 ) {
									CarregaReferencias();
									
									// Referencias -> ReferenciasVisible (LinearLayout)
									ReferenciasVisible(View.VISIBLE, m_produto.ControloRef_DtValidade);

								} else {
									// Referencias -> ReferenciasVisible (LinearLayout)
									ReferenciasVisible(View.GONE,0);
								}
								
								// Sem controlo de referencias e em lancamento rapido grava de imediato
								if (m_produto.ControloRef == 0 && chkLancaRapido.isChecked()) {
									cs.close();
									dbemp.close();
									
									butGravar.performClick();
									return;
								}
								
								// Reached only on the success path for a product that is not saved
								// at once.
								butGravar.setEnabled(true);
							} else {
								// Unknown code: same reset as a blocked product, but the message
								// shows the converted code so the user sees what was looked up.
								m_produto = null;
								butGravar.setEnabled(false);
								lblDescProduto.setText("");
								Alert alert = new Alert(m_ctx);
								VibraSounds.Play_Fail(m_ctx);
								txtProduto.setText(""); 
								
								// SerialNumber
								txtSerialNumber.setText("");
								lo_SerialNumber.setVisibility(View.GONE);
								
								alert.ShowInfoAlert("Atenção!", "Produto Inexistente !\n("+codigoout+")", "OK").show();
								txtProduto.requestFocus();
							}
							cs.close();
						}
						dbemp.close();
					}
				});
				conv.Converte();
			}
		});
		
		// Novo Produto
		butAddProd = (ImageButton)findViewById(R.id.frmRecolhaDocFor_Adicionar_butAddProd);
		butAddProd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Product creation dialog. A created product is validated at once. Closing the
				// dialog resets the form, with quantity 1 in quick launch and 0 otherwise.
				CriaRegistoTabelaProdutos regcrproduto = new CriaRegistoTabelaProdutos
						(m_ctx,"Produtos", "Criação de Produtos", 15,50,MainMod.EMP_ZerarProduto == 1);
				regcrproduto.ShowCria();
				regcrproduto.setOnCriouProdutoListener(new CriaRegistoTabelaProdutos.onCriouProdutoListener() {
					@Override
					public void onCriouProduto(String codigo, String descricao) {
						txtProduto.setText(codigo);
						butVerProduto.performClick();
					}
				});
				regcrproduto.setOnFechouProdutoListener(new CriaRegistoTabelaProdutos.onFechouProdutoListener() {
					@Override
					public void onFechouProduto() {
						butGravar.setEnabled(false);
						txtProduto.setText("");
						lblDescProduto.setText("");
						if (chkLancaRapido.isChecked()) evalQuantidade.setValor(1.0);
						else evalQuantidade.setValor(0.0);
						// ReferenciasVisible (LinearLayout)
						ReferenciasVisible(View.GONE,0);
						txtProduto.requestFocus();
					}
				});
			}
		});
		
		// Pesquisar Produto
		butPesquisaProduto = (ImageButton)findViewById(R.id.frmRecolhaDocFor_Adicionar_butPesqProd);
		butPesquisaProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current location key is passed to the search. Its result comes back in
				// onActivityResult under FRMPRODBASEPESQUISA.
				Intent itpb = frmProdBasePesquisa.GetBaseIntent(m_ctx,eselLocalizacoes.GetChave());
				startActivityForResult(itpb, MainMod.FRMPRODBASEPESQUISA);
			}
		});

		butMais = (ImageButton)findViewById(R.id.frmRecolhaDocFor_Adicionar_butMais);
		butMais.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adds exactly 1 to whatever value the field holds.
				double quant = evalQuantidade.getValor();
				quant++;
				evalQuantidade.setValor(quant);
			}
		});

		butMenos = (ImageButton)findViewById(R.id.frmRecolhaDocFor_Adicionar_butMenos);
		butMenos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				double quant = evalQuantidade.getValor();
				// Subtracts 1 only while the value is above 0; at 0 or below the value is set
				// again unchanged.
				if (quant > 0) {
					quant--;
					evalQuantidade.setValor(quant);
				} else evalQuantidade.setValor(evalQuantidade.getValor());
			}
		});

		evalQuantidade = (Valor)findViewById(R.id.frmRecolhaDocFor_Adicionar_evalQuantidade);
		evalQuantidade.setOnValorAlertListener(new Valor.onValorAlertListener() {
			@Override
			public void onValorAlert(double quantidade) {
			}
		});
		
		// An editor action, such as Enter from a keyboard or scanner, validates the code.
		// Returning false lets the default action handling go on.
		txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				txtProduto.setText(v.getText());
				butVerProduto.performClick();
				return false;
			}
		});
		
		// Start Scanner
		txtProduto.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press opens the camera scanner only while the code field is empty. The
				// barcode comes back in onActivityResult under FRMSCANNER.
				if (txtProduto.getText().toString().trim().length() == 0) {
					Intent it = frmScanner.GetBaseIntent(m_ctx,"Scan");
					startActivityForResult(it,MainMod.FRMSCANNER);
				}
				return false;
			}
		});
		
		// Edit prefill. performClick runs the normal validation, so m_produto is set and, for
		// referenced products, the selectors are loaded with Load_e_Seleciona on the stored keys.
		if (m_modo.equals("A")) {
			txtProduto.setText(m_regDocFor.Produto);
			evalQuantidade.setValor(m_regDocFor.Quantidade);
			
			// If this changes the checkbox state, the listener fires and saves the flag as the new
			// default, and on uncheck it zeroes the price. The stored price is set on the next
			// line, after the listener has run.
			chkAltPreco.setChecked(Funcoes.IntToBool(m_regDocFor.PrecoAlterado));
			evalPreco.setValor(m_regDocFor.Preco);
			
			// SerialNumber
			if (m_regDocFor.SAFT_SerialNumber.trim().length() > 0) {
				lo_SerialNumber.setVisibility(View.VISIBLE);
				txtSerialNumber.setText(m_regDocFor.SAFT_SerialNumber);
			}
			
			butVerProduto.performClick();
		}
		
		// Acts only in insert mode. It persists the toggle as "chkLancaRapido" 0 or 1, clears the
		// code and starts with save disabled when quick launch is on.
		chkLancaRapido.setOnClicouListener(new EToggleButton.onClicouListener() {
			@Override
			public void onClicou() {
				if (m_modo.equals("N")) {
					Funcoes.SaveSetting_Int(m_ctx,"chkLancaRapido",(chkLancaRapido.isChecked()?1:0));
					txtProduto.setText("");
					txtProduto.requestFocus();
					if (chkLancaRapido.isChecked()) butGravar.setEnabled(false);
					else butGravar.setEnabled(true); 
				}
			}
		});
	
		super.onCreate(savedInstanceState);
	}

	/**
	 * In insert mode, an unsent line (Enviado=0) that matches every non-empty value of Tipo,
	 * Fornecedor, Localizacao, Produto, Ref0C and Ref1C gets the new quantity added to it instead
	 * of a second line. An empty value adds no filter. RefDtValidade is not in the filter. Each
	 * written record is added to MainMod.m_nregistos_browse with "N" or "A".
	 */
	private void InsertUpdateDocFor (ContentValues cv) {
		DB_Empresa dbemp = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		dbemp.open();
		
		if (m_modo.equals("N")) {
			int numreg = 0;
			double quant = 0.0;
			// Controlar se estão a lançar 2 ou mais vezes repetido para nao ocupar 2 espaços desnecessariamente no doc
			StringBuilder sb = new StringBuilder("Select NumRegisto,Quantidade from DocFor Where 1=1 and Enviado=0 ");
			ArrayList<String> als = new ArrayList<>();
			if (cv.getAsString("Tipo").length() > 0)
				{ sb.append(" and Tipo=? "); als.add(cv.getAsString("Tipo")); }
			if (cv.getAsString("Fornecedor").length() > 0)
				{ sb.append(" and Fornecedor=? "); als.add(cv.getAsString("Fornecedor")); }
			if (cv.getAsString("Localizacao").length() > 0)
				{ sb.append(" and Localizacao=? "); als.add(cv.getAsString("Localizacao")); }
			if (cv.getAsString("Produto").length() > 0)
				{ sb.append(" and Produto=? "); als.add(cv.getAsString("Produto")); }
			if (cv.getAsString("Ref0C").length() > 0)
				{ sb.append(" and Ref0C=? "); als.add(cv.getAsString("Ref0C")); }
			if (cv.getAsString("Ref1C").length() > 0)
				{ sb.append(" and Ref1C=? "); als.add(cv.getAsString("Ref1C")); }
			Cursor c = dbemp.Database().rawQuery(sb.toString(), Funcoes.ArrayList2Array(als));
			if (c != null) {
				// Only the first matching row is merged into; numreg stays 0 when nothing matched,
				// and then a new row is inserted.
				if (c.moveToFirst()) {
					numreg = c.getInt(c.getColumnIndex("NumRegisto"));
					quant = c.getDouble(c.getColumnIndex("Quantidade"));
				}
				c.close();
			}
			if (numreg == 0) {
				long nr = dbemp.Insert("DocFor", cv);
				MainMod.m_nregistos_browse.add(new CLancEfect(nr,"N"));
			} else { 
				// The merge writes only the summed quantity, Enviado and the price fields.
				// Example: existing quantity 2 plus new 3 gives 5. Other new values, such as
				// Identifica, the serial number or the expiry date, are not applied to the merged
				// row.
				ContentValues cupd = new ContentValues();
				cupd.put("Quantidade", cv.getAsDouble("Quantidade")+quant);
				cupd.put("Enviado", 0);
				cupd.put("PrecoAlterado", cv.getAsDouble("PrecoAlterado"));
				cupd.put("Preco", cv.getAsDouble("Preco"));
				
				dbemp.Update("DocFor",cupd,numreg);
				MainMod.m_nregistos_browse.add(new CLancEfect(numreg,"A"));
			}
		}
		else if (m_modo.equals("A")) {
			// Edit mode writes every value in cv over row m_numregisto; no Identifica is put in cv
			// for this mode.
			dbemp.Update("DocFor", cv, m_numregisto);
			MainMod.m_nregistos_browse.add(new CLancEfect(m_numregisto,"A"));
		}
		dbemp.close();
	}
	
	/**
	 * Checks run in this order: location, code text, validated product, quantity above 0, then the
	 * one-unit rule, references and expiry date. Each failure shows an alert and returns. In quick
	 * launch the product and quantity failures also clear the code and m_produto, so the next scan
	 * starts fresh.
	 */
	private void ContinuaGravar1 () {
		double quant = evalQuantidade.getValor();
		final String localizacao = eselLocalizacoes.GetChave();

		Alert alert = new Alert(m_ctx);
		
		if (localizacao.trim().equals("")) {
			VibraSounds.Play_Fail(m_ctx);
			alert.ShowInfoAlert("Atenção", "Tem que preencher a Localização!", "OK").show();
			if (chkLancaRapido.isChecked()) {}
			return;
		}

		if (txtProduto.getText().toString().trim().equals("")) {
			VibraSounds.Play_Fail(m_ctx);
			alert.ShowInfoAlert("Atenção", "Tem que preencher o Produto!", "OK").show();
			if (chkLancaRapido.isChecked()) {
				txtProduto.setText("");
				m_produto = null;
			}
			return;
		} else if (m_produto == null){
			VibraSounds.Play_Fail(m_ctx);
			alert.ShowInfoAlert("Atenção", "Ainda não validou o Produto!", "OK").show();
			if (chkLancaRapido.isChecked()) {
				txtProduto.setText("");
				m_produto = null;
			}
			return;
		}

		if (quant <= 0.0) {
			
			VibraSounds.Play_Fail(m_ctx);
			alert.ShowInfoAlert("Atenção", "A Quantidade não pode ser igual ou inferior a Zero!", "OK").show();
			if (chkLancaRapido.isChecked()) {
				txtProduto.setText("");
				m_produto = null;
			}
			return;
		}
		
		// Products with reference control that must be kept separate are saved one unit per line;
		// quantity 2 is rejected here, while 1.0 passes.
		if (m_produto.ControloRef == 1 && m_produto.ControloRef_Separa == 1 && quant != 1.0) {
			alert.ShowInfoAlert("Atenção", "Só pode lançar uma unidade de cada vez (cada entrada uma referência)!", "OK").show();
			return;
		}
		
		{
			String ref0 = "";
			String ref1 = "";
			String refDtValidade = "";
			
			if (m_produto.ControloRef == 1) {
				// A typed reference overrides the selector. Selector "A1" with typed "B2" gives
				// "B2"; the typed value is kept untrimmed.
				ref0 = eselRef0.GetChave().trim();
				if (txtAddRef0.getText().toString().trim().length()>0) ref0 = txtAddRef0.getText().toString(); 
				
				ref1 = eselRef1.GetChave().trim();
				if (txtAddRef1.getText().toString().trim().length()>0) ref1 = txtAddRef1.getText().toString(); 
				
				// At least one of the two references must be non-empty; either one alone is
				// enough.
				if ((ref0 + ref1).trim().length() == 0) {
					alert.ShowInfoAlert("Atenção","Não indicou nenhuma referência!", "OK").show();
					return;
				}
				
				if (m_produto.ControloRef_DtValidade == 1) {
					String sele = eselRefDtValidade.GetChave().trim();
					// A date typed in the date widget wins over the selected one; both come as the
					// widget's AMD text.
					refDtValidade = edatAddRefDtValidade.getDataAMD().trim().length()>0?edatAddRefDtValidade.getDataAMD():sele;
					
					if (refDtValidade.trim().length() == 0) {
						alert.ShowInfoAlert("Atenção","Não indicou data de validade para um produto com este controlo!", "OK").show();
						return;
					}
					// The chosen date and today are compared as strings, and a negative result
					// counts as expired. Users with NaoPermiteLanRefExpirada 0 may confirm; any
					// other value blocks the save.
					if (refDtValidade.compareTo(Funcoes.getCurrentDateAMD()) < 0) {
						if (m_utilizador.NaoPermiteLanRefExpirada == 0) {
							Alert a = new Alert(m_ctx);

							// Final copies so the anonymous listener can capture them for the
							// deferred save.
							final String f_ref0 = ref0;
							final String f_ref1 = ref1;
							final String f_refDtValidade = refDtValidade;
							a.setOnRetAlertListener(new Alert.RetAlertListener() {
								@Override
								public void RetAlert(Context ctx, int resposta, String titulo, String msg, String tag) {
									if (resposta == 1) {
										continuaGravar(localizacao, quant, f_ref0, f_ref1, f_refDtValidade);
									}
								}
							});
							a.Show2ButtonAlert("Atenção:", "Está a lançar um produto com data de validade anterior ao dia de hoje", "Continuar", "Voltar");
							return;
						} else {
							(new Alert(m_ctx)).ShowInfoAlert("Atenção:", "Produto fora do prazo de validade\nNão pode continuar!", "Ok");
							return;
						}
					}
					final String f_ref0 = ref0;
					final String f_ref1 = ref1;
					final String f_refDtValidade = refDtValidade;
					// Val 0 asks for confirmation with the returned Msg. Any other Val saves
					// directly.
					Val_Msg_RET ret = Funcoes.ControloDataValidadeNumMeses(m_utilizador, f_ref0, f_ref1, f_refDtValidade);
					if (ret.Val == 0) {
						Alert a = new Alert(m_ctx);
						a.setOnRetAlertListener(new Alert.RetAlertListener() {
							@Override
							public void RetAlert(Context ctx, int resposta, String titulo, String msg, String tag) {
								if (resposta == 1) {
									continuaGravar(localizacao, quant, f_ref0, f_ref1, f_refDtValidade);
								}
							}
						});
						a.Show2ButtonAlert("Atenção:", ret.Msg, "Continuar", "Voltar");
						return;
					} else {
						continuaGravar(localizacao, quant, ref0, ref1, refDtValidade);
						return;
					}
				}
			}
			// Reached for products without references, where refs and date stay "", and for
			// referenced products without date control, where the date stays "".
			continuaGravar(localizacao, quant, ref0, ref1, refDtValidade);
			return;
		}
	}
	
	/**
	 * visibilidade is a View visibility constant. The date row is shown only when the references are
	 * visible and expiry control is 1.
	 */
	private void ReferenciasVisible (int visibilidade, int controloRefDtValidadeActivo) {
		loRef0.setVisibility(visibilidade);
		eselRef0.SetChave("");
		txtAddRef0.setHint("Adicionar "+MainMod.EMP_NomeRef0);
		
		loRef1.setVisibility(visibilidade);
		eselRef1.SetChave("");
		txtAddRef1.setHint("Adicionar "+MainMod.EMP_NomeRef1);

		if (visibilidade == View.VISIBLE) {
			if (controloRefDtValidadeActivo == 1) {
				loRefDtValidade.setVisibility(visibilidade);
				edatAddRefDtValidade.setTextoNaoDefinido("Adicionar Dt. Valid.");
			} else {
				loRefDtValidade.setVisibility(View.GONE);
				edatAddRefDtValidade.setTextoNaoDefinido("Adicionar Dt. Valid.");
			}
		} else {
			loRefDtValidade.setVisibility(visibilidade);
			edatAddRefDtValidade.setTextoNaoDefinido("Adicionar Dt. Valid.");
		}
	}
	
	/**
	 * Builds the Ref0, Ref1 and expiry-date selectors from the distinct non-empty values in
	 * ProdutosInventario and in earlier DocFor lines for the typed code. Insert mode just loads
	 * them. Edit mode selects the values stored in m_regDocFor.
	 */
	private void CarregaReferencias() {
		mLoadingRef = true;
		// Plicas duplicadas para o codigo poder ir dentro de literais SQL
		String codigo = txtProduto.getText().toString().replace("'", "''");
		// length>0 leaves out empty values; the explicit empty pre-item added below stands for "no
		// reference".
		String sql = "Select distinct Ref0 as Codigo, '' as Descricao from ProdutosInventario Where "
				+"length(Ref0)>0 and Codigo='"+codigo+"'";
		sql += " union ";
		sql += "Select distinct Ref0C as Codigo, '' as Descricao from DocFor Where "
				+"length(Ref0C)>0 and Produto='"+codigo+"'";
		
		sql += " order by Codigo";
		ceselRef0 = new CarregaEsel(m_ctx, eselRef0,sql,"Codigo","Descricao","  ","eselRef0",item_layout_esel);
		
		ceselRef0.AddPreItems("", MainMod.EMP_NomeRef0+" - Vazio", "");
				
		if (m_modo.equals("N")) ceselRef0.Carrega();
		else ceselRef0.Load_e_Seleciona(m_regDocFor.Ref0C);
		
		sql = "Select distinct Ref1 as Codigo, '' as Descricao from ProdutosInventario Where "
				+"length(Ref1)>0 and Codigo='"+codigo+"'";
		sql += " union ";
		sql += "Select distinct Ref1C as Codigo, '' as Descricao from DocFor Where "
				+"length(Ref1C)>0 and Produto='"+codigo+"'";
		
		sql += " order by Codigo";
		ceselRef1 = new CarregaEsel(m_ctx, eselRef1,sql,"Codigo","Descricao","  ","eselRef1",item_layout_esel);
		
		ceselRef1.AddPreItems("", MainMod.EMP_NomeRef1+" - Vazio", "");
				
		if (m_modo.equals("N")) ceselRef1.Carrega();
		else ceselRef1.Load_e_Seleciona(m_regDocFor.Ref1C);
		
		sql = "Select distinct RefDtValidade as Codigo, '' as Descricao from ProdutosInventario Where "
				+"length(RefDtValidade)>0 and Codigo='"+codigo+"'";
		sql += " union ";
		sql += "Select distinct RefDtValidade as Codigo, '' as Descricao from DocFor Where "
				+"length(RefDtValidade)>0 and Produto='"+codigo+"'";
		
		sql += "  order by Codigo";
		ceselRefDtValidade = new CarregaEsel(m_ctx, eselRefDtValidade,sql,"Codigo","Descricao","  ","eselRefDtValidade",item_layout_esel);
		ceselRefDtValidade.AddPreItems("", "Data Validade - Vazio", "");
		if (m_modo.equals("N")) {
			ceselRefDtValidade.Carrega();
		}
		else ceselRefDtValidade.Load_e_Seleciona(m_regDocFor.RefDtValidade);
		mLoadingRef = false;
	}
	
	/**
	 * A scanner result is put into the code field and validated. A null data or extras throws
	 * inside the try and is only logged under "Scan".
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (resultCode == Activity.RESULT_OK && requestCode == MainMod.FRMSCANNER) {
				String bar = data.getExtras().getString("barcode");
				txtProduto.setText(bar);
				txtProduto.requestFocus();
				butVerProduto.performClick();
			}
		} catch (Exception e) { Log.e("Scan",e.getMessage(),e); }

		if (requestCode == MainMod.FRMPRODBASEPESQUISA) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// The search returns a whole Produto under "ProdutoSel". Only its code is
					// used, and it is validated again; the return skips super.
					Produto produto = (Produto)extras.getSerializable("ProdutoSel");
					txtProduto.setText(produto.Codigo);
					butVerProduto.performClick();
					return;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Highest NumRegisto first, so the latest DocFor line for this type and supplier gives the
	 * location. Returns "" when there is none.
	 */
	private String GetLocalizacao(String ftipo, String ffornecedor) {
		String localizacao = "";
		DB_Empresa dbemp = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		dbemp.open();
		String[] valores = {ftipo, ffornecedor};
		Cursor c = dbemp.Database().rawQuery("Select Localizacao " +
				"From DocFor Where Tipo=? and Fornecedor=? " +
				"Order By NumRegisto Desc", valores);
		if (c != null) {
			if (c.moveToFirst()) {
				localizacao = c.getString(c.getColumnIndex("Localizacao"));
			}
			c.close();
		}
		dbemp.close();
		return localizacao;
	}
	
	/**
	 * For products kept separate, an earlier line with the same reference pair needs OK before
	 * saving. With Ref0 "L1" and an empty Ref1, the message lists only the Ref0 name and "L1".
	 */
	private void continuaGravar(String flocalizacao, double fquant, String fref0c, String fref1c, String frefdtValidade) {
		final String localizacao = flocalizacao;
		final double quant = fquant;
		final String ref0 = fref0c;
		final String ref1 = fref1c;
		final String refDtValidade = frefdtValidade;
		
		if (m_produto.ControloRef_Separa == 1) {
			if (mJaLancouProdUmaRef) {
				Alert a = new Alert(m_ctx);
				a.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context ctx, int resposta, String titulo, String msg, String tag) {
						if (resposta == 1) {
							continuaGravar2(localizacao, quant, ref0, ref1, refDtValidade);
						}
					}
				});
				String s = "Já lançou ";
				if (ref0.trim().length() != 0)s += "\r\n"+MainMod.EMP_NomeRef0+" "+ref0;  
				if (ref1.trim().length() != 0)s += "\r\n"+MainMod.EMP_NomeRef1+" "+ref1;
				s += "\r\nPretende Continuar?";
				a.ShowOkCancelAlert("Atenção", s);
				return;
			}
		}
		continuaGravar2(localizacao, quant, ref0, ref1, refDtValidade);
	}
	
	/**
	 * No date, or no known dates, or a date that is in mDtValid goes straight on. Otherwise the
	 * user must confirm: with known dates d1 and d2 and a chosen d3, the alert shows d1 formatted
	 * by Funcoes.gData.
	 */
	private void continuaGravar2(String flocalizacao, double fquant, String fref0c, String fref1c, String frefdtValidade) {
		final String localizacao = flocalizacao;
		final double quant = fquant;
		final String ref0 = fref0c;
		final String ref1 = fref1c;
		final String refDtValidade = frefdtValidade;
		
		// Verifica se são iguais exactamente as datas (alert de aviso)
		if (refDtValidade.trim().length() == 0) {
			continuaGravarFim(localizacao, quant, ref0, ref1, refDtValidade);
		} else if (mDtValid.size()>0) {
			if (mDtValid.contains(refDtValidade)) {
				continuaGravarFim(localizacao, quant, ref0, ref1, refDtValidade);
			} else {
				Alert alert = new Alert(m_ctx);
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context ctx, int resposta, String titulo, String msg, String tag) {
						if (resposta == 1) {
							continuaGravarFim(localizacao, quant, ref0, ref1, refDtValidade);
						}
					}
				});
				alert.ShowOkCancelAlert("Atenção", "A data de validade para a referência seleccionada é: "+Funcoes.gData(mDtValid.get(0))+".\r\nPretende Continuar?");
			}
		} else {
			continuaGravarFim(localizacao, quant, ref0, ref1, refDtValidade);
		}
	}
	
	/**
	 * Builds the DocFor values, writes them, then builds an Inventario record for
	 * MainMod.ActualizaProdutosInventarioChaves. Afterwards edit mode closes with RESULT_OK, and
	 * insert mode resets the form for the next line.
	 */
	private void continuaGravarFim(String localizacao, double quant, String ref0, String ref1, String refDtValidade) {
		Inventario regInventario = new Inventario ();
		
		//Grava no docfor
		ContentValues cv = new ContentValues();
		cv.put("Utilizador", m_utilizador.Utilizador);
		cv.put("Vendedor", m_vendedor);
		cv.put("Fornecedor", m_fornecedor.Codigo);
		cv.put("Tipo", m_tipo);
		cv.put("Localizacao", localizacao);
		cv.put("Produto", m_produto.Codigo);
		cv.put("Descricao", m_produto.Descricao);
		cv.put("DescricaoAgeMar", m_produto.DescricaoAgeMar);
		cv.put("Quantidade", quant);
		cv.put("SAFT_SerialNumber", txtSerialNumber.getText().toString());
		cv.put("PrecoAlterado", Funcoes.BoolToInt(chkAltPreco.isChecked()));
		cv.put("Preco", evalPreco.getValor());
		
		// Products without reference control always store empty references and date, whatever the
		// widgets hold.
		if (m_produto.ControloRef == 0) {
			cv.put("Ref0C", "");
			cv.put("Ref0D", "");
			cv.put("Ref1C", "");
			cv.put("Ref1D", "");
			cv.put("RefDtValidade", "");
		} else {
			// produto com referencias
			cv.put("Ref0C", ref0);
			// Ref0D and Ref1D get the same value as the code columns Ref0C and Ref1C.
			cv.put("Ref0D", ref0);
			cv.put("Ref1C", ref1);
			cv.put("Ref1D", ref1);
			cv.put("RefDtValidade", refDtValidade);
			// "R" is the default type for referenced products; it is replaced below when a
			// matching ProdutosInventario row exists.
			regInventario.TipoProduto = "R";
			regInventario.Ref0 = ref0;
			regInventario.Ref1 = ref1;
			regInventario.RefDtValidade = refDtValidade;
		}
		
		// A new braced, uppercase UUID identifies a new line. Edit mode leaves the stored
		// Identifica in place.
		if (m_modo.equals("N")) cv.put("Identifica","{"+UUID.randomUUID().toString().toUpperCase()+"}");
		cv.put("Enviado",0);
		InsertUpdateDocFor(cv);
		
		regInventario.Produto = m_produto.Codigo;
		regInventario.ProdutoDescricao = m_produto.Descricao;
		regInventario.Localizacao = localizacao;
		// This identifier is generated separately from the DocFor one, so the two never share a
		// value.
		regInventario.Identifica = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
		
		Produto produto = new Produto();
		DB_Empresa dbemp = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		dbemp.open();
		
		produto.LoadProduto(m_ctx, regInventario.Produto);
		
		String[] args = { regInventario.Produto,  regInventario.Ref0,  regInventario.Ref1,  regInventario.RefDtValidade };
		// First looks for the exact inventory row for code, references and date; when there is
		// none, it falls back to any row of the code below.
		Cursor cr = dbemp.Database().rawQuery("Select * from ProdutosInventario Where Codigo=? and Ref0=? and Ref1=? and RefDtValidade=? ", args);

		if (cr != null) {
			if (cr.moveToFirst()) {		    
			    regInventario.IvaTabCompra = cr.getString(cr.getColumnIndex("IvaTabCompra"));
			    regInventario.IvaTabVenda = cr.getString(cr.getColumnIndex("IvaTabVenda"));
			    regInventario.TipoProduto = cr.getString(cr.getColumnIndex("TipoProduto"));
			    regInventario.CtrlExistencia = cr.getInt(cr.getColumnIndex("CtrlExist"));
			    regInventario.CodigoBarras = cr.getString(cr.getColumnIndex("CodigoBarras"));
			    regInventario.UnidadeVenda =  produto.UnidadeVenda;
			    regInventario.OutUnidades = cr.getInt(cr.getColumnIndex("OutUnidades"));
			    regInventario.OutUniCod = cr.getString(cr.getColumnIndex("OutUniCod"));
			    regInventario.Grupo =  cr.getString(cr.getColumnIndex("Grupo"));
			    regInventario.Familia = cr.getString(cr.getColumnIndex("Familia"));
			    regInventario.SubFamilia = cr.getString(cr.getColumnIndex("Subfamilia"));
			} else {
				String[] args2 = { regInventario.Produto };
				Cursor c2 = dbemp.Database().rawQuery("Select * from ProdutosInventario Where Codigo=? ",args2);
				if (cr != null) {
					if (c2.moveToFirst()) {
						regInventario.IvaTabCompra = c2.getString(c2.getColumnIndex("IvaTabCompra"));
						regInventario.IvaTabVenda = c2.getString(c2.getColumnIndex("IvaTabVenda"));
						regInventario.CtrlExistencia = c2.getInt(c2.getColumnIndex("CtrlExist"));
						regInventario.TipoProduto = c2.getString(c2.getColumnIndex("TipoProduto"));
						regInventario.UnidadeVenda = produto.UnidadeVenda;
						regInventario.CodigoBarras = c2.getString(c2.getColumnIndex("CodigoBarras"));
						regInventario.OutUnidades = c2.getInt(c2.getColumnIndex("OutUnidades"));
						regInventario.OutUniCod = c2.getString(c2.getColumnIndex("OutUniCod"));
						regInventario.Grupo =  c2.getString(c2.getColumnIndex("Grupo"));
						regInventario.Familia = c2.getString(c2.getColumnIndex("Familia"));
						regInventario.SubFamilia = c2.getString(c2.getColumnIndex("Subfamilia"));
					} else {
						regInventario.Grupo =  produto.Grupo;
						regInventario.Familia = produto.Familia;
						regInventario.SubFamilia = produto.SubFamilia;
					}
					c2.close();
				}
				
				// In the fallback branch these three fields always end with the values from
				// produto.LoadProduto, whether or not a row of the code was found.
				regInventario.Grupo =  produto.Grupo;
				regInventario.Familia = produto.Familia;
				regInventario.SubFamilia = produto.SubFamilia;
			}
			cr.close();
		}
		
		// The same location is passed as both location arguments.
		MainMod.ActualizaProdutosInventarioChaves(dbemp,regInventario,localizacao,localizacao);
		dbemp.close();
		
		Toast.makeText(m_ctx,"Lançamento registado com sucesso!",Toast.LENGTH_LONG).show();
		if (m_modo.equals("A")) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			butGravar.setEnabled(false);
			txtProduto.setText("");
			lblDescProduto.setText("");
			// SerialNumber
			txtSerialNumber.setText("");
			lo_SerialNumber.setVisibility(View.GONE);
			
			txtAddRef0.setText("");
			txtAddRef1.setText("");
			edatAddRefDtValidade.setDataAMD("");
			// Quick launch resets the quantity to 1, so each next scan saves one unit. Otherwise
			// it resets to 0, which forces an entry, since ContinuaGravar1 rejects 0.
			if (chkLancaRapido.isChecked()) evalQuantidade.setValor(1.0);
			else {
				evalQuantidade.setValor(0.0);
			}
			// Esconde as referencias
			ReferenciasVisible(View.GONE,0);
			txtProduto.requestFocus();
			// The price is cleared after each line, so it never carries over to the next product.
			evalPreco.setValor(0.0);
		}
	}
}
