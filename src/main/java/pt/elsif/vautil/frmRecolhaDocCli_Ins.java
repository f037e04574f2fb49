/*
 * Provides the screen for entering a new line, or editing an existing line, of a customer document
 * stored in the DocCli table. GetBaseIntent packs the mode ("N" new, "A" edit), record number,
 * user, seller, movement type and customer, and onCreate reads them back and wires the widgets.
 * SetCabCaptions then loads the reference column captions and, in edit mode, refills the form and
 * validates the stored product. Validating a code (butVerProduto) converts and checks the product,
 * and LoadReferencias fills m_referencias with location and reference rows that ReferenciasAdapter
 * lists. butGravar takes the selected row, and Gravar and InsertUpdateDocCli write it. m_produto,
 * m_referencias, m_adapter and item_umso are set by validation and read by saving, so a save needs
 * a prior validation.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

public class frmRecolhaDocCli_Ins extends Activity {

	ImageButton butVerProduto, butPesquisaProduto, butMais, butMenos, butGravar;
	EditText txtProduto;
	EditText txtSerialNumber;
	LinearLayout lo_SerialNumber;
	TextView lblDescProduto;
	TextView tv_Existencia, tv_cabRef0, tv_cabRef1; 
	Valor evalQuantidade;
	EToggleButton chkLancaRapido;
	ListView m_lvwReferencias;
	/**
	 * Set from Funcoes.IsBigDisplay in onCreate; it selects the tablet layouts both for the screen
	 * and for each list row in ReferenciasAdapter.getView.
	 */
	boolean bigscr;
	cPesqDescricao  m_pesqdescpro;
	/**
	 * Captions read from ParamGeral (DescRef0/DescRef1) by SetCabCaptions on a background thread,
	 * and shown in its onPostExecute on the UI thread.
	 */
	String cabRef0 = "";
	String cabRef1 = "";
	
	/**
	 * 0 on big displays, otherwise the small-screen item layout id; it is set in onCreate
	 * alongside the content view.
	 */
	int esel_item_layout;
	Context m_ctx;
	/**
	 * Rows of ProdutosInventario for the product being validated, replaced by LoadReferencias on
	 * each validation; the click handlers keep a single row with Selecionado = 1, and that row is
	 * the one butGravar saves.
	 */
	ArrayList<Inventario> m_referencias;
	private ReferenciasAdapter m_adapter;
	Utilizador m_utilizador;
	String m_vendedor, m_tipo;
	Cliente m_cliente;
	/**
	 * The row chosen by butGravar. It is a field rather than a local so the expiry alert callback,
	 * which runs after the click handler has returned, can still pass it to Gravar.
	 */
	Inventario i;
	TipoMov m_tipoobj;
	Produto m_produto;
	/**
	 * "N" for a new line, "A" for editing; it decides the title, whether a new Identifica is
	 * generated, insert versus update in InsertUpdateDocCli, and whether Gravar closes the screen.
	 */
	String m_modo = "";
	/**
	 * NumRegisto of the DocCli row being edited; in edit mode it is the key passed to conn.Update.
	 */
	int m_numregisto = 0;
	/**
	 * Fallback row used by butGravar when no list row is selected; in that case the line is saved
	 * with blank Ref0, Ref1 and RefDtValidade.
	 */
	Inventario item_umso = null;
	/**
	 * Loaded only in edit mode and null in new mode, so every read of it must sit behind a check
	 * that m_modo is "A".
	 */
	RegistoDocCli m_regDocCli;
	
	/**
	 * Packs the extras onCreate reads back; the key strings here and in onCreate must stay
	 * identical or onCreate gets nulls.
	 */
	public static Intent GetBaseIntent(
			Context ctx,
			String modo,
			int numRegisto,
			Utilizador utilizador,
			String vendedor,
			String tipo,
			Cliente cliente) {
		Intent i = new Intent(ctx, frmRecolhaDocCli_Ins.class);
		Bundle b = new Bundle();
		b.putString("Modo", modo);
		b.putInt("NumRegisto", numRegisto);
		b.putSerializable("Utilizador", utilizador);
		b.putString("Vendedor", vendedor);
		b.putString("Tipo", tipo);
		b.putSerializable("Cliente", cliente);
		i.putExtras(b);
		return i;
	}
	
	/**
	 * Result of splitting a barcode that concatenates product and quantity; butVerProduto sets it
	 * before conversion and the conversion callback reads it, so it must not be reset between the
	 * two.
	 */
	private CortesCodigoProduto.CortesCodigoProdutoRet mCortesCodigoProduto = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		m_ctx = this;
		
		Bundle b = getIntent().getExtras();
		m_modo = b.getString("Modo");  //m_modo=N: Novo, m_modo=A: Alterar
		m_numregisto = b.getInt("NumRegisto"); 
		if (m_modo.equals("A")) {
			// In edit mode the stored record is loaded synchronously here, before any layout
			// exists; SetCabCaptions and LoadReferencias rely on it later.
			m_regDocCli = new RegistoDocCli(m_numregisto);
			setTitle("Recolha de Doc. Clientes (Editar)");
		}
		else
			setTitle("Recolha de Doc. Clientes (Inserir)");
		
		m_utilizador = (Utilizador)b.getSerializable("Utilizador");
		m_vendedor = b.getString("Vendedor");
		m_tipo = b.getString("Tipo");
		m_tipoobj = new TipoMov();
		// Its AfectaStk value is checked in LoadReferencias, where "NA" switches off stock control
		// for every listed row.
		m_tipoobj.LoadDB(m_ctx, m_tipo, MainMod.DB_EmpresaName);
		m_cliente = (Cliente)b.getSerializable("Cliente");
		
		bigscr = Funcoes.IsBigDisplay(this);
		if (bigscr) {
			setContentView(R.layout.frmrecolhadoccli_adicionar_tab);
			this.esel_item_layout = 0;
		}
		else {
			this.esel_item_layout = R.layout.eselcustomitem_15;
			setContentView(R.layout.frmrecolhadoccli_adicionar);
		}
		
		lo_SerialNumber = (LinearLayout)findViewById(R.id.frmRecolhaDocCli_Adicionar_LOSerialNumber);
		txtSerialNumber = (EditText)findViewById(R.id.frmRecolhaDocCli_Adicionar_txtNumeroSerie);
		
		m_lvwReferencias = (ListView)findViewById(R.id.frmRecolhaDocCli_Adicionar_lvwReferencias);
		
		tv_cabRef0 = (TextView)findViewById(R.id.frmRecolhaDocCli_Adicionar_cabRef0);
		tv_cabRef1 = (TextView)findViewById(R.id.frmRecolhaDocCli_Adicionar_cabRef1);
		
		m_pesqdescpro = (cPesqDescricao)findViewById(R.id.frmRecolhaDocCli_Adicionar_PesqProDesc);
		// A description search hands back a code, which then goes through the same validation as a
		// typed code.
		m_pesqdescpro.setOnClicouListener(new  cPesqDescricao.onClicouListener() {
			@Override
			public void onClicou(String text) {
				txtProduto.setText(text);
				butVerProduto.performClick();
			}
		});
		
		txtProduto = (EditText)findViewById(R.id.frmRecolhaDocCli_Adicionar_txtProduto);
		evalQuantidade = (Valor)findViewById(R.id.frmRecolhaDocCli_Adicionar_evalQuantidade);
		lblDescProduto = (TextView)findViewById(R.id.frmRecolhaDocCli_Adicionar_txtDescricaoProduto);
		
		chkLancaRapido = (EToggleButton)findViewById(R.id.frmRecolhaDocCli_Adicionar_chkLancaScanner);
		
		txtProduto.setHint("Código do Produto");
		evalQuantidade.setHint("Quantidade");
		
		evalQuantidade.setEnabled(false);
		evalQuantidade.setEditOnAlert(true);
		evalQuantidade.setNumDec(MainMod.Config_CasaDecQuant);
		
		// Clears every row's Selecionado and marks only the clicked one, keeping a single
		// selection; in rapid mode the line is saved at once through butGravar.
		m_lvwReferencias.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
				for (Inventario i : m_referencias) 
					i.Selecionado = 0;
				
				m_referencias.get(arg2).Selecionado = 1;
				m_adapter.notifyDataSetChanged();
				
				if (chkLancaRapido.isChecked()) {
					butGravar.performClick();
				}	
				
			}
			
		});
		
		butVerProduto = (ImageButton)findViewById(R.id.frmRecolhaDocCli_Adicionar_butVerProduto);
		butVerProduto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Special characters are stripped first; a blank code makes the button do nothing.
				String st_code = Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString());
				if (st_code.trim().length() == 0)
					return;
					
				// With EMP_ZerarProduto set, the code goes through Funcoes.Zerar with length 15
				// and is written back, so the later steps read the normalized text from the field.
				if (MainMod.EMP_ZerarProduto == 1) {	
					st_code = Funcoes.Zerar(st_code, 15);
					txtProduto.setText(st_code);
				}	
				
				//Código de barras com produto + quantidade concatenada
				CortesCodigoProduto cCodProd = new CortesCodigoProduto();
				// CheckCorte works on the field text after normalization; when it splits the
				// barcode, only its product part is kept as the code, and Corte2 is used for the
				// quantity in the callback.
				mCortesCodigoProduto = cCodProd.CheckCorte(txtProduto.getText().toString());
				if (mCortesCodigoProduto.Cortou) {
					st_code = mCortesCodigoProduto.CodigoProduto;
					txtProduto.setText(st_code);
				}	
				
				if(m_modo.equals("A")) {
					
				}
				
				// The rest of the validation runs inside onTerminou, once Converte has produced
				// the final code and any quantity taken from the barcode.
				ConverteCodigoProduto cvCodProd = new ConverteCodigoProduto(m_ctx, st_code, false);
				cvCodProd.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {
					
					@Override
					public void onTerminou(String cod_new, boolean activaQuantidade, double quantidade) {
						String codigo = cod_new;
						boolean is654321 = false;
						
						txtProduto.setText(codigo);

						// A quantity carried in the barcode is used only when UsaQuantCodBarras is
						// 1 and the converter flagged it.
						if (MainMod.UsaQuantCodBarras == 1) 
							if (activaQuantidade) {
								evalQuantidade.setValor(quantidade);
							}	
						
						DB_Empresa conn = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
						conn.open();
						
						Inventario inv = new Inventario();
						inv.Produto = codigo;
						// The location is derived from the code, the current quantity and the
						// user's destination location; it later filters the inventory lookup and
						// goes into the saved line.
						inv.Localizacao = MainMod.getLocalizacao654321(m_ctx, codigo, evalQuantidade.getValor(), m_utilizador.LocalizacaoDestino);
								
						// For a split barcode, type "Q" takes Corte2 as the quantity, and type "P"
						// treats Corte2 as an amount and divides it by the price at the chosen
						// level. Example: Corte2 12.5 with Preco_Nivel 2.5 gives 5; a level
						// outside 1 to 4 or a zero price leaves the quantity 0. An exception
						// before setValor leaves the quantity unchanged.
						if (mCortesCodigoProduto.Cortou) {
							//Código de barras com produto + quantidade concatenada
							try {
								m_produto = new Produto();
								m_produto.LoadProduto(m_ctx, mCortesCodigoProduto.CodigoProduto);
								
								double quant = 0;
								
								if (mCortesCodigoProduto.tipoCorteQ_P.equals("Q"))
									quant = mCortesCodigoProduto.Corte2;
								else if (mCortesCodigoProduto.tipoCorteQ_P.equals("P")) {
									String Nivel;
									
									// The level is the user's PVP when Precario is "P", otherwise
									// the customer's PrecoStock when PVP is "C", otherwise "1".
									if (m_utilizador.Precario.equals("P"))
										Nivel = m_utilizador.PVP;
									else if (m_utilizador.PVP.equals("C"))
										Nivel = m_cliente.PrecoStock;
									else 
										Nivel = "1";
									
									double Preco_Nivel = 0;
									if (Nivel.equals("1"))
										Preco_Nivel = m_produto.Preco1;
									else if (Nivel.equals("2"))
										Preco_Nivel = m_produto.Preco2;
									else if (Nivel.equals("3"))
										Preco_Nivel = m_produto.Preco3;
									
									if (Nivel.equals("4"))
										Preco_Nivel = m_produto.Preco4;
									
									if (Preco_Nivel != 0)
										quant = mCortesCodigoProduto.Corte2 / Preco_Nivel;
									
								}	
								evalQuantidade.setValor(quant);
							}
							catch (Exception e) {
								
							}
							
						}	
						
						// Codes starting 654321 are looked up by CodigoBarras at the computed
						// location. Each matching row overwrites the code and inventory fields, so
						// the last row wins. If stock plus the total already entered covers the
						// quantity in rapid mode, the line is saved at once and the handler
						// returns. Example: Existencia 3 and 2 already entered cover a quantity of
						// 4.
						if (codigo.startsWith("654321")) {
							
							String qryStr;

							qryStr = "Select * from ProdutosInventario Where CodigoBarras=? and Localizacao=? Order By  Localizacao";
							
							Cursor cur1 = conn.Database().rawQuery(qryStr, new String[] {codigo, inv.Localizacao});
						
							if (cur1 != null) {
								
								if (cur1.getCount() > 0) {
									while (cur1.moveToNext()) {
										codigo = cur1.getString(cur1.getColumnIndex("Codigo"));
										txtProduto.setText(codigo);
										inv.Produto = cur1.getString(cur1.getColumnIndex("Codigo"));
										inv.ProdutoDescricao = cur1.getString(cur1.getColumnIndex("Descricao"));
										inv.Ref0 = cur1.getString(cur1.getColumnIndex("Ref0"));
										inv.Ref1 = cur1.getString(cur1.getColumnIndex("Ref1"));
										inv.RefDtValidade = cur1.getString(cur1.getColumnIndex("RefDtValidade"));
										inv.Localizacao = cur1.getString(cur1.getColumnIndex("Localizacao"));
										
										double quantTotalLancada = MainMod.getQuantidadeTotalLancada(m_ctx, inv, inv.Localizacao);
										
										if (cur1.getDouble(cur1.getColumnIndex("Existencia")) + quantTotalLancada >= evalQuantidade.getValor()) {
										
											if (chkLancaRapido.isChecked()) {
									
												// The cursor and connection are closed before saving
												// because this path returns without reaching the
												// closes below.
												cur1.close();
												conn.close();
												
												ContentValues vals = new ContentValues();
												vals.put("Utilizador", m_utilizador.Utilizador);
												vals.put("Vendedor", m_vendedor);
												vals.put("Cliente", m_cliente.Codigo);
												vals.put("Tipo", m_tipo);
												vals.put("Localizacao", inv.Localizacao);
												vals.put("Produto", inv.Produto);
												vals.put("Descricao", inv.ProdutoDescricao);
												vals.put("Quantidade", evalQuantidade.getValor());
												vals.put("Ref0C", inv.Ref0);
												vals.put("Ref1C", inv.Ref1);
												vals.put("RefDtValidade", inv.RefDtValidade);
												vals.put("Identifica", "{"+UUID.randomUUID().toString().toUpperCase()+"}");
												vals.put("Enviado", 0);
												
												InsertUpdateDocCli(vals);
												
												if (m_referencias != null)
													m_referencias.clear();
												
												if (m_adapter != null)
													m_adapter.notifyDataSetChanged();
												
												if (chkLancaRapido.isChecked()) {
													evalQuantidade.setValor(1);
												}	
												else {
													evalQuantidade.setValor(0);
												}	
												
												txtProduto.requestFocus();
												
												return;
											}
										
										}
										
										// Marks that a 654321 row matched without an immediate
										// save; LoadReferencias then matches Ref0, Ref1 and
										// RefDtValidade exactly instead of only the non-empty
										// ones.
										is654321 = true;
									}
								}
								
								cur1.close();
							}	
							
						}	// Se código de barras 654321
									
						conn.close();
						
						conn = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
						conn.open();
						
						// The product is looked up only when MovimentaProdutoCliente allows this
						// customer to move it; otherwise the code is cleared with an alert.
						if (MainMod.MovimentaProdutoCliente(conn, m_cliente.Codigo, codigo)) {
							String qryStr;
							
							// IfNull turns missing serial-number settings into empty strings, so
							// the equals check below works on a string rather than on null.
							qryStr = "Select Codigo,Descricao," +
									"Movimenta,ControloRef,UnidadeVenda," +
									"IfNull(SAFT_SerialNumber,'') as SAFT_SerialNumber, " +
									"IfNull(SAFT_SerialNumberT,'') as SAFT_SerialNumberT from Produtos Where Codigo=?  ";
							
							Cursor curProd = conn.Database().rawQuery(qryStr,  new String[] {codigo});
							
							if (curProd != null) {
								
								if (curProd.moveToFirst()) {
									
									// Movimenta 0 marks a blocked product: m_produto is cleared
									// and saving is disabled until the alert is acknowledged.
									if (curProd.getInt(curProd.getColumnIndex("Movimenta")) != 0) {
										m_produto = new Produto();
										m_produto.Codigo = curProd.getString(curProd.getColumnIndex("Codigo"));
										m_produto.Descricao = curProd.getString(curProd.getColumnIndex("Descricao"));
										m_produto.ControloRef = curProd.getInt(curProd.getColumnIndex("ControloRef"));
										m_produto.SAFT_SerialNumber = curProd.getString(curProd.getColumnIndex("SAFT_SerialNumber"));
										m_produto.SAFT_SerialNumberT = curProd.getString(curProd.getColumnIndex("SAFT_SerialNumberT"));
										
										String UnidadeVenda = curProd.getString(curProd.getColumnIndex("UnidadeVenda"));
										StringBuilder desc = new StringBuilder();
										desc.append(m_produto.Descricao);
										// A non-blank sales unit is appended in brackets, e.g.
										// description "X" with unit "KG" shows "X [KG]".
										if (UnidadeVenda.trim().length() > 0)
											desc.append(" [" + UnidadeVenda + "]");
										
										lblDescProduto.setText(desc.toString());
										
										// The serial-number panel appears only when
										// SAFT_SerialNumber is "NoLanca", and it takes focus;
										// Gravar saves whatever the serial field holds.
										if (m_produto.SAFT_SerialNumber.equals("NoLanca")) {
											lo_SerialNumber.setVisibility(LinearLayout.VISIBLE);
											txtSerialNumber.requestFocus();
										} else {
											lo_SerialNumber.setVisibility(LinearLayout.GONE);
										}
										
										lblDescProduto.setTextColor(Color.YELLOW);
										
										// inv carries the product, the location and, for 654321
										// codes, the exact references for the inventory query.
										LoadReferencias load = new LoadReferencias(is654321);
										load.execute(inv);
										
										MainMod.FechaTeclado(m_ctx, txtProduto);
										
									}
									else {
										m_produto = null;
										butGravar.setEnabled(false);
										lblDescProduto.setText("");
										
										Alert alert = new Alert(m_ctx);
										VibraSounds.Play_Fail(m_ctx);
										txtProduto.setText("");
										alert.ShowInfoAlert("Atenção!", "Produto Bloqueado !", "OK").show();
										txtProduto.requestFocus();
										alert.setOnRetAlertListener(new Alert.RetAlertListener() {
											
											@Override
											public void RetAlert(Context ctx, int result, String title,
													String msg, String btn_ok) {
												butGravar.setEnabled(true);
											}
										});
										
									}
									
								}
								else {
									// No product row was found, so m_produto stays null and
									// butGravar refuses to save until a valid code is entered.
									m_produto = null;
									lblDescProduto.setText("");

									Alert alert = new Alert(m_ctx);
									VibraSounds.Play_Fail(m_ctx);
									txtProduto.setText("");
									alert.ShowInfoAlert("Atenção!", "Produto Inexistente !"+"\n("+codigo+")", "OK").show();
									txtProduto.requestFocus();
								}
								
								curProd.close();
							}
						}//if MovimentaProdutoCliente
						else {
							m_produto = null;
							lblDescProduto.setText("");

							Alert alert = new Alert(m_ctx);
							VibraSounds.Play_Fail(m_ctx);
							txtProduto.setText("");
							alert.ShowInfoAlert("Atenção!", "Não pode movimentar este produto para este cliente !", "OK").show();
							txtProduto.requestFocus();
						}
						
						conn.close();
					}
				});
				
				cvCodProd.Converte();

			}
		});
				
		
		butGravar = (ImageButton)findViewById(R.id.frmRecolhaDocCli_Adicionar_butGravar);
		butGravar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A save needs both a typed code and a validated product; in rapid mode the field
				// is also cleared so the next scan starts empty.
				if(txtProduto.getText().toString().trim().length() == 0) {
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Tem que preencher o produto !", "OK").show();
					
					if (chkLancaRapido.isChecked())
						txtProduto.setText("");
					
					txtProduto.requestFocus();
					return;
				}
				
				if (m_produto == null) {
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Ainda não validou o produto !", "OK").show();
					
					if (chkLancaRapido.isChecked())
						txtProduto.setText("");
					txtProduto.requestFocus();
					
					return;
				}
					
				// Reset on each press so a row chosen on an earlier save is never reused.
				i= null;
				
				if (m_referencias != null)  
					for (Inventario inv : m_referencias) {
						if (inv.Selecionado == 1) {
							i = inv;
							break;
						}
					}
				
				if (i == null && item_umso == null) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o Localização/Referência!", "Ok").show();
					return;
				}	
				
				// No row is selected, so the line is built from item_umso with blank references.
				if (i == null) {
					
					i = new Inventario();
					i.Produto = item_umso.Produto;
					i.ProdutoDescricao = item_umso.ProdutoDescricao;
					i.Localizacao = item_umso.Localizacao;
					
					i.Ref0 = "";
					i.Ref1 = "";
					i.RefDtValidade = "";
				}
					
				// The product is reloaded only to read ControloRef_DtValidade, which decides
				// whether expiry checks apply.
				Produto prod = new Produto();
				prod.LoadProduto(m_ctx, i.Produto);
				
				if (prod.ControloRef_DtValidade == 1) {
				
					// Dates are compared as strings against Funcoes.getCurrentDateAMD(); a smaller
					// string counts as expired, so the order holds only when both share the same
					// fixed-width format.
					if (i.RefDtValidade.compareTo(Funcoes.getCurrentDateAMD()) < 0) {//fora da validade
						// With NaoPermiteLanRefExpirada 0 the user may confirm saving an expired
						// reference; otherwise only an informational alert is raised and nothing
						// is saved.
						if (m_utilizador.NaoPermiteLanRefExpirada == 0) {
							Alert alert = new Alert(m_ctx);
							alert.Show2ButtonAlert("Atenção", "Produto fora da validade!\nContinuar?", "Sim", "Não");
							alert.setOnRetAlertListener(new Alert.RetAlertListener() {
								
								@Override
								public void RetAlert(Context ctx, int result, String title,
										String msg, String btn_ok) {
									// Result 1 is the first button ("Sim").
									if (result == 1)
										Gravar(i);
								}
							});
							
						}	
						else {
							new Alert(m_ctx).ShowInfoAlert("Atenção:", "Produto fora do prazo de validade\nNão pode continuar!", "Ok");
						}
							
					}
					else {
		
						// Val 0 means the expiry is within the warning window set for the user;
						// Msg is shown and the user chooses whether to continue.
						Val_Msg_RET controloValidade = Funcoes.ControloDataValidadeNumMeses(m_utilizador, i.Ref0, i.Ref1, i.RefDtValidade);
						
						if (controloValidade.Val == 0) {
							Alert alert = new Alert(m_ctx);
							
							// Copied to a final local because the callback runs later, when the
							// field i may already hold another row.
							final Inventario fi = i;
							alert.setOnRetAlertListener(new Alert.RetAlertListener() {
								
								@Override
								public void RetAlert(Context ctx, int result, String title,
										String msg, String btn_ok) {
									if (result == 1)
										Gravar(fi);
								}
							});
							alert.Show2ButtonAlert("Atenção:", controloValidade.Msg, "Continuar", "Voltar");
							return;
						}	
						else {
							Gravar(i);
							return;
						}	
					}
				}
				else {
					Gravar(i);
				}
			}
		});
		
	
		butPesquisaProduto = (ImageButton)findViewById(R.id.frmRecolhaDocCli_Adicionar_butPesqProd);
		butPesquisaProduto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Após o retorno será automaticamente chamado o método onActivityResult()
				Intent prodInt = frmProdBasePesquisa.GetBaseIntent(m_ctx, "");
				// The chosen product comes back through onActivityResult under request code
				// FRMPRODBASEPESQUISA.
				startActivityForResult(prodInt, MainMod.FRMPRODBASEPESQUISA);
			}
		});
				
		butMais = (ImageButton) findViewById(R.id.frmRecolhaDocCli_Adicionar_butMais);
		butMais.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Plus adds 1, and minus subtracts 1 only while the value is above zero; e.g. 3
				// becomes 2 and 0 stays 0.
				double quant = evalQuantidade.getValor()+1;
				
				evalQuantidade.setValor(quant);
			}
		});
		
		butMenos = (ImageButton) findViewById(R.id.frmRecolhaDocCli_Adicionar_butMenos);
		butMenos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				double quant = evalQuantidade.getValor();
				
				if (quant > 0)
					evalQuantidade.setValor(quant-1);
				else
					evalQuantidade.setValor(evalQuantidade.getValor());
			}
		});
		
		evalQuantidade = (Valor)findViewById(R.id.frmRecolhaDocCli_Adicionar_evalQuantidade);
		evalQuantidade.setOnValorAlertListener(new Valor.onValorAlertListener() {
			
			@Override
			public void onValorAlert(double value) {
				
			}
		});
		
		txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    		
    			// Enter (or a scanner's terminating key) triggers validation; returning false lets
    			// the default editor handling run too.
    			txtProduto.setText(v.getText());
				butVerProduto.performClick();
				txtProduto.requestFocus();
				
    			return false; 
		    }
		});
		
		txtProduto.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				// A long press on an empty field opens the scanner, whose result arrives under
				// FRMSCANNER.
				if (txtProduto.getText().toString().trim().length() == 0) {
					
					Intent in =  frmScanner.GetBaseIntent(m_ctx, "Scan");
			        startActivityForResult(in, MainMod.FRMSCANNER);
	
				}
				return false;
			}
		});
		
		chkLancaRapido.setOnClicouListener(new EToggleButton.onClicouListener() {
			
			@Override
			public void onClicou() {
				// Only in new mode the toggle is persisted and the form cleared; save is disabled
				// while rapid mode is on, because saving then comes from validation or from row
				// clicks.
				if (m_modo.equals("N")) {
					Funcoes.SaveSetting_Int(m_ctx, "chkLancaRapido", 
							chkLancaRapido.isChecked() ? 1 : 0 );
					
					txtProduto.setText("");
					
					if (m_referencias != null)
						m_referencias.clear();
					
					if (m_adapter != null)
						m_adapter.notifyDataSetChanged();
					
					if (chkLancaRapido.isChecked()) 
						butGravar.setEnabled(false);
					else
						butGravar.setEnabled(true);
					
					txtProduto.requestFocus();
				}
			}
		});
		
		// Captions load last, after every listener exists, since in edit mode its onPostExecute
		// clicks butVerProduto.
		SetCabCaptions cCaptions = new SetCabCaptions();
		cCaptions.execute();

		super.onCreate(savedInstanceState);
		
	}//onCreate
	
	private class SetCabCaptions extends AsyncTask<Void, Void, Void> {

		private final ProgressDialog dialog = new ProgressDialog(frmRecolhaDocCli_Ins.this);
        // can use UI thread here
        protected void onPreExecute() {
        	this.dialog.setMessage("Aguarde por Favor");
        	this.dialog.show();
        	
        	super.onPreExecute();
        }
        
		@Override
		protected Void doInBackground(Void... arg0) {
			DB_Empresa conn = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			conn.open();
			
			Cursor cur = conn.Database().rawQuery("Select * from ParamGeral ", null);
			if (cur != null) {
				if (cur.getCount() > 0) {
					if (cur.moveToFirst()) {
						cabRef0 = cur.getString(cur.getColumnIndex("DescRef0"));
						cabRef1 = cur.getString(cur.getColumnIndex("DescRef1"));
					}	
					
				}
			}
			
			cur.close();
					
			conn.close();
			
			return null;
		}
		
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			
			tv_cabRef0.setText(cabRef0);
			tv_cabRef1.setText(cabRef1);
			
			// Edit mode turns rapid entry off and locks it, refills code, quantity and serial
			// number from the stored record, and then validates, so LoadReferencias can preselect
			// the stored row.
			if (m_modo.equals("A")) {//Editar
				//Desactiva o Modo LancaRapido.
				chkLancaRapido.setChecked(false, true);
				chkLancaRapido.setEnabled(false);
				
				//Coloca o Produto na caixa de texto
				txtProduto.setText(m_regDocCli.Produto);
				
				//Coloca a quantidade na caixa de texto.
				evalQuantidade.setValor(m_regDocCli.Quantidade);
				txtSerialNumber.setText(m_regDocCli.SAFT_SerialNumber);
				
				butVerProduto.performClick();
			}
			
	        this.dialog.dismiss();
		}
	}
	

	/**
	 * Checks the quantity and stock, writes the line and then either closes (edit) or resets the
	 * form (new). Existencia already includes what was entered earlier, so with CtrlExistencia 1,
	 * Existencia 4 and quantity 5 are refused.
	 */
	private void Gravar(Inventario inv) {
			  
			  if (evalQuantidade.getValor() <= 0) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Quantidade inválida!", "Ok").show();
					return;
				}  
	
			  if (inv.CtrlExistencia == 1  &&
						evalQuantidade.getValor() > inv.Existencia) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", 
							"Não pode lançar mais do que o stock existente (ex:"+inv.Existencia+") !", "Ok").show();
					return;
				}
	
			  
			  ContentValues vals = new ContentValues();
			  vals.put("Utilizador", m_utilizador.Utilizador);
			  vals.put("Vendedor", m_vendedor);
			  vals.put("Cliente", m_cliente.Codigo);
			  vals.put("Tipo", m_tipo);
			  vals.put("Localizacao", inv.Localizacao);
			  vals.put("Produto", inv.Produto);
			  vals.put("Descricao", inv.ProdutoDescricao);
			  vals.put("Quantidade", evalQuantidade.getValor());
			  vals.put("Ref0C", inv.Ref0);
			  vals.put("Ref1C", inv.Ref1);
			  vals.put("RefDtValidade", inv.RefDtValidade);
			  vals.put("SAFT_SerialNumber", txtSerialNumber.getText().toString());
			  // Only a new line gets a new key; an edited record keeps its own.
			  if (m_modo.equals("N"))
				  vals.put("Identifica", "{"+UUID.randomUUID().toString().toUpperCase()+"}");
			  vals.put("Enviado", 0);
			  
			  InsertUpdateDocCli(vals);
			  
			  // In edit mode the caller gets RESULT_OK and the screen closes after a single save.
			  if (m_modo.equals("A")) {//Editar
				  setResult(Activity.RESULT_OK);
				  finish();
			  }
			  else {
				  
				  m_referencias.clear();
	
				  if (m_adapter != null)
					  m_adapter.notifyDataSetChanged();
				  txtProduto.setText("");
				  txtSerialNumber.setText("");
				  lo_SerialNumber.setVisibility(LinearLayout.GONE);
				  lblDescProduto.setText("");
				  
				  // After a save the quantity starts at 1 in rapid mode, so the next scan can save
				  // without typing, and at 0 otherwise.
				  if (chkLancaRapido.isChecked()) {
					  evalQuantidade.setValor(1);
				  }	
				  else {
					  evalQuantidade.setValor(0);
				  }	
				  
				  txtProduto.requestFocus();
			  }	  
	  }
	
	/**
	 * In new mode it first looks for an unsent line (Enviado=0) with the same type, customer,
	 * location, product, references and date, and adds to its quantity instead of inserting. Empty
	 * values are left out of the filter and so match any value in that column. Example: an unsent
	 * line of 2 plus a new 3 becomes 5, and the new Identifica is discarded.
	 */
	private void InsertUpdateDocCli(ContentValues vals) {
		DB_Empresa conn = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		conn.open();
		
		if (m_modo.equals("N")) {
		
			long NumRegisto = 0;
			double Quantidade = 0;
			String rawQ = "Select NumRegisto,Quantidade from DocCli Where 1=1 and Enviado=0 ";
			ArrayList pars = new ArrayList();
			
			String val = "";
			
			val=vals.getAsString("Tipo");
			if (val.length()> 0) {
				rawQ += " and Tipo=? "; pars.add(val);
			}
			val=vals.getAsString("Cliente");
			if (val.length()> 0) {
				rawQ += " and Cliente=? "; pars.add(val); 
			}	
			val=vals.getAsString("Localizacao");
			if (val.length()> 0) {
				rawQ += " and Localizacao=? "; pars.add(val); 
			}	
			val=vals.getAsString("Produto");
			if (val.length()> 0) {
				rawQ += " and Produto=? "; pars.add(val);
			}	
			val=vals.getAsString("Ref0C");
			if (val.length()> 0) {
				rawQ += " and Ref0C=? "; pars.add(val); 
			}	
			val=vals.getAsString("Ref1C");
			if (val.length()> 0) {
				rawQ += " and Ref1C=? "; pars.add(val); 
			}	
			val=vals.getAsString("RefDtValidade");
			if (val.length()> 0) {
				rawQ += " and RefDtValidade=? "; pars.add(val); 
			}	
			
			// Only the first matching row is used; its NumRegisto 0 means nothing matched.
			Cursor c = conn.Database().rawQuery(rawQ, Funcoes.ArrayList2Array(pars));
			
			if (c != null) {
				if (c.moveToFirst()) {
					NumRegisto = c.getInt(c.getColumnIndex("NumRegisto"));
					Quantidade = c.getDouble(c.getColumnIndex("Quantidade"));
				}
				c.close();
			}	
			
			if (NumRegisto == 0) {//Regista Normal
	  
				long id = conn.Insert("DocCli", vals);
				
				// Every write is recorded in MainMod.m_nregistos_browse with the row id and "N"
				// for an insert or "A" for an update.
				MainMod.m_nregistos_browse.add(new CLancEfect(id, m_modo));
				
			}
			else {//Update
				ContentValues valsx = new ContentValues();
				valsx.put("Quantidade", vals.getAsDouble("Quantidade")+Quantidade);
				valsx.put("Enviado", 0);
				
				conn.Update("DocCli", valsx, (int)NumRegisto);
				
				MainMod.m_nregistos_browse.add(new CLancEfect(NumRegisto, "A"));
			}
		}
		else	
			if (m_modo.equals("A")) {//Editar
				// Edit mode overwrites the stored row with all the values in vals, keyed by the
				// record number received in the intent.
				conn.Update("DocCli", vals, m_numregisto);
				MainMod.m_nregistos_browse.add(new CLancEfect(m_numregisto, "A"));
			}
		
		conn.close();  
		
		Toast.makeText(m_ctx, "Registo gravado com sucesso!", Toast.LENGTH_SHORT).show();
	}

	
	@Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	       try {
	            // The scanner returns its code under "barcode"; any exception while reading it is
	            // logged and the search branch below is still checked.
	            if (resultCode == Activity.RESULT_OK && requestCode == MainMod.FRMSCANNER) {
	                String contents = data.getExtras().getString("barcode");
	                
	                txtProduto.setText(contents);
	                txtProduto.requestFocus();
	                
	                butVerProduto.performClick();
	            }

	        } 
	        catch (Exception e){
	            Log.e("Scan", e.getMessage(), e);
	        }
	       
	       	// Retorna da Pesquisa Descrição Produto
			if (requestCode == MainMod.FRMPRODBASEPESQUISA && resultCode == Activity.RESULT_OK && data != null) {

				Bundle b = data.getExtras();
				
				if (b != null) {
					
					// The old reference list is cleared before the picked product is validated, so
					// no stale row can be saved with it.
					if (m_adapter != null) {
						if (m_referencias != null)
							m_referencias.clear();
						
						m_adapter.notifyDataSetChanged();
					}
					
					Produto p = (Produto)b.getSerializable("ProdutoSel");
					txtProduto.setText(p.Codigo);
					butVerProduto.performClick();
					// Returns before super.onActivityResult once the search result has been
					// handled.
					return;
				}

			}
	    
	        super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	private class LoadReferencias extends AsyncTask<Inventario, Void, Void> {

        private final ProgressDialog dialog = new ProgressDialog(frmRecolhaDocCli_Ins.this);
        boolean m_is654321;
        
        public LoadReferencias(boolean is654321) {
        	this.m_is654321 = is654321;
        }
        // can use UI thread here
        protected void onPreExecute() {
        	this.dialog.setMessage("Carregando Referências");
        	this.dialog.show();
        	
        	super.onPreExecute();
        }
        
        /**
         * Builds the inventory query for the product. A 654321 match filters on exact Ref0, Ref1
         * and RefDtValidade; otherwise only the non-empty references of the input are added as
         * filters.
         */
        protected Void doInBackground(Inventario ... args) {
        	
        	Inventario it = args[0];
        	
        	DB_Empresa conn = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            
            conn.open();
            
           	StringBuilder qryStr = new StringBuilder();
           	qryStr.append("Select ProdutosInventario.TipoProduto,ProdutosInventario.Codigo, ProdutosInventario.Descricao, " +
           			"ProdutosInventario.Ref0,ProdutosInventario.Ref1,ProdutosInventario.RefDtValidade," +
           			"ProdutosInventario.Localizacao,ProdutosInventario.Existencia, ProdutosInventario.CtrlExist from ProdutosInventario  " +
           			"Where ProdutosInventario.Codigo=?  ");
               	
           	ArrayList pars = new ArrayList();
            
           	Produto prod = new Produto();
            prod.LoadProduto(m_ctx, it.Produto);
			
			pars.add(it.Produto);
			
			if (m_is654321) {
				qryStr.append(" and Ref0=? and Ref1=? and RefDtValidade=?");
				pars.add(it.Ref0);
				pars.add(it.Ref1);
				pars.add(it.RefDtValidade);
			}
			else {

				if (it.Ref0 != null && it.Ref0.length() > 0) {
					qryStr.append( "and ProdutosInventario.Ref0=?");
					pars.add(it.Ref0);
				}
				
				if (it.Ref1 != null && it.Ref1.length() > 0) {
					qryStr.append( "and ProdutosInventario.Ref1=?");
					pars.add(it.Ref1);
				}
				
				if (it.RefDtValidade != null && it.RefDtValidade.length() > 0) {
					qryStr.append("and ProdutosInventario.RefDtValidade=?");
					pars.add(it.RefDtValidade);
				}
			}
			
			
           	qryStr.append( 	"order by ProdutosInventario.RefDtValidade, ProdutosInventario.Localizacao, ProdutosInventario.Ref0, ProdutosInventario.Ref1 ");
           	
           	// The list is replaced on the background thread; the adapter built in onPostExecute is
           	// bound to this new instance.
           	m_referencias = new ArrayList<Inventario>();		
           	
           	String[] qryPar = Arrays.copyOf(pars.toArray(),pars.toArray().length, String[].class);

           	Cursor cur = conn.Database().rawQuery(qryStr.toString(),   qryPar);
           	
           	if (cur != null) {
           		
           		if(cur.getCount() > 0)
           			
           			while(cur.moveToNext()) {
           			
           				Inventario i = new Inventario();
           				i.Produto = cur.getString(cur.getColumnIndex("Codigo"));
           				i.ProdutoDescricao = cur.getString(cur.getColumnIndex("Descricao"));
           				
           				i.Ref0 = cur.getString(cur.getColumnIndex("Ref0"));
           				i.Ref1 = cur.getString(cur.getColumnIndex("Ref1"));
           				i.RefDtValidade = cur.getString(cur.getColumnIndex("RefDtValidade"));
           				
           				i.Localizacao = cur.getString(cur.getColumnIndex("Localizacao"));
           				
           				// A movement type with AfectaStk "NA" disables stock control for every
           				// row.
           				if (m_tipoobj.AfectaStk.equals("NA")) 
           					i.CtrlExistencia = 0;
           				else	
               				i.CtrlExistencia = cur.getInt(cur.getColumnIndex("CtrlExist"));

           				double quantTotalLancada = MainMod.getQuantidadeTotalLancada(m_ctx , i,  i.Localizacao);
           				
           				// Shown stock is the stored Existencia plus the total already entered for
           				// this row and location; e.g. 10 stored and 2 entered show 12.
           				i.Existencia = cur.getDouble(cur.getColumnIndex("Existencia"))+
           						quantTotalLancada;
           		
           				// When editing, the row matching the stored record is preselected and gets
           				// the stored record's Quantidade added back to its Existencia (its own line is in quantTotalLancada).
           				if (m_modo.equals("A")) {
           					
           					if (i.Produto.equals(m_regDocCli.Produto) && i.Localizacao.equals(m_regDocCli.Localizacao) &&
           						i.Ref0.equals(m_regDocCli.Ref0) && i.Ref1.equals(m_regDocCli.Ref1) &&
           						i.RefDtValidade.equals(m_regDocCli.RefDtValidade)) {
           						i.Selecionado = 1;
           						
           						i.Existencia += m_regDocCli.Quantidade;
           						
           					}	
           				
           				}	
           				
           				// Rows under stock control with no stock left are not listed; rows without
           				// control are listed even at 0.
           				if (i.CtrlExistencia == 1) {
	           				if (i.Existencia <= 0)
	           					continue;
           				}	
           				
           				m_referencias.add(i);
           				
           			}
           		
           		cur.close();
           	}
           	
            conn.close();
            
            // When nothing is listed and the product or the movement type does not control stock,
            // a single row with the input's location is added, with Existencia equal to the total
            // already entered.
            if (m_referencias.size() == 0) {
            	
				if (prod.CtrlExistencia == 0 ||
					m_tipoobj.AfectaStk.equals("NA")) {

					Inventario i = new Inventario();
					
	   				i.Produto= it.Produto;
	   				i.ProdutoDescricao = it.ProdutoDescricao;
	   				i.Localizacao= it.Localizacao;

	   				i.Existencia= MainMod.getQuantidadeTotalLancada(m_ctx, i,  i.Localizacao);
					m_referencias.add(i);
					
				}

            }
            
        	return null;
        	
        }
			

		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			
			// With no rows an alert is shown, and acknowledging it clears the code and description
			// so a new scan can start.
			if (m_referencias.size() == 0) {
				
				dialog.dismiss();
				
				VibraSounds.Play_Fail(m_ctx);
				Alert alert = new Alert(m_ctx);
				alert.ShowInfoAlert("Atenção",  
						"Produto não existe na localização selecionada!" , "Ok");
				
				alert.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag() {
					
					@Override
					public void RetAlertWithTag(Context ctx, int result, String title,
							String msg, String btn_ok, Object tag) {
					
							txtProduto.setText("");
							lblDescProduto.setText("");
							txtProduto.requestFocus();
					}
				});
				
				return;
			}
			
			Inventario i = m_referencias.get(0);
			
			// In new mode the first row is preselected; in edit mode the row matching the stored
			// record was preselected while loading.
			if (m_modo.equals("N"))
				i.Selecionado = 1;
			
			boolean lancou = false;
			boolean deuerro = false;
			
			// Only in new mode, in rapid mode and with exactly one row is a save attempted here;
			// it needs a positive quantity that fits the stock when CtrlExistencia is 1.
			if (m_referencias.size() == 1) {
	
				if (m_modo.equals("N")) {
					
					if (chkLancaRapido.isChecked()) {
						
						if (evalQuantidade.getValor() <= 0) {
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Atenção", "A Quantidade não pode ser Zero!!", "Ok").show();
							deuerro = true;
						}
						else
							lancou = true;
						
						if (evalQuantidade.getValor() <= 0) {
									VibraSounds.Play_Fail(m_ctx);
									new Alert(m_ctx).ShowInfoAlert("Atenção", "Quantidade Inválida !", "Ok").show();
									deuerro = true;
									lancou = false;
						}	
						
						if (i.CtrlExistencia == 1  &&
								evalQuantidade.getValor() > i.Existencia) {
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Atenção", 
									"Não pode lançar mais do que o stock existente (ex:"+i.Existencia+") !", "Ok").show();
							deuerro = true;
							lancou = false;
						}
						
					}		
				}
			}	
			
			
			if (lancou) {
				
				if (chkLancaRapido.isChecked()) {
					
					ContentValues vals = new ContentValues();
					vals.put("Utilizador", m_utilizador.Utilizador);
					vals.put("Vendedor", m_vendedor);
					vals.put("Cliente", m_cliente.Codigo);
					vals.put("Tipo", m_tipo);
					vals.put("Localizacao", i.Localizacao);
					vals.put("Produto", i.Produto);
					vals.put("Descricao", i.ProdutoDescricao);
					vals.put("Quantidade", evalQuantidade.getValor());
					vals.put("Ref0C", i.Ref0);
					vals.put("Ref1C", i.Ref1);
					vals.put("RefDtValidade", i.RefDtValidade);
					vals.put("Identifica", "{"+UUID.randomUUID().toString().toUpperCase()+"}");
					vals.put("Enviado", 0);
					
					InsertUpdateDocCli(vals);
					
					if (chkLancaRapido.isChecked()) {
						evalQuantidade.setValor(1);
					}else {
						evalQuantidade.setValor(0);
					}	
					
					txtProduto.setText("");
					txtProduto.requestFocus();
				}
				else {
					m_adapter = new ReferenciasAdapter(m_ctx, m_referencias);
					m_lvwReferencias.setAdapter(m_adapter);
					item_umso = new Inventario();
					item_umso = i;
				}
				
			}
			else {
				// Without an error the rows are listed for the user to choose; after an error the
				// code and m_produto are cleared so saving needs a new validation.
				if (deuerro == false) {

					m_adapter = new ReferenciasAdapter(m_ctx, m_referencias);
					m_lvwReferencias.setAdapter(m_adapter);
				}
				else {
					txtProduto.setText("");
					m_produto = null;
				}	
			
			}	
      
            this.dialog.dismiss();
        }
		
		
	};
	
	
	/**
	 * Lists the shared m_referencias by reference, so changing that list and calling
	 * notifyDataSetChanged refreshes the view; item ids are list positions.
	 */
	public class ReferenciasAdapter extends BaseAdapter {
	    
		private ArrayList<Inventario> elements;
	    private Context c;

	  //Constructor
	  public ReferenciasAdapter(Context context, ArrayList<Inventario> referencias){
	      elements = referencias;
	      c = context;
	  }

	  public int getCount() {
	      return elements.size();
	  }

	  public Object getItem(int pos) {
	      return elements.get(pos);
	  }

	  public long getItemId(int pos) {
	      return pos;
	  }

	  public void Remove(int index) {
			notifyDataSetChanged();
	  }

	  public View getView(int position, View view, ViewGroup parent) {
	    
	      final Inventario t = elements.get(position);
	      
	      View v = view;
	      if (v == null) {
	            LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            if (bigscr)
	            	v = vi.inflate(R.layout.frmrecolhadoccli_adicionar_row_tab, null);
	            else
	            	v = vi.inflate(R.layout.frmrecolhadoccli_adicionar_row, null);
	      }
	          
	          final RadioButton rb= (RadioButton)v.findViewById(R.id.frmrecolhadoccli_adicionar_row_radioSelect);
	          
	          // The tag carries the row so the click handler acts on the row this view shows now,
	          // even after the view has been recycled.
	          rb.setTag(t);
	          
	          if (t.Selecionado == 1)
	        	  rb.setChecked(true);
	          else
	        	  rb.setChecked(false);
	          
	          
	          final TextView locl = (TextView) v.findViewById(R.id.frmrecolhadoccli_adicionar_row_Localizacao);
	          final TextView r0 = (TextView) v.findViewById(R.id.frmrecolhadoccli_adicionar_row_Ref0);
	          final TextView r1 = (TextView) v.findViewById(R.id.frmrecolhadoccli_adicionar_row_Ref1);
	          final TextView rdt = (TextView) v.findViewById(R.id.frmrecolhadoccli_adicionar_row_RefDtValidade);
	          final TextView exi = (TextView)v.findViewById(R.id.frmrecolhadoccli_adicionar_row_Existencia);
	          
	          rb.setOnClickListener(new View.OnClickListener() {
	        	  
	        	  // Selects only this row, then checks quantity and stock; a rejection unchecks
	        	  // the radio button and stops, and in rapid mode an accepted choice is saved at
	        	  // once through butGravar.
	        	  public void onClick(final View view) {
	        		  RadioButton b = (RadioButton)view;
	          
		        	  Inventario t = (Inventario)view.getTag();
		        	  
		        	  for(Inventario inv : m_referencias) {
		        		  if (!t.equals(inv)) {
		        			  inv.Selecionado = 0;
		        			  notifyDataSetChanged();
		        		  }	  
		        	  }	  
		        	  
		        	  t.Selecionado = 1;
		        	  notifyDataSetChanged();
		        	  
		        	  if (evalQuantidade.getValor() <= 0) {
	
		        			  VibraSounds.Play_Fail(m_ctx);
	  		        		  Toast.makeText(m_ctx, "A Quantidade não pode ser Zero!", Toast.LENGTH_SHORT).show();
		        		  	  b.setChecked(false);
		        		  return;
		        	  }	  
		        		  
		        	  
		        	  if (t.CtrlExistencia == 1  &&
		        			  evalQuantidade.getValor() > t.Existencia) {
		        			  VibraSounds.Play_Fail(m_ctx);
			        		  new Alert(m_ctx).ShowInfoAlert("Atenção", 
			        				  "Não pode lançar mais do que o stock existente!", "Ok").show();
			        		  b.setChecked(false);
			        		  return;
		        	  }
		        	  
		        	  Produto prod = new Produto();
		        	  prod.LoadProduto(m_ctx, t.Produto);
		        	  
		        	  if (chkLancaRapido.isChecked()) {
		        		  
		        		  butGravar.performClick();
	
		        	  } 
		        
	        	  }
	          });
		          
	          
	          locl.setText(t.Localizacao);
	          
	          r0.setText(t.Ref0);
	          r1.setText(t.Ref1);
	          
	          rdt.setText(t.RefDtValidade);
	          
	          // The expiry label is shown only for rows that have a date.
	          if (t.RefDtValidade.trim().length() > 0) {
	        	  TextView tvLabRefDtValidade = (TextView) v.findViewById(R.id.frmrecolhadoccli_adicionar_row_LabelRefDtValidade); 
	        	  if (tvLabRefDtValidade != null)
	        		  tvLabRefDtValidade.setVisibility(View.VISIBLE);
	          }
	          
	          // Stock is formatted with the configured number of decimal places for quantities.
	          exi.setText(Funcoes.FDNum(t.Existencia, MainMod.Config_CasaDecQuant));
	          
	          return v;
	    }

	}
	
	
	/**
	 * Builds the same values as Gravar, without the serial number and without the quantity and
	 * stock checks, saves them, and resets the form for the next line.
	 */
	private void adp_grava(Inventario inv) {

		
		ContentValues vals = new ContentValues();
		vals.put("Utilizador", m_utilizador.Utilizador);
		vals.put("Vendedor", m_vendedor);
		vals.put("Cliente", m_cliente.Codigo);
		vals.put("Tipo", m_tipo);
		vals.put("Localizacao", inv.Localizacao);
		vals.put("Produto", inv.Produto);
		vals.put("Descricao", inv.ProdutoDescricao);
		vals.put("Quantidade", evalQuantidade.getValor());
		vals.put("Ref0C", inv.Ref0);
		vals.put("Ref1C", inv.Ref1);
		vals.put("RefDtValidade", inv.RefDtValidade);
		
		if (m_modo.equals("N")) 
			vals.put("Identifica", "{"+UUID.randomUUID().toString().toUpperCase()+"}");
		
		vals.put("Enviado", 0);
		
		InsertUpdateDocCli(vals);
		
		m_referencias.clear();
		m_adapter.notifyDataSetChanged();
		
		if (chkLancaRapido.isChecked()) {
			evalQuantidade.setValor(1);
		}else {
			evalQuantidade.setValor(0);
		}	
	
		txtProduto.setText("");
		
		txtProduto.requestFocus();
		
	}
	
	/**
	 * Returns the location of the most recent DocCli line (highest NumRegisto) for the given type
	 * and customer, or "" when there is none.
	 */
	private String GetLocalizacao(String tipo, String cliente) {

		String Localizacao = "";
		
		DB_Empresa conn = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		conn.open();
			
		Cursor cur = conn.Database().rawQuery("Select Localizacao From DocCli Where Tipo=? and Cliente=? " +
				"Order By NumRegisto Desc", 
				new String[] {
				tipo, cliente	
				});
		
		if (cur != null) {
			
			if (cur.moveToFirst()) {
				Localizacao = cur.getString(cur.getColumnIndex("Localizacao"));						
			}	
			
			cur.close();
		}	
		
		conn.close();

		return Localizacao;

	}
	
	/**
	 * Copy of one DocCli row, used in edit mode to refill the form and to find the stored row in
	 * the reference list.
	 */
	private class RegistoDocCli {
		int NumRegisto;
		String Utilizador;
		String Vendedor;
		String Cliente;
		String Tipo;
		String Localizacao;
		String Produto;
		double Quantidade;
		String Ref0;
		String Ref1;
		String RefDtValidade;
		String SAFT_SerialNumber;
		
		/**
		 * Defaults keep every field non-null, so a record number with no matching row leaves empty
		 * strings and 0.
		 */
		public RegistoDocCli() {
			NumRegisto = 0;
			Utilizador = "";
			Vendedor = "";
			Cliente = "";
			Tipo = "";
			Localizacao = "";
			Produto = "";
			Quantidade = 0;
			Ref0 = "";
			Ref1 = "";
			RefDtValidade = "";
			SAFT_SerialNumber = "";
		}
		
		public RegistoDocCli(int numRegisto) {
			this();
			
			LoadRegisto(numRegisto);
			
		}
		
		/**
		 * Maps the Ref0C and Ref1C columns to Ref0 and Ref1, the names LoadReferencias compares
		 * against; only the first matching row is read.
		 */
		public void LoadRegisto(int numRegisto) {
			
			DB_Empresa empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			empresa.open();

			Cursor cur = empresa.Database().rawQuery("Select * from doccli Where numregisto=?", new String[] {""+numRegisto});
			if (cur != null) {
				if (cur.moveToFirst()) {
					this.NumRegisto = cur.getInt(cur.getColumnIndex("NumRegisto"));
					this.Utilizador = cur.getString(cur.getColumnIndex("Utilizador"));
					this.Vendedor = cur.getString(cur.getColumnIndex("Vendedor"));
					this.Cliente = cur.getString(cur.getColumnIndex("Cliente"));
					this.Tipo = cur.getString(cur.getColumnIndex("Tipo"));
					this.Localizacao = cur.getString(cur.getColumnIndex("Localizacao"));
					this.Produto = cur.getString(cur.getColumnIndex("Produto"));
					this.Quantidade = cur.getDouble(cur.getColumnIndex("Quantidade"));
					this.Ref0 = cur.getString(cur.getColumnIndex("Ref0C"));
					this.Ref1 = cur.getString(cur.getColumnIndex("Ref1C"));
					this.RefDtValidade = cur.getString(cur.getColumnIndex("RefDtValidade"));
					this.SAFT_SerialNumber = cur.getString(cur.getColumnIndex("SAFT_SerialNumber"));
				}
				cur.close();
			}
			empresa.close();
			
		}
		
	}

}
