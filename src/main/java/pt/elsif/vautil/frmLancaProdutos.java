/*
 * Shows the products at an origin location and lets the user set a quantity per product, either
 * for a transfer between two locations (option 1 or 2) or for an inventory count (option 3). On
 * start, onCreate reads the launch extras, and CarregaLocalizacoesDest loads the locations. It
 * then starts backgroundtask, which fills m_tabela with the lines already entered, and
 * InventarioAdapter shows them. The filter and product-selection screens are chained through
 * onActivityResult: new filters reopen the selection screen, and its result reloads the table with
 * a where fragment. Each plus, minus or typed quantity in a row is saved at once through MainMod,
 * and the shown stock is read again from the stored records. The three tasks share one
 * ProgressDialog, and the two buttons stay disabled from the locations load until a table load
 * ends.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * One instance holds the state of one listing session: the option, the origin and destination, the
 * current product filters, and the table shown in the list.
 */
public class frmLancaProdutos extends Activity {

	/**
	 * Option 1 and option 2 both follow the transfer branches everywhere below, and option 3
	 * follows the inventory branches. Any other value, such as the default 0, sets no title, adds
	 * no menu item and makes the row buttons do nothing.
	 */
	private int m_TipoOpcao =0;
	private String m_localizacaoori="";
	private String m_localizacaodest="";
	/**
	 * The filter values start empty. They go to both the filter screen and the selection screen,
	 * and the filter screen's OK result replaces all five of them.
	 */
	private String m_grupo="", m_familia="", m_subfamilia="", m_codigo="", m_descricao="";
	/**
	 * Filled by CarregaLocalizacoesDest as a single string of code, field separator, description
	 * and record separator for each location.
	 */
	private String m_listaLocalizacoes="";

	/**
	 * The id of the only menu item this activity adds. onOptionsItemSelected compares against it.
	 */
	private static int mnuEliminaRecolhasGrelha = Menu.FIRST;

	/**
	 * Chooses the larger layouts for the screen and for each row, and the 64 rather than 48 menu
	 * icon.
	 */
	private boolean bigscr;

	private Utilizador m_utilizador;

	private Context m_ctx;

	private InventarioAdapter m_adapter;

	ImageButton butFiltros, butSelProdutos;

	/**
	 * LoadTabela replaces this with a new list on a background thread. The adapter keeps the list
	 * it was built with, which is why every load ends by building a new adapter.
	 */
	ArrayList<Inventario> m_tabela;
	ListView m_listview;
	
	private EditText txtProduto;

    /**
     * Shared by all three tasks. Each one sets its own message before calling show.
     */
    private ProgressDialog dialog;
    /**
     * Holds the last backgroundtask result: an error message, or null after a load that succeeded.
     */
    String Resultado;


    /**
     * The bundle keys here must match the ones onCreate looks for. Origin and destination only
     * matter for transfers, and option 3 uses just the origin.
     */
    public static Intent GetBaseIntent(Context ctx, int TipoOpcao, String localizacaoOri, String localizacaoDest, Utilizador utilizador) {
    	
        Intent intent=new Intent(ctx, frmLancaProdutos.class);

        Bundle b = new Bundle();
        b.putInt("TipoOpcao", TipoOpcao);
        b.putString("localizacaoori", localizacaoOri);
        b.putString("localizacaodest", localizacaoDest);
        b.putSerializable("utilizador", utilizador);

        intent.putExtras(b);

        return intent;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept so the anonymous listeners and the tasks can use the activity as their Context.
		m_ctx=this;

		bigscr=Funcoes.IsBigDisplay(this);

		// The choice of layout must match the one getView makes for each row. Both read bigscr.
		if (bigscr)
			setContentView(R.layout.frmlancaprodutos_tab);
		else
			setContentView(R.layout.frmlancaprodutos);

		dialog = new ProgressDialog(this);

		m_listview=(ListView) findViewById(R.id.inventario_lvwProdutos);

		Funcoes.SetCorCab(this,R.id.inv_cabproduto);

		// Every extra is optional. A missing key keeps the field's default, so m_utilizador stays
		// null if no user was passed.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if(extras.containsKey("localizacaoori"))
					m_localizacaoori=extras.getString("localizacaoori");
			if(extras.containsKey("localizacaodest"))
					m_localizacaodest=extras.getString("localizacaodest");
			if(extras.containsKey("TipoOpcao"))
						m_TipoOpcao=extras.getInt("TipoOpcao");

			if(extras.containsKey("utilizador"))
				m_utilizador=(Utilizador) extras.getSerializable("utilizador");
				
		}

	    // Options 1 and 2 get the same transfer title with the origin and destination. Option 3
	    // names only the origin. Any other option keeps the activity's default title.
	    if (m_TipoOpcao==1) {
	    	setTitle("Transferências entre Localizações (" + m_localizacaoori + "->" + m_localizacaodest + ")");
	    }
	    else
	    	if (m_TipoOpcao==2) {
	    		setTitle("Transferências entre Localizações (" + m_localizacaoori + "->" + m_localizacaodest + ")");	    		
	    	}
	    	else
	    	if (m_TipoOpcao==3) {
	    		setTitle("Recolhas de Inventário da Localização " + m_localizacaoori);
	    	}
		
