/*
 * Shows, for one option type, the pending stock transfers kept in the local
 * TransferenciasLocalizacao table, one row per origin/destination location pair, and sends the
 * ones the user ticks to the server. A background task fills m_tabela, and the adapter, the
 * context menu and the send handler all read and change that same list. Sending first checks that
 * the service can be reached, then validates the list, the ticks and the date, then hands the
 * ticked rows to EnvioTransferenciasLocalizacao. Its reply either writes error text onto rows or,
 * for rows left without error, moves stock between ProdutosInventario records and deletes their
 * transfer lines. The screen closes once no rows remain.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * Screen for picking and sending location transfers. The fields below are shared by the background
 * load, the list adapter and the menu and send callbacks.
 */
public class frmEnvioTransferenciasArmazemSeleciona extends Activity {

	/**
	 * Filters every query on the TipoOpcao column. It stays 0 when the intent does not carry it.
	 */
	private int m_TipoOpcao = 0;
	private Utilizador m_utilizador;
    private LocalizacoesLancadosAdapter m_adapter;
    Context m_ctx;
    ListView m_listview;
	/**
	 * One entry per distinct origin/destination pair. It is assigned by LoadTabela, and the
	 * adapter wraps this same list.
	 */
	ArrayList<RegistoTransferenciaLocalizacao> m_tabela;
    EditText txtObservacoes;
	Edata edatDataEnvio;
	Button butEnviar;
	/**
	 * Set each time the context menu opens, and read later by the delete and edit-observations
	 * actions.
	 */
	RegistoTransferenciaLocalizacao m_lastSelectedReg;
	/**
	 * Picks the tablet or phone layout, both for the screen and for each list row.
	 */
	private boolean bigscr;

	public frmEnvioTransferenciasArmazemSeleciona() {
	}
	
	/**
	 * Builds the intent under the same keys that onCreate reads back. The user travels as a
	 * Serializable extra.
	 */
	public static Intent GetBaseIntent(Context contexto, int pTipoOpcao, Utilizador pUtilizador) {
		Intent intent = new Intent(contexto, frmEnvioTransferenciasArmazemSeleciona.class);
		Bundle mBundle=new Bundle();
		mBundle.putInt("TipoOpcao", pTipoOpcao);
		mBundle.putSerializable("utilizador", pUtilizador);
		intent.putExtras(mBundle);
		return intent;
	}

	protected void onCreate(Bundle savedInstanceState) {
		m_ctx=this;
	    
		// Verifica se o display é grande e escolhe o layout correspondente
		bigscr=Funcoes.IsBigDisplay(this);
		if (bigscr==true) setContentView(R.layout.frmenviotransferenciaslocalizacaoseleciona_tab);
		else setContentView(R.layout.frmenviotransferenciaslocalizacaoseleciona);


	    // Missing extras leave m_TipoOpcao at 0, so no title is set, and m_utilizador stays null.
	    Bundle mBundle = getIntent().getExtras();
         if (mBundle!=null) {
 	       if (mBundle.containsKey("TipoOpcao")) m_TipoOpcao=mBundle.getInt("TipoOpcao"); 
 	       if (mBundle.containsKey("utilizador")) m_utilizador=(Utilizador) mBundle.getSerializable("utilizador");
         }
 		 if (m_TipoOpcao==1) setTitle("Envio de Transferências");
 	 	 else if (m_TipoOpcao==2) setTitle("Envio de Transferências");
	    
	    // ListView
	    m_listview=(ListView) findViewById(R.id.EnvioTransferenciasSelecionar_lvwTabela); 
	    // Records the long-pressed row, builds the menu items, then shows them through
	    // ContextMenuDialog. The chosen item is routed back into onContextItemSelected.
	    m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
	    {
	    	public void onCreateContextMenu(ContextMenu menu, View v,
	    			ContextMenu.ContextMenuInfo menuInfo)
	    	{
	    		// Get the selected item out of the Adapter by its position.
	    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    		m_lastSelectedReg = m_tabela.get(info.position);
	    			    		
	    		menu=CriaMenuContexto(menu, v, menuInfo);
	    		
	    		ContextMenuDialog context= new ContextMenuDialog(m_ctx, "Opções diversas");
	    		context.setonMenuListener(new ContextMenuDialog.onMenuSel() {
					
					@Override
					public void onMenu(MenuItem item) {
						onContextItemSelected(item);
						
					}
				});
	    		context.PrepareDialog(menu);
	    	}
	    });

