/*
 * Shows and edits the lines of one supplier document, selected by document type and supplier, that
 * are stored in the DocFor table of the company database. GetBaseIntent packs the document, the
 * user and a sent/unsent flag into extras, and onCreate reads them back. onCreate then fills the
 * header, the movement-type selector and the supplier button, and starts LoadTabela. LoadTabela
 * queries the rows in the background and binds them to the list through TabelaAdapter. Changing
 * the type or the supplier rewrites every DocFor row that matches the old key and resets Enviado
 * to 0. A context menu on a row opens the edit screen or deletes that row. m_tabela and
 * m_lastRegistoSelected are shared between the background load, the list listeners and the menu
 * handler.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class frmRecolhaDocForEditar extends Activity {
	
	/**
	 * Menu item ids that onContextItemSelected compares against, so the two values must stay
	 * different.
	 */
	private static int mnuEditar = 1;
	private static int mnuEliminar = 2;
	
	/**
	 * Set once in onCreate. It picks the tablet or phone layout both for the screen and for each
	 * row in TabelaAdapter.getView.
	 */
	boolean bigscr;
	/**
	 * 0 on a big display, otherwise eselcustomitem_13. It is passed to CarregaEsel as the item
	 * layout.
	 */
	int esel_item_layout;
	/**
	 * When true, the list shows only rows with Enviado=1; when false, only rows with Enviado=0.
	 */
	private boolean m_verenviados = false;
	
	/**
	 * Tipo and Fornecedor of m_doc are the key used to query and to update rows. They are
	 * rewritten after each change so that later reloads and updates match the renamed rows.
	 */
	DocFor m_doc;
	
	Esel m_eselTipoMov;
	CarregaEsel ceselTipoMov;
	
	Utilizador m_utilizador;
	
	Context m_ctx;
	
	ListView m_lvwTabela;
	Button m_butFornecedor;
	
	/**
	 * Replaced by a new list on every LoadTabela run; onPostExecute builds the adapter over it.
	 */
	ArrayList<Registo> m_tabela;
	private TabelaAdapter m_adapter;
	
	/**
	 * Set by a plain click or by opening the context menu, and read by the edit and delete
	 * handlers.
	 */
	Registo m_lastRegistoSelected;
	
	Fornecedor m_fornecedor;
	
	/**
	 * Writes the three values that onCreate reads back. The keys "DocFor", "Utilizador" and
	 * "verenviados" must match on both sides.
	 */
	public static  Intent GetBaseIntent(Context a, Utilizador utilizador, DocFor doc,boolean verenviados){
		Intent ret = new Intent(a, frmRecolhaDocForEditar.class);
		Bundle bd = new Bundle();
		bd.putSerializable("DocFor", doc);
		bd.putSerializable("Utilizador", utilizador);
		bd.putBoolean("verenviados", verenviados);
		ret.putExtras(bd);
		return ret;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The inner listeners and the background task use this as their Context.
		m_ctx = this;
		Bundle bd = getIntent().getExtras();
		m_doc = (DocFor) bd.getSerializable("DocFor");
		m_utilizador = (Utilizador) bd.getSerializable("Utilizador");
		m_verenviados = bd.getBoolean("verenviados");
		
		
		bigscr = Funcoes.IsBigDisplay(this);
		
		if(bigscr){
			esel_item_layout = 0;
			setContentView(R.layout.frmrecolhadocfor_editar_tab);
		} else {
			esel_item_layout = R.layout.eselcustomitem_13;
			setContentView(R.layout.frmrecolhadocfor_editar);
		}
		setTitle("Recolha de Doc. Fornecedores (Editar)");

		
		// Cabeçalho
		TextView txt = (TextView) findViewById(R.id.frmrecolhadocforeditar_cabRef0);
		txt.setText(MainMod.EMP_NomeRef0);

		txt = (TextView) findViewById(R.id.frmrecolhadocforeditar_cabRef1);
		txt.setText(MainMod.EMP_NomeRef1);

				
		// Esels
		m_eselTipoMov = (Esel) findViewById(R.id.frmrecolhadocforeditar_eselTipoMov);

		

		// ListView
		m_lvwTabela = (ListView) findViewById(R.id.frmrecolhadocforeditar_lvwTabela);

		


		m_butFornecedor = (Button) findViewById(R.id.frmrecolhadocforeditar_butFornecedor);
		// Puts the truck drawable on the right side of the button text.
		m_butFornecedor.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.truck_red_64, 0);
		m_butFornecedor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Asks for confirmation first. Only button 1 opens the supplier search, and its
				// result returns to onActivityResult under FRMFORNECEDORESPESQUISA.
				Alert a = new Alert(m_ctx);
				a.Show2ButtonAlert("Atenção!", "Pretende alterar o Fornecedor desde documento?", "Sim", "Não").show();
				a.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context ctx, int button, String title, String msg, String btnText) {
						if(button == 1){
							Intent in = frmFornecedoresPesquisa.GetBaseIntent(m_ctx);
							startActivityForResult(in, MainMod.FRMFORNECEDORESPESQUISA);
						}
						
					}
				});
				
			}
		});



		// ENCHER E SELECCIONAR OS ELS
		ceselTipoMov = new CarregaEsel(
				m_ctx,
				m_eselTipoMov,
				"Select Codigo,Descricao,Modulo,AfectaFor,AfectaStk from TabTipoMov Where Modulo='FF' and (AfectaFor='C+' or AfectaFor='S+' or AfectaFor='NA') and (AfectaStk='E+' or AfectaStk='NA') Order by Descricao ",
				"Codigo", "Descricao", "[]", "", esel_item_layout);
		// Fills the selector from TabTipoMov, limited to module FF and the listed
		// AfectaFor/AfectaStk values and ordered by description, then selects the document's
		// current type.
		ceselTipoMov.Load_e_Seleciona(m_doc.Tipo);
		
		
		// The button tag holds the current supplier, so onActivityResult can still read the old
		// code after a new supplier is picked.
		m_fornecedor = new Fornecedor(m_ctx, m_doc.Fornecedor);
		m_butFornecedor.setTag(m_fornecedor);
		m_butFornecedor.setText(m_fornecedor.Codigo+" - "+m_fornecedor.Descricao);
	
		m_eselTipoMov.setOnSelClickListener(new Esel.OnSelClickListener() {
			
			@Override
			public void onSelClick() {
				// Acts only when the selection differs from the current type. Declining puts the
				// selector back to m_doc.Tipo.
				if (!m_doc.Tipo.equals(m_eselTipoMov.GetChave())) {
					Alert a = new Alert(m_ctx);
					a.Show2ButtonAlert("Atenção!",
							"Confirma a alteração do Tipo de Movimento ?",
							"Sim", "Não").show();
					a.setOnRetAlertListener(new Alert.RetAlertListener() {

						public void RetAlert(Context ctx, int button,
								String title, String msg, String btnText) {
							if (button == 1) {
								
								DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
								db.open();
								// For example, with supplier F1 and type changing from A to B,
								// every row with Fornecedor=F1 and Tipo=A becomes Tipo=B and
								// Enviado=0, so it counts as unsent again.
								db.Database().execSQL("Update DocFor Set Enviado=0, Tipo=? Where Fornecedor=? and Tipo=?",
										new Object[] {m_eselTipoMov.GetChave(), m_doc.Fornecedor, m_doc.Tipo});
								db.close();
								// Set after the database write, so the next reload and the next
								// update use the new type.
								m_doc.Tipo = m_eselTipoMov.GetChave();
								
								
								

							} else
								m_eselTipoMov.SetChave(m_doc.Tipo);
						}
					});
				}
			}
		});
		
		
		
		m_lvwTabela.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only records which row was chosen; a plain click triggers nothing else.
				m_lastRegistoSelected = m_tabela.get(position);
			
			}
			
		});
		
		
		
		
		
		m_lvwTabela.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The position of the long-pressed row picks the record that the chosen menu item
				// will act on.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				int index = info.position;
				m_lastRegistoSelected = m_tabela.get(index);
				menu.setHeaderTitle("Opções diversas");
				menu.add(0, mnuEditar, 1, "Editar Lançamento");
				menu.add(0, mnuEliminar, 2, "Eliminar Lançamento");

				// The menu is shown in a custom dialog, and the dialog's selection is routed into
				// onContextItemSelected.
				ContextMenuDialog diag = new ContextMenuDialog(m_ctx,
						"Opções diversas");
				diag.setonMenuListener(new ContextMenuDialog.onMenuSel() {

					@Override
					public void onMenu(MenuItem item) {
						onContextItemSelected(item);

					}
				});

				diag.PrepareDialog(menu);
			}
		});
		
		
		
		// Initial load with the document's type and supplier. The same call runs again after a
		// successful return from the edit screen.
		new LoadTabela().execute(m_doc.Tipo,m_doc.Fornecedor);
		
		
		
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item.getItemId() == mnuEditar){
			// Opens the edit screen in mode "A" with the selected record number, the selector's
			// current type and the current supplier. A RESULT_OK return reloads the list.
			Intent in = frmRecolhaDocFor_Ins.GetBaseIntent(m_ctx, "A", m_lastRegistoSelected.NumRegisto, m_utilizador, MainMod.Vendedor, m_eselTipoMov.GetChave(), m_fornecedor);
			startActivityForResult(in, MainMod.FRMRECOLHADOCFORADICIONAR);
		} else if(item.getItemId() == mnuEliminar){
			Alert a = new Alert(m_ctx);
			a.Show2ButtonAlert("ELIMINAR DOCUMENTO", "Confirma a eliminação do lançamento selecionado?", "Sim", "Não");
			a.setOnRetAlertListener(new Alert.RetAlertListener() {
				
				@Override
				public void RetAlert(Context ctx, int button, String title, String msg, String btnText) {
					if(button == 1){
						DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
						db.open();
						// Deletes the row by record number, then removes the same object from
						// m_tabela and refreshes the list, so no reload is needed.
						db.ExecSQL("delete from docfor where Numregisto="+m_lastRegistoSelected.NumRegisto);
						db.close();
						m_tabela.remove(m_lastRegistoSelected);
						m_adapter.notifyDataSetChanged();
					}
					
				}
			});
			
			
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads after the edit screen reports success, so edited values appear.
		if(requestCode == MainMod.FRMRECOLHADOCFORADICIONAR && resultCode == RESULT_OK){
			new LoadTabela().execute(m_doc.Tipo,m_doc.Fornecedor);
		}
		
		if(requestCode == MainMod.FRMFORNECEDORESPESQUISA && resultCode == RESULT_OK){
			if (data != null) {
				Bundle extras = data.getExtras();

				if (extras != null) {
					// The old supplier is read from the tag before the tag is replaced, because
					// its code is the WHERE key of the update below.
					Fornecedor oldfornecedor = (Fornecedor)m_butFornecedor.getTag();
					Fornecedor fornecedor = (Fornecedor) extras.getSerializable("FornecedorSel");
			
					m_butFornecedor.setTag(fornecedor);
					m_butFornecedor.setText(fornecedor.Codigo+" - "+fornecedor.Descricao);
					m_fornecedor = new Fornecedor(m_ctx, fornecedor.Codigo);
					// m_doc is updated before the write, so later reloads query the new supplier.
					m_doc.Fornecedor = fornecedor.Codigo;
					m_doc.NomeFornecedor = fornecedor.Descricao;
					DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
					db.open();
					// Moves every row of the old supplier with the current type to the new
					// supplier and marks it unsent.
					db.Database().execSQL("Update DocFor Set Enviado=0, Fornecedor=? Where Fornecedor=? and Tipo=?",
							new Object[] {fornecedor.Codigo, oldfornecedor.Codigo, m_doc.Tipo});
					db.close();
				}
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * Shows a progress dialog on the UI thread, runs Load in the background with params [0] as
	 * type and [1] as supplier, then binds the adapter in onPostExecute.
	 */
	private class LoadTabela extends AsyncTask<String, Void, String>{
		private final ProgressDialog dialog = new ProgressDialog(
				frmRecolhaDocForEditar.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			Load(params[0],params[1]);
			// The result is not used; Load fills m_tabela directly.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// A new adapter is built on every run, over the list that Load just created.
			m_adapter = new TabelaAdapter(m_ctx, m_tabela);
			m_lvwTabela.setAdapter(m_adapter);
			MainMod.setListViewHeightBasedOnChildren(m_lvwTabela);

		}

		/**
		 * m_tabela is replaced before any database call, so if opening or querying throws, the
		 * exception is printed and the list keeps only the rows read so far, possibly none.
		 */
		private void Load(String tipo, String fornecedor) {
			
			try {
				m_tabela = new ArrayList<Registo>();
				
			
				DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				db.open();
				Cursor cur = null;
				
				// The inner join with Produtos supplies the product description and leaves out
				// DocFor rows whose Produto has no match in Produtos.
				StringBuilder cmdSQL = new StringBuilder(" Select Produtos.Descricao,docfor.* from DocFor " +
						" inner join Produtos on Produtos.Codigo=DocFor.Produto ");
				
				String[] parms;
				if(m_verenviados){
					cmdSQL.append(" Where DocFor.Tipo=? and DocFor.Fornecedor=? and DocFor.Enviado=1 "); 
					
					
				} else {
					cmdSQL.append(" Where DocFor.Tipo=? and DocFor.Fornecedor=? and DocFor.Enviado=0 "); 
					
				}
				// Tipo and Fornecedor are bound as parameters, in that order, to match the two
				// placeholders.
				parms = new String[] {tipo,fornecedor};
				
				
				cmdSQL.append(" order by DocFor.NumRegisto ");
				

				cur = db.Database().rawQuery(cmdSQL.toString(), parms);

				if (cur != null) {
					// With an empty result nothing is added, and the list shows no rows.
					if (cur.getCount() > 0) {
						cur.moveToFirst();
						do {
							Registo reg = new Registo();
							reg.NumRegisto = cur.getInt(cur
									.getColumnIndex("NumRegisto"));
							reg.Produto = cur.getString(cur
									.getColumnIndex("Produto"));
							reg.Descricao = cur.getString(cur
									.getColumnIndex("Descricao"));
							reg.Localizacao = cur.getString(cur
									.getColumnIndex("Localizacao"));
							// Ref0 and Ref1 come from the columns Ref0C and Ref1C.
							reg.Ref0 = cur
									.getString(cur.getColumnIndex("Ref0C"));
							reg.Ref1 = cur
									.getString(cur.getColumnIndex("Ref1C"));
							reg.RefDtValidade = cur.getString(cur
									.getColumnIndex("RefDtValidade"));
							reg.Quantidade = cur.getDouble(cur
									.getColumnIndex("Quantidade"));
							// getView uses this flag to decide whether the price is shown.
							reg.PrecoAlterado = cur.getInt(cur.getColumnIndex("PrecoAlterado"));
							reg.Preco = cur.getDouble(cur.getColumnIndex("Preco"));
							
							m_tabela.add(reg);

						} while (cur.moveToNext());
					}
					cur.close();
				}

				db.close();

			} catch (Exception err) {
				err.printStackTrace();
			}
		}

	}
	
	/**
	 * One DocFor row plus its product description. Fields default to empty strings and zeros.
	 */
	private class Registo {
		int NumRegisto = 0;
		String Produto = "";
		String Descricao = "";
		double Quantidade = 0;
		String Localizacao = "";
		String Ref0 = "";
		String Ref1 = "";
		String RefDtValidade = "";
		int PrecoAlterado = 0;
		double Preco = 0;
	}
	
	
	/**
	 * The adapter holds the same list object as m_tabela, so the delete handler's removal shows
	 * after notifyDataSetChanged.
	 */
	public class TabelaAdapter extends BaseAdapter {
		private ArrayList<Registo> elements;
		private Context context;
	
		public TabelaAdapter(Context context, ArrayList<Registo> listRows) {
			this.elements = listRows;
			this.context = context;
		}
	
		@Override
		public int getCount() {
			return elements.size();
		}
	
		@Override
		public Object getItem(int idx) {
			return elements.get(idx);
		}
	
		@Override
		public long getItemId(int idx) {
			// The row position doubles as the id.
			return idx;
		}
		
		public void Remove(int index){
			notifyDataSetChanged();
		}
	
		@Override
		public View getView(int idx, View ConvertView, ViewGroup parent) {
			Registo reg = elements.get(idx);
			// A recycled row view is reused; a new one is inflated only when none is passed, using
			// the layout chosen by bigscr.
			if (ConvertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if(bigscr)
					ConvertView = inflater.inflate(R.layout.frmrecolhadocfor_editar_row_tab, null);
				else
					ConvertView = inflater.inflate(R.layout.frmrecolhadocfor_editar_row, null);
				
			}
			
			
			TextView txt = (TextView) ConvertView.findViewById(R.id.frmrecolhadocfor_editar_row_txtProduto);
			txt.setText(reg.Produto);
			
			txt = (TextView) ConvertView.findViewById(R.id.frmrecolhadocfor_editar_row_txtDescricao);
			txt.setText(reg.Descricao);
			
			txt = (TextView) ConvertView.findViewById(R.id.frmrecolhadocfor_editar_row_txtLocalizacao);
			txt.setText(reg.Localizacao);
			
			txt = (TextView) ConvertView.findViewById(R.id.frmrecolhadocfor_editar_row_txtRef0);
			txt.setText(reg.Ref0);
	
			txt = (TextView) ConvertView.findViewById(R.id.frmrecolhadocfor_editar_row_txtRef1);
			txt.setText(reg.Ref1);
	
			txt = (TextView) ConvertView.findViewById(R.id.frmrecolhadocfor_editar_row_txtRefDtValidade);
			txt.setText(reg.RefDtValidade);
			
			txt = (TextView) ConvertView.findViewById(R.id.frmrecolhadocfor_editar_row_txtQuantidade);
			// Quantity is formatted with the configured number of decimal places for quantities.
			txt.setText(Funcoes.FDNum(reg.Quantidade, MainMod.Config_CasaDecQuant));
	
			txt = (TextView) ConvertView.findViewById(R.id.frmrecolhadocfor_editar_row_txtPreco);
			// The price is shown only when PrecoAlterado is 1; for example, a row with 0 shows
			// "N/A" even if Preco holds a value.
			if(reg.PrecoAlterado == 1)
				txt.setText(Funcoes.FDNum(reg.Preco, MainMod.Config_CasaDecPreco));
			else 
				txt.setText("N/A");
			
			
			
			return ConvertView;
			
		}
	}


}