		// Empties the scanner area of the layout, so nothing in it is shown on this screen.
		LinearLayout loscan=(LinearLayout) findViewById(R.id.inventario_loScanner);
		loscan.removeAllViews();
		
		// Opens the filter screen with the current filters. Its answer comes back in
		// onActivityResult under FRMPRODUTOSFILTROS.
		butFiltros=(ImageButton)findViewById(R.id.inventario_butFiltros);
		butFiltros.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
                      
				    Intent i = new Intent(m_ctx,frmProdutosFiltros.class);
				    Bundle params=new Bundle();
				    params.putString("localizacao", m_localizacaoori);
				    params.putString("grupo", m_grupo);
				    params.putString("familia", m_familia);
				    params.putString("subfamilia", m_subfamilia);
				    params.putString("codigo", m_codigo);
				    params.putString("descricao", m_descricao);
				    i.putExtras(params);
				    
                    startActivityForResult(i, MainMod.FRMPRODUTOSFILTROS);
			}
		});
		// A long press shows a hint instead of opening the screen.
		butFiltros.setOnLongClickListener(new View.OnLongClickListener() {		
			
			public boolean onLongClick(View v) {
                 Toast.makeText(m_ctx, "Seleção de filtros de produtos", Toast.LENGTH_LONG).show();
				// Consumed: the hint alone, without the click on release.
				return true;
			}
		});
		
		// Opens the product selection with the option, the origin and all five filters. Its result
		// codes are handled in onActivityResult under FRMPRODUTOSAZ.
		butSelProdutos=(ImageButton)findViewById(R.id.inventario_butSelProdutos);
		butSelProdutos.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			    Intent intent = frmProdutosAZ.GetBaseIntentInv(m_ctx,m_TipoOpcao,m_localizacaoori,m_grupo, m_familia, m_subfamilia, m_codigo, m_descricao);
			    startActivityForResult(intent, MainMod.FRMPRODUTOSAZ);
			}
		});
		// Like the filter button, a long press only shows what the button does.
		butSelProdutos.setOnLongClickListener(new View.OnLongClickListener() {		

			public boolean onLongClick(View v) {
                 Toast.makeText(m_ctx, "Pesquisar os produtos existentes mediante os filtros aplicados.", Toast.LENGTH_LONG).show();
				return true;
			}
		});		
		
		//carrega as localizações
		new CarregaLocalizacoesDest().execute();

	}


@Override
public boolean onCreateOptionsMenu(Menu menu) { 

	MenuItem Item;
	
	// The delete-all item exists only for inventory counts, so transfers get no menu entries from
	// this activity.
	if (m_TipoOpcao==3) {
		Item=menu.add(1, mnuEliminaRecolhasGrelha, 1, "Eliminar recolhas existentes na grelha");
	    if (bigscr)
		       Item.setIcon(R.drawable.delete2_64);
	    else
	    	Item.setIcon(R.drawable.delete2_48);
	}
	
	return super.onCreateOptionsMenu(menu);

}