		// Data
		edatDataEnvio=(Edata) findViewById(R.id.EnvioTransferenciasSelecionar_edatEnvio);
		// The send date starts as today's date, in the format that Funcoes.getCurrentDateAMD
		// returns.
		edatDataEnvio.setDataAMD(Funcoes.getCurrentDateAMD());
		
	    // Botao Enviar
		butEnviar=(Button) findViewById(R.id.EnvioTransferenciasSelecionar_butEnviar);
		// All checks and the send run inside the service-check callback, so nothing happens until
		// the service has answered.
		butEnviar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // Verifica o acesso ao servidor principal
				VerificaServico servico=new VerificaServico(m_ctx);
				servico.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {
					
					@Override
					public void onVerified(boolean sucesso) {
				    	if (sucesso==false) {
				    		Alert alerta= new Alert(m_ctx);
				    		alerta.ShowInfoAlert("Atenção!", "Não é possivel estabelecer ligação ao serviço !", "OK").show();
				    		return;
				    	}
						// Verifica se tem alguma transferência
						if (m_tabela.size()==0) {
							VibraSounds.Play_Fail(m_ctx);
							Alert alerta= new Alert(m_ctx);
							alerta.ShowInfoAlert("Atenção", "Não tem transferências para enviar!", "Ok").show();
							return;
						}
						// A date that is blank after trimming counts as missing.
						if (edatDataEnvio.getDataAMD().trim().length()==0) {
							VibraSounds.Play_Fail(m_ctx);
							Alert alerta= new Alert(m_ctx);
							alerta.ShowInfoAlert("Atenção", "Tem que seleccionar a data de envio!", "Ok").show();
							return;
						}
						
						
						
						// Prepara a lista de transferencias
						boolean temsel=false;
						// Only checked rows are sent, and the reply is applied to them alone.
						ArrayList<RegistoTransferenciaLocalizacao> selecionadas=new ArrayList<RegistoTransferenciaLocalizacao>();
						for (RegistoTransferenciaLocalizacao transf:m_tabela) {
							if (transf.Sel==true) {
								transf.MsgErro=""; // the error of an earlier send no longer holds
								selecionadas.add(transf);
								temsel=true;
							}
						}
						// Verifica se tem transferência seleccionada
						if (temsel==false) {
							VibraSounds.Play_Fail(m_ctx);
							Alert alerta= new Alert(m_ctx);
							alerta.ShowInfoAlert("Atenção", "Tem que seleccionar pelo menos uma transferência para enviar!", "Ok").show();
							return;
						}
						
						// Envia para o servidor
						EnvioTransferenciasLocalizacao envio=new EnvioTransferenciasLocalizacao(m_ctx, m_TipoOpcao, edatDataEnvio.getDataAMD(), m_utilizador.Utilizador, selecionadas);
						envio.setOnFinishedListener(new EnvioTransferenciasLocalizacao.onFinishedListener() {
							
							@Override
							public void onFinished(String result) {
								// The server reply is a prefixed string. With "exx_", the
								// remaining text is a general error and is copied onto every row
								// that was sent.
								if (result.startsWith("exx_")) {
									// Erro geral
									for (RegistoTransferenciaLocalizacao transf:selecionadas) {
										transf.MsgErro=result.substring(4);
									}
									m_adapter.notifyDataSetChanged();
								}
								// Per-row errors come as pieces separated by "<#@#>". Token 0
								// holds the prefix, so the loop starts at token 1.
								if (result.startsWith("exp_")) {
									// Erro Particular
									String[] tok=result.split("<#@#>");
									for (int t=1;t<tok.length;t++) {
										String parte=tok[t];
										// The first six characters are two three-character
										// location codes. For example, "A01B02sem stock" gives
										// origin "A01", destination "B02" and the error "sem
										// stock".
										String LocOri=parte.substring(0, 3);
										String LocDest=parte.substring(3,6);
										String MsgErro=parte.substring(6);
										// A piece may repeat the "exp_" prefix before its message,
										// and that prefix is stripped.
										if (MsgErro.startsWith("exp_")) {
											MsgErro=MsgErro.substring(4);
										}
										// Coloca o erro na transferência
										for (RegistoTransferenciaLocalizacao transf:m_tabela) {
											// The match runs over the whole list, not only over
											// the rows sent, and it applies to every row with the
											// same pair.
											if (transf.LocOri.equals(LocOri) && transf.LocDest.equals(LocDest)) {
												transf.MsgErro=MsgErro;
												m_adapter.notifyDataSetChanged();
											}
										}
										
									}
								}
								
								// Remove as localizações sem erros !
								Iterator<RegistoTransferenciaLocalizacao> iterTransf = m_tabela.iterator();
								// A row is removed only when it was sent and still has an empty
								// MsgErro. A reply with neither prefix therefore treats every sent
								// row as successful, because their errors were cleared before
								// sending.
								while (iterTransf.hasNext()) {
									RegistoTransferenciaLocalizacao translr=iterTransf.next();
									// Se foi enviada e não tem erro então é para remover !
									if (selecionadas.contains(translr) && translr.MsgErro.length()==0) {
										// Remove o registo da base de dados !
										DB_Empresa db=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
										db.open();
										
										// These three arguments pick the pair's transfer lines
										// here and are used again for the delete below.
										String pars[]={m_TipoOpcao+"",translr.LocOri, translr.LocDest};
										Cursor cur= db.Database().rawQuery("Select * from TransferenciasLocalizacao " +
													"Where " +
													"TipoOpcao=? and LocalizacaoOri=? and LocalizacaoDest=?",pars);
										if (cur!=null) {
											while(cur.moveToNext()) {
												// Each transfer line carries one product's quantity,
												// its destination location and its three reference
												// fields.
												double quantidade=cur.getDouble(cur.getColumnIndex("Quantidade"));

												// Procura no ProdutosInventario
												
												String pduts[]={cur.getString(cur.getColumnIndex("Produto")),
														cur.getString(cur.getColumnIndex("LocalizacaoDest")),
														cur.getString(cur.getColumnIndex("Ref0")),
														cur.getString(cur.getColumnIndex("Ref1")),
														cur.getString(cur.getColumnIndex("RefDtValidade"))
												};
												
												double existencia_ori=0;

												String tipo_op="";
												int numregisto_dest=0;
												
												ContentValues insert_valores=new ContentValues();
												// The origin stock record is found by its
												// NumRegisto, which the transfer line stores as
												// NumRegistoPI.
												String flt1bis[]={cur.getInt(cur.getColumnIndex("NumRegistoPI"))+""};
												Cursor curtmp= db.Database().rawQuery("Select * from ProdutosInventario "+
	         															  "Where "+
	         															  "NumRegisto=? ", flt1bis);
												 if (curtmp!=null) {
													 if (curtmp.moveToNext()) {
														
														// Obtem a existencia
														existencia_ori=curtmp.getDouble(curtmp.getColumnIndex("Existencia"));

														
														// Se não existe localização insere novo registo
														insert_valores.put("Codigo", curtmp.getString(curtmp.getColumnIndex("Codigo")));
														insert_valores.put("CodigoBarras", curtmp.getString(curtmp.getColumnIndex("CodigoBarras")));
														insert_valores.put("IvaTabVenda", curtmp.getString(curtmp.getColumnIndex("IvaTabVenda")));
														insert_valores.put("IvaTabCompra", curtmp.getString(curtmp.getColumnIndex("IvaTabCompra")));
														insert_valores.put("Descricao", curtmp.getString(curtmp.getColumnIndex("Descricao")));
														insert_valores.put("TipoProduto", curtmp.getString(curtmp.getColumnIndex("TipoProduto")));
														insert_valores.put("Grupo", curtmp.getString(curtmp.getColumnIndex("Grupo")));
														insert_valores.put("Familia", curtmp.getString(curtmp.getColumnIndex("Familia")));
														insert_valores.put("Subfamilia", curtmp.getString(curtmp.getColumnIndex("Subfamilia")));
														insert_valores.put("Localizacao", translr.LocDest);
														insert_valores.put("Ref0", curtmp.getString(curtmp.getColumnIndex("Ref0")));
														insert_valores.put("Ref1", curtmp.getString(curtmp.getColumnIndex("Ref1")));
														insert_valores.put("RefDtValidade", curtmp.getString(curtmp.getColumnIndex("RefDtValidade")));
														insert_valores.put("Quantidade", 0);
														insert_valores.put("Inventariado",0);
														// A new destination record gets a fresh upper-case
														// UUID in braces as its identifier.
														insert_valores.put("Identifica","{"+UUID.randomUUID().toString().toUpperCase()+"}");

													 }
													 curtmp.close();
												 }

													
													// Procura registo de destino
													curtmp= db.Database().rawQuery("Select NumRegisto,Existencia from ProdutosInventario "+
						         										"Where "+
						         										"Codigo=? and "+
						         										"Localizacao=? and "+
						         										"Ref0=? and "+
						         										"Ref1=? and "+
						         										"RefDtValidade=?  ", pduts);
													// The destination lookup uses pduts, whose order
													// matches the placeholders: product code,
													// destination location, Ref0, Ref1 and
													// RefDtValidade. If a record is found it is updated
													// ("A"); otherwise a new one is inserted ("N").
													double existencia_dest=0;
												    if (curtmp!=null) {
												    	if (curtmp.moveToNext()) {
												    		tipo_op="A"; // Altera registo

												    		// Obtem o numero de registo do ProdutosInventario
												    		numregisto_dest=curtmp.getInt(curtmp.getColumnIndex("NumRegisto"));
												    		existencia_dest=curtmp.getDouble(curtmp.getColumnIndex("Existencia"));
												    		
												    	} else tipo_op="N"; // Novo Registo
												    	curtmp.close();
												    }
													
												    // The quantity is subtracted from the origin. For
												    // example, a stock of 10 and a quantity of 3 leave 7
												    // at the origin. A destination holding 5 becomes 8,
												    // and a new destination record starts at 3.
												    double nvoexistenciaori=existencia_ori-quantidade;
												    ContentValues cv;
												    
												    // Actualiza a origem
												    cv=new ContentValues();
												    cv.put("Existencia", nvoexistenciaori);
												    db.Update("ProdutosInventario", cv, "NumRegisto=?", flt1bis);
												    
													if (tipo_op.equals("A")) {
														// Actualiza a existencia do registo
														cv=new ContentValues();
														cv.put("Existencia", existencia_dest+quantidade);
														db.Update("ProdutosInventario", cv, "NumRegisto=?", numregisto_dest+"");
													}
													else
													if (tipo_op.equals("N")) {
														// insere registo de localizacao	
														insert_valores.put("Existencia", quantidade);
														// insert_valores was filled from the origin record,
														// with Localizacao changed to the destination, so
														// the new record copies the product data.
														db.Insert("ProdutosInventario", insert_valores);
														
													}
												 
												
											}
											
											cur.close();
										}
										
										// Remove da tabela de transferencias
										db.Database().execSQL("Delete from "+
																 " TransferenciasLocalizacao " +
																"Where " +
																"TipoOpcao=? and LocalizacaoOri=? and LocalizacaoDest=? ",pars);
										
										
										db.close();
										
										// The row is removed through the iterator, so the loop
										// over m_tabela can go on. This happens only after the
										// stock moves and the delete of the transfer lines.
										iterTransf.remove();
										m_adapter.notifyDataSetChanged();
									}
								}
							
								// Olha para o temporario no fim de enviar as transferencias e elimina todas as transferencias lancadas 	
								DB_Transf tmp=new DB_Transf(m_ctx, MainMod.DB_EmpresaNameTempTransf);
								tmp.open();
								tmp.Database().execSQL("delete from  TransferenciasLocalizacao ");
								tmp.close();
								
								// When every row has been sent successfully, the screen closes.
								if (m_tabela.size()==0) {
									finish();
									return;
								}

							}
						});
						
						// Inicia o envio de transferências
						envio.EnviaTransferencia();

					}
				});
				// Starts the service check. The send logic above runs only in its callback.
				servico.Verifica();
			}
		});
		
	    // Carrega a tabela em background
		new CarregaRegistos().execute();

		super.onCreate(savedInstanceState);
	}


    /**
     * Items 4 and 5 use literal ids, and onContextItemSelected tests for the same literals.
     */
    private ContextMenu CriaMenuContexto(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

    	menu.setHeaderTitle("Opções diversas");
    	
        menu.add(Menu.NONE, MainMod.cmnuInverte, Menu.FIRST, "Inverte");
        menu.add(Menu.NONE, MainMod.cmnuLigaTodos, Menu.FIRST + 1, "Liga Todos");
        menu.add(Menu.NONE, MainMod.cmnuDesligaTodos, Menu.FIRST + 2, "Desliga Todos");
        menu.add(Menu.NONE, 4, 4, "Eliminar Transferência");
        menu.add(Menu.NONE, 5, 5, "Editar Observações");
		return menu;
	}

    /**
     * Handles the menu choices. Selection changes apply to every row. Delete and edit act on
     * m_lastSelectedReg. The method always falls through to the superclass result.
     */
    public boolean onContextItemSelected(MenuItem item) {
     	
   		if (item.getItemId() == MainMod.cmnuInverte)
   		{
   			for (RegistoTransferenciaLocalizacao r:m_tabela) {
   				// XOR with true flips each row's tick.
   				r.Sel^=true;
   			}
   			m_adapter.notifyDataSetChanged();
   		}
   		else
   		if (item.getItemId() == MainMod.cmnuLigaTodos)
   		{
   			for (RegistoTransferenciaLocalizacao r:m_tabela) {
   				r.Sel=true;
   			}
   			m_adapter.notifyDataSetChanged();
  		}
   		else
   		if (item.getItemId() == MainMod.cmnuDesligaTodos)
   		{
   			for (RegistoTransferenciaLocalizacao r:m_tabela) {
   				r.Sel=false;
   			}
   			m_adapter.notifyDataSetChanged();
   		}
   		else
   		if (item.getItemId() == 4) {

   			// The row is copied into a final local, so the confirm callback uses the row chosen
   			// now even if m_lastSelectedReg changes later.
   			final RegistoTransferenciaLocalizacao selectedReg=m_lastSelectedReg;
   			Alert alert=new Alert(m_ctx);
   			alert.Show2ButtonAlert("Atenção!", "Confirma a eliminação da transferência?"+
   			"\nLocalização Origem:"+selectedReg.LocOri+"\nLocalização Destino:"+selectedReg.LocDest, "Sim", "Não").show();
   			// Only a result of 1 deletes. Any other answer leaves both the list and the database
   			// unchanged.
   			alert.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag() {
				
				@Override
				public void RetAlertWithTag(Context ctx, int result, String title, String data,
						String btok, Object tag) {
					if (result==1) {

			  			Iterator<RegistoTransferenciaLocalizacao> iter = m_tabela.iterator();
			  			RegistoTransferenciaLocalizacao translr;
			  			while (iter.hasNext()) {
			  				translr=iter.next();
			  				// Every list entry with the same pair is removed. Because the list is
			  				// built from distinct pairs, this is normally a single entry.
			  				if (translr.LocOri.equals(selectedReg.LocOri) && translr.LocDest.equals(selectedReg.LocDest)) {
			  					iter.remove();
			  					m_adapter.notifyDataSetChanged();
			  				}
			  			}
			  			
						DB_Empresa db=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
						db.open();
						
						String pars[]={m_TipoOpcao+"",selectedReg.LocOri, selectedReg.LocDest};
						// Deletes all transfer lines of the pair for this option type, for every
						// product on them.
						db.Database().execSQL("Delete from "+
												" TransferenciasLocalizacao " +
												"Where " +
												"TipoOpcao=? and LocalizacaoOri=? and LocalizacaoDest=? ",pars);
		                db.close();
		                
					}
				}
			});
   		}
   		else
   		if (item.getItemId() == 5) {
   			// Opens a single-line text box prefilled with the row's current observations. Cancel
   			// does nothing.
   			AlertDialog.Builder dialog_alert = new AlertDialog.Builder(m_ctx);

   		      dialog_alert.setMessage("Observações");
   		      dialog_alert.setTitle("");
   		      final EditText tb = new EditText(m_ctx);
   		      tb.setSingleLine(true);
   		      tb.setText(m_lastSelectedReg.Observacoes);
   		      dialog_alert.setView(tb);
   		      dialog_alert.setPositiveButton("Gravar",new DialogInterface.OnClickListener() {

   		                  public void onClick(DialogInterface dialog,int which) {
   		          			DB_Empresa db=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
   		          			db.open();
	   		          			ContentValues cv=new ContentValues();
	   		          			cv.put("Observacoes", tb.getText().toString());
	   		          			// The text is written to every transfer line of the pair, then
	   		          			// copied into the in-memory row so the list shows it.
	   		          			db.Update("TransferenciasLocalizacao", cv, "TipoOpcao=? and LocalizacaoOri=? and LocalizacaoDest=?", ""+m_TipoOpcao, m_lastSelectedReg.LocOri, m_lastSelectedReg.LocDest);

	   		          		db.close();
	   		          			// Actualiza o registo
	   		          			m_lastSelectedReg.Observacoes=tb.getText().toString();
	   		          			// Feedback
	   		          			Toast.makeText(m_ctx, "Observação Gravada!", Toast.LENGTH_SHORT).show();
	   		          			if (m_adapter!=null) m_adapter.notifyDataSetChanged();
   		                  } // end onClick
   		                });

   		      dialog_alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
   		                {

   		                        @Override
   		                        public void onClick(DialogInterface dialog, int which) {
    		                        }
   		                }); // end cancelar

   		      AlertDialog alert = dialog_alert.create();
   		      alert.show();

   			
   		}
   		
  		return super.onContextItemSelected(item);
    }
     

	/**
	 * Renders m_tabela. Because it holds the same list object, changes made elsewhere show after
	 * notifyDataSetChanged.
	 */
	public class LocalizacoesLancadosAdapter extends BaseAdapter {
		
	    private Context context;
	    private ArrayList<RegistoTransferenciaLocalizacao> elements;

	    public LocalizacoesLancadosAdapter(Context context, ArrayList<RegistoTransferenciaLocalizacao> elements) {
	      this.elements = elements;
	      this.context = context;
	    }
	    
	    public int getCount() {
	      return elements.size();
	    }

	    public Object getItem(int position) {
	      return elements.get(position);
	    }

	    public long getItemId(int position) {
	      return position;
	    }

	    public void Remove(int position) {
	    	notifyDataSetChanged();
	    }
	    
	    /**
	     * Recycles convertView when one is given, inflating the row layout that matches bigscr
	     * otherwise.
	     */
	    public View getView(final int position, View convertView, ViewGroup parent) {
	      final RegistoTransferenciaLocalizacao entry = elements.get(position);

	      if (convertView == null)
	      {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        if (bigscr==true) convertView = inflater.inflate(R.layout.frmenviotransferenciaslocalizacaoseleciona_row_tab, null);
	        else convertView = inflater.inflate(R.layout.frmenviotransferenciaslocalizacaoseleciona_row, null);
	      }

	      // Seleccionado
		  CheckBox chk=(CheckBox) convertView.findViewById(R.id.EnvioTransferenciasSelecionar_row_chkSel);
		  chk.setChecked(entry.Sel);
		  // The position is kept in the tag so that a recycled checkbox updates the right entry.
		  // The click writes Sel directly, without a refresh.
		  chk.setTag(position);
		  chk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox chk=(CheckBox) v;
				elements.get((Integer) v.getTag()).Sel=chk.isChecked();
				
			}
		});

	      TextView txtLocOri = (TextView)convertView.findViewById(R.id.EnvioTransferenciasSelecionar_row_txtLocOri);
	      txtLocOri.setText(entry.LocOri);
	      TextView txtLocDest = (TextView)convertView.findViewById(R.id.EnvioTransferenciasSelecionar_row_txtLocDest);
	      txtLocDest.setText(entry.LocDest);
	      
	      TextView txtObservacoes = (TextView)convertView.findViewById(R.id.EnvioTransferenciasSelecionar_row_txtObservacoes);
	      txtObservacoes.setText(entry.Observacoes);


	      TextView txtmsgerro = (TextView)convertView.findViewById(R.id.EnvioTransferenciasSelecionar_row_msgerro);
	      txtmsgerro.setText(entry.MsgErro);
	      txtmsgerro.setTextColor(Color.RED);
	      // The error line is shown only when the row has error text.
	      if (entry.MsgErro.length()>0) txtmsgerro.setVisibility(View.VISIBLE);
	      else txtmsgerro.setVisibility(View.GONE);
	      
		  return convertView;
	    }
	    
	}
	
    // -------------------------------------------------------------------------------------------------
    //                                 ASyncTask  de Carregamento dos Registos
    // -------------------------------------------------------------------------------------------------

	private class CarregaRegistos extends AsyncTask<Void, Void, Void> {
	    /**
	     * A progress dialog covers the screen until the list is loaded.
	     */
	    private final ProgressDialog dialog = new ProgressDialog(frmEnvioTransferenciasArmazemSeleciona.this);

	    @Override
	    protected void onPreExecute() {
	    	dialog.setMessage("Aguarde por Favor");
	        dialog.show();
	    	super.onPreExecute();
	    }

	    // automatically done on worker thread (separate from UI thread)
	    protected Void doInBackground(final Void... args) {
            // Runs off the UI thread and only fills m_tabela. The views are touched in
            // onPostExecute.
            LoadTabela();
	        return null;
	    }

	    // can use UI thread here
	    protected void onPostExecute(final Void unused) {
	    	super.onPostExecute(unused);
			dialog.dismiss();
			
			
			// The adapter is created only after loading, so m_adapter is null until then.
			m_adapter=new LocalizacoesLancadosAdapter(m_ctx, m_tabela);
			m_listview.setAdapter(m_adapter);
			
	    }
	    
	    /**
	     * Builds one entry per distinct pair, sorted by origin and then destination, with every
	     * tick cleared. Any exception is printed, and m_tabela keeps whatever entries were added
	     * before the failure.
	     */
	    private void LoadTabela() {
	    	try {
	      		m_tabela=new ArrayList<RegistoTransferenciaLocalizacao>();
	    		DB_Empresa db=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
	    		db.open();
	    		
	    		String pars[]={""+m_TipoOpcao};
	    		Cursor cur= db.Database().rawQuery("Select distinct LocalizacaoOri,LocalizacaoDest from TransferenciasLocalizacao " +
	    				"Where " +
	    				"TipoOpcao=?" +
	    				"Order by LocalizacaoOri,LocalizacaoDest ", pars);
	    		if (cur!=null && cur.getCount()>0) {
	    			cur.moveToFirst();
	    			do {
	    				RegistoTransferenciaLocalizacao transf=new RegistoTransferenciaLocalizacao();
	    				transf.Sel=false;
	    				transf.LocOri=cur.getString(cur.getColumnIndex("LocalizacaoOri"));
	    				transf.LocDest=cur.getString(cur.getColumnIndex("LocalizacaoDest"));

	    				// Observacao
	    				transf.Observacoes=GetObservacao(transf.LocOri, transf.LocDest);
	    				
	    				m_tabela.add(transf);
	    			} while(cur.moveToNext());
	    		}
	    		if (cur!=null) cur.close();

	    		db.close();
	    		
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    }

	    
	    /**
	     * Returns the Observacoes of the first transfer line found for the pair, or an empty
	     * string when there is none. It opens its own database connection for each pair.
	     */
	    private String GetObservacao(String LocOri, String LocDest) {
   			DB_Empresa db=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			db.open();
			
			String retorno="";
			
			String pars[]={m_TipoOpcao+"",LocOri, LocDest };
			Cursor cur=db.Database().rawQuery("Select Observacoes from TransferenciasLocalizacao " +
											  "Where " +
											  "TipoOpcao=? and LocalizacaoOri=? and LocalizacaoDest=?", pars);
			if (cur!=null && cur.getCount()>0) {
				if (cur.moveToNext()) {
					retorno=cur.getString(cur.getColumnIndex("Observacoes"));
				}
			}
			
			cur.close();
			db.close();

			return retorno;
	    }
	    
	}
	
}
