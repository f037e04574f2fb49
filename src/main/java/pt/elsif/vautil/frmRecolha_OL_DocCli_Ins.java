/*
 * Lets a user add or edit one line of a customer document through a remote SOAP service. On start
 * the screen downloads a settings database. Each product lookup then downloads a product database,
 * and that product's lots and locations fill a selectable list. Choosing a row sets price,
 * discounts and VAT on the form. Saving validates the form, may ask for other units or costs,
 * checks lot validity and posts the line; for a composed product it then downloads the component
 * list, lets the user deselect components and uploads the rest. Fields such as m_produto,
 * m_referencias, mDescProQuant and the loading flags are shared by the UI handlers and the chained
 * AsyncTasks, and the code relies on those tasks running in the order they start one another.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Iterator;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmRecolha_OL_DocCli_Ins extends AppBaseActivity 
{   // Palavra-passe do serviço web (a configurar)
    /**
     * Sent as the "pp" argument of the line-save call as an Integer, and of the composition upload
     * as its string form.
     */
    private static final int WS_PP = 0;

    /**
     * Customer whose Codigo goes into every service request and keys the quantity-discount rules
     * loaded with each product.
     */
    RegistoTabela_OL m_cliente;
	Utilizador m_utilizador;
	String m_vendedor;
	/**
	 * Movement type code, sent as "tipomov" or "tipo" and used to load m_tipoobj from the init
	 * database.
	 */
	String m_tipo;
	/**
	 * Set only after the initial download succeeds. LoadDadosProduto reads its AfectaStk on every
	 * row, so a product load has to come after that step.
	 */
	TipoMov m_tipoobj;
	private LotesReferenciasAdapter m_adapter;
	private ComposicaoAdapter m_adapterComposicao;
	/**
	 * Rows of the last product lookup, replaced on each LoadDadosProduto run. The click handlers
	 * keep at most one entry at Selecionado 1, and GravaLinha saves that entry.
	 */
	ArrayList<Produto_OL> m_referencias;
	ArrayList<Composicao> m_Composicao;
	ListView m_lvwComposicao;

	
	/**
	 * True from the start of the lookup download until LoadDadosProduto has filled the form. While
	 * true, ActualizaPrecoDesconto does not overwrite the price from the price-list key.
	 */
	private boolean m_isLoading = false;
    /**
     * Written on the background threads and read in the matching onPostExecute. Each service task
     * clears it when it starts. LoadDadosProduto does not, so its empty-result alert shows
     * whatever GetData_OL_RecolhaDocCli_Ins_1 left there.
     */
    String lastErrorMsg="";
    LinearLayout lo_SerialNumber;
    EditText txtSerialNumber;
    Esel eselPrecos;
    TextView lblDescProduto;
	ImageButton butMais,butMenos,butVerProduto,butGravar,butPesquisaProduto;
    EToggleButton chkLancaScanner;
    ListView m_lvwReferencias;
	TextView tv_cabRef0,tv_cabRef1,lblUnidade,lblIva,lblEmPromocao;
	Valor evalQuantidade,evalPreco,evalD1,evalD2,evalD3;
	EditText txtProduto,txtObservacoes;
    Context mctx;
    /**
     * Product returned by the last lookup: the selected row, or else the first one. It is null
     * after LimpaTudo(true) or an empty lookup, and the price, price-list and quantity handlers do
     * nothing while it is null.
     */
    Produto_OL m_produto=null;
    TextView tv_Existencia;
    /**
     * Chooses the tablet layouts for the form and for the lot rows.
     */
    boolean bigscr;
    /**
     * Line being edited, possibly null. Its Identifica is sent with both the lookup and the save.
     * In mode "A" its stored values refill the form once the lookup finishes.
     */
    LinhaProduto m_linha_altera;
    
    //Tabela de DescProQuant
    private ArrayList<CTabDescProQuant> mDescProQuant = new ArrayList<CTabDescProQuant>();
    /**
     * Result of splitting the typed code. It is set on every lookup click before the download
     * starts, and LoadDadosProduto.onPostExecute dereferences it, so every lookup has to go
     * through butVerProduto.
     */
    private CortesCodigoProduto.CortesCodigoProdutoRet mCortesCodigoProduto = null;
    
    
    /**
     * "A" means edit an existing line; "N" is checked for insert-only behaviour such as saving the
     * quick-launch setting and fetching compositions.
     */
    String m_modo = "";
    /**
     * Raised when a lookup starts and lowered when the lookup download finishes. While it is up,
     * quantity changes do not recalculate discounts.
     */
    private boolean mValidadandoPro = false;
    /**
     * Re-entry guard so the quantity handler does not run again while it is already setting
     * fields.
     */
    private boolean mEvalQuantExec = false;
    /**
     * Item layout passed to the price list's SetLista in LoadSettings.
     */
    int esel_item_layout;
    
    /**
     * Packs the extras under the keys onCreate reads back. Linha, Utilizador and Cliente travel as
     * Serializable, so their classes have to stay serializable.
     */
    public static Intent GetBaseIntent(Context ctx, String modo, LinhaProduto linha, Utilizador utilizador, String vendedor, String tipo,  RegistoTabela_OL cliente)
    {
      Intent intent = new Intent(ctx, frmRecolha_OL_DocCli_Ins.class);
      Bundle mBundle = new Bundle();
      mBundle.putString("Modo", modo);
      mBundle.putSerializable("Linha", linha);
      mBundle.putSerializable("Utilizador",utilizador);
      mBundle.putString("Vendedor", vendedor);    		
      mBundle.putString("Tipo", tipo);
      mBundle.putSerializable("Cliente", cliente);
      intent.putExtras(mBundle);
      return intent;
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {  if (requestCode == MainMod.FRMSCANNER)	
       {    try	   
	        {  if (resultCode == RESULT_OK)
		       {  String sCBarCode = data.getExtras().getString("barcode");
					txtProduto.setText(sCBarCode);
					txtProduto.requestFocus();
					butVerProduto.performClick();
		       } 
	        }
	        catch (Exception e)
		    {Log.e("Scan", e.getMessage(),e); }
       }
       else if (requestCode == MainMod.FRMPESQUISA_OL) 
       {  if (resultCode == RESULT_OK  && data != null) 
          {  Bundle extras = data.getExtras();
   	     	 if (extras != null) 
             {  //Lista de Lotes
                // Empties the lot list at once, so rows of the previous product are not shown
                // while the new one downloads.
                if (m_adapter!=null) {  if (m_referencias!=null) m_referencias.clear();
                                      m_adapter.notifyDataSetChanged();
                                     }
                RegistoTabela_OL registo = (RegistoTabela_OL) extras.getSerializable("RegistoSel");
				txtProduto.setText(registo.Codigo);
				butVerProduto.performClick();
                // A handled search result returns here without calling super.
                return;
             }
          }
       }
       // Reached for other request codes, cancelled results, or a search result with no extras.
       super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onDestroy() {
        // Pairs with the registration done in onCreate.
        unRegisterBaseActivityReceiver();
        super.onDestroy();
    }
    
    @Override
    protected void onCreate (Bundle savedInstanceState)
	{  super.onCreate(savedInstanceState);
	   mctx = this;
	   Bundle mBundle = getIntent().getExtras();    
	   // Mode and line are read first, because the title depends on the mode.
	   m_modo = mBundle.getString("Modo");
	   m_linha_altera = (LinhaProduto) mBundle.getSerializable("Linha");
	   
		if (m_modo.equals("A"))
	   setTitle("Recolha Online de Doc. Clientes (Editar)");
		else
		   setTitle("Recolha Online de Doc. Clientes (Inserir)");

       registerBaseActivityReceiver();

	   m_utilizador = (Utilizador) mBundle.getSerializable("Utilizador");
	   m_vendedor = mBundle.getString("Vendedor");
	   m_tipo = mBundle.getString("Tipo");
	   m_cliente = (RegistoTabela_OL) mBundle.getSerializable("Cliente");
	   bigscr = Funcoes.IsBigDisplay(this);
	   // Large displays get the tablet form layout.
	   if (bigscr) 
	   {  setContentView(R.layout.frmrecolha_ol_adicionar_tab); 

		   // The tablet layout passes 0 as the price list's item layout; small screens pass a
		   // custom item layout.
		   esel_item_layout = 0;
	   }
	   else 
	   { esel_item_layout = R.layout.eselcustomitem_15;

		   setContentView(R.layout.frmrecolha_ol_adicionar); 
	   }
	   lo_SerialNumber = (LinearLayout)findViewById(R.id.frmRecolha_ol_Adicionar_LOSerialNumber);
       txtSerialNumber = (EditText)findViewById(R.id.frmRecolha_ol_Adicionar_txtSerialNumber);
	   lblEmPromocao = (TextView)findViewById(R.id.frmRecolha_ol_Adicionar_lblEmPromocao);
	   m_lvwReferencias = (ListView)findViewById(R.id.frmRecolha_ol_Adicionar_lvwReferencias);
	   tv_cabRef0=(TextView)findViewById(R.id.frmRecolha_ol_Adicionar_cabRef0);
	   tv_cabRef1=(TextView)findViewById(R.id.frmRecolha_ol_Adicionar_cabRef1);

	   evalQuantidade = (Valor)findViewById(R.id.frmRecolha_ol_Adicionar_evalQuantidade);
	   evalPreco = (Valor)findViewById(R.id.frmRecolha_ol_Adicionar_evalPreco);
	   evalD1 = (Valor) findViewById(R.id.frmRecolha_ol_Adicionar_evalDesc1);
	   evalD2 = (Valor) findViewById(R.id.frmRecolha_ol_Adicionar_evalDesc2);
	   evalD3 = (Valor) findViewById(R.id.frmRecolha_ol_Adicionar_evalDesc3);
	   lblDescProduto = (TextView)findViewById( R.id.frmRecolha_ol_Adicionar_txtDescricaoProduto);
	   lblIva = (TextView)findViewById( R.id.frmRecolha_ol_Adicionar_txtIva);
	   lblUnidade = (TextView)findViewById( R.id.frmRecolha_ol_Adicionar_txtUnidade);
	   butPesquisaProduto = (ImageButton)findViewById(R.id.frmRecolha_ol_Adicionar_butPesqProd);
	   butVerProduto = (ImageButton)findViewById(R.id.frmRecolha_ol_Adicionar_butVerProduto);
	   txtProduto = (EditText)findViewById( R.id.frmRecolha_ol_Adicionar_txtProduto);
	   txtObservacoes = (EditText)findViewById( R.id.frmRecolha_ol_Adicionar_txtObservacoes);
	   butMais = (ImageButton)findViewById(R.id.frmRecolha_ol_Adicionar_butMais);
       butMenos = (ImageButton)findViewById(R.id.frmRecolha_ol_Adicionar_butMenos);

	   butGravar = (ImageButton)findViewById(R.id.frmRecolha_ol_Adicionar_butGravar);
	   chkLancaScanner = (EToggleButton )findViewById( R.id.frmRecolha_ol_Adicionar_chkLancaScanner);
	   eselPrecos = (Esel)findViewById( R.id.frmRecolha_ol_Adicionar_eselPrecos);

        
       // Save stays off until the first product load finishes. GravaLinha iterates m_referencias,
       // which is null before then.
       butGravar.setEnabled(false);
       
       int lancaRapido = Funcoes.GetSettings_Int(mctx,"chkLancaRapido");
       
       // A stored value of 1 means quick launch is on; any other value, including an unset one,
       // leaves it off.
       chkLancaScanner.setChecked((lancaRapido==1),true);
       chkLancaScanner.setOnClicouListener(
                    new EToggleButton.onClicouListener() 
                    {  
                	    public void onClicou()
                		{   
                	    	// The preference is persisted only in insert mode, so toggling while
                	    	// editing a line does not change the stored choice.
                	    	if (m_modo.equals("N"))
              		        Funcoes.SaveSetting_Int(mctx,"chkLancaRapido",((chkLancaScanner.isChecked())?1:0));
                		}
                	   }
                                          );
       // Any touch on the code field wipes the previous product and all line values, so a new code
       // starts from a clean form. Returning false lets normal touch handling such as cursor
       // placement continue.
       txtProduto.setOnTouchListener(new View.OnTouchListener()
                                      {  public boolean onTouch(View v, MotionEvent event)
                                         {  LimpaTudo(true);
                                            return false;
                                         }
                                      }
                                    ); 

       //Detectar quando se digita Enter no Produto
       txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() 
       {  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
     	  {  mValidadandoPro = true;
     		  LimpaTudo(false);
     		  // v is txtProduto itself, so this writes back the text it already holds.
     		  txtProduto.setText(v.getText());	     		  
     		  butVerProduto.performClick();
        	  txtProduto.requestFocus();

              // Returning false lets the platform's default editor action still run.
              return false;
     	  } 
       });
       
       //Pressão longa no produto vazio abre o scanner
       txtProduto.setOnLongClickListener(new View.OnLongClickListener()
       {  public boolean onLongClick(View v)
           {   if (txtProduto.getText().toString().trim().length()==0)
        	   {   Intent myIntent = frmScanner.GetBaseIntent(mctx,"Scan");
        	       startActivityForResult(myIntent, MainMod.FRMSCANNER);
        	   }
           return false;
           }	   
       });
       
       butPesquisaProduto.setOnClickListener(new View.OnClickListener()
       {
		   public void onClick(View v)
		   {  Intent myIntent = frmPesquisa_OL.GetBaseIntent(mctx,"Produtos");
   		      startActivityForResult(myIntent, MainMod.FRMPESQUISA_OL);
		   }
       }
                                  ); 
       butGravar.setOnClickListener(new View.OnClickListener()
       {  public void onClick(View v)
          {  if (evalQuantidade.hasFocus())
             { evalQuantidade.clearFocus();
               ((Activity) mctx).runOnUiThread(new Runnable() 
	             {  @Override
				     public void run()
				     {  txtObservacoes.requestFocus();
				     }
			      }
                );

               
             }  
             GravaLinha();
          }
       }
                                   );
       butVerProduto.setOnClickListener(new View.OnClickListener()
       {  public void onClick(View v)
	      {  String codigo = Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString());
             if (codigo.trim().length()==0) return; 
             if (MainMod.EMP_ZerarProduto==1)
             {  codigo = Funcoes.Zerar(codigo,15);
	            txtProduto.setText(codigo);
	          }
				String identifica = m_linha_altera != null ? m_linha_altera.Identifica : "";

				// The split check runs on the field text after any padding. When it reports a cut,
				// its product part replaces the code, and LoadDadosProduto later uses its second
				// part for quantity.
				mCortesCodigoProduto = new CortesCodigoProduto().CheckCorte(txtProduto.getText().toString());
				if (mCortesCodigoProduto.Cortou) {
					codigo = mCortesCodigoProduto.CodigoProduto;//Tratada da funçao acima
					txtProduto.setText(codigo);
				}
				mValidadandoPro = true;
				// Parameters are product, location and line identifier, in that order. Location is
				// sent empty, so the service decides which rows come back.
				new GetData_OL_RecolhaDocCli_Ins_1().execute(codigo,"", identifica);	
             
       }
      }
                                      );
       butMais.setOnClickListener(new View.OnClickListener()
       {
    	   public void onClick(View v) 
           {  double qtd = evalQuantidade.getValor()+1;
              evalQuantidade.setValor(qtd);
           }
       });
       butMenos.setOnClickListener(new View.OnClickListener()
       {
    	   public void onClick(View v) 
    	   {  double qtd;
    	      qtd =  evalQuantidade.getValor();
    	      // Subtracts 1 only from positive values. So 0 stays 0, while 0.5 becomes -0.5, which
    	      // GravaLinha then refuses as a negative quantity.
    	      if (qtd > 0)
    	      {  qtd--;
                 evalQuantidade.setValor(qtd);
    	      }
    	      else evalQuantidade.setValor(evalQuantidade.getValor());
    	   }
       });
       eselPrecos.setOnSelClickListener(new Esel.OnSelClickListener()
       {
		   public void onSelClick()
		   {  if (m_produto!=null)
		      {  if (eselPrecos.isEnabled())
		         {  String preco = eselPrecos.GetChave();
				           if (preco.equals("1"))
				           { evalPreco.setValor(m_produto.PrecoVenda1);
				           }
				           else if (preco.equals("2"))
				                {  evalPreco.setValor(m_produto.PrecoVenda2);
				                }
					            else if (preco.equals("3"))
					                 {  evalPreco.setValor(m_produto.PrecoVenda3);
					                 }
						             else if (preco.equals("4"))
						                  {  evalPreco.setValor(m_produto.PrecoVenda4);
						                  }
		         }
		      }
		   }
       }
                                  );
       m_lvwReferencias.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                              {   public void onItemClick(
                                            		 AdapterView<?> a, View v, int position, long id) 
                                                  { 
                                            	  // Clears every row's flag and then sets the tapped
                                            	  // one, so exactly one lot is selected. The form is
                                            	  // updated from that row, and with quick launch on
                                            	  // the line is saved at once.
                                            	  Iterator<Produto_OL> iter = m_referencias.iterator();
                                            	  while (iter.hasNext()) 
											      {  Produto_OL o = iter.next();
											         o.Selecionado = 0;
											      }
                                                  Produto_OL o = m_referencias.get(position);
                                                  o.Selecionado = 1; 
                                                  m_adapter.notifyDataSetChanged();
                                                  
                                                  ActualizaPrecoDesconto(m_referencias.get(position)); 
                                                  if (chkLancaScanner.isChecked())
												  butGravar.performClick();
                                                   }
                                              }
                                               );		   
  	   
       
       // Starting quantity. LimpaTudo(true) later sets it to 0, which ActualizaPrecoDesconto then
       // replaces with Settings.QuantDef.
       evalQuantidade.setValor(1);
       evalPreco.setOnValorChangedListener(new Valor.onValorChangedListener()
       {
		   public void onValorChanged(View v)
		   {
               // Only a promotion given as a value depends on the price, so only that case
               // converts it again into a first-discount percentage and zeroes the other two.
               if (m_produto != null) 
	           {  if (m_produto.DescontoPromocaoValor != 0 )
	              {  double dper = DescontoVALOR_to_PERC(m_produto, evalQuantidade.getValor(), evalPreco.getValor());
				        evalD1.setValor(dper);
				        evalD2.setValor(0d);
				        evalD3.setValor(0d);
			  }
		   }
	   }
       }
                                  );
       
       evalQuantidade.setOnValorChangedListener(new Valor.onValorChangedListener() 
       {  public void onValorChanged(View v)
		   {  evalQuantidade_ValChanged();
		  }
       }
                                               );
       //Lê valores
       new GetData_OL_RecolhaDocCli_Ins_0().execute((Void[]) null);
	}
    
    /**
     * Recomputes discounts for the current quantity. A value promotion is converted to a
     * percentage. Otherwise, unless the discount is itself in promotion, the matching quantity
     * rule supplies all three discounts. With no product loaded, nothing changes.
     */
    private void evalQuantidade_ValChanged()
	{if (mValidadandoPro == true) return;//Se estiver a fazer o lançamento a partir do código não efectuar
		if (mEvalQuantExec==true) return;//Se este evento estiver ar evaluar não deixa retornar
		mEvalQuantExec = true;

		if (m_produto != null)
		{
			//Desconto de promoção em valor
			if (m_produto.DescontoPromocaoValor != 0 )
			{
				double dper = DescontoVALOR_to_PERC(m_produto, evalQuantidade.getValor(), evalPreco.getValor());
				evalD1.setValor(dper);
				evalD2.setValor(0d);
				evalD3.setValor(0d);
			}
			//Descontos por quantidade quando o desconto não está em promoção
			else if (!m_produto.DescontoEmPromocao.equals("S"))
			{
				CTabDescProQuant mDescProQuantSel = GetDescProQuant(evalQuantidade.getValor());
				// A miss is told apart from a real rule by an empty Agrup, which relies on a newly
				// built CTabDescProQuant having an empty Agrup. On a miss the current discounts
				// are left as they are.
				if (mDescProQuantSel.Agrup.length()>0)
				{
					evalD1.setValor(mDescProQuantSel.PerDesc1);
					evalD2.setValor(mDescProQuantSel.PerDesc2);
					evalD3.setValor(mDescProQuantSel.PerDesc3);
				}
			}
		}

		mEvalQuantExec = false;

	}

    /**
     * Returns the first rule whose inclusive range holds quant, or a blank object. Rules are
     * ordered customer-first, so with a customer rule for 1 to 10 and a group rule for 5 to 20,
     * quantity 7 takes the customer rule and 15 takes the group rule.
     */
    public CTabDescProQuant GetDescProQuant(double quant)
	{CTabDescProQuant mDescProQuantSel = new CTabDescProQuant();

		for (CTabDescProQuant descproquant : mDescProQuant)
		{
			if (   descproquant.QuantIni <= quant
					&& descproquant.QuantFim >= quant)
			{return (descproquant);
			}
		}
		return (mDescProQuantSel);
	}
    
    /**
     * With limparef true it also forgets the product, its code, description and quantity; with
     * false the typed code survives for the lookup about to run. Both forms re-enable price and
     * discount fields, zero them, clear labels and serial number, and empty the lot list.
     */
    private void LimpaTudo(boolean limparef)
    {  if (limparef)
       { m_produto = null;       
         txtProduto.setText("");
           lblDescProduto.setText("");
           evalQuantidade.setValor(0d);
       }
       evalPreco.setEnabled(true);
       eselPrecos.setEnabled(true);
       evalD1.setEnabled(true);
       evalD2.setEnabled(true);
       evalD3.setEnabled(true);
       txtObservacoes.setText("");
       evalPreco.setValor(0d);
       evalD1.setValor(0d);
       evalD2.setValor(0d);
       evalD3.setValor(0d);
       lblEmPromocao.setText("");
       lblIva.setText("");
       lblUnidade.setText("");
       txtSerialNumber.setText("");
       // The serial-number section stays hidden until a product whose SAFT_SerialNumber is
       // "NoLanca" is loaded.
       lo_SerialNumber.setVisibility(View.GONE);
       
       if (m_referencias!=null) m_referencias.clear();
       if (m_adapter!=null) m_adapter.notifyDataSetChanged();

       
       return;
    } 

    /**
     * Static defaults until LoadSettings copies the first ParamGeral row in. Being static, the
     * values stay for later instances of this screen in the same process.
     */
    private static class Settings
    {  public static int AltLocalizacao = 1;
       public static int CasaDec = 2;
       public static int CasaDecPreco = 2;
       public static int CasaDecQuant = 2;
       public static String LocalizacaoDef = "";
       public static String NomeRef0 = "";
       public static String NomeRef1 = "";
       public static int ParaDesc1 = 1;
       public static int ParaDesc2 = 1;
       public static int ParaDesc3 = 1;
       public static int ParaObsLin = 1;
       public static int ParaPreco = 1;
       public static int ParaQuant = 1;
       public static double QuantDef;
       public static int ZerarProduto = 1;
    }
    
	/**
	 * Reads the parameter row from the init database on a background thread, then applies
	 * decimals, the price list and the reference headers on the UI thread. In edit mode it then
	 * starts the lookup for the line being edited.
	 */
	private class LoadSettings extends AsyncTask<Void,Void,Void>
    {
		  @Override
		  protected Void doInBackground(Void... params) 
	        {
			    DB_Transf db = new DB_Transf(mctx, MainMod.DB_Online_Init);
	        	db.open();
	        	Cursor c =null;
	        	c = db.Database().rawQuery("Select * from ParamGeral", null);	        	
			    if (c != null) {
		            // With no row, the defaults declared in Settings stay in effect.
		            if (c.moveToFirst()) {
		            	Settings.ZerarProduto = c.getInt(c.getColumnIndex("ZerarProduto"));
		            	Settings.CasaDec = c.getInt(c.getColumnIndex("CasaDec"));
		                Settings.CasaDecPreco = c.getInt(c.getColumnIndex("CasaDecPreco"));
		                Settings.CasaDecQuant = c.getInt(c.getColumnIndex("CasaDecQuant"));
		                Settings.NomeRef0 = c.getString(c.getColumnIndex("DescRef0"));
		                Settings.NomeRef1 = c.getString(c.getColumnIndex("DescRef1"));
		                Settings.QuantDef = c.getDouble(c.getColumnIndex("QuantDef"));
						// Set to 1 regardless of the database row.
						Settings.AltLocalizacao = 1;
		                Settings.ParaQuant = c.getInt(c.getColumnIndex("ParaQuant"));		                
		                Settings.ParaPreco = c.getInt(c.getColumnIndex("ParaPreco"));
		                Settings.ParaDesc1 = c.getInt(c.getColumnIndex("ParaDesc1"));
		                Settings.ParaDesc2 = c.getInt(c.getColumnIndex("ParaDesc2"));
		                Settings.ParaDesc3 = c.getInt(c.getColumnIndex("ParaDesc3"));
		                Settings.ParaObsLin = c.getInt(c.getColumnIndex("ParaObsLin"));
		            }
		            c.close();
		        }
			    db.close();
			    return null;
	        }

       @Override
       protected void onPostExecute(Void param) 
       { super.onPostExecute(param);
         // Quantity and price decimals come from the parameters; the three discounts always show 2
         // decimals.
         evalQuantidade.setNumDec(Settings.CasaDecQuant);
         evalPreco.setNumDec(Settings.CasaDecPreco);
         evalD1.setNumDec(2);
         evalD2.setNumDec(2);
         evalD3.setNumDec(2);
         // Each entry is key, field separator, label, record separator. This gives keys "1" to "4"
         // labelled PV1 to PV4, the keys the price handlers test for.
         String listaPrecos = "1"+MainMod.Esel_SepField+"PV1"+MainMod.Esel_SepReg
                             +"2"+MainMod.Esel_SepField+"PV2"+MainMod.Esel_SepReg
                             +"3"+MainMod.Esel_SepField+"PV3"+MainMod.Esel_SepReg
                             +"4"+MainMod.Esel_SepField+"PV4"+MainMod.Esel_SepReg;
         eselPrecos.SetLista(listaPrecos,MainMod.Esel_SepField, MainMod.Esel_SepReg,esel_item_layout);
         tv_cabRef0.setText(Settings.NomeRef0);
         tv_cabRef1.setText(Settings.NomeRef1); 
         // The edit lookup starts only after settings and TipoMov exist, because product loading
         // needs both.
         if (m_modo.equals("A") && m_linha_altera != null)
         { txtProduto.setText(m_linha_altera.Codigo);
           butVerProduto.performClick();
         }
       }
   }
	
    /**
     * Fills the other-units selector in the extra-data dialog from the product database, ordered
     * by description. It then preselects the product's default unit, if it has one, and re-enables
     * the layout that GravaLinha disabled during the load.
     */
    private class LoadEselOutUni extends AsyncTask<Void,Void,String>
    { Esel m_esel;
      LinearLayout m_lo;       
      String m_chave;
      public LoadEselOutUni(LinearLayout lo, Esel esel,String chave)
      {m_chave = chave;
       m_esel = esel;
       m_lo= lo;       
      }
   
      @Override
      protected void onPostExecute(String result) 
	  { m_esel.SetLista(result,MainMod.Esel_SepField, MainMod.Esel_SepReg);
	    if (m_chave.trim().length()>0)  m_esel.SetChave(m_chave);
	    m_lo.setEnabled(true);
	    super.onPostExecute(result);
	  }
      
      @Override
	  protected String doInBackground(Void... params) 
	  {  
    	  DB_Transf db = new DB_Transf(mctx, MainMod.DB_Online_Transf);
 	      db.open();
 	      StringBuilder sb = new StringBuilder();
	      Cursor c = db.Database().rawQuery(" Select Codigo,Descricao from OutUnidades order by descricao", null);
	      while (c.moveToNext()) 
	      {      sb.append(c.getString(c.getColumnIndex("Codigo")));
	             sb.append(MainMod.Esel_SepField);
	             sb.append(c.getString(c.getColumnIndex("Descricao"))); 
	             sb.append(MainMod.Esel_SepReg);
	      }
	      c.close();
	      db.close();
	      return sb.toString();
	  }            
    } 
  
	/**
	 * Reads the downloaded product database into m_referencias, marks the row to preselect, and
	 * loads the quantity-discount rules. It then applies the result to the form, or rejects a
	 * blocked product or one the customer may not take.
	 */
	private class LoadDadosProduto extends AsyncTask<Void,Void,Produto_OL>
    { 
		  /**
		   * A row counts as the edited one only when code, location, both references and the
		   * validity reference all match after trimming.
		   */
		  private boolean IsSelecionado_Altera(Produto_OL p)
		  { boolean r = true;
		    if (!p.Codigo.trim().equals(m_linha_altera.Codigo.trim())) r = false;
		    if (!p.Localizacao.trim().equals(m_linha_altera.Localizacao.trim())) r = false;
		    if (!p.Ref0.trim().equals(m_linha_altera.Ref0.trim())) r = false;
		    if (!p.Ref1.trim().equals(m_linha_altera.Ref1.trim())) r = false;
		    if (!p.RefDtValidade.trim().equals(m_linha_altera.RefDtValidade.trim())) r = false;
		    return r;
		   }
		  @Override
		    protected void onPreExecute() 
    	    {
    	    	super.onPreExecute();
    	    }
		 
		  @Override
          protected Produto_OL doInBackground(Void... params) 
          { Produto_OL p;
            p = new Produto_OL();
            // New lists are built on the background thread; the visible list gets a new adapter
            // only in onPostExecute.
            m_referencias = new ArrayList<Produto_OL>();
            mDescProQuant = new ArrayList<CTabDescProQuant>();

           	DB_Transf db = new DB_Transf(mctx, MainMod.DB_Online_Transf);
	    	db.open();

            // Rows come back ordered by validity reference, then location and references, so in
            // insert mode the row picked first is the earliest by validity reference.
            Cursor c = db.Database().rawQuery("Select * from Produto order by RefDtValidade, Localizacao, Ref0, Ref1 ", null);
            String CodProduto = "";
            if (c != null) {
            	int conta = 0;
                while (c.moveToNext()) {
                	conta++;
                	p = new Produto_OL();
                	p.Codigo = c.getString(c.getColumnIndex("Codigo"));
                	CodProduto = p.Codigo;
                	p.Descricao  = c.getString(c.getColumnIndex("Descricao"));
                	p.IvaTabVenda = c.getString(c.getColumnIndex("IvaTabVenda"));
                	p.IvaTaxaVenda = c.getDouble(c.getColumnIndex("IvaTaxaVenda"));
                	p.IvaIncluido = c.getInt(c.getColumnIndex("IvaIncluido"));
					p.TipoProduto = c.getString(c.getColumnIndex("TipoProduto"));
                	p.Localizacao  = c.getString(c.getColumnIndex("Localizacao"));
                	p.Ref0  = c.getString(c.getColumnIndex("Ref0"));
                	p.Ref1  = c.getString(c.getColumnIndex("Ref1"));
                	p.RefDtValidade = c.getString(c.getColumnIndex("RefDtValidade"));
                	p.Existencia = c.getDouble(c.getColumnIndex("Existencia"));
                	p.PrecoVenda = c.getDouble(c.getColumnIndex("PrecoVenda"));
				p.PrecoVendaSemIva = c.getDouble(c.getColumnIndex("PrecoVendaSemIva"));
                	p.PrecoVenda1 = c.getDouble(c.getColumnIndex("PrecoVenda1"));
                	p.PrecoVenda2 = c.getDouble(c.getColumnIndex("PrecoVenda2"));
                	p.PrecoVenda3 = c.getDouble(c.getColumnIndex("PrecoVenda3"));
                	p.PrecoVenda4 = c.getDouble(c.getColumnIndex("PrecoVenda4"));
                	p.PrecoEmPromocao = c.getString(c.getColumnIndex("PrecoEmPromocao"));
                	p.DescontoEmPromocao = c.getString(c.getColumnIndex("DescontoEmPromocao"));
                	p.Desconto1 = c.getDouble(c.getColumnIndex("Desconto1"));
                	p.Desconto2 = c.getDouble(c.getColumnIndex("Desconto2"));
                	p.Desconto3 = c.getDouble(c.getColumnIndex("Desconto3"));
                	p.MaxDesconto1 = c.getDouble(c.getColumnIndex("MaxDesconto1"));
                	p.MaxDesconto2 = c.getDouble(c.getColumnIndex("MaxDesconto2"));
                	p.MaxDesconto3 = c.getDouble(c.getColumnIndex("MaxDesconto3"));
                	p.UnidadeVenda = c.getString(c.getColumnIndex("UnidadeVenda"));
                	p.Vendedor = c.getString(c.getColumnIndex("Vendedor")); 
                	p.SAFT_SerialNumber = c.getString(c.getColumnIndex("SAFT_SerialNumber")); 
                	p.SAFT_SerialNumberT = c.getString(c.getColumnIndex("SAFT_SerialNumberT")); 
                	p.Movimenta  = c.getInt(c.getColumnIndex("Movimenta"));
                	// Movement types whose AfectaStk is "NA" turn off the stock check for every
                	// row, whatever the database says.
                	if (m_tipoobj.AfectaStk.equals("NA"))	
                		 p.CtrlExistencia = 0;
                	else p.CtrlExistencia  = c.getInt(c.getColumnIndex("CtrlExistencia"));
                	p.ProdutoDiversos  = c.getInt(c.getColumnIndex("ProdutoDiversos"));
                	p.ProdutoOutUni  = c.getInt(c.getColumnIndex("ProdutoOutUni"));
                	p.OutUniDefault = c.getString(c.getColumnIndex("OutUniDefault"));
                	p.ProdutoServicos  = c.getInt(c.getColumnIndex("ProdutoServicos"));
                	p.ClienteIRS  = c.getInt(c.getColumnIndex("ClienteIRS"));
                	p.ClienteIRSTaxa  = c.getDouble(c.getColumnIndex("ClienteIRSTaxa"));
                	p.PrecoCompra  = c.getDouble(c.getColumnIndex("PrecoCompra"));
                	p.PrecoCusto  = c.getDouble(c.getColumnIndex("PrecoCusto"));
                	p.DescontoPromocaoValor  = c.getDouble(c.getColumnIndex("DescontoPromocaoValor"));
                	p.ProdutoComposicao  = c.getInt(c.getColumnIndex("ProdutoComposicao"));
                	p.ProdutoPreco  = c.getInt(c.getColumnIndex("ProdutoPreco"));
                	p.InibirMensagemAviso = c.getInt(c.getColumnIndex("InibirMensagemAviso"));
                	p.Movimenta_ClienteProdutos = c.getInt(c.getColumnIndex("Movimenta_ClienteProdutos"));
                	p.CodBarras_ActivaQuant = c.getInt(c.getColumnIndex("CodBarras_ActivaQuant"));
                	p.CodBarras_Quant  = c.getDouble(c.getColumnIndex("CodBarras_Quant"));
                	// Insert mode preselects the first row. Edit mode preselects rows equal to the
                	// edited line, so if none matches, nothing is selected.
                	if (m_modo.equals("N"))
					{  if (conta==1)
					   p.Selecionado = 1; 
					}
					else
					{  if (IsSelecionado_Altera(p))
					   p.Selecionado = 1; 					   
					}
					
                	m_referencias.add(p);
                }
                c.close();
				// Uses the code of the last row read, and runs only when the cursor is not null.
				LoadDescProQuant(db,m_cliente.Codigo, CodProduto);

            }
	    	db.close();
            // Returns the first selected row, else the first row, else null. In edit mode with no
            // match the first row is returned unselected, and ActualizaPrecoDesconto then ignores
            // it.
            if (m_referencias.size() > 0){
            	for (Produto_OL produto : m_referencias) {
            		if (produto.Selecionado == 1)
            			return produto;
            	}
            	      return m_referencias.get(0);
            }   
            return null;
          }

        /**
         * Collects rules defined for this customer directly, or for its group, family or
         * sub-family, joined through Clientes. Customer rules get Ordem 0 and the rest Ordem 1, so
         * they sort first. UNION also drops identical rows.
         */
        private void LoadDescProQuant(DB_Transf db, String Cliente, String Produto)
		{
			mDescProQuant = new ArrayList<CTabDescProQuant>();

			ArrayList<String> params = new ArrayList<String>();
			// Select para saber que regras existem por cliente
			String StrSelect = "Select 0 as Ordem, TabDescProQuant.ChaveDescricao, TabDescProQuant.TipoReg, \n" +
					"TabDescProQuant.Agrup, TabDescProQuant.QuantIni, TabDescProQuant.QuantFim, \n" +
					"TabDescProQuant.PerDesc1, TabDescProQuant.PerDesc2, TabDescProQuant.PerDesc3 \n" +
					"From TabDescProQuant \n" +
					"Inner Join Clientes on Clientes.Codigo = TabDescProQuant.Agrup \n" +
					"Where TabDescProQuant.TipoReg='C' \n" +
					"and TabDescProQuant.Agrup=? \n" +
					"and TabDescProQuant.Produto=? \n";
			// Each SELECT takes customer then product, so the parameters are added in pairs in the
			// same order as the placeholders.
			params.add(Cliente);
			params.add(Produto);
			// Select para saber que regras existem agrup por grupo
			StrSelect += "UNION \n" +
					"Select 1 as Ordem, TabDescProQuant.ChaveDescricao, TabDescProQuant.TipoReg, \n" +
					"TabDescProQuant.Agrup, TabDescProQuant.QuantIni, TabDescProQuant.QuantFim, \n" +
					"TabDescProQuant.PerDesc1, TabDescProQuant.PerDesc2, TabDescProQuant.PerDesc3 \n" +
					"From TabDescProQuant \n" +
					"Inner Join Clientes on Clientes.Grupo = TabDescProQuant.Agrup \n" +
					"Where TabDescProQuant.TipoReg='G' \n" +
					"and Clientes.Codigo=? \n" +
					"and TabDescProQuant.Produto=? \n";
			params.add(Cliente);
			params.add(Produto);
			// Select para saber que regras existem agrup por familia
			StrSelect += "UNION  \n" +
					"Select 1 as Ordem, TabDescProQuant.ChaveDescricao, TabDescProQuant.TipoReg,  \n" +
					"TabDescProQuant.Agrup, TabDescProQuant.QuantIni, TabDescProQuant.QuantFim, \n" +
					"TabDescProQuant.PerDesc1, TabDescProQuant.PerDesc2, TabDescProQuant.PerDesc3  \n" +
					"From TabDescProQuant  \n" +
					"Inner Join Clientes on Clientes.Familia = TabDescProQuant.Agrup \n" +
					"Where TabDescProQuant.TipoReg='F' \n" +
					"and Clientes.Codigo=? \n" +
					"and TabDescProQuant.Produto=? \n";
			params.add(Cliente);
			params.add(Produto);
			// Select para saber que regras existem agrup por sub-familia
			StrSelect += "UNION \n" +
					"Select 1 as Ordem, TabDescProQuant.ChaveDescricao, TabDescProQuant.TipoReg, \n" +
					"TabDescProQuant.Agrup, TabDescProQuant.QuantIni, TabDescProQuant.QuantFim, \n" +
					"TabDescProQuant.PerDesc1, TabDescProQuant.PerDesc2, TabDescProQuant.PerDesc3 \n" +
					"From TabDescProQuant \n" +
					"Inner Join Clientes on Clientes.SubFamilia = TabDescProQuant.Agrup \n" +
					"Where TabDescProQuant.TipoReg='S' \n" +
					"and Clientes.Codigo=? \n" +
					"and TabDescProQuant.Produto=? \n";
			params.add(Cliente);
			params.add(Produto);
			StrSelect += "Order by Ordem,  QuantIni";

			// A query error is printed and leaves the rule list empty or partly filled, so
			// quantity discounts simply do not apply.
			try
			{
				Cursor c = db.Database().rawQuery(StrSelect, params.toArray(new String[params.size()]));
				while (c.moveToNext())
				{
					CTabDescProQuant r = new CTabDescProQuant();
					r.ChaveDescricao = c.getString(c.getColumnIndex("ChaveDescricao"));
					r.TipoReg = c.getString(c.getColumnIndex("TipoReg"));
					r.Agrup = c.getString(c.getColumnIndex("Agrup"));
					r.QuantIni = c.getDouble(c.getColumnIndex("QuantIni"));
					r.QuantFim = c.getDouble(c.getColumnIndex("QuantFim"));
					r.PerDesc1 = c.getDouble(c.getColumnIndex("PerDesc1"));
					r.PerDesc2 = c.getDouble(c.getColumnIndex("PerDesc2"));
					r.PerDesc3 = c.getDouble(c.getColumnIndex("PerDesc3"));
					mDescProQuant.add(r);
				}
				c.close();
			}
			catch (Exception e)
			{System.out.println(e.getMessage());
			}
		}

        @Override
        protected void onPostExecute(Produto_OL r) 
        {  m_produto = r;
           if (r!=null) 
           {  if(r.Movimenta == 0)
	          {  m_isLoading = false;
	    	     VibraSounds.Play_Fail(mctx);
	    	     Alert d = new Alert(mctx);
	    	     LimpaTudo(true);
	    	     d.ShowInfoAlert("Atenção", "Produto Bloqueado!", "OK").show();
	             txtProduto.requestFocus();
	    	     return;
	          }
	          // Same rejection for a product the customer may not move.
	          if (r.Movimenta_ClienteProdutos == 0)
	          {  m_isLoading = false;
	    	     VibraSounds.Play_Fail(mctx);
	    	     Alert d = new Alert(mctx);
	    	     d.ShowInfoAlert("Atenção", "Não pode movimentar este produto para este cliente!\n", "OK").show();
	    	     LimpaTudo(true);
	             txtProduto.requestFocus();
	    	     return;
	          }	          
              // Sale price first; ActualizaPrecoDesconto keeps it while m_isLoading is still true.
              evalPreco.setValor(r.PrecoVenda);
              lblDescProduto.setText(r.Descricao);
              lblUnidade.setText(r.UnidadeVenda);
			if (m_produto.SAFT_SerialNumber.equals("NoLanca")) {
				lo_SerialNumber.setVisibility(View.VISIBLE);
			}
			else {
				lo_SerialNumber.setVisibility(View.GONE);
			}
              
              // A barcode quantity applies only when both the product and the global setting
              // enable it.
              if ((r.CodBarras_ActivaQuant==1) && (MainMod.UsaQuantCodBarras==1))
              {  evalQuantidade.setValor(r.CodBarras_Quant);	    	   
              }
           }
			// This runs even when no product was found. For a cut of type "Q" the second part is
			// the quantity; for "P" it is an amount divided by the price. So 12.5 at price 2.5
			// gives quantity 5, and price 0 gives 0.
			if (mCortesCodigoProduto.Cortou)
			{
				double quant = 0;
				if (mCortesCodigoProduto.tipoCorteQ_P.equals("Q"))
					quant = mCortesCodigoProduto.Corte2;
				else if (mCortesCodigoProduto.tipoCorteQ_P.equals("P"))
					quant = ((evalPreco.getValor()==0)?0:mCortesCodigoProduto.Corte2/evalPreco.getValor());
				evalQuantidade.setValor(quant);
			}


           // An empty result shows the last service error, if any, and clears the form once the
           // alert is answered.
           if (m_referencias.size()==0){
        	   m_isLoading = false;
    	       VibraSounds.Play_Fail(mctx);
                Alert d = new Alert(mctx);
    	       d.ShowInfoAlert("Atenção", "Produto Inexistente ou sem movimento na localização selecionada!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
    	       d.setOnRetAlertListener(new Alert.RetAlertListener()
			                              {  public void RetAlert(Context ctx,int button,String msg,String Resposta,String Password)
			                                 {  LimpaTudo(true);
			       							    
			       							    txtProduto.requestFocus();
			                                 }
			                              }
			                              );
            }
           else {
        	   m_adapter = new LotesReferenciasAdapter(mctx, m_referencias);
               m_lvwReferencias.setAdapter(m_adapter); 
           }
               

	       // Edit mode first applies the selected row, then overwrites every field with the stored
	       // line, so saved values win over the product defaults.
	       if (m_modo.equals("A"))
	   	   {  if (m_linha_altera!= null)
	   	      { txtProduto.setText(m_linha_altera.Codigo);
		        ActualizaPrecoDesconto(r);
		        eselPrecos.SetChave(m_linha_altera.PVPAplicado.trim());
		        lblUnidade.setText(m_linha_altera.UnidadeVenda);
		        evalQuantidade.setValor(m_linha_altera.Quantidade);
		        evalPreco.setValor(m_linha_altera.Preco);
		        evalD1.setValor(m_linha_altera.Desconto1);
		        evalD2.setValor(m_linha_altera.Desconto2);
		        evalD3.setValor(m_linha_altera.Desconto3);
		        txtObservacoes.setText(m_linha_altera.Observacoes);
				txtSerialNumber.setText(m_linha_altera.SAFT_SerialNumber);

				txtObservacoes.requestFocus();
        	   }
	       }
	       else ActualizaPrecoDesconto(r);
    	   // m_isLoading is lowered only after ActualizaPrecoDesconto has run, so the loaded sale
    	   // price is not replaced by the price-list value.
    	   m_isLoading = false;
           MainMod.FechaTeclado(mctx,txtProduto);
           butGravar.setEnabled(true);
           // Called directly so quantity discounts apply to the loaded quantity, since setValor
           // calls above may have hit the guard.
           evalQuantidade_ValChanged();

           // Quick launch saves at once only for new lines with a single row, because several lots
           // need a user choice.
           if (!m_modo.equals("A"))
			   if (chkLancaScanner.isChecked())
				if (m_referencias.size() == 1) //Se só tem uma referência manda gravar
				{
					butGravar.performClick();
				}

           super.onPostExecute(r);
        }
    }
    
    
	/**
	 * Snapshot of the form taken by GravaLinha and filled further by the extra-data dialog. The
	 * defaults mean no other unit and no cost update unless that dialog sets them.
	 */
	private class LinhaDoc
	{ Produto_OL produto_ol;
	  double    quantidade,preco,d1,d2,d3;
	  String    localizacao,cliente,tipomov,observacoes;
	  String    eselPrecoChave;
		String    SAFT_SerialNumber;
		String    OutUniCod;
	  double    OutUniQuant,PCusto,PCompra;
	  int       ActualizaCustosPDiversos;
		public LinhaDoc()
		{  produto_ol=null;
		   quantidade = 0; 
		   preco      = 0;
		   d1 = 0;
		   d2 = 0;
		   d3 = 0;
		   localizacao=""; 
		   cliente=""; 
		   tipomov=""; 
		   observacoes="";
		   eselPrecoChave="";
			SAFT_SerialNumber = "";
			OutUniCod = "";
		   OutUniQuant = 0;
		   PCusto = 0;
		   PCompra = 0;		   		  
           ActualizaCustosPDiversos = 0; 		   
		}
	}	
	 
	/**
	 * Sends one line to the service on a background thread. On success it clears the form and, for
	 * a new composed product, starts the composition fetch; editing closes the screen.
	 */
	private class GravaLinha1 extends AsyncTask<Void,Void,Boolean>
	{
		LinhaDoc linha;

		public GravaLinha1(LinhaDoc l)
		{linha=l;
		}
		@Override
		protected void onPreExecute() 
	    {
	    	super.onPreExecute();
	    }		 
		@Override
	    protected Boolean doInBackground(Void... param) 
	    {  lastErrorMsg = "";
	        boolean retorno = true;
	    	String url = MainMod.WS_VAUtilService_ServerAddress;
			String strPvp = "D";
			// Both promotions give "T", a discount-only promotion "D", a price-only one "P", and
			// none an empty string.
			String produtoempromocao = ((linha.produto_ol.PrecoEmPromocao.equals("S") && linha.produto_ol.DescontoEmPromocao.equals("S")) ? "T" :
					(linha.produto_ol.DescontoEmPromocao.equals("S") ? "D" :
							(linha.produto_ol.PrecoEmPromocao.equals("S") ? "P" : "")));

			// The price is compared exactly with the four list prices and the first match wins, so
			// a price equal to both PrecoVenda1 and PrecoVenda2 reports "1". Any edited price that
			// matches none sends "D".
			if (linha.produto_ol.PrecoVenda1 == linha.preco) strPvp = "1";
			else if (linha.produto_ol.PrecoVenda2 == linha.preco) strPvp = "2";
			else if (linha.produto_ol.PrecoVenda3 == linha.preco) strPvp = "3";
			else if (linha.produto_ol.PrecoVenda4 == linha.preco) strPvp = "4";

	    	final String WS_VAUtilService_NAMESPACE = "http://tempuri.org/";
	        final String WS_VAUtilService_METHOD_NAME = "VAUtil_OL_RecolhaDocCli_Ins_GravaLinha";
	        final String WS_VAUtilService_SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + WS_VAUtilService_METHOD_NAME;

	        SoapObject request = new SoapObject(WS_VAUtilService_NAMESPACE,WS_VAUtilService_METHOD_NAME);
	      
            PropertyInfo propInfo = new PropertyInfo();
            propInfo.setName("pp");
            propInfo.setValue(WS_PP);
            propInfo.setType(Integer.class);
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("sqlServer");
            propInfo.setValue(MainMod.WS_VAUtilService_SQLServer);
            propInfo.setType(String.class);
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("dbName");
            propInfo.setType(String.class);
            propInfo.setValue(MainMod.WS_VAUtilService_SQLDataBase);
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("uid");
            propInfo.setType(String.class);
            propInfo.setValue(MainMod.WS_VAUtilService_SQLLogin);
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("pwd");
            propInfo.setValue(MainMod.WS_VAUtilService_SQLPassword);
            propInfo.setType(String.class);
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("sl");
            propInfo.setValue(MainMod.WS_VAUtilService_SQLServerLIC);
            propInfo.setType(String.class);
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("ul");
            propInfo.setValue(MainMod.WS_VAUtilService_SQLLoginLIC);
            propInfo.setType(String.class);
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("pl");
            propInfo.setValue(MainMod.WS_VAUtilService_SQLPasswordLIC);
            propInfo.setType(String.class);
            request.addProperty(propInfo);

			// Empty for new lines; the stored identifier for edits.
			String identifica = m_linha_altera != null ? m_linha_altera.Identifica : "";
			propInfo = new PropertyInfo();
			propInfo.setName("identifica");
			propInfo.setValue(identifica);
			propInfo.setType(String.class);
			request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("tipomov");
            propInfo.setValue(linha.tipomov);
            propInfo.setType(String.class);            
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("cliente");
            propInfo.setValue(linha.cliente);
            propInfo.setType(String.class);            
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("produto");
            propInfo.setValue(linha.produto_ol.Codigo);
            propInfo.setType(String.class);            
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("quantidade");
            propInfo.setValue(linha.quantidade);
            propInfo.setType(Double.class);         
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("preco");
            propInfo.setValue(linha.preco);
            propInfo.setType(Double.class);         
            request.addProperty(propInfo);
            
            propInfo = new PropertyInfo();
            propInfo.setName("d1");
            propInfo.setValue(linha.d1);
            propInfo.setType(Double.class);         
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("d2");
            propInfo.setValue(linha.d2);
            propInfo.setType(Double.class);         
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("d3");
            propInfo.setValue(linha.d3);
            propInfo.setType(Double.class);         
            request.addProperty(propInfo);
            
            propInfo = new PropertyInfo();
            propInfo.setName("observacoes");
            propInfo.setValue(linha.observacoes);
            propInfo.setType(String.class);        
            request.addProperty(propInfo);
            
            propInfo = new PropertyInfo();
            propInfo.setName("localizacao");
            propInfo.setValue(linha.produto_ol.Localizacao);
            propInfo.setType(String.class);
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("ref0");
            propInfo.setValue(linha.produto_ol.Ref0);
            propInfo.setType(String.class);            
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("ref1");
            propInfo.setValue(linha.produto_ol.Ref1);
            propInfo.setType(String.class);            
            request.addProperty(propInfo);


            propInfo = new PropertyInfo();
            propInfo.setName("refdtvalidade");
            propInfo.setValue(linha.produto_ol.RefDtValidade); 
            propInfo.setType(String.class);            
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("utilizador");
            propInfo.setValue(m_utilizador.Utilizador);
            propInfo.setType(String.class);            
            request.addProperty(propInfo);
            
            propInfo = new PropertyInfo();
            propInfo.setName("vendedor");
            propInfo.setValue(m_vendedor);
            propInfo.setType(String.class);            
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("tabiva");
            propInfo.setValue(linha.produto_ol.IvaTabVenda);
            propInfo.setType(String.class);            
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("taxaiva");
            propInfo.setValue(linha.produto_ol.IvaTaxaVenda);
            propInfo.setType(Double.class);            
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("ivaincluido");
            propInfo.setValue(linha.produto_ol.IvaIncluido);
            propInfo.setType(Integer.class);            
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("unidadevenda");
            propInfo.setValue(linha.produto_ol.UnidadeVenda);
            propInfo.setType(String.class);            
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("produtoservicos");
            propInfo.setValue(linha.produto_ol.ProdutoServicos);
            propInfo.setType(Integer.class);            
            request.addProperty(propInfo);
            
            propInfo = new PropertyInfo();
            propInfo.setName("produtodiversos");
            propInfo.setValue(linha.produto_ol.ProdutoDiversos);
            propInfo.setType(Integer.class);            
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("clienteirs");
            propInfo.setValue(linha.produto_ol.ClienteIRS);
            propInfo.setType(Integer.class);           
            request.addProperty(propInfo);
            
            propInfo = new PropertyInfo();
            propInfo.setName("clienteirstaxa");
            propInfo.setValue(linha.produto_ol.ClienteIRSTaxa);
            propInfo.setType(Double.class);            
            request.addProperty(propInfo);
            
            propInfo = new PropertyInfo();
            propInfo.setName("outunicod");
            propInfo.setValue(linha.OutUniCod);
            propInfo.setType(String.class);            
            request.addProperty(propInfo);
            
            propInfo = new PropertyInfo();
            propInfo.setName("outuniquant");
            propInfo.setValue(linha.OutUniQuant);
            propInfo.setType(Double.class);         
            request.addProperty(propInfo);
            
            propInfo = new PropertyInfo();
            propInfo.setName("outunicod");
            propInfo.setValue(linha.OutUniCod);
            propInfo.setType(String.class);            
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("strPvp");
            propInfo.setValue(strPvp);
            propInfo.setType(String.class);            
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("produtoempromocao");
            propInfo.setValue(produtoempromocao);
            propInfo.setType(String.class);
            request.addProperty(propInfo);
            
            propInfo = new PropertyInfo();
            propInfo.setName("pcusto");
            propInfo.setValue(linha.PCusto);
            propInfo.setType(Double.class);         
            request.addProperty(propInfo);
            
            propInfo = new PropertyInfo();
            propInfo.setName("pcompra");
            propInfo.setValue(linha.PCompra);
            propInfo.setType(Double.class);         
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("atualizacustospdiversos");
            propInfo.setValue(linha.ActualizaCustosPDiversos );
            propInfo.setType(Integer.class);            
            request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("descontopromocaovalor");
            propInfo.setValue(linha.produto_ol.DescontoPromocaoValor);
            propInfo.setType(Double.class);         
            request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("saft_serialnumber");
			propInfo.setValue(linha.SAFT_SerialNumber);
			propInfo.setType(String.class);
	    	request.addProperty(propInfo);

	    	// Keep-alive is switched off process-wide before each call.
	    	System.setProperty("http.keepAlive", "false");
	    	HttpTransportSE ht;
	       	SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	       	// Registered on the envelope so the Double properties can be written.
	       	MarshalDouble md = new  MarshalDouble();
	       	md.register(soapEnvelope);
	       	soapEnvelope.dotNet = true;
	       	soapEnvelope.setOutputSoapObject(request);
	       	// Ten-minute timeout, in milliseconds.
	       	ht = new HttpTransportSE(url,600000);
		    try
		    {  ht.call(WS_VAUtilService_SOAP_ACTION, soapEnvelope);
		        String resultado = soapEnvelope.getResponse().toString();
	    	   // A reply starting with "exp_" in any letter case is a server-side error and is
	    	   // shown to the user; any other reply counts as success.
	    	   if (resultado.toLowerCase().startsWith("exp_")) 
	    	   {  lastErrorMsg = resultado;
	    	      retorno = false;
	    	   }
	        }
	        catch (ConnectException ce)
	        {  lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
	           retorno = false;
	        }
	        catch (Exception e)
	        {  lastErrorMsg = e.getMessage();
	           retorno = false;
	        }
	        return retorno;
	    }
	    
	    @Override 
	    protected void onPostExecute(Boolean r)
	    {if (r)
	     {   LimpaTudo(true);
			 if (m_modo.equals("N"))
			 {
				if (linha.produto_ol.ProdutoComposicao != 1)
				{ Toast.makeText(mctx,"Lançamento registado com sucesso!",Toast.LENGTH_LONG).show();
				  txtProduto.requestFocus();
				}
				else new GetData_OL_RecolhaDocCli_Ins_1_Composicao(linha).execute();
			 }
			 else
			 { Toast.makeText(mctx,"Lançamento alterado com sucesso!",Toast.LENGTH_LONG).show();
			   finish();
			 }
		     super.onPostExecute(r);
	      }
	      else
	      {  VibraSounds.Play_Fail(mctx);
		     Alert d = new Alert(mctx);
	         d.ShowInfoAlert("ATENÇÃO", MainMod.FiltraMsgExcep(lastErrorMsg),"OK").show();    		  
	      }
	    }
	}

    /**
     * Asks the service for one product and writes the Base64 reply over the local product database
     * file. On success it starts LoadDadosProduto; on failure it alerts and closes the screen.
     */
    private class GetData_OL_RecolhaDocCli_Ins_1 extends AsyncTask<String,Void,Boolean>
    {
           final ProgressDialog dialog = new ProgressDialog(frmRecolha_OL_DocCli_Ins.this);
           
           @Override
           protected Boolean doInBackground(String... param)
           { String produto = param[0];
	         // An empty location is sent for every lookup started by butVerProduto.
	         String localizacao = param[1];  
	         String identifica = param[2];
             boolean resultado = false;
             lastErrorMsg="";
             String url = MainMod.WS_VAUtilService_ServerAddress;
             final String WS_VAUtilService_NAMESPACE = "http://tempuri.org/";
             final String WS_VAUtilService_METHOD_NAME = "VAUtil_OL_RecolhaDocCli_Ins_1";
             final String WS_VAUtilService_SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + WS_VAUtilService_METHOD_NAME;


	      	SoapObject request = new SoapObject(WS_VAUtilService_NAMESPACE,WS_VAUtilService_METHOD_NAME);
			    PropertyInfo propInfo = new PropertyInfo();
			    propInfo.setName("sqlServer");
			    propInfo.setValue(MainMod.WS_VAUtilService_SQLServer);
			    request.addProperty(propInfo);
			 
			    propInfo = new PropertyInfo();
			    propInfo.setName("dbName");
			    propInfo.setValue(MainMod.WS_VAUtilService_SQLDataBase);
			    request.addProperty(propInfo);
			 
			    propInfo = new PropertyInfo();
			    propInfo.setName("uid");
			    propInfo.setValue(MainMod.WS_VAUtilService_SQLLogin);
			    request.addProperty(propInfo);
			 
			    propInfo = new PropertyInfo();
			    propInfo.setName("pwd");
			    propInfo.setValue(MainMod.WS_VAUtilService_SQLPassword);
			    request.addProperty(propInfo);

			    propInfo = new PropertyInfo();
	            propInfo.setName("tipomov");
	            propInfo.setValue(m_tipo);
	            request.addProperty(propInfo);

             	propInfo = new PropertyInfo();
	            propInfo.setName("cliente");
	            propInfo.setValue(m_cliente.Codigo);
	            request.addProperty(propInfo);
			 
			    propInfo = new PropertyInfo();
	            propInfo.setName("produto");
	            propInfo.setValue(produto);
	            request.addProperty(propInfo);

			    propInfo = new PropertyInfo();
	            propInfo.setName("localizacao");
	            propInfo.setValue(localizacao);
	            request.addProperty(propInfo);
			    
             	propInfo = new PropertyInfo();
	            propInfo.setName("utilizador");
	            propInfo.setValue(m_utilizador.Utilizador);
	            request.addProperty(propInfo);

	            propInfo = new PropertyInfo();
	            propInfo.setName("vendedor_pda");
	            propInfo.setValue(m_vendedor);
	            request.addProperty(propInfo);
				 
				propInfo = new PropertyInfo();
				propInfo.setName("identifica");
				propInfo.setValue(identifica);
				request.addProperty(propInfo);


	    	System.setProperty("http.keepAlive", "false");
	    	HttpTransportSE ht;
	       	SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	       	soapEnvelope.dotNet = true;
	       	soapEnvelope.setOutputSoapObject(request);
	       	ht = new HttpTransportSE(url,600000);
		    try
		    {  ht.call(WS_VAUtilService_SOAP_ACTION, soapEnvelope);
	
		     String resposta = soapEnvelope.getResponse().toString();		     
		     if (resposta.toLowerCase().startsWith("exp_"))
		     {  lastErrorMsg = resposta;
		        return false;
		     }	     
		     byte[] dados;
		     // The decoded bytes replace the whole database file, so LoadDadosProduto reads only
		     // what this reply contained.
		     dados = Base64.decode(resposta);
		     try
		     {  File f = new File("//data/data/"+mctx.getPackageName()+"/databases/" + MainMod.DB_Online_Transf);
			    FileOutputStream fs = new FileOutputStream(f);
			    fs.write(dados);
			    fs.close();
			    return true;
			 }
		     catch (Exception e)
		     {  lastErrorMsg = e.getMessage();
		        return false;
		     }
	        }
	        catch (ConnectException ce)
	        {  lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
	           resultado = false;
	        }
	        catch (Exception e)
	        {  lastErrorMsg = e.getMessage();
	           resultado = false;
	        }
	        return resultado;
	    }
		
        @Override
		protected void onPreExecute() 
	    {  super.onPreExecute();
	       // Marks the load as running before the dialog shows.
	       m_isLoading=true;
	       dialog.setMessage("Aguarde por Favor");
		   dialog.show();
	    }        
		   
        @Override
	    protected void onPostExecute(Boolean r)
		  {  super.onPostExecute(r);
		     if (r)
		     { //SE EXISTIR PROCURA OS REGISTOS            
               // LoadDadosProduto is only started here; its work runs after this method has
               // returned.
               new LoadDadosProduto().execute((Void[]) null);
		       dialog.dismiss();
		     }
             else
             { m_isLoading=false;
               dialog.dismiss();
               VibraSounds.Play_Fail(mctx);
               Alert d = new Alert(mctx);
               d.ShowInfoAlert("ERRO","Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg),"OK").show();
               // A failed lookup closes the screen once the alert is answered.
               d.setOnRetAlertListener(new Alert.RetAlertListener()
			                          {  public void RetAlert(Context ctx,int button,String msg,String Resposta,String Password)
			                             {  finish();
			                             }
			                          }
			                          );
             }
		  // Lowered on both paths, before LoadDadosProduto has run.
		  mValidadandoPro = false;
		  }
    }
    
    /**
     * Downloads the init database for the user at screen start; success loads TipoMov and then the
     * settings, and failure closes the screen.
     */
    private class GetData_OL_RecolhaDocCli_Ins_0 extends AsyncTask<Void,Void,Boolean>
    {
           final ProgressDialog dialog = new ProgressDialog(frmRecolha_OL_DocCli_Ins.this);
           
           @Override
           protected Boolean doInBackground(Void... param)
           { boolean resultado = true;
             lastErrorMsg="";
             String url = MainMod.WS_VAUtilService_ServerAddress;
             final String WS_VAUtilService_NAMESPACE = "http://tempuri.org/";
             final String WS_VAUtilService_METHOD_NAME = "VAUtil_OL_RecolhaDocCli_Ins_0";
             final String WS_VAUtilService_SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + WS_VAUtilService_METHOD_NAME;


	      	SoapObject request = new SoapObject(WS_VAUtilService_NAMESPACE,WS_VAUtilService_METHOD_NAME);
			    PropertyInfo propInfo = new PropertyInfo();
			    propInfo.setName("sqlServer");
			    propInfo.setValue(MainMod.WS_VAUtilService_SQLServer);
			    request.addProperty(propInfo);
			 
			    propInfo = new PropertyInfo();
			    propInfo.setName("dbName");
			    propInfo.setValue(MainMod.WS_VAUtilService_SQLDataBase);
			    request.addProperty(propInfo);
			 
			    propInfo = new PropertyInfo();
			    propInfo.setName("uid");
			    propInfo.setValue(MainMod.WS_VAUtilService_SQLLogin);
			    request.addProperty(propInfo);
			 
			    propInfo = new PropertyInfo();
			    propInfo.setName("pwd");
			    propInfo.setValue(MainMod.WS_VAUtilService_SQLPassword);
			    request.addProperty(propInfo);

	            propInfo = new PropertyInfo();
	            propInfo.setName("utilizador");
	            propInfo.setValue(m_utilizador.Utilizador);
	            request.addProperty(propInfo);
			
	    	System.setProperty("http.keepAlive", "false");
	    	HttpTransportSE ht;
	       	SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	       	soapEnvelope.dotNet = true;
	       	soapEnvelope.setOutputSoapObject(request);
	       	ht = new HttpTransportSE(url,600000);
		    try
		    {  ht.call(WS_VAUtilService_SOAP_ACTION, soapEnvelope);
	
		     String resposta = soapEnvelope.getResponse().toString();		     
		     if (resposta.toLowerCase().startsWith("exp_"))
		     {  lastErrorMsg = resposta;
		        return false;
		     }
		     	     
		     byte[] dados;
		     dados = Base64.decode(resposta);
		     // A failed file write sets the result to false and keeps the error text, so the
		     // screen closes after the alert.
		     try
		     {  File f = new File("//data/data/"+mctx.getPackageName()+"/databases/" + MainMod.DB_Online_Init);
			    FileOutputStream fs = new FileOutputStream(f);
			    fs.write(dados);
			    fs.close();   
		     }
		     catch (Exception e)
		     {  lastErrorMsg = e.getMessage();
		        resultado = false;
		     }
	        }
	        catch (ConnectException ce)
	        {  lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
	           resultado = false;
	        }
	        catch (Exception e)
	        {  lastErrorMsg = e.getMessage();
	           resultado = false;
	        }
	        return resultado;
	    }
		
        @Override
		protected void onPreExecute() 
	    {  dialog.setMessage("Aguarde por Favor");
		   dialog.show();
		   super.onPreExecute();
	    }        
		   
        @Override
	    protected void onPostExecute(Boolean r)
		  {  if (r)
		     {  m_tipoobj = new TipoMov();
                m_tipoobj.LoadDB(mctx,m_tipo, MainMod.DB_Online_Init);
		         new LoadSettings().execute((Void[]) null);
		         dialog.dismiss();
		     }
             else
             {  dialog.dismiss();
                VibraSounds.Play_Fail(mctx);
                Alert d = new Alert(mctx);
                d.ShowInfoAlert("ERRO","Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg),"OK").show();
                d.setOnRetAlertListener(new Alert.RetAlertListener()
			                           {  public void RetAlert(Context ctx,int button,String msg,String Resposta,String Password)
			                              {  finish();
			                              }
			                           }
			                           );
             }
          super.onPostExecute(r);
		  }
    }
    
    /**
     * Turns a per-unit promotion value into a first-discount percentage of price times quantity,
     * adding the tax gap between the taxed total and the untaxed total. With 2 decimals, price 10,
     * quantity 1, VAT 23% not included and value 2: totals 10 and 12.3, discount 2 + 2.3 = 4.3,
     * result 43%. When VAT is included the gap is only rounding drift. Price or quantity 0 gives
     * 0.
     */
    private double DescontoVALOR_to_PERC(Produto_OL prod, double quant, double preco)
	{
		double PrecoComDesc = prod.DescontoPromocaoValor;
		double TotalSImpostos = Funcoes.Arredonda((prod.IvaIncluido ==1 ? Funcoes.Arredonda(preco/((prod.IvaTaxaVenda/100)+1),Settings.CasaDecPreco,1): preco) * quant,Settings.CasaDec,1);
		double TotalComImpostos = TotalSImpostos + Funcoes.Arredonda(TotalSImpostos * (prod.IvaTaxaVenda/100),Settings.CasaDec,1);
		double Total_s_desconto = preco*quant;
		double TotalDesc = (PrecoComDesc*quant) + (TotalComImpostos - Total_s_desconto);
		if (Total_s_desconto != 0)
			return ((TotalDesc*100)/Total_s_desconto);
		else
			return (0);
	}
    
    /**
     * Applies the selected row to the form: promotion label, price and price-list key, default
     * quantity, discounts and VAT label, then enables fields from the parameters. Rows that are
     * null or not selected are ignored.
     */
    private void ActualizaPrecoDesconto(Produto_OL p)
    {  if (p==null) return;
		if (p.Selecionado!=1) return;
       boolean precoemprom = false;
       boolean descemprom = false;
       
       if (p.PrecoEmPromocao.equals("S"))
       {
    	   lblEmPromocao.setVisibility(View.VISIBLE);
           lblEmPromocao.setText("PREÇO EM PROMOÇÃO");
           precoemprom = true;
       }
       if (p.DescontoEmPromocao.equals("S"))
       {
    	   lblEmPromocao.setVisibility(View.VISIBLE);
           lblEmPromocao.setText("DESCONTO EM PROMOÇÃO");
           descemprom = true;
       } 
       // When both promotions apply, the later text replaces the two single ones.
       if ((descemprom) && (precoemprom))
       {
    	   lblEmPromocao.setVisibility(View.VISIBLE);
    	   lblEmPromocao.setText("PREÇO e DESCONTO EM PROMOÇÃO");
       }
       if ((!descemprom) && (!precoemprom))
       {
    	   lblEmPromocao.setVisibility(View.GONE);
           lblEmPromocao.setText(""); 
       } 
       // The product's own price number preselects the list, for example 2 selects the PV2 entry.
       eselPrecos.SetChave(p.ProdutoPreco + "");
       if (p.PrecoEmPromocao.equals("S"))
       {  evalPreco.setValor(p.PrecoVenda);
    	  evalPreco.setEnabled(false);
       }
       else
       {  final String preco = eselPrecos.GetChave();
           // Outside a load, the list price for the key replaces the price; during a load the
           // price set by LoadDadosProduto stays.
           if (!m_isLoading)
           {   if (preco.equals("1")) evalPreco.setValor(p.PrecoVenda1);
               else if (preco.equals("2")) evalPreco.setValor(p.PrecoVenda2);
	               else if (preco.equals("3")) evalPreco.setValor(p.PrecoVenda3);
	                   else if (preco.equals("4")) evalPreco.setValor(p.PrecoVenda4);
	       }
    	  evalPreco.setEnabled(true);
       }       
       evalPreco.setEnabled(!precoemprom);
       eselPrecos.setEnabled(!precoemprom);
       
       evalD1.setEnabled(Settings.ParaDesc1 == 1);
       evalD2.setEnabled(Settings.ParaDesc2 == 1);
       evalD3.setEnabled(Settings.ParaDesc3 == 1);

	    // Only a zero quantity takes the default, so a barcode or cut quantity set earlier
	    // survives.
	    if (evalQuantidade.getValor()==0)   evalQuantidade.setValor(Settings.QuantDef);
       evalQuantidade.setEnabled(Settings.ParaQuant == 1);
	    
	   if (p.DescontoPromocaoValor != 0 )
	   {
		   double dper = DescontoVALOR_to_PERC(m_produto, evalQuantidade.getValor(), evalPreco.getValor());
		   evalD1.setValor(dper);
		   evalD2.setValor(0d);
		   evalD3.setValor(0d);
	   }
	   else {
           // Only zero discounts take the product defaults, so values already on the form are
           // kept.
           if (evalD1.getValor() == 0) evalD1.setValor(p.Desconto1);
           if (evalD2.getValor() == 0) evalD2.setValor(p.Desconto2);
           if (evalD3.getValor() == 0) evalD3.setValor(p.Desconto3);
       }
       
       // A row with table "X", rate 23 and VAT included shows "[X] 23.0% INCL.".
       String iva = "["+p.IvaTabVenda+"] "+p.IvaTaxaVenda+"%";
	   if (p.IvaIncluido==1) iva+= " INCL.";
	   lblIva.setText(iva);	   
	   
       // These settings decide the final state. Price and list stay editable only if ParaPreco is
       // 1 and the price is not in promotion, and each discount only if its ParaDesc is 1 and the
       // discount is not in promotion.
       butMais.setEnabled(Settings.ParaQuant == 1);
       butMenos.setEnabled(Settings.ParaQuant == 1);
       evalPreco.setEnabled(Settings.ParaPreco == 1);
       eselPrecos.setEnabled(Settings.ParaPreco == 1);
       txtObservacoes.setEnabled(Settings.ParaObsLin == 1);

       if (precoemprom)
       {
    	   evalPreco.setEnabled(false);
           eselPrecos.setEnabled(false);
       }
       
       if (descemprom)
       {
           evalD1.setEnabled(false);
           evalD2.setEnabled(false);
           evalD3.setEnabled(false);
       }       
    }
    /**
     * Builds a LinhaDoc from the selected row and the form, and stops at the first failed check
     * with an alert. A valid line then goes through the extra-data dialog or the validity prompts,
     * or is sent directly; every path that posts ends in GravaLinha1.
     */
    private void GravaLinha()
    {   Produto_OL p = null;
    	Iterator<Produto_OL> iter = m_referencias.iterator();
    	while (iter.hasNext()) 
    	{ Produto_OL o = iter.next();
    	  if (o.Selecionado==1) { p = o; break; }
		}
    	LinhaDoc l = new LinhaDoc();
    	l.produto_ol = p;
    	l.tipomov = m_tipo;
    	l.cliente = m_cliente.Codigo;
        if (p !=null) { l.localizacao = p.Localizacao; }
    	l.quantidade = evalQuantidade.getValor();
        l.preco      = evalPreco.getValor();
        l.d1 = evalD1.getValor();
        l.d2 = evalD2.getValor();
        l.d3 = evalD3.getValor();
    	l.eselPrecoChave = eselPrecos.GetChave();
    	l.observacoes = txtObservacoes.getText().toString();
		l.SAFT_SerialNumber = txtSerialNumber.getText().toString();

    	// A null product is checked only after the fields are copied, and the location is filled
    	// only when a row is selected.
    	if (l.produto_ol==null)
		    {  VibraSounds.Play_Fail(mctx);
		       Alert d = new Alert(mctx);
		       d.ShowInfoAlert("ATENÇÃO", "Não selecionou nenhum produto!", "OK").show();
		       return;
		    }
	    // The checks run in this order: negative quantity, negative price, negative or over-100
	    // discounts, then each discount against its product maximum.
	    if (l.quantidade < 0)
			{  VibraSounds.Play_Fail(mctx);
			   Alert d = new Alert(mctx);
			   d.ShowInfoAlert("ATENÇÃO", "Não pode lançar quantidades negativas!", "OK").show();
			   return;
			}
	    if (l.preco < 0) 
			{  VibraSounds.Play_Fail(mctx);
			   Alert d = new Alert(mctx);
			   d.ShowInfoAlert("ATENÇÃO", "Não pode lançar preços negativos!", "OK").show();
			   return;
			}
	    if ((l.d1 < 0) || (l.d2 < 0) || (l.d3 < 0))
			{  VibraSounds.Play_Fail(mctx);
			   Alert d = new Alert(mctx);
			   d.ShowInfoAlert("ATENÇÃO", "Não pode lançar descontos negativos!", "OK").show();
			   return;
			}
	    if ((l.d1 > 100) || (l.d2 >100) || (l.d3 > 100))
		{   VibraSounds.Play_Fail(mctx);
		   Alert d = new Alert(mctx);
		   d.ShowInfoAlert("ATENÇÃO", "Não pode lançar descontos superiores a 100%!", "OK").show();
		   return;
		}
	    if (l.d1 > l.produto_ol.MaxDesconto1)
	   	{   VibraSounds.Play_Fail(mctx);
	   		Alert d = new Alert(mctx);
	   		d.ShowInfoAlert("ATENÇÃO", "Desconto 1 superior ao permitido (" + l.produto_ol.MaxDesconto1 + "%)!", "OK").show();
	   		return;
	   	}
	    if (l.d2 > l.produto_ol.MaxDesconto2)
	   	{   VibraSounds.Play_Fail(mctx);
	   		Alert d = new Alert(mctx);
	   		d.ShowInfoAlert("ATENÇÃO", "Desconto 2 superior ao permitido (" + l.produto_ol.MaxDesconto2 + "%)!", "OK").show();
	   		return;
	   	}
	    if (l.d3 > l.produto_ol.MaxDesconto3)
	   	{   VibraSounds.Play_Fail(mctx);
	   		Alert d = new Alert(mctx);
	   		d.ShowInfoAlert("ATENÇÃO", "Desconto 3 superior ao permitido (" + l.produto_ol.MaxDesconto3 + "%)!", "OK").show();
	   		return;
	   	}
	    

	     // The stock limit applies only when the row controls stock, which LoadDadosProduto turns
	     // off for "NA" movement types.
	     if (l.produto_ol.CtrlExistencia==1)
         { if (l.quantidade > l.produto_ol.Existencia) 
		   { VibraSounds.Play_Fail(mctx);
		     Alert d = new Alert(mctx);
		     d.ShowInfoAlert("ATENÇÃO", "Não pode lançar mais do que a existência disponível!", "OK").show();
		     return;
	   	   }
         }
	     
	     // An expired lot the user may not post skips this step, so the validity check below refuses it
	     boolean expiradoRecusado = l.produto_ol.RefDtValidade.trim().length()!=0 && l.produto_ol.RefDtValidade.compareTo(Funcoes.getCurrentDateAMD())<0 && m_utilizador.NaoPermiteLanRefExpirada!=0;
	     // On this path the expiry and near-expiry prompts below are not shown, and saving happens
	     // only from the dialog's buttons.
	     if ((l.produto_ol.ProdutoDiversos == 1 || l.produto_ol.ProdutoOutUni==1) && !expiradoRecusado)
	     {Dialog d = new Dialog(mctx);
	     d.setContentView(R.layout.frmrecolha_ol_adicionar_outuni_pmcdiv_tab);
		 Esel eOutUni    = (Esel)d.findViewById( R.id.frmRecolha_ol_Adicionar_outuni_pmcdiv_eselOutUni);		   
		 Valor evalQuant = (Valor)d.findViewById( R.id.frmRecolha_ol_Adicionar_outuni_pmcdiv_evalQuantidade);
		 evalQuant.setAlertValue(false);
		 evalQuant.setNumDec(Settings.CasaDecQuant);
		 evalQuant.setValor(0d);
		 Valor evalPCusto = (Valor)d.findViewById( R.id.frmRecolha_ol_Adicionar_outuni_pmcdiv_evalPCusto);
		 evalPCusto.setNumDec(Settings.CasaDecPreco);
		 evalPCusto.setValor(l.produto_ol.PrecoCusto);
		 Valor evalPCompra = (Valor)d.findViewById( R.id.frmRecolha_ol_Adicionar_outuni_pmcdiv_evalPCompra);
		 evalPCompra.setNumDec(Settings.CasaDecPreco);
		 evalPCompra.setValor(l.produto_ol.PrecoCompra);
		 LinearLayout loPMC = (LinearLayout)d.findViewById( R.id.frmRecolha_ol_Adicionar_outuni_pmcdiv_layPMC);

		 // The cost section is shown only for miscellaneous products, and the unit section only
		 // for products with other units.
		 if (l.produto_ol.ProdutoDiversos == 0)
		 { loPMC.setVisibility(View.GONE);
	     }
		 LinearLayout loOutUni = (LinearLayout)d.findViewById( R.id.frmRecolha_ol_Adicionar_outuni_pmcdiv_layOutUni);

		 if (l.produto_ol.ProdutoOutUni == 0)
			 loOutUni.setVisibility(View.GONE);
		 LinearLayout loOutMain = (LinearLayout)d.findViewById( R.id.frmRecolha_ol_Adicionar_outuni_pmcdiv_layOutMain);
		 // Disabled until LoadEselOutUni has filled the selector.
		 loOutMain.setEnabled(false);
		 new LoadEselOutUni(loOutMain,eOutUni,l.produto_ol.OutUniDefault).execute();		
		 eOutUni.requestFocus();	     
	     ImageButton butOK   = (ImageButton)d.findViewById( R.id.frmRecolha_ol_Adicionar_outuni_pmcdiv_butContinuar);
	     ImageButton butCancel = (ImageButton)d.findViewById( R.id.frmRecolha_ol_Adicionar_outuni_pmcdiv_butCancelar);
	     butOK.setOnClickListener(new View.OnClickListener()
		 {  public void onClick(View v)
		    {  double quantidade = evalQuant.getValor();
		   	   String outuni = eOutUni.GetChave();
		   	   double pcusto  = evalPCusto.getValor();
		   	   double pcompra = evalPCompra.getValor();
		   	   // Unit and positive quantity are required only for products with other units; costs
		   	   // are taken as typed.
		   	   if (l.produto_ol.ProdutoOutUni == 1)
			    { if (outuni.trim().length()==0)
			      {  VibraSounds.Play_Fail(mctx);
			         Alert a = new Alert(mctx);
			         a.ShowInfoAlert("ATENÇÃO", "Tem que preencher as outras unidades!", "OK").show();
			         return;    		   	         
			      }
		   	     if (quantidade <= 0)
	   		     { VibraSounds.Play_Fail(mctx);
	   		       Alert a = new Alert(mctx);
	   		       a.ShowInfoAlert("ATENÇÃO", "A quantidade não pode ser igual ou inferior a Zero!", "OK").show();
	   		       return;    		   	         
	   		     }
		   	   }

		   	 l.OutUniCod   = outuni;
        	 l.OutUniQuant = quantidade;        	 
        	 l.PCusto      = pcusto;
        	 l.PCompra     = pcompra;
        	 // Confirming always sets the cost-update flag, so the service receives the typed
        	 // costs.
        	 l.ActualizaCustosPDiversos = 1;
     	     d.dismiss();

	         new GravaLinha1(l).execute();
		    }		  	  
		 }
	   	);
	     // Cancel closes the dialog. When the other-units section is shown, the line is not saved;
	     // otherwise it is sent without the cost update.
	     butCancel.setOnClickListener(new View.OnClickListener()
		 {  public void onClick(View v)
		   {  l.ActualizaCustosPDiversos = 0;
		      d.dismiss();
		      
		      if (loOutUni.getVisibility()==View.VISIBLE)
		      { return;	    			     
		      }
		      else
     	      {new GravaLinha1(l).execute();
     	      }
		   }
	     }
	    );
	    d.show();
	    return;
	   }

       // Validity references are compared as plain strings with the current date, so both have to
       // use the same fixed-width year-month-day form.
       if (l.produto_ol.RefDtValidade.trim().length()!=0)
       {  if (l.produto_ol.RefDtValidade.compareTo(Funcoes.getCurrentDateAMD())<0) //Expirou
    	   {  if (m_utilizador.NaoPermiteLanRefExpirada==0)
    	      {  Alert d = new Alert(mctx);
    	         d.Show2ButtonAlert("Atenção", "Produto fora da validade!\nContinuar?", "Sim", "Não");
    	         d.setOnRetAlertListener(new Alert.RetAlertListener() 
	      	                             {  public void RetAlert(Context ctx,int button,String msg,String Resposta,String Password) 
	  	                                    {  if (button==1) new GravaLinha1(l).execute();
	  		    	                         }
	      	                             }
	        	                         );
	    	      }
	    	      else
	    	      {  new Alert(mctx).ShowInfoAlert("Atenção:","Produto fora do prazo de validade\nNão pode continuar!","Ok");
	    	      }   
    	   }
    	   else //Ainda Não Expirou Mas ...
    	   {  Val_Msg_RET ret = Funcoes.ControloDataValidadeNumMeses(m_utilizador,l.produto_ol.Ref0, l.produto_ol.Ref1,l.produto_ol.RefDtValidade);
		      if (ret.Val==0)
		      {  Alert d = new Alert(mctx);
		         d.setOnRetAlertListener(new Alert.RetAlertListener() 
	 	                                 {  public void RetAlert(Context ctx,int button,String msg,String Resposta,String Password) 
	 		                                {  if (button==1) new GravaLinha1(l).execute();
	 		    	                             }
	 	                                 }
	   	                                );  
		         d.Show2ButtonAlert("Atenção:", ret.Msg, "Continuar", "Voltar");
		      }
		      else new GravaLinha1(l).execute();
    	   }
       }      
       else new GravaLinha1(l).execute();       
	}	
    /**
     * Shows the lots of m_referencias as rows with a radio button, using the tablet or phone row
     * layout.
     */
    public class LotesReferenciasAdapter extends BaseAdapter 
    {
        private ArrayList<Produto_OL> elements;
        private Context c;

        public LotesReferenciasAdapter(Context context, ArrayList<Produto_OL> elements) 
        { this.elements = elements;
          c = context; 
        }

        public int getCount() {  return elements.size();  }
        public Object getItem(int pos) 
        { return elements.get(pos);
        }
        public long getItemId(int pos) 
        { return pos;
        }
        
        public void Remove(int pos)
        { notifyDataSetChanged(); 
        }
        
        /**
         * Reuses convertView when given, so every field and the radio state are set on each call.
         * The row's product is stored as the radio's tag for the click handler.
         */
        public View getView(int pos, View convertView, ViewGroup parent) 
        { 
          final Produto_OL o = elements.get(pos);
          if (convertView == null) 
          { LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	  if (bigscr) convertView = inflater.inflate(R.layout.frmrecolha_ol_adicionar_row_tab, null);
        	  else convertView = inflater.inflate(R.layout.frmrecolha_ol_adicionar_row, null);
          }                        
          final RadioButton radioSelect = (RadioButton)convertView.findViewById(R.id.frmrecolhadoccli_adicionar_row_radioSelect);
          radioSelect.setTag(o);
          if (o.Selecionado==1)
		   radioSelect.setChecked(true);
          else radioSelect.setChecked(false);
          
          final TextView txtLocalizacao = (TextView)convertView.findViewById(R.id.frmrecolhadoccli_adicionar_row_Localizacao);
          final TextView txtRef0 = (TextView)convertView.findViewById(R.id.frmrecolhadoccli_adicionar_row_Ref0);
          final TextView txtRef1 = (TextView)convertView.findViewById(R.id.frmrecolhadoccli_adicionar_row_Ref1);
          final TextView txtRefDtValidade = (TextView)convertView.findViewById(R.id.frmrecolhadoccli_adicionar_row_RefDtValidade);
          final TextView txtExistencia = (TextView)convertView.findViewById(R.id.frmrecolhadoccli_adicionar_row_Existencia);

          // Same single-selection rule as the list item click: clear all, mark this row, refresh,
          // apply its price and discounts, and save at once in quick mode.
          radioSelect.setOnClickListener(new View.OnClickListener() 
          {  public void onClick(View v)
             {  RadioButton r = (RadioButton) v;
                         
                Produto_OL o = (Produto_OL) v.getTag();
                Iterator<Produto_OL> iter = m_referencias.iterator();
                while (iter.hasNext()) 
      	        { Produto_OL prod = iter.next();
      	          prod.Selecionado=0;
      	    	}
                o.Selecionado=1;
                notifyDataSetChanged();
                ActualizaPrecoDesconto(o);
                if (chkLancaScanner.isChecked())
                  butGravar.performClick();
             }
          });          
          txtLocalizacao.setText(o.Localizacao);
          txtRef0.setText(o.Ref0);
          txtRef1.setText(o.Ref1);
          txtRefDtValidade.setText(o.RefDtValidade);
          if (o.RefDtValidade.trim().length() > 0) {
        	  TextView labelRefDtValidade = (TextView)convertView.findViewById(R.id.frmrecolhadoccli_adicionar_row_LabelRefDtValidade);
        	  if (labelRefDtValidade != null) labelRefDtValidade.setVisibility(View.VISIBLE);
          }
          // Stock uses the global quantity decimals, not Settings.CasaDecQuant.
          txtExistencia.setText(Funcoes.FDNum(o.Existencia,MainMod.Config_CasaDecQuant));
          return convertView;
        }
     }


	/**
	 * After a composed product's line is saved, downloads its component list into a separate
	 * database file. Success opens LoadComposicao; failure alerts and closes the screen.
	 */
	private class GetData_OL_RecolhaDocCli_Ins_1_Composicao extends AsyncTask<Void,Void,Boolean>
	{
		final ProgressDialog dialog = new ProgressDialog(frmRecolha_OL_DocCli_Ins.this);
		LinhaDoc m_linhadoc;


		public GetData_OL_RecolhaDocCli_Ins_1_Composicao(LinhaDoc linhadoc){
			m_linhadoc=linhadoc;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			String produto = m_linhadoc.produto_ol.Codigo;
			String localizacao = m_linhadoc.localizacao;
			double quant = m_linhadoc.quantidade;
			boolean resultado = false;
			lastErrorMsg="";
			String url = MainMod.WS_VAUtilService_ServerAddress;
			final String WS_VAUtilService_NAMESPACE = "http://tempuri.org/";
			final String WS_VAUtilService_METHOD_NAME = "VAUtil_OL_RecolhaDocCli_Ins_1_Composicao";
			final String WS_VAUtilService_SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + WS_VAUtilService_METHOD_NAME;

			SoapObject request = new SoapObject(WS_VAUtilService_NAMESPACE,WS_VAUtilService_METHOD_NAME);
			PropertyInfo propInfo = new PropertyInfo();
			propInfo.setName("sqlServer");
			propInfo.setValue(MainMod.WS_VAUtilService_SQLServer);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("dbName");
			propInfo.setValue(MainMod.WS_VAUtilService_SQLDataBase);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("uid");
			propInfo.setValue(MainMod.WS_VAUtilService_SQLLogin);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("pwd");
			propInfo.setValue(MainMod.WS_VAUtilService_SQLPassword);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("utilizador");
			propInfo.setValue(m_utilizador.Utilizador);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("produto");
			propInfo.setValue(produto);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("quantidade");
			propInfo.setValue(quant);
			propInfo.setType(Double.class);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			// The line's location is sent under the name "armazem".
			propInfo.setName("armazem");
			propInfo.setValue(localizacao);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("cliente");
			propInfo.setValue(m_cliente.Codigo);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("tipo");
			propInfo.setValue(m_tipo);
			request.addProperty(propInfo);
			System.setProperty("http.keepAlive", "false");
			HttpTransportSE ht;
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			MarshalDouble md = new  MarshalDouble();
			md.register(soapEnvelope);
			soapEnvelope.dotNet = true;
			soapEnvelope.setOutputSoapObject(request);
			ht = new HttpTransportSE(url,600000);
			try
			{  ht.call(WS_VAUtilService_SOAP_ACTION, soapEnvelope);

				String resposta = soapEnvelope.getResponse().toString();
				if (resposta.toLowerCase().startsWith("exp_"))
				{  lastErrorMsg = resposta;
					return false;
				}
				byte[] dados;
				dados = Base64.decode(resposta);
				try
				{
					// Overwrites the composition database file, so LoadComposicao reads only this
					// reply.
					File f = new File("//data/data/"+mctx.getPackageName()+"/databases/" + MainMod.DB_Online_Transf_comp);
					FileOutputStream fs = new FileOutputStream(f);
					fs.write(dados);
					fs.close();

                    return true;
				}
				catch (Exception e)
				{  lastErrorMsg = e.getMessage();
					resultado = false;
				}
			}
			catch (ConnectException ce)
			{  lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				resultado = false;
			}
			catch (Exception e)
			{  lastErrorMsg = e.getMessage();
				resultado = false;
			}
			return resultado;
		}

		@Override
		protected void onPreExecute()
		{  dialog.setMessage("Aguarde por Favor");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean r)
		{  if (r)
		{  dialog.dismiss();
			new LoadComposicao(m_linhadoc).execute();
		}
		else
		{  dialog.dismiss();
			VibraSounds.Play_Fail(mctx);
			Alert d = new Alert(mctx);
			d.ShowInfoAlert("ERRO","Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg),"OK").show();
			d.setOnRetAlertListener(new Alert.RetAlertListener()
			{  public void RetAlert(Context ctx,int button,String msg,String Resposta,String Password)
			{  finish();
			}
			}
			);
		}
			super.onPostExecute(r);
		}
	}

	/**
	 * Reads every component into m_Composicao, all initially selected. It then either sends them
	 * at once or lets the user uncheck some, deleting unchecked rows from the file before the
	 * upload.
	 */
	private class LoadComposicao extends AsyncTask<Void, Void,Void>{
		LinhaDoc m_linhadoc;

		public LoadComposicao(LinhaDoc linhadoc) {m_linhadoc=linhadoc; }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... params) {
			Composicao o;
			m_Composicao = new ArrayList<Composicao>();


			DB_Transf db = new DB_Transf(mctx, MainMod.DB_Online_Transf_comp);
			db.open();

			Cursor c = db.Database().rawQuery("Select * from Composicao ", null);
			if (c != null) {
				while (c.moveToNext()) {
					o = new Composicao();
					o.Selecionado = 1;
					o.NumRegisto = c.getInt(c.getColumnIndex("NumRegisto"));
					o.Codigo = c.getString(c.getColumnIndex("Codigo"));
					o.Descricao = c.getString(c.getColumnIndex("Descricao"));
					o.Quantidade = c.getDouble(c.getColumnIndex("Quantidade"));
					o.Preco = c.getDouble(c.getColumnIndex("Preco"));
					o.Localizacao = c.getString(c.getColumnIndex("Localizacao"));
					o.Existencia = c.getDouble(c.getColumnIndex("Existencia"));
					m_Composicao.add(o);
				}
				c.close();
			}
			db.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (m_Composicao.size() > 0) {
				// With warnings suppressed no dialog is shown; every row is still selected, so the
				// delete loop removes nothing and the whole list is uploaded.
				if (m_linhadoc.produto_ol.InibirMensagemAviso == 1) {
					DB_Transf db = new DB_Transf(mctx, MainMod.DB_Online_Transf_comp);
					db.open();
					Iterator<Composicao> iter = m_Composicao.iterator();
					while (iter.hasNext()){
						Composicao o = iter.next();
						if (o.Selecionado == 0) {
							String where = "NumRegisto=?";
							String[] where_args = {o.NumRegisto + ""};
							db.Database().delete("Composicao", where, where_args);
						}
					}
					db.close();
					new EnviaComposicao(m_linhadoc).execute();
				}
				else {
					final Dialog d = new Dialog(mctx);
					d.setContentView(R.layout.frmrecolha_ol_adicionar_composicao);
					d.setTitle("Composição do Produto");
					m_lvwComposicao = (ListView) d.findViewById(R.id.frmrecolha_ol_adicionar_composicao_lvwTabela);
					m_adapterComposicao = new ComposicaoAdapter(mctx, m_Composicao);
					m_lvwComposicao.setAdapter(m_adapterComposicao);
					Button butCancelar = (Button) d.findViewById(R.id.frmrecolha_ol_adicionar_composicao_butCancelar);
					// Cancelling only closes the dialog; the saved line stays and no composition
					// is uploaded.
					butCancelar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							d.dismiss();
						}
					});
					Button butContinuar = (Button) d.findViewById(R.id.frmrecolha_ol_adicionar_composicao_butContinuar);
					// Rows are deleted by NumRegisto before the upload, because EnviaComposicao
					// sends the database file itself rather than the list.
					butContinuar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DB_Transf db = new DB_Transf(mctx, MainMod.DB_Online_Transf_comp);
							db.open();
							Iterator<Composicao> iter = m_Composicao.iterator();
							while (iter.hasNext()){
								Composicao o = iter.next();
								if (o.Selecionado == 0) {
									String where = "NumRegisto=?";
									String[] where_args = {o.NumRegisto + ""};
									db.Database().delete("Composicao", where, where_args);
								}
							}
							db.close();
							new EnviaComposicao(m_linhadoc).execute();
							d.dismiss();
						}
					});
					d.show();
				}
			}
			else {
				// No components: focus returns to the code field for the next line.
				txtProduto.requestFocus();
			}
			super.onPostExecute(aVoid);
		}
	}




	/**
	 * Lists components with a checkbox each. Ticking or unticking writes straight to the object's
	 * Selecionado, which the Continue handler then reads.
	 */
	public class ComposicaoAdapter extends BaseAdapter
	{
		private ArrayList<Composicao> elements;
		private Context c;

		public ComposicaoAdapter(Context context, ArrayList<Composicao> elements)
		{ this.elements = elements;
			c = context;
		}

		public int getCount() {  return elements.size();  }
		public Object getItem(int pos)
		{ return elements.get(pos);
		}
		public long getItemId(int pos)
		{ return pos;
		}

		public void Remove(int pos)
		{	notifyDataSetChanged();
		}

		public View getView(int pos, View convertView, ViewGroup parent)
		{
			final Composicao o = elements.get(pos);
			if (convertView == null)
			{ LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Both branches use the same row layout.
				if (bigscr) convertView = inflater.inflate(R.layout.frmrecolha_ol_adicionar_composicao_row, null);
				else convertView = inflater.inflate(R.layout.frmrecolha_ol_adicionar_composicao_row, null);
			}

			final CheckBox chkSelect = (CheckBox)convertView.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_Sel);
			if (o.Selecionado==1)
				chkSelect.setChecked(true);
			else chkSelect.setChecked(false);

			chkSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox chk = (CheckBox) v;
					if (chk.isChecked())
					{
						o.Selecionado = 1;
					}
					else {
						o.Selecionado = 0;
					}
				}
			});


			final TextView txtCodigo = (TextView)convertView.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtCodigo);
			final TextView txtQuantidade = (TextView)convertView.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtQuantidade);
			final TextView txtPreco = (TextView)convertView.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtPreco);
			final TextView txtLocalizacao = (TextView)convertView.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtLocalizacao);
			final TextView txtExistencia = (TextView)convertView.findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_txtExistencia);

			txtCodigo.setText(o.Codigo);
			txtQuantidade.setText(Funcoes.FDNum(o.Quantidade,Settings.CasaDecQuant));
			txtPreco.setText((Funcoes.FDNum(o.Preco,Settings.CasaDecPreco)));
			txtLocalizacao.setText(o.Localizacao);
			txtExistencia.setText(Funcoes.FDNum(o.Existencia,Settings.CasaDecQuant));
			return convertView;
		}
	}

	/**
	 * Uploads the whole composition database file with the line's customer, type, quantity and
	 * location. The reply text decides between success and error.
	 */
	private class EnviaComposicao extends AsyncTask<Void, Void, String>{
		LinhaDoc m_linhadoc;

		public EnviaComposicao(LinhaDoc linhadoc) {m_linhadoc=linhadoc; }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
            String url = MainMod.WS_VAUtilService_ServerAddress;
			final String WS_VAUtilService_NAMESPACE = "http://tempuri.org/";
			final String WS_VAUtilService_METHOD_NAME = "VAUtil_OL_Composicao2Srv";
			final String WS_VAUtilService_SOAP_ACTION = "http://tempuri.org/IAndroidImport/" + WS_VAUtilService_METHOD_NAME;

			SoapObject request = new SoapObject(WS_VAUtilService_NAMESPACE,WS_VAUtilService_METHOD_NAME);

			PropertyInfo propInfo = new PropertyInfo();
			propInfo.setName("pp");
			propInfo.setValue(String.valueOf(WS_PP));
			request.addProperty(propInfo);

			//Insere os dados de conexão ao servidor
			propInfo = new PropertyInfo();
			propInfo.setName("s");
			propInfo.setValue(MainMod.WS_VAUtilService_SQLServer);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("db");
			propInfo.setValue(MainMod.WS_VAUtilService_SQLDataBase);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("u");
			propInfo.setValue(MainMod.WS_VAUtilService_SQLLogin);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("p");
			propInfo.setValue(MainMod.WS_VAUtilService_SQLPassword);
			request.addProperty(propInfo);

			//Ficheiro a enviar
			byte[] data = new byte[1];
			try
			{
				File f = new File("//data/data/"+getClass().getPackage().getName()+"/databases/" + MainMod.DB_Online_Transf_comp);
				data = new byte[(int)f.length()];
				FileInputStream fi = new FileInputStream(f);
				fi.read(data);
				fi.close();
			}
			catch (Exception e) {VibraSounds.Play_Fail(mctx);
				return e.getMessage() != null ? e.getMessage() : e.toString(); // shown by onPostExecute; nothing sent
			}
			String nome_ficheiro_envio = "";
			try {
				// The temporary file is created only to get a unique name and is removed at once.
				// That name is appended to the database name so each upload has its own file name.
				File tempFile = File.createTempFile("VAUTLTrans", null);
				nome_ficheiro_envio = tempFile.getName();
				tempFile.delete();
			} catch (IOException e1) {e1.printStackTrace();}

			propInfo = new PropertyInfo();
			propInfo.setName("db_filename");
			propInfo.setValue(MainMod.DB_Online_Transf_comp +"_" +nome_ficheiro_envio);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("db_data");
			propInfo.setValue(data);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("utilizador");
			propInfo.setValue(m_utilizador.Utilizador);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("vendedor");
			propInfo.setValue(m_vendedor);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("tipo");
			propInfo.setValue(m_tipo);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("cliente");
			propInfo.setValue(m_cliente.Codigo);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("quantidade");
			propInfo.setValue(m_linhadoc.quantidade);
			propInfo.setType(Double.class);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("localizacao");
			propInfo.setValue(m_linhadoc.localizacao);
			request.addProperty(propInfo);

            propInfo = new PropertyInfo();
            propInfo.setName("clienteirs");
            propInfo.setType(Integer.class);
            propInfo.setValue(m_linhadoc.produto_ol.ClienteIRS);
            request.addProperty(propInfo);


			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			MarshalDouble md = new  MarshalDouble();
			md.register(soapEnvelope);
			soapEnvelope.dotNet = true;
			soapEnvelope.setOutputSoapObject(request);
			HttpTransportSE ht;
			// No practical timeout, since the upload can be large.
			ht = new HttpTransportSE(url,Integer.MAX_VALUE);
			String result;
			try
			{
				// Registered so the byte[] property is written as Base64.
				MarshalBase64 marshal = new MarshalBase64();
				marshal.register(soapEnvelope);
				ht.call(WS_VAUtilService_SOAP_ACTION, soapEnvelope);
				result = soapEnvelope.getResponse().toString();
			}
			catch (Exception e){result = e.getMessage() != null ? e.getMessage() : e.toString();}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Any reply longer than five characters after trimming counts as an error message, so
			// a two-character reply is success and a six-character one is shown as an alert.
			if (result.trim().length()>5)
			{
				VibraSounds.Play_Fail(mctx);

				Alert d = new Alert(mctx);
				d.ShowInfoAlert("Atenção!",MainMod.FiltraMsgExcep(result),"OK").show();
			}
			else
			{	Toast.makeText(mctx, "Composição registada com sucesso!", Toast.LENGTH_SHORT).show();
				txtProduto.requestFocus();
			}
			super.onPostExecute(result);
		}
	}




}