@Override
public boolean onOptionsItemSelected(MenuItem item) {

	//Elimina as recolhas existentes na grelha
	if(item.getItemId()==mnuEliminaRecolhasGrelha) {
	    Alert alert;
	    
	    alert = new Alert(m_ctx);
    	// The alert answers through the listener set just below, not through a return value, so
    	// the deletion starts only when the callback runs.
    	alert.Show2ButtonAlert("Eliminar Recolhas", "Confirma a eliminação das recolhas existentes na grelha?", "Sim", "Não");
    	
    	alert.setOnRetAlertListener(new Alert.RetAlertListener() {

			public void RetAlert(Context ctx, int button, String title, String msg,
					String btnText) {
				// Only button 1 starts the deletion. Any other answer leaves the grid unchanged.
				if (button==1) {
					// EliminaRecolhasGrelha zeroes every row currently in m_tabela, not only the
					// ones visible on screen.
					new EliminaRecolhasGrelha().execute();
				}
		
			}
		});

	}
	
	// The superclass is called whether or not the item was handled here.
	return super.onOptionsItemSelected(item);

}		



	/**
	 * Android's RESULT_OK is -1 and RESULT_FIRST_USER is 1, so the codes 3 and 4 checked below
	 * never collide with them. Each code starts at most one action for a given request.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
	{
	super.onActivityResult(requestCode, resultCode, returnedIntent);

	// For OK results the returned intent is expected to carry extras, since getExtras is read
	// without a null check.
	if (resultCode == RESULT_OK) 
	{
		if(requestCode==MainMod.FRMPRODUTOSFILTROS)
		{
			
		    // A null extra here stores null, and the next filter or selection launch passes that
		    // null along.
		    m_grupo=returnedIntent.getExtras().getString("grupo");
		    m_familia=returnedIntent.getExtras().getString("familia");
		    m_subfamilia=returnedIntent.getExtras().getString("subfamilia");
		    m_codigo=returnedIntent.getExtras().getString("codigo");
		    m_descricao=returnedIntent.getExtras().getString("descricao");

		    // Reopens the selection screen with the new filters, so choosing filters always leads
		    // straight to choosing products.
		    butSelProdutos.performClick();
			
		}

	    if(requestCode==MainMod.FRMPRODUTOSAZ)
		{
		    
			String where=returnedIntent.getExtras().getString("where");
			// Selection OK: the where fragment is loaded with a forced reload and with
			// apenaslancados off, so every product that matches at the origin is listed.
			new backgroundtask().execute(new String[] {where, "S", "N"});
		
					    
		}		
	
	}

	// Code 3 from the selection lists only the lines already entered, with no extra condition.
	if (resultCode == 3) 
	{
	    if(requestCode==MainMod.FRMPRODUTOSAZ) {
		     new backgroundtask().execute(new String[] {"", "S", "S"});
		}					    
	}

	// Code 4 is like code 3 but keeps the returned where fragment.
	if (resultCode == 4) 
	{
		 if(requestCode==MainMod.FRMPRODUTOSAZ) {
		      String where=returnedIntent.getExtras().getString("where");
			  new backgroundtask().execute(new String[] {where, "S", "S"});
	     }					    
	}

	
	// RESULT_FIRST_USER means the selection found nothing. Only a fail sound and an alert follow,
	// and the grid is left as it was.
	if (resultCode == RESULT_FIRST_USER) 
	{
		 if(requestCode==MainMod.FRMPRODUTOSAZ) {
			 VibraSounds.Play_Fail(m_ctx);
			 Alert alert = new Alert(m_ctx);
			 alert.ShowInfoAlert("Atenção!", "Não existem produtos nestas condições de pesquisa!", "OK").show();
		 }					    
	}
	
}

	    /**
	     * Binds each Inventario to a row. Every button or typed value writes to the database right
	     * away, through MainMod.
	     */
	    public class InventarioAdapter extends BaseAdapter {

	        /**
	         * The same list object that m_tabela referred to when this adapter was built.
	         */
	        private ArrayList<Inventario> elements;
	        private Context c;
	         
	        public InventarioAdapter(Context c, ArrayList<Inventario> items) {
	                elements = items;
	                this.c = c;
	        }
	         
	        public int getCount() {
	                return elements.size();
	        }
	 
	        public Object getItem(int position) {
	                return elements.get(position);
	        }
	        
	        public void Remove(int pos) {
	        	notifyDataSetChanged();
	        }
	        
	        /**
	         * The position is used as the id, so ids are only stable until the next reload.
	         */
	        public long getItemId(int position) {
	                return position;
	        }
	 
	        /**
	         * Row views are reused, so every field and every listener is set again on each bind.
	         * The listeners capture the linha for this position, so a reused view never keeps
	         * acting on its earlier row.
	         */
	        public View getView(final int position, View convertView, ViewGroup parent) {
	                View v = convertView;
	                
	                final Inventario linha = elements.get(position);
	                final Context ctx = this.c;
	                 
	                if (v == null) {
	                   // Inflated with no parent. The row layout follows bigscr, like the
	                   // activity's layout.
	                   LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                   
	           		if (bigscr)
	           			v = li.inflate(R.layout.frminventariolista_tab, null);
	           		else
	           			v = li.inflate(R.layout.frminventariolista, null);  
	                }
	                 
	                TextView tv;
	                
	                tv=(TextView)v.findViewById(R.id.invlista_txtcodigo);
	                tv.setText(linha.Produto);

	                tv=(TextView)v.findViewById(R.id.invlista_txtDescricao);
	                StringBuilder sbtext=new StringBuilder();
	                sbtext.append(linha.ProdutoDescricao);
	                // Non-blank units are added in brackets, so a description "Agua" with unit
	                // "UN" shows "Agua [UN]". The trim calls here and below expect the string
	                // fields to be non-null.
	                if (linha.UnidadeVenda.trim().length()>0)
	                	sbtext.append(" [" + linha.UnidadeVenda + "]");
	                tv.setText(sbtext.toString());
	                
	                final Valor tv_quantidade=(Valor)v.findViewById(R.id.invlista_evalQuantidade);
	                // Decimal places come from the configuration, the same count FDNum uses for
	                // the stock below.
	                tv_quantidade.setNumDec(MainMod.Config_CasaDecQuant);
	                tv_quantidade.setEnabled(false);
	                tv_quantidade.setEditOnAlert(true);
                
	                
	                tv=(TextView)v.findViewById(R.id.invlista_lblLocalizacao);
	                tv.setText(linha.Localizacao);
	                
	                final TextView cabref0_txtView=(TextView)v.findViewById(R.id.invlista_cabRef0);
	                final TextView cabref1_txtView=(TextView)v.findViewById(R.id.invlista_cabRef1);
	                final TextView cabref_dtvalidade_txtView=(TextView)v.findViewById(R.id.invlista_cabDtValidade);

	                TextView lblref0_txtView=(TextView)v.findViewById(R.id.invlista_lblRef0);
	                TextView lblref1_txtView=(TextView)v.findViewById(R.id.invlista_lblRef1);
	                TextView lblref_dtvalidade_txtView=(TextView)v.findViewById(R.id.invlista_lblDtValidade);
	                
	                //trata a visibilidade do ref0			                 
	                if (linha.Ref0.trim().length() > 0)
	           		 {
		                // When a reference is blank, both its header and its value are cleared, so
		                // the row shows no empty label.
		                cabref0_txtView.setText(MainMod.EMP_NomeRef0);
		                lblref0_txtView.setText(linha.Ref0);
	           		 }
	                else
	                {
        				 cabref0_txtView.setText("");
        				 lblref0_txtView.setText("");
	                }
	                
		            //trata a visibilidade do ref1			                 
	                if (linha.Ref1.trim().length() > 0)
	           		 {
		                cabref1_txtView.setText(MainMod.EMP_NomeRef1);
		                lblref1_txtView.setText(linha.Ref1);
	           		 }
	                else
	                {
        				 cabref1_txtView.setText("");
        				 lblref1_txtView.setText("");
	                }

		            //trata a visibilidade da dtvalidade			                 
	                if (linha.RefDtValidade.trim().length() > 0)
	           		 {
		                // The validity header is hidden with INVISIBLE rather than cleared, so it
		                // still takes up its space in the row.
		                cabref_dtvalidade_txtView.setVisibility(View.VISIBLE);
		                lblref_dtvalidade_txtView.setText(linha.RefDtValidade);
	           		 }
	                else
	                {
        				 cabref_dtvalidade_txtView.setVisibility(View.INVISIBLE);
        				 lblref_dtvalidade_txtView.setText("");
	                }
        

	                // The stock is computed again on every bind, from Existencia plus the total
	                // entered at the origin. If Existencia is 10 and getQuantidadeTotalLancada
	                // returns -3, the label shows 7.
	                final TextView tv_Existencia=(TextView)v.findViewById(R.id.invlista_lblExistencia);
	                //atualiza a existencia
	    			//obtem quantidades lançadas para esse produto
	    			double quantlancada = MainMod.getQuantidadeTotalLancada(m_ctx, linha, m_localizacaoori);
 
	    			tv_Existencia.setText(Funcoes.FDNum(linha.Existencia + quantlancada, MainMod.Config_CasaDecQuant));
	    			//********************************
	                //para as transferencias, pôe a quantidade do que já foi lançado anteriormente para este produto
	                if ((m_TipoOpcao==1) || (m_TipoOpcao==2)) {
	                	// For transfers, the quantity read from the cursor is replaced by the one
	                	// MainMod returns for this origin, destination and user, so the row always
	                	// shows the stored value.
	                	linha.Quantidade=MainMod.getQuantidade(m_ctx, m_TipoOpcao, linha, m_localizacaoori, m_localizacaodest, m_utilizador);
	                }

	                tv_quantidade.setValor(linha.Quantidade);
	                
	                //*****************************
		    		ImageButton butmais=(ImageButton)v.findViewById(R.id.invlista_butMais);
		    		// The plus and minus listeners use the captured linha. Only the typed-value
		    		// listener below looks its row up through the tag.
		    		butmais.setTag(position);
	                butmais.setOnClickListener(new View.OnClickListener(){
	                	
	                		public void onClick(View v) {
	    						
	    						// Each click adds exactly one unit to the current quantity.
	    						double newquant=linha.Quantidade;
	    						
	    						if ((m_TipoOpcao==1) || (m_TipoOpcao==2)) {
		    						//***********************************************************************************************
		    						//para as transferencias, só incrementa se ainda houver existencia
		    						// menos o lançado para outras localizações destino (no mesmo mapa)
	    							//obtem quantidades lançadas para esse produto
	    							double quantlancada = MainMod.getQuantidadeTotalLancada(m_ctx, linha, m_localizacaoori);
                    
			    					// A transfer grows only while at least one unit is available.
			    					// With Existencia 2 and a launched total of -2, the sum is 0,
			    					// so the click does nothing.
			    					if ( 1 <= (linha.Existencia + quantlancada) ) {			    			
			    			            //quando ainda não tem quantidade, verifica se pode meter mais um iva
			    			            //na transferência
			    						if (linha.Quantidade==0) {
			    							if(MainMod.PodeMeterIva(m_ctx, m_TipoOpcao, m_localizacaoori,m_localizacaodest,linha.IvaTabVenda)) {
			    			                	newquant++;
			    			                	linha.Quantidade=newquant;
			    			                	MainMod.ActualizaRegistoTransferenciasMaisMenos(m_ctx, m_TipoOpcao, linha, newquant, m_utilizador, m_localizacaoori, m_localizacaodest);
			    		    			    //*******************************************************************************	                	
			    		    			    //atualiza a existencia
			    		    			    //obtem quantidades lançadas para esse produto
			    		    			    quantlancada = MainMod.getQuantidadeTotalLancada(m_ctx, linha, m_localizacaoori);
			    		    			    double nexistencia=linha.Existencia+quantlancada;
			    		    			    tv_Existencia.setText(Funcoes.FDNum(nexistencia, MainMod.Config_CasaDecQuant));
			    			                	tv_quantidade.setValor(newquant);
			    							}
			    							else
			    							{
			    				        		VibraSounds.Play_Fail(m_ctx);
			    				            	Toast.makeText(m_ctx, "Chegou ao limite de 4 ivas diferentes na transferência para estas localizações origem/destino.\nEncerre a transferência para continuar.", Toast.LENGTH_LONG).show();
			    							}
			    						}
			    						else
			    						{
					                		newquant++;
					                		linha.Quantidade=newquant;
					                		MainMod.ActualizaRegistoTransferenciasMaisMenos(m_ctx, m_TipoOpcao, linha, newquant, m_utilizador, m_localizacaoori, m_localizacaodest);
						                 
                						    //atualiza a existencia
						    			    //obtem quantidades lançadas para esse produto
						    			    quantlancada = MainMod.getQuantidadeTotalLancada(m_ctx, linha, m_localizacaoori);
						    			    tv_quantidade.setValor(newquant);
		                			    	double nexistencia=linha.Existencia+quantlancada;
						    			    tv_Existencia.setText(Funcoes.FDNum(nexistencia, MainMod.Config_CasaDecQuant));
                						}										
		    							
									}					
								}
		    					//***********************************************************************************************	                					
	                			else if (m_TipoOpcao==3) {
	                				// An inventory count has no stock limit. Each increment also
	                				// marks the row as counted.
	                				newquant++;
	                				linha.Quantidade=newquant;
	                				linha.Inventariado=1;
	                				MainMod.ActualizaRegistoInventario(m_ctx, linha, newquant, m_utilizador);
	                				tv_quantidade.setValor(newquant);
	                			}
	                		}
	                	});
	                
		    		ImageButton butmenos=(ImageButton)v.findViewById(R.id.invlista_butMenos);
		    		butmenos.setTag(position);
		    		butmenos.setOnClickListener(new View.OnClickListener(){
		    			public void onClick(View v) {
		
	    						// The minus button works the same way in both modes: it never goes
	    						// below zero, so clicking at 0 changes nothing and writes nothing.
	    						double newquant=linha.Quantidade;
	    						if ((m_TipoOpcao==1) || (m_TipoOpcao==2)) {
	    			                newquant--;
	    			                
		    			            // The stored record is written only when the new value is 0 or
		    			            // more.
		    			            if (newquant>=0) {
			    			            linha.Quantidade=newquant;
			    			            MainMod.ActualizaRegistoTransferenciasMaisMenos(m_ctx, m_TipoOpcao, linha, newquant, m_utilizador, m_localizacaoori, m_localizacaodest);
								        //*******************************************************************************	                	
				    			        //atualiza a existencia
				    			        //obtem quantidades lançadas para esse produto
				    			        double quantlancada = MainMod.getQuantidadeTotalLancada(m_ctx, linha, m_localizacaoori);
				                	
				    			        //Aqui é preciso actualizar o valor com a nova quantidade
				    			        tv_quantidade.setValor(newquant);
				    			        double nexistencia=linha.Existencia+quantlancada;
				    			        tv_Existencia.setText(Funcoes.FDNum(nexistencia, MainMod.Config_CasaDecQuant));       
		    			            }
			    		        //********************************************************************************************
	    						}
	    						else if (m_TipoOpcao==3) {
		    						// An inventory count lowers only the counted quantity. No
		    						// stock label is refreshed, since this mode never changes it.
		    						newquant--;
		    						if (newquant>=0) {
			    						linha.Quantidade=newquant;
			    						linha.Inventariado=1;
			    						MainMod.ActualizaRegistoInventario(m_ctx, linha, newquant, m_utilizador);
							        	tv_quantidade.setValor(newquant);
		    						}
		    						
	    						}

	    						
		    		}});
		    		
		    		// The tag lets the typed-value callback find its row in m_tabela.
		    		tv_quantidade.setTag(position);
                    tv_quantidade.setOnValorAlertWithTagListener(new Valor.onValorAlertWithTagListener() {

						// A typed value goes through the same rules as the buttons, but it can
						// jump straight to any amount.
						public void onValorAlertWithTag(double Valor, Object tag) {
							Inventario inv=m_tabela.get((Integer)tag);
	                		// A negative value puts the previous quantity back and saves nothing.
	                		if (Valor<0) {
		                		tv_quantidade.setValor(inv.Quantidade);
	                			VibraSounds.Play_Fail(m_ctx);
	            	        	Alert alert = new Alert(m_ctx);
	            	        	alert.ShowInfoAlert("Atenção!", "Não pode introduzir quantidades negativas!", "OK").show();
			        			return;
	                		}
	                		
							//se for transferencias
							if  ((m_TipoOpcao==1) || (m_TipoOpcao==2)) {
								//obtem quantidades lançadas para esse produto
								double quantlancada = MainMod.getQuantidadeTotalLancada(m_ctx, inv, m_localizacaoori);
									
								// The row's current quantity is added back before the check. With
								// Existencia 10, a launched total of -4 and Quantidade 4, the
								// limit is 10: a value of 12 is refused and 4 is restored.
								if ((inv.Existencia + quantlancada) + inv.Quantidade >= Valor) {
									
									// As with the plus button, only a row going up from zero needs
									// PodeMeterIva to allow a new VAT rate.
									if (inv.Quantidade==0) {
					                	if(MainMod.PodeMeterIva(m_ctx, m_TipoOpcao, m_localizacaoori,m_localizacaodest,inv.IvaTabVenda)) {
					                		
							                inv.Quantidade=Valor;
						        		    //**************************************************************************************	                	
							                MainMod.ActualizaRegistoTransferenciasMaisMenos(m_ctx, m_TipoOpcao, inv, inv.Quantidade, m_utilizador, m_localizacaoori, m_localizacaodest);
							                tv_quantidade.setValor(Valor);
						    			    //obtem quantidades lançadas para esse produto
							                quantlancada = MainMod.getQuantidadeTotalLancada(m_ctx, inv, m_localizacaoori);
						    			    //atualiza a existencia
						                    tv_Existencia.setText(Funcoes.FDNum(linha.Existencia+quantlancada, MainMod.Config_CasaDecQuant));
						            }
					    			else {
						        		VibraSounds.Play_Fail(m_ctx);
						            	Toast.makeText(m_ctx, "Chegou ao limite de 4 ivas diferentes na transferência para estes localizações origem/destino.\nEncerre a transferência para continuar.", Toast.LENGTH_LONG).show();
					    			}
									}
									else { 
										// A row that already has a quantity is set directly, and
										// the stock label is read again afterwards.
										inv.Quantidade=Valor;
										MainMod.ActualizaRegistoTransferenciasMaisMenos(m_ctx, m_TipoOpcao, inv, inv.Quantidade, m_utilizador, m_localizacaoori, m_localizacaodest);
						                tv_quantidade.setValor(Valor);
					    			    //obtem quantidades lançadas para esse produto
					                    quantlancada = MainMod.getQuantidadeTotalLancada(m_ctx, inv, m_localizacaoori);
					    			    //atualiza a existencia
					                    tv_Existencia.setText(Funcoes.FDNum(linha.Existencia+quantlancada, MainMod.Config_CasaDecQuant));
									}
								}
								else {
	                				tv_quantidade.setValor(inv.Quantidade);
	                				Alert alert = new Alert(m_ctx);
	                				alert.ShowInfoAlert("Atenção!", "Não pode introduzir quantidades superiores à existência!", "OK").show();
								}
						}
						else {
							 // An inventory count accepts any value of 0 or more and marks the row
							 // as counted.
							 if (m_TipoOpcao==3) {
								inv.Inventariado=1;
						    	inv.Quantidade=Valor;
				                MainMod.ActualizaRegistoInventario(m_ctx, inv, inv.Quantidade, m_utilizador);
				                tv_quantidade.setValor(Valor);
							}
						}
                   		}});		    		
		    		
	                
	                
	                return v;
	        }

	 }	        

		//***********************************************************************************
		//***********************************************************************************
	    //carrega a tabela dos produtos
	    private class backgroundtask extends AsyncTask<String, Void, String> { 
	    
	    @Override		
	    protected void onPreExecute() {

	    	 // The dialog may already be showing, from CarregaLocalizacoesDest. Setting the
	    	 // message and calling show again just updates it.
	    	 dialog.setMessage("Aguarde por Favor");
		     dialog.show();
		     
	    	super.onPreExecute();
	    	}
			
	      
	      /**
	       * The parameters are, in order, the extra where text, the tipo flag ("S" forces a
	       * reload) and "S" to list only lines already entered rather than everything selectable.
	       * doInBackground returns the error's message, or null when the list loaded, into Resultado.
	       */
	      protected String doInBackground(String... params) {
	    	  
	        // Only the exact text "S" turns the filter to entered lines on. Any other value lists
	        // everything selectable.
	        boolean apenaslancados=(params[2].equals("S"));
	        return LoadTabela(params[0], params[1], apenaslancados);
	      }
	    
	    	/**
	    	 * Runs on the UI thread after LoadTabela, even when it failed, so the grid is rebuilt
	    	 * in both cases.
	    	 */
	    	@Override
			protected void onPostExecute(String resultado) { 			super.onPostExecute(resultado);
	
			// closing progress dialog
			dialog.dismiss();
			
			
			// Any result that is not null is an error: LoadTabela returns null only when it
			// succeeds.
			Resultado=resultado;
			if (resultado!=null) {
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("ERRO", resultado, "OK").show();
			}

			// These buttons were disabled by CarregaLocalizacoesDest. Turning them back on here
			// keeps them off until the first table load ends.
			butSelProdutos.setEnabled(true);
			butFiltros.setEnabled(true);

        	 // A new adapter is needed because LoadTabela assigned a new list to m_tabela, and the
        	 // old adapter still holds the previous one.
        	 m_adapter = new InventarioAdapter(m_ctx, m_tabela);
             m_listview.setAdapter(m_adapter);
                                    
             if ((txtProduto != null)) {		             
              //limpa o campo
              txtProduto.setText("");
              txtProduto.requestFocus();
            }
			
		}
	    	
	    	
	        /**
	         * Runs on the background thread. With tipo "S" it always builds a new table. On an
	         * exception it returns "" plus the message, so a null message becomes the text "null"
	         * and still counts as an error.
	         */
	        private String LoadTabela(String where, String tipo, boolean apenaslancados) {
	        	
	        	try {
	        	
	        	if ((tipo.equals("S")) || (txtProduto.getText().toString().trim().length()!=0)) {
		        	// The new list is in place before the query runs, so a failure partway leaves
		        	// only the rows read so far.
		        	m_tabela = new ArrayList<Inventario>();

		        	DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		        	db.open();
		        	
		        	StringBuilder sbSql=new StringBuilder();
		        	
		        	//prepara a query conforme o tipo de opcao
		        	Cursor rst = null;
		        	
		        	// Without apenaslancados it lists all selectable products at the origin. For
		        	// transfers it also requires stock plus the summed DocFor quantity to be above
		        	// zero, and applies the situation filter for the user.
		        	if (!apenaslancados) {
	                  // The where text is added as raw SQL right after the other conditions and
	                  // before " and ProdutosInventario.Localizacao=?". So it must be empty or
	                  // start with a conjunction such as "and".
	                  sbSql.append("Select ProdutosInventario.*, ProdutosInventario.NumRegisto as NregPI, Produtos.UnidadeVenda from ProdutosInventario ");
        			  sbSql.append("inner join Produtos on Produtos.Codigo=ProdutosInventario.Codigo ");
	                  sbSql.append("Where Produtos.Movimenta=1 and ProdutosInventario.NumRegisto=ProdutosInventario.NumRegisto ");
	                  if ((m_TipoOpcao==1) || (m_TipoOpcao==2)) {
		                    // For transfers a product qualifies only if its stock plus the summed
		                    // DocFor quantity is above zero. If DocFor has no rows, IfNull makes
		                    // that sum 0, and the situation filter for the user is added after it.
		                    sbSql.append(" and ProdutosInventario.existencia + IfNull((Select Sum(DocFor.Quantidade)  from DocFor ");
                            sbSql.append("Where DocFor.Produto = Produtos.Codigo),0)  > 0 " + MainMod.sqlSituacoesPesquisa(m_ctx, MainMod.Utilizador, "Produtos.Situacao"));
	                  }
	                  // The origin is bound as a parameter, not added to the SQL text.
	                  sbSql.append(where + " and ProdutosInventario.Localizacao=? Order By ProdutosInventario.Descricao ");
    				  rst = db.Database().rawQuery(sbSql.toString(), new String[] {m_localizacaoori});		        	
		        	}
		        	else
		        	{
        				//obtem a lista 
			            sbSql.append("Select ProdutosInventario.*,ProdutosInventario.NumRegisto as NregPI, Produtos.UnidadeVenda from ProdutosInventario ");
        			    sbSql.append("inner join Produtos on Produtos.Codigo=ProdutosInventario.Codigo ");
			            if ((m_TipoOpcao==1) || (m_TipoOpcao==2))
			                    sbSql.append("inner join TransferenciasLocalizacao on TransferenciasLocalizacao.NumRegistoPI=ProdutosInventario.NumRegisto and TransferenciasLocalizacao.TipoOpcao=" + m_TipoOpcao);
			            sbSql.append(" Where Produtos.Movimenta=1 and ProdutosInventario.NumRegisto=ProdutosInventario.NumRegisto ");
	                    // For option 3, only the lines already marked as counted are listed.
	                    if ((m_TipoOpcao!=1) && (m_TipoOpcao!=2) && (m_TipoOpcao==3))
	                    	sbSql.append(" and ProdutosInventario.Inventariado=1 ");
	                                  sbSql.append(where);
        				//para as transferências filtra pela localização de origem e de destino
	                    if ((m_TipoOpcao==1) || (m_TipoOpcao==2)) {
	                      // Transfer lines are filtered by origin and destination, both bound in
	                      // that order.
	                      sbSql.append(" and TransferenciasLocalizacao.LocalizacaoOri=? and TransferenciasLocalizacao.LocalizacaoDest=? ");
	                      sbSql.append("Order by ProdutosInventario.Descricao,TransferenciasLocalizacao.LocalizacaoOri ");
	                      rst = db.Database().rawQuery(sbSql.toString(), new String[] {m_localizacaoori,m_localizacaodest});
	                    }
	                    else {
		        			sbSql.append(" and ProdutosInventario.Localizacao=?  Order by ProdutosInventario.Descricao,ProdutosInventario.Localizacao  ");
	    				    rst = db.Database().rawQuery(sbSql.toString(), new String[] {m_localizacaoori});		        	                  
	                    }
	                }
		        	
		        	// Each row becomes one Inventario. Codigo, Descricao and the stock fields come
		        	// from ProdutosInventario.*, and UnidadeVenda comes from the joined Produtos.
		        	if (rst != null) {
			            if (rst.getCount()>0){
	
			                rst.moveToFirst();
							// A do-while is safe here because the count was checked to be above
							// zero and the cursor was moved to the first row.
							do {
		                			Inventario inv = new Inventario();

		                			// The record number is read through the NregPI alias that both
		                			// queries define.
		                			inv.NumRegisto = rst.getInt(rst.getColumnIndex("NregPI"));
			            		    inv.Produto = rst.getString(rst.getColumnIndex("Codigo"));
			            		    inv.ProdutoDescricao = rst.getString(rst.getColumnIndex("Descricao"));
			            		    inv.IvaTabVenda = rst.getString(rst.getColumnIndex("IvaTabVenda"));
			            		    inv.IvaTabCompra = rst.getString(rst.getColumnIndex("IvaTabCompra"));
			            		    inv.Quantidade=rst.getDouble(rst.getColumnIndex("Quantidade"));
			            		    inv.Localizacao=rst.getString(rst.getColumnIndex("Localizacao"));
			            		    inv.Ref0=rst.getString(rst.getColumnIndex("Ref0"));
			            		    inv.Ref1=rst.getString(rst.getColumnIndex("Ref1"));
			            		    inv.RefDtValidade=rst.getString(rst.getColumnIndex("RefDtValidade"));
			            		    inv.Existencia=rst.getDouble(rst.getColumnIndex("Existencia"));
			            		    inv.Inventariado=rst.getInt(rst.getColumnIndex("Inventariado"));
			            		    inv.UnidadeVenda=rst.getString(rst.getColumnIndex("UnidadeVenda"));
			            		    m_tabela.add(inv);
							} while (rst.moveToNext());
			            }                                                               
			        }
		
		            if(rst != null)
		            	rst.close();
		
		            db.close();	        		
	        	}
	        	
	        	} catch (Exception e) {
	        	e.printStackTrace();	
	            return "" + e.getMessage();
	        }
	        return null;
	        }
	        
	    	
	        
	    }    


	    //**************************************************************************
		//**************************************************************************
	    private class EliminaRecolhasGrelha extends AsyncTask<Void, String, String> { 

		    /**
		     * Shows the description of the product being zeroed while the loop runs.
		     */
		    protected void onProgressUpdate(String...values)
		    {
		        dialog.setMessage(values[0]);

		    	super.onProgressUpdate(values);
			}

	    	@Override		
	        protected void onPreExecute() {
	   	      // The dialog can't be dismissed, so the grid can't be used while the rows are being
	   	      // changed.
	   	      dialog.setCancelable(false);

	   	      dialog.setMessage("Aguarde por Favor\nEliminando Recolhas.");
			  dialog.show();

	   	      super.onPreExecute();
	    	}
			
	        /**
	         * Goes through every row in the current table. Each one gets quantity 0 and counted 0,
	         * is written back, and an empty table writes nothing. The result is always "" and is
	         * not checked.
	         */
	        protected String doInBackground(Void... params) {

	        	for(Inventario v:m_tabela) { 		        	  
	        	    
	        	  publishProgress(v.ProdutoDescricao);
	        	  
	        	  v.Quantidade=0;
	        	  v.Inventariado=0;
	        	  
	        	  MainMod.ActualizaRegistoInventario(m_ctx, v, 0, m_utilizador);	 
	        	}
	        	
	           return "";
	           
	     	}
	    	
	    	@Override
			protected void onPostExecute(String resultado) {
	
				//close the progress dialog			    	
				dialog.dismiss();
				// The rows were changed in place, so a notify is enough to redraw them with zero.
				// The adapter is not rebuilt.
				m_adapter.notifyDataSetChanged();
				super.onPostExecute(resultado);
			}
	    }
	    //***********************************************************************************
	    //***********************************************************************************
	    //***********************************************************************************
	    //carrega a lista das localizações
	    private class CarregaLocalizacoesDest extends AsyncTask<Void, Void, String> { 
	    
	    @Override		
	    protected void onPreExecute() {

	    	 // Both buttons stay disabled from here until backgroundtask's onPostExecute, which
	    	 // covers the locations load and the first table load.
	    	 dialog.setMessage("Aguarde por Favor\nCarregando Localizações.");
		     dialog.show();
	                
					 butSelProdutos.setEnabled(false);
					 butFiltros.setEnabled(false);

		     super.onPreExecute();
	    }
			
	        /**
	         * The cursor starts before the first row, so moveToNext reads every row. With
	         * locations L1 "Loja" and L2 "Armazem", the result is L1, field separator, Loja,
	         * record separator, then the same for L2. An empty table gives "".
	         */
	        protected String doInBackground(Void... params) {
	        	
	    		DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
	    		db.open();
	    		Cursor rst = db.Database().rawQuery("Select * from Localizacoes  Order By Descricao", null);

	    		String listaloc="";
	    		if (rst != null) {
		            while (rst.moveToNext()) {
		            	 listaloc=listaloc + rst.getString(rst.getColumnIndex("Codigo")) + MainMod.Esel_SepField +
			        	                     rst.getString(rst.getColumnIndex("Descricao")) + MainMod.Esel_SepReg ;
	    		   }
		 
		           rst.close();
		 
		       }
		       db.close();
		      	
	           return listaloc;
	    }
	    	
	    	/**
	    	 * The dialog is not dismissed here. backgroundtask shows it again with its own message
	    	 * and dismisses it when the table is loaded.
	    	 */
	    	@Override
			protected void onPostExecute(String listaloc) { 			
	    		super.onPostExecute(listaloc);
	
				// The initial load runs only after the locations are stored, with no extra
				// condition and limited to lines already entered.
				m_listaLocalizacoes=listaloc;
				//obtem as quantidade já contadas para cada produto
				new backgroundtask().execute("","S","S");
	    	
			}
	    }
	    	//***********************************************************************************
	    	//***********************************************************************************
	    	//***********************************************************************************
	   

}
