/*
 * Shows one product's details: sale prices with or without VAT and extra taxes, optional cost
 * prices, stock per location and, for products with ControloRef equal to 1, stock per reference
 * within the chosen location. In online mode an ImportaTabelas task first fills the transfer
 * database for the product, and only its finish listener starts the product and location loaders
 * that read that database. In offline mode the offline variants of those loaders read the company
 * database directly. The location loader selects the first location and starts the reference
 * loader, and a tap on another location reloads the references. The loaders share the activity's
 * fields: m_produto is filled in the background, the lists are swapped on the main thread, and
 * both adapters read the current lists on each call.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmDadosProdutos extends Activity {

	/**
	 * True on a large display, where onCreate uses the tabbed layout; the row adapters test it
	 * again when inflating rows.
	 */
	private boolean bigscr;

	/**
	 * The activity itself, set first in onCreate and used as the context for databases, dialogs
	 * and settings.
	 */
	Context mctx;
	ImageView imgImagem;
    private ListView m_lvwLocalizacoes;
    private ListView m_lvwRef;
    private TextView m_tvReferenciasHead;
    private TextView m_tvUnidadeVenda;
    /**
     * Location whose references are shown; set to the first loaded location, changed by a tap, and
     * kept across recreation.
     */
    private Localizacao m_locsel;
    /**
     * Product passed in the intent; the product loaders overwrite its prices, VAT, costs, photo
     * and texts in place, so ShowPrecosVenda and the image dialog read whatever was loaded last.
     */
    private Produto m_produto;
    private TextView m_tvObserva;
    private TextView m_tvProdutoIva;
    private TextView m_tvDescricaoProduto;
    private TextView m_tvDescricaoAgeMarProduto;
	private TextView m_tvNomeRef0;
	private TextView m_tvNomeRef1;
	private TextView m_tvPreco1;
	private TextView m_tvPreco2;
	private TextView m_tvPreco3;
	private TextView m_tvPreco4;

	private LinearLayout m_loReferencias;
	private LinearLayout m_loDescricaoAgeMar;
    
	private CheckBox chkIva;
	private CheckBox chkImpostos;
	
    /**
     * Locations shown in the list; replaced as a whole by the location loaders or by the saved
     * state, never edited item by item, and read directly by LocalizacoesAdapter.
     */
    private ArrayList<Localizacao> mrecs_localizacoes = new ArrayList<Localizacao>();
    /**
     * References shown for m_locsel; like the location list it is only ever replaced as a whole,
     * by the reference loaders or by the saved state.
     */
    private ArrayList<Referencias> mrecs_ref = new ArrayList<Referencias>();
    private LocalizacoesAdapter m_localizacoes_adapter;
    private ReferenciasAdapter m_ref_adapter;
    
    /**
     * Import started in online mode and kept so onDestroy can cancel it; it stays null in offline
     * mode and after a recreation from saved locations.
     */
    private ImportaTabelas mimportatab;
    // The loaders' progress dialog last shown, dismissed in onDestroy if still up.
    private ProgressDialog m_pgdial;
    /**
     * Chosen by the caller through GetBaseIntent; it selects the company database, or the import
     * plus the transfer database, for product, tax, location and reference data.
     */
    private boolean m_offline=false;

	private LinearLayout mloDadosProdutoCustos;
	private TextView mtvUltPrecoCompra;
	private TextView mtvUltPrecoCusto;
	private TextView mtvPrecoMedioCusto;
	
    /**
     * 1 when the user's UtilConfGeral row grants cost access; CheckAcessoCustos resets it to 0
     * before querying, so a user with no row sees no costs.
     */
    private int mAcessoCustos=0;

    /**
     * Packs the product as a Serializable under produto and the mode under offline, the two keys
     * onCreate reads back.
     */
    public static Intent GetBaseIntent(Context ctx,Produto produto,boolean offline){
    	Intent it= new Intent(ctx,frmDadosProdutos.class);
        Bundle b = new Bundle();
        b.putSerializable("produto", produto);
        b.putBoolean("offline", offline);
        it.putExtras(b);
    	return it;
    }

    
    
    @Override
    protected void onDestroy() {
    	// Both checkbox states are stored as ints and read back by onCreate, so the next product
    	// opened keeps the same VAT and taxes choices.
    	Funcoes.SaveSetting_Int(mctx, "chkImpostos", Funcoes.BoolToInt(chkImpostos.isChecked()));
    	Funcoes.SaveSetting_Int(mctx, "chkIva", Funcoes.BoolToInt(chkIva.isChecked()));
    	// A loader still running when the window goes leaves its dialog to this point: dismissing
    	// it later, on a destroyed window, would fail. An unfinished import is stopped.
    	if (m_pgdial!=null)
    		m_pgdial.dismiss();
    	if (mimportatab!=null)
    		mimportatab.cancel(true);
    	
    	super.onDestroy();
    }
    
	/**
	 * Builds the screen for the product in the intent and starts the loading that matches the mode
	 * and whether saved state exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mctx=this;
		
		setTitle("Consulta de Produtos");
		
		// The layout is set before any view lookup below, and every id looked up is searched in
		// whichever layout was chosen here.
		bigscr=Funcoes.IsBigDisplay((Activity)mctx);
		
		if (bigscr)
			setContentView(R.layout.frmdadosproduto_tab);
		else
			setContentView(R.layout.frmdadosproduto);
		
		// getExtras() is used without a null check, so the intent has to carry the extras
		// GetBaseIntent puts in.
		Bundle extras = getIntent().getExtras();
    	m_produto = (Produto) extras.getSerializable("produto");
        m_offline = extras.getBoolean("offline");
        
        imgImagem=(ImageView)findViewById(R.id.frmdadosprodutos_imgImagem);
    	// Tapping the thumbnail opens a dialog sized by void_SizeDialog_Perc with 0.9 for both
    	// dimensions, showing whatever bitmap the product loaders last decoded into fotobm.
    	imgImagem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
			
				final Dialog dlg=new Dialog(mctx);
				dlg.setTitle(m_produto.Codigo+" - "+m_produto.Descricao);
	    		dlg.setContentView(R.layout.frmdadosprodutos_imagem);
	    		Funcoes.void_SizeDialog_Perc(mctx, dlg, 0.9f, 0.9f);
	    		
	    		ImageView imgFoto=(ImageView) dlg.findViewById(R.id.frmdadosprodutos_imagem_imgFoto);

	    		try{
			    	Drawable d = new BitmapDrawable(getResources(),m_produto.fotobm);
			    	// A drawable is set only when both sizes are positive, so a drawable without a
			    	// usable bitmap leaves the dialog's image view as the layout defines it.
			    	if (d.getIntrinsicHeight()>0 & d.getIntrinsicWidth()>0)
			    		imgFoto.setImageDrawable(d);
	    		}catch(Exception exc){
	    			exc.printStackTrace();
	    		}

	    		EButton btFechar=(EButton)dlg.findViewById(R.id.frmdadosprodutos_imagem_butFechar);
	    		btFechar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete2_64, 0, 0, 0);
	            btFechar.setTextSize(25);
	    		
	    		btFechar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
	    		dlg.show();
			}
		});

		chkIva=(CheckBox) findViewById(R.id.frmdadosprodutos_chkIVA);
		chkImpostos=(CheckBox) findViewById(R.id.frmdadosprodutos_chkImpostos);
		
		
		chkIva.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx, "chkIva")));
		chkImpostos.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx, "chkImpostos")));
		
		m_tvObserva=(TextView) findViewById(R.id.frmdadosprodutos_txtObservacoes);
		
		m_tvNomeRef0=(TextView) findViewById(R.id.frmdadosprodutos_Ref0Cab);
		m_tvNomeRef1=(TextView) findViewById(R.id.frmdadosprodutos_Ref1Cab);
    	
		m_tvDescricaoProduto=(TextView) findViewById(R.id.frmdadosprodutos_DescricaoProduto);
		m_tvDescricaoAgeMarProduto=(TextView) findViewById(R.id.frmdadosprodutos_DescricaoAgeMar);
		
		m_tvProdutoIva=(TextView) findViewById(R.id.frmdadosprodutos_IvaIncluido);
        m_tvReferenciasHead=(TextView) findViewById(R.id.frmdadosprodutos_ReferenciasHead);
        
        m_loReferencias=(LinearLayout) findViewById(R.id.frmdadosprodutos_ReferenciasLO);
        m_loDescricaoAgeMar=(LinearLayout) findViewById(R.id.frmdadosprodutos_lo_DescricaoAgeMar);

		m_tvPreco1=(TextView) findViewById(R.id.frmdadosprodutos_Preco1);
		m_tvPreco2=(TextView) findViewById(R.id.frmdadosprodutos_Preco2);
		m_tvPreco3=(TextView) findViewById(R.id.frmdadosprodutos_Preco3);
		m_tvPreco4=(TextView) findViewById(R.id.frmdadosprodutos_Preco4);

		m_tvUnidadeVenda=(TextView) findViewById(R.id.frmdadosprodutos_UnidadeVenda);
		
		mloDadosProdutoCustos=(LinearLayout) findViewById(R.id.loDadosProdutoCustos);

		mtvUltPrecoCompra=(TextView) findViewById(R.id.tvUPCompra);
		mtvUltPrecoCusto=(TextView) findViewById(R.id.tvUPCusto);
		mtvPrecoMedioCusto=(TextView) findViewById(R.id.tvPrecoMedioCusto);
	
        // Either checkbox only recomputes the displayed prices from m_produto and does not reload
        // the product. Before a product loader finishes, this shows the prices carried by the
        // intent's product, and costs stay hidden because mAcessoCustos is still 0.
        chkIva.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowPrecosVenda();
	        }
		});
        
        chkImpostos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowPrecosVenda();
	        }
		});
        
        
        m_lvwLocalizacoes=(ListView) findViewById(R.id.frmdadosproduto_lvwlocalizacoes);
        // A tap changes the selected location and, for reference-controlled products, reloads its
        // references from the database that matches the mode; for other products only m_locsel
        // changes.
        m_lvwLocalizacoes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listview, View local, int position, long id) {
				m_locsel=mrecs_localizacoes.get(position);
		        if (m_produto.ControloRef ==1){
		        	m_tvReferenciasHead.setText("Referências - "+
		        				"Localização:"+m_locsel.Codigo);
		        	if (m_offline)
		        		new LoadReferencias_Offline().execute(new String[]{m_locsel.Codigo});
		        	else
		        		new LoadReferencias().execute(new String[]{m_locsel.Codigo});
		        }
			}
		});
        
        m_lvwRef=(ListView) findViewById(R.id.frmdadosproduto_lvwreferencias);
        
        // The reference header and list are visible only for ControloRef 1, the same test the
        // loaders use before starting any reference load.
        if (m_produto.ControloRef ==1){
        	m_tvReferenciasHead.setVisibility(View.VISIBLE);
        	m_loReferencias.setVisibility(View.VISIBLE);
        }else{
        	m_tvReferenciasHead.setVisibility(View.GONE);
        	m_loReferencias.setVisibility(View.GONE);
        }
        
        m_tvNomeRef0.setText(MainMod.EMP_NomeRef0);
        m_tvNomeRef1.setText(MainMod.EMP_NomeRef1);
        
        
        // After a recreation with the locations loaded, locations and references come from the
        // saved state instead of being queried again. Because of that, the "no stock" alert from
        // the location loaders does not fire again. A recreation before the locations were loaded
        // saved no list, so it starts over as a fresh start.
        if (savedInstanceState != null && savedInstanceState.containsKey("mrecs_loc"))
        {
        	if (savedInstanceState.containsKey("locsel")==true){
        		m_locsel=(Localizacao) savedInstanceState.getSerializable("locsel");
        		m_tvReferenciasHead.setText("Referencias - "+
        							"Localização:"+m_locsel.Codigo);
        	}
        	// In this branch the product is reloaded each time; in online mode this reads the
        	// transfer database left by the earlier import, and no new import is started.
        	if (m_offline)
        		new LoadProduto_OffLine().execute(new String[] { });
        	else
        		new LoadProduto().execute(new String[] { });
        	// A reference list that was empty when saved has no key, so it stays as the empty
        	// initial list and is not requeried.
        	if (savedInstanceState.containsKey("mrecs_loc")==true){
        		// The restored list gets a fresh adapter; the saved selection only renames the
        		// header and does not start a reference load.
        		mrecs_localizacoes=(ArrayList<Localizacao>) savedInstanceState.getSerializable("mrecs_loc");
        		if (mrecs_localizacoes!=null){
        			m_localizacoes_adapter=new LocalizacoesAdapter();
        			m_lvwLocalizacoes.setAdapter(m_localizacoes_adapter);
            		MainMod.setListViewHeightBasedOnChildren(m_lvwLocalizacoes);
        		}
        	}
        	if (savedInstanceState.containsKey("mrecs_ref")==true){
        		mrecs_ref=(ArrayList<Referencias>) savedInstanceState.getSerializable("mrecs_ref");
        		if (mrecs_ref!=null){
        			m_ref_adapter=new ReferenciasAdapter();
        			m_lvwRef.setAdapter(m_ref_adapter);
            		MainMod.setListViewHeightBasedOnChildren(m_lvwRef);
        		}
        	}
        }else{
        	// Offline, the product and its locations load straight from the company database, with
        	// no import step.
        	if (m_offline){
        		new LoadProduto_OffLine().execute(new String[] { });
        		new LoadLocalizacoes_OffLine().execute(new String[] { });
        	}else{
	        	// Online, the import has to finish before either loader runs, because both read
	        	// tables that ImportaTabelas writes to the transfer database; that is why they are
	        	// started from its finish listener and not here.
	        	mimportatab=new ImportaTabelas();
	        	mimportatab.Ctx=mctx;
	        	mimportatab.Produto=m_produto.Codigo;
	    		mimportatab.setOnImportaFinishedListener(new ImportaTabelas.ImportaFinishedListener() {
					@Override
					public void onImportaFinished(boolean success,String errMsg) {
			    		// A failed import leaves the transfer database with an earlier product's
			    		// tables, so the error is shown and the screen closes once it is answered.
			    		if (!success) {
			    			VibraSounds.Play_Fail(mctx);
			    			Alert alerta = new Alert(mctx);
			    			alerta.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n"
			    					+ MainMod.FiltraMsgExcep(errMsg), "OK").show();
			    			alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
			    				@Override
			    				public void RetAlert(Context ctx, int button, String title,String msg, String btnText) {
			    					finish();
			    				}
			    			});
			    			return;
			    		}
			    		// The description is shown as soon as the import ends; LoadProduto sets it
			    		// again together with the prices.
			    		m_tvDescricaoProduto.setText(m_produto.Codigo+"-"+m_produto.Descricao);
						new LoadProduto().execute(new String[] { });
						new LoadLocalizacoes().execute(new String[] { });
					}
				});
	    		mimportatab.execute();
        	}
        }

	}

	/**
	 * Stores the loaded lists and the selection so onCreate can rebuild the screen without
	 * querying the locations again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Empty lists are not stored. onCreate then loads the locations again, or keeps the empty
		// reference list.
		if (mrecs_localizacoes.size() != 0) {
			outState.putSerializable("mrecs_loc", mrecs_localizacoes);
		}
		if (mrecs_ref.size() != 0) {
			outState.putSerializable("mrecs_ref", mrecs_ref);
		}
		// The selected location is kept so the restored reference header can name it.
		if (m_locsel!=null){
			outState.putSerializable("locsel", m_locsel);
		}
		outState.putSerializable("Produto",m_produto);
	}
	
	/**
	 * Reads the current user's AcessoCustos flag from the company database into mAcessoCustos.
	 * Errors are printed and leave the flag as it stood. It runs inside the product loaders'
	 * background work, so the flag is set before their onPostExecute calls ShowPrecosVenda.
	 */
	private void CheckAcessoCustos(){
		Cursor c; 
		DB_Empresa dbempresa;

		dbempresa=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
		try{
			dbempresa.open();
			mAcessoCustos=0;
			c = dbempresa.Database().rawQuery("Select AcessoCustos from UtilConfGeral Where Utilizador=?", new String[] { MainMod.Utilizador});
			if (c.moveToNext()) {
				mAcessoCustos = c.getInt(c.getColumnIndex("AcessoCustos"));
			}
			c.close();
		}catch(Exception exc){
			System.out.println(exc.getMessage());
		}finally{
			if (dbempresa.Database().isOpen())
				dbempresa.close();
		}
	}
	
	/**
	 * Recomputes the four sale prices from m_produto for display. It first adds or removes VAT to
	 * match chkIva, rounding to Config_CasaDecPreco decimals, then adds the extra taxes for each
	 * price level when chkImpostos is set. Example with 2 price decimals: Preco1 10, TaxaIva 23,
	 * IvaIncluido 0 and chkIva checked give 10 × 1.23 = 12.3; with IvaIncluido 1 and chkIva clear,
	 * 12.3 / 1.23 gives 10. A price whose stored VAT state already matches the checkbox is kept as
	 * stored.
	 */
	void ShowPrecosVenda(){
		double lpreco1=m_produto.Preco1;
		double lpreco2=m_produto.Preco2;
		double lpreco3=m_produto.Preco3;
		double lpreco4=m_produto.Preco4;
		
		//Acrescenta ou retira o IVA conforme a opção escolhida
		if (chkIva.isChecked()){
			if (m_produto.IvaIncluido==0){
				lpreco1=Funcoes.Arredonda(lpreco1 * (1+(m_produto.TaxaIva/100)), MainMod.Config_CasaDecPreco);
				lpreco2=Funcoes.Arredonda(lpreco2 * (1+(m_produto.TaxaIva/100)), MainMod.Config_CasaDecPreco);
				lpreco3=Funcoes.Arredonda(lpreco3 * (1+(m_produto.TaxaIva/100)), MainMod.Config_CasaDecPreco);
				lpreco4=Funcoes.Arredonda(lpreco4 * (1+(m_produto.TaxaIva/100)), MainMod.Config_CasaDecPreco);
			}
		}else{
			if (m_produto.IvaIncluido==1){
				lpreco1=Funcoes.Arredonda(lpreco1 / (1+(m_produto.TaxaIva/100)), MainMod.Config_CasaDecPreco);
				lpreco2=Funcoes.Arredonda(lpreco2 / (1+(m_produto.TaxaIva/100)), MainMod.Config_CasaDecPreco);
				lpreco3=Funcoes.Arredonda(lpreco3 / (1+(m_produto.TaxaIva/100)), MainMod.Config_CasaDecPreco);
				lpreco4=Funcoes.Arredonda(lpreco4 / (1+(m_produto.TaxaIva/100)), MainMod.Config_CasaDecPreco);
			}
		}
		// The tax amount is added after rounding and is not rounded itself, so FDNum's formatting
		// is the last rounding the shown value gets. Passing the VAT choice makes taxes that carry
		// VAT follow the checkbox too. Each call opens the database and runs the query again, four
		// times per refresh.
		if (chkImpostos.isChecked()){
			lpreco1+=ValorImpostos(m_produto,chkIva.isChecked(),1);
			lpreco2+=ValorImpostos(m_produto,chkIva.isChecked(),2);
			lpreco3+=ValorImpostos(m_produto,chkIva.isChecked(),3);
			lpreco4+=ValorImpostos(m_produto,chkIva.isChecked(),4);
		}
		
		m_tvPreco1.setText(Funcoes.FDNum(lpreco1,MainMod.Config_CasaDecPreco) + "€");
		m_tvPreco2.setText(Funcoes.FDNum(lpreco2,MainMod.Config_CasaDecPreco) + "€");
		m_tvPreco3.setText(Funcoes.FDNum(lpreco3,MainMod.Config_CasaDecPreco) + "€");
		m_tvPreco4.setText(Funcoes.FDNum(lpreco4,MainMod.Config_CasaDecPreco) + "€");
		
		// Cost prices are shown only when CheckAcessoCustos found AcessoCustos equal to 1, and
		// they are shown as stored, with no VAT or tax adjustment.
		if (mAcessoCustos==1){
			mloDadosProdutoCustos.setVisibility(View.VISIBLE);

			mtvUltPrecoCompra.setText(Funcoes.FDNum(m_produto.UltPrecoCompra ,MainMod.Config_CasaDecPreco) + "€");
			mtvUltPrecoCusto.setText(Funcoes.FDNum(m_produto.UltPrecoCusto ,MainMod.Config_CasaDecPreco) + "€");
			mtvPrecoMedioCusto.setText(Funcoes.FDNum(m_produto.PrecoMedioCusto ,MainMod.Config_CasaDecPreco) + "€");
		}else{
			mloDadosProdutoCustos.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Sums the extra taxes for one price level of a product from its ProdutosImpostos rows. The
	 * rows come from the company database offline or from the transfer database online. Returns 0
	 * when the product has no rows.
	 */
	double ValorImpostos(Produto vproduto,boolean comiva,int tipopreco){
		DB_Transf dbtransf = null;
		DB_Empresa dbempresa = null;
		double valorresult=0;
		String cmd="";
		
		Cursor mprodutoimpostos=null;

		cmd = 	"Select * " +
				"from ProdutosImpostos " +
				"Where Produto=?";
		if (m_offline){
			dbempresa=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			dbempresa.open();
			mprodutoimpostos= dbempresa.Database().rawQuery(cmd, new String[]{vproduto.Codigo});
		}else{
			dbtransf=new DB_Transf(mctx,MainMod.DB_TransfName);
			dbtransf.open();
			mprodutoimpostos= dbtransf.Database().rawQuery(cmd, new String[]{vproduto.Codigo});
		}
		if (mprodutoimpostos!=null){
			while (mprodutoimpostos.moveToNext()){
				
				double vconvpv1 = mprodutoimpostos.getDouble(mprodutoimpostos.getColumnIndex("ConvertePV1"));
				double vconvpv2 = mprodutoimpostos.getDouble(mprodutoimpostos.getColumnIndex("ConvertePV2"));
				double vconvpv3 = mprodutoimpostos.getDouble(mprodutoimpostos.getColumnIndex("ConvertePV3"));
				double vconvpv4 = mprodutoimpostos.getDouble(mprodutoimpostos.getColumnIndex("ConvertePV4"));
				
				double valorum=0;
				
				// Each row's unit amount is ValorUnitario when that is positive. Otherwise it is
				// the product of the three factors, where a zero factor counts as 1 but three zero
				// factors give 0. Example: factors 0.5, 0 and 2 give 0.5 × 1 × 2 = 1.0.
				if (mprodutoimpostos.getDouble(mprodutoimpostos.getColumnIndex("ValorUnitario"))>0){
					valorum=mprodutoimpostos.getDouble(mprodutoimpostos.getColumnIndex("ValorUnitario"));
				}else{
					double fact1=mprodutoimpostos.getDouble(mprodutoimpostos.getColumnIndex("Factor1"));
					double fact2=mprodutoimpostos.getDouble(mprodutoimpostos.getColumnIndex("Factor2"));
					double fact3=mprodutoimpostos.getDouble(mprodutoimpostos.getColumnIndex("Factor3"));

					if (fact1==0 && fact2==0 && fact3==0){
						valorum=0;
					}else{
						if (fact1==0){fact1=1;}
						if (fact2==0){fact2=1;}
						if (fact3==0){fact3=1;}

						valorum=fact1*fact2*fact3;
					}
				}
				
				//Aplica a conversão do preço pretendido
				if (tipopreco==1){
					// The amount is then scaled by the conversion column for the requested price
					// level, and a tipopreco outside 1 to 4 leaves it unscaled. Example: 1.0 with
					// ConvertePV2 equal to 3 gives 3.0 for level 2.
					valorum = valorum * vconvpv1;
				}else if (tipopreco==2){
					valorum = valorum * vconvpv2;
				}else if (tipopreco==3){
					valorum = valorum * vconvpv3;
				}else if (tipopreco==4){
					valorum = valorum * vconvpv4;
				}
				
				// VAT is added only when the caller asked for VAT-inclusive prices and the row
				// marks its result as subject to VAT; with TaxaIva 23, 3.0 becomes 3.69.
				if (comiva)
					if (mprodutoimpostos.getInt(mprodutoimpostos.getColumnIndex("ValorResulSujeitoIVA"))==1)
						valorum = valorum * (1+(vproduto.TaxaIva/100));
				
				// Rows add up, so two rows worth 3.69 and 1.0 return 4.69.
				valorresult += valorum;
			}
			mprodutoimpostos.close();
		}
		
		// The open and the query above have no catch, so an exception from them reaches the caller
		// before this close is reached.
		if (m_offline){
			dbempresa.close();
		}else{
			dbtransf.close();
		}
		
		return valorresult;
	}

	
    /**
     * Offline product loader: reads the product's row from the company Produtos table by code and
     * copies prices, VAT, unit, photo, notes, costs and the extra description into m_produto, then
     * fills the screen on the main thread. If no row matches, m_produto keeps the values it had.
     */
    private class LoadProduto_OffLine extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
        	Cursor c; 

        	CheckAcessoCustos();

			DB_Empresa dbempresa=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
			try{
				dbempresa.open();
				c = dbempresa.Database().rawQuery("Select * from Produtos Where Codigo=?", new String[] { m_produto.Codigo});
				if (c.moveToNext()) {
					m_produto.Preco1 = c.getDouble(c.getColumnIndex("PrecoVenda1"));
					m_produto.Preco2 = c.getDouble(c.getColumnIndex("PrecoVenda2"));
					m_produto.Preco3 = c.getDouble(c.getColumnIndex("PrecoVenda3"));
					m_produto.Preco4 = c.getDouble(c.getColumnIndex("PrecoVenda4"));
					// Here the VAT rate comes from the IvaTaxaVenda column, while the transfer
					// table names it TaxaIva.
					m_produto.TaxaIva = c.getDouble(c.getColumnIndex("IvaTaxaVenda"));
					m_produto.IvaIncluido = c.getInt(c.getColumnIndex("IvaIncluido"));
					m_produto.UnidadeVenda = c.getString(c.getColumnIndex("UnidadeVenda"));
					m_produto.Foto = c.getBlob(c.getColumnIndex("Foto"));
					m_produto.Observa = c.getString(c.getColumnIndex("Observa"));

					m_produto.UltPrecoCompra = c.getDouble(c.getColumnIndex("UltPrecoCompra"));
					m_produto.UltPrecoCusto = c.getDouble(c.getColumnIndex("UltPrecoCusto"));
					m_produto.PrecoMedioCusto = c.getDouble(c.getColumnIndex("PrecoMedioCusto"));
					m_produto.DescricaoAgeMar = c.getString(c.getColumnIndex("DescricaoAgeMar"));
				}
				c.close();
			}catch(Exception exc){
				System.out.println(exc.getMessage());
			}finally{
				dbempresa.close();
			}
			
			return null;
		}
    	
    	/**
    	 * An exception in any step is printed and the views after that step keep their old
    	 * content; the photo step has its own catch, so a failure there affects nothing else.
    	 */
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		
        	try{
            	//Mostra os precos de venda
                ShowPrecosVenda();

    			m_tvUnidadeVenda.setText(m_produto.UnidadeVenda);
    			m_tvDescricaoProduto.setText(m_produto.Codigo+" - "+m_produto.Descricao);
    			m_tvDescricaoAgeMarProduto.setText(m_produto.DescricaoAgeMar);
    			
    			// The extra description block is hidden when that text is blank after trimming.
    			if (m_produto.DescricaoAgeMar.trim().length()==0){
    				m_loDescricaoAgeMar.setVisibility(View.GONE);
    			}else{
    				m_loDescricaoAgeMar.setVisibility(View.VISIBLE);
    			}
    			
    			m_tvObserva.setText(m_produto.Observa);
    			
    	        // The label shows the rate with two decimals and whether stored prices include it,
    	        // which is the IvaIncluido state that ShowPrecosVenda converts from.
    	        if (m_produto.IvaIncluido==1){
    				m_tvProdutoIva.setText(Funcoes.FDNum(m_produto.TaxaIva,2)+"% Inc.");
    	        }else
    				m_tvProdutoIva.setText(Funcoes.FDNum(m_produto.TaxaIva,2)+"% Exc.");
    			
    			
				try{
			    	// decodeByteArray gives null for bytes that are not an image, and a null Foto
			    	// throws when its length is read; in both cases the image view is left
			    	// unchanged.
			    	m_produto.fotobm=BitmapFactory.decodeByteArray(m_produto.Foto,0,m_produto.Foto.length);
			    	Drawable d = new BitmapDrawable(getResources(),m_produto.fotobm);
			    	if (d.getIntrinsicHeight()>0 & d.getIntrinsicWidth()>0)
			    		imgImagem.setImageDrawable(d);
				}catch(Exception exc){
					exc.printStackTrace();
				}
    		}catch(Exception exc){
    			exc.printStackTrace();
    		}
    	}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
    }

    
    
    /**
     * Online product loader: copies the same fields as the offline loader, but from the transfer
     * database's Produto table, taking its first row without filtering by code.
     */
    private class LoadProduto extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
        	Cursor c; 

        	CheckAcessoCustos();
				
			DB_Transf dbtransf=new DB_Transf(mctx,MainMod.DB_TransfName);
			try{
				dbtransf.open();
				c = dbtransf.Database().rawQuery("Select * from Produto", null);
				if (c.moveToNext()) {
					m_produto.Preco1 = c.getDouble(c.getColumnIndex("PrecoVenda1"));
					m_produto.Preco2 = c.getDouble(c.getColumnIndex("PrecoVenda2"));
					m_produto.Preco3 = c.getDouble(c.getColumnIndex("PrecoVenda3"));
					m_produto.Preco4 = c.getDouble(c.getColumnIndex("PrecoVenda4"));
					m_produto.TaxaIva = c.getDouble(c.getColumnIndex("TaxaIva"));
					m_produto.IvaIncluido = c.getInt(c.getColumnIndex("IvaIncluido"));
					m_produto.UnidadeVenda = c.getString(c.getColumnIndex("UnidadeVenda"));
					m_produto.Observa = c.getString(c.getColumnIndex("Observa"));
					m_produto.Foto = c.getBlob(c.getColumnIndex("Foto"));

					m_produto.UltPrecoCompra = c.getDouble(c.getColumnIndex("UltPrecoCompra"));
					m_produto.UltPrecoCusto = c.getDouble(c.getColumnIndex("UltPrecoCusto"));
					m_produto.PrecoMedioCusto = c.getDouble(c.getColumnIndex("PrecoMedioCusto"));
					m_produto.DescricaoAgeMar = c.getString(c.getColumnIndex("DescricaoAgeMar"));

				}
				c.close();
			}catch(Exception exc){
				System.out.println(exc.getMessage());
			}finally{
				if (dbtransf.Database().isOpen())
					dbtransf.close();
			}
			
			return null;
		}
    	
    	/**
    	 * Fills the screen in the same steps as the offline loader.
    	 */
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		
        	try{
            	//Mostra os precos de venda
                ShowPrecosVenda();

    			m_tvUnidadeVenda.setText(m_produto.UnidadeVenda);
    			m_tvDescricaoProduto.setText(m_produto.Codigo+" - "+m_produto.Descricao);
    			m_tvDescricaoAgeMarProduto.setText(m_produto.DescricaoAgeMar);
    			
    			if (m_produto.DescricaoAgeMar.trim().length()==0){
    				m_loDescricaoAgeMar.setVisibility(View.GONE);
    			}else{
    				m_loDescricaoAgeMar.setVisibility(View.VISIBLE);
    			}

    			
    			m_tvObserva.setText(m_produto.Observa);
    			
    	        if (m_produto.IvaIncluido==1){
    				m_tvProdutoIva.setText(Funcoes.FDNum(m_produto.TaxaIva,2)+"% Inc.");
    	        }else
    				m_tvProdutoIva.setText(Funcoes.FDNum(m_produto.TaxaIva,2)+"% Exc.");
    			
    			
				try{
			    	m_produto.fotobm=BitmapFactory.decodeByteArray(m_produto.Foto,0,m_produto.Foto.length);
			    	Drawable d = new BitmapDrawable(getResources(),m_produto.fotobm);
			    	if (d.getIntrinsicHeight()>0 & d.getIntrinsicWidth()>0)
			    		imgImagem.setImageDrawable(d);
				}catch(Exception exc){
					exc.printStackTrace();
				}
    		}catch(Exception exc){
    			exc.printStackTrace();
    		}
    	}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
    }

    
    
    /**
     * Online location loader: reads every row of the transfer database's Localizacoes table,
     * keeping only rows with positive stock when MainMod.VeApenasComExist is 1.
     */
    private class LoadLocalizacoes extends AsyncTask<String, Void, Void> {
        // Filled off the main thread; mrecs_localizacoes takes it in onPostExecute.
        private ArrayList<Localizacao> m_lista = new ArrayList<Localizacao>();

        @Override
        protected Void doInBackground(String... params) {
        	Cursor c; 

			DB_Transf dbtransf=new DB_Transf(mctx,MainMod.DB_TransfName);
			dbtransf.open();

			c = dbtransf.Database().rawQuery("Select * from Localizacoes", null);
			while (c.moveToNext()) {
				Localizacao localizacao=new Localizacao();
				localizacao.Codigo=c.getString(c.getColumnIndex("Codigo"));
				localizacao.Descricao=c.getString(c.getColumnIndex("Descricao"));
				localizacao.Existencia=c.getDouble(c.getColumnIndex("Existencia"));
				if (MainMod.VeApenasComExist==1){
					// Stock of exactly 0 is dropped too under this rule.
					if (localizacao.Existencia > 0)
						m_lista.add(localizacao);
				}else{
					m_lista.add(localizacao);
				}
			}
			c.close();
				
			dbtransf.close();
			
			return null;
		}
    	
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		// A destroyed screen can open no alert or dialog.
    		if (isDestroyed())
    			return;
    		mrecs_localizacoes = m_lista;
    		
    		// No location left after filtering counts as no stock: the alert closes the screen
    		// once it is answered, and no reference load starts.
    		if (mrecs_localizacoes.size() == 0) {
				Alert alerta = new Alert(mctx);
				VibraSounds.Play_Fail(mctx);
				alerta.ShowInfoAlert("Atenção!", "Produto sem existência!","OK").show();
				alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context ctx, int button, String title,String msg, String btnText) {
						finish();
					}
				});
				return;
    		}
        	
    		//Seleciona o primeiro registo
    		Localizacao localizacao=mrecs_localizacoes.get(0);
			m_locsel=localizacao;
	        // For reference-controlled products, the first location's references load at once; the
	        // reference loader is chosen by m_offline, just as in the tap handler.
	        if (m_produto.ControloRef ==1){
	        	m_tvReferenciasHead.setText("Referências - "+
	        				"Localização:"+m_locsel.Codigo);
	        	if (m_offline)
	        		new LoadReferencias_Offline().execute(new String[]{localizacao.Codigo});
	        	else
	        		new LoadReferencias().execute(new String[]{localizacao.Codigo});
	        }

        	try{
            	// The adapter is created on the first load and only notified afterwards, because
            	// it reads mrecs_localizacoes on every call and needs no list handed to it.
            	if (m_localizacoes_adapter==null){
            		m_localizacoes_adapter=new LocalizacoesAdapter();
            		m_lvwLocalizacoes.setAdapter(m_localizacoes_adapter);
            	}else
            		m_localizacoes_adapter.notifyDataSetChanged();
        		MainMod.setListViewHeightBasedOnChildren(m_lvwLocalizacoes);
    		}catch(Exception exc){
    			exc.printStackTrace();
    		}
    	}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
    }

    
    /**
     * Offline location loader: groups the product's ProdutosInventario rows by location, takes
     * each location's description from ProdutosInventarioTabelas where Tabela is 'Localizacao',
     * and sums the stock. A progress dialog stays up until the list is shown or the no-stock alert
     * opens.
     */
    private class LoadLocalizacoes_OffLine extends AsyncTask<String, Void, Void> {
        private ProgressDialog pgdial;
        // Filled off the main thread; mrecs_localizacoes takes it in onPostExecute.
        private ArrayList<Localizacao> m_lista = new ArrayList<Localizacao>();

        @Override
        protected Void doInBackground(String... params) {
        	Cursor c; 

			DB_Empresa dbempresa=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
			dbempresa.open();

			c = dbempresa.Database().rawQuery("select distinct " +
											"ProdutosInventario.Localizacao as Codigo," +
											"ProdutosInventarioTabelas.Descricao," +
											"sum(ProdutosInventario.Existencia) as Existencia " +
											"from ProdutosInventario  " +
											"Inner Join ProdutosInventarioTabelas on "+
												"ProdutosInventarioTabelas.[Codigo]=ProdutosInventario.Localizacao "+
												"and ProdutosInventarioTabelas.[Tabela]='Localizacao' " +
											" " +
											"Where ProdutosInventario.Codigo=? " +
											" group by ProdutosInventario.Localizacao " +
											" Order by ProdutosInventario.Localizacao ", new String[] { m_produto.Codigo});

			while (c.moveToNext()) {
				Localizacao localizacao=new Localizacao();
				localizacao.Codigo=c.getString(c.getColumnIndex("Codigo"));
				localizacao.Descricao=c.getString(c.getColumnIndex("Descricao"));
				
				Inventario vinvent=new Inventario();
				vinvent.Produto=m_produto.Codigo;
				// A location's stock is the summed inventory plus the quantity MainMod reports as
				// launched for this product and location; a sum of 5 with 2 launched shows 7. The
				// filter below uses this adjusted value, so launched quantities can bring a
				// location into the list or take it out.
				double qtttotallancadalocal=MainMod.getQuantidadeTotalLancada_Localizacao(mctx, vinvent, localizacao.Codigo);
				
				localizacao.Existencia=c.getDouble(c.getColumnIndex("Existencia"))+ qtttotallancadalocal;
				if (MainMod.VeApenasComExist==1){
					if (localizacao.Existencia > 0)
						m_lista.add(localizacao);
				}else{
					m_lista.add(localizacao);
				}
			}
			c.close();
				
			dbempresa.close();
			
			return null;
		}
    	
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		// A destroyed screen can open no alert or dialog; onDestroy dismissed pgdial.
    		if (isDestroyed())
    			return;
    		mrecs_localizacoes = m_lista;

    		if (mrecs_localizacoes.size() == 0) {
    			// The progress dialog is dismissed on this path as well, because the return below
    			// skips the dismiss at the end.
    			pgdial.dismiss();

				Alert alerta = new Alert(mctx);
				VibraSounds.Play_Fail(mctx);
				alerta.ShowInfoAlert("Atenção!", "Produto sem existência!","OK").show();
				alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context ctx, int button, String title,String msg, String btnText) {
						finish();
					}
				});
				return;
    		}
        	
    		//Seleciona o primeiro registo
    		Localizacao localizacao=mrecs_localizacoes.get(0);
			m_locsel=localizacao;
	        if (m_produto.ControloRef ==1){
	        	m_tvReferenciasHead.setText("Referências - "+
	        				"Localização:"+m_locsel.Codigo);
	        	if (m_offline)
	        		new LoadReferencias_Offline().execute(new String[]{localizacao.Codigo});
	        	else
	        		new LoadReferencias().execute(new String[]{localizacao.Codigo});
	        }

        	try{
            	if (m_localizacoes_adapter==null){
            		m_localizacoes_adapter=new LocalizacoesAdapter();
            		m_lvwLocalizacoes.setAdapter(m_localizacoes_adapter);
            	}else
            		m_localizacoes_adapter.notifyDataSetChanged();
        		MainMod.setListViewHeightBasedOnChildren(m_lvwLocalizacoes);
    		}catch(Exception exc){
    			exc.printStackTrace();
    		}

        	pgdial.dismiss();
        	
    	}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is kept both here, for onPostExecute, and in m_pgdial, for onDestroy; a
			// later loader overwrites m_pgdial, so onDestroy reaches only the most recent dialog.
			m_pgdial = pgdial = ProgressDialog.show(mctx, "Aguarde por Favor!", "Carregando Localizações ...", true);
		}
		
    }


    /**
     * Online reference loader: lists the transfer database's Referencias rows for the location
     * code in params[0], sorted by Ref0, Ref1 and RefDtValidade, with a progress dialog up while
     * it runs.
     */
    private class LoadReferencias extends AsyncTask<String, Void, Void> {
        private ProgressDialog pgdial;
        // Filled off the main thread while the list view still shows mrecs_ref, which takes it
        // in onPostExecute.
        private ArrayList<Referencias> m_lista = new ArrayList<Referencias>();

        @Override
        protected Void doInBackground(String... params) {
        	Cursor c; 
			
			DB_Transf dbtransf=new DB_Transf(mctx,MainMod.DB_TransfName);
			dbtransf.open();
			
			// Rows are filtered by location only, not by product code.
			c = dbtransf.Database().rawQuery("Select * from Referencias Where Localizacao=? order by Ref0,Ref1,RefDtValidade ", new String[] { params[0]});
			while (c.moveToNext()) {
				Referencias referencia=new Referencias();
				double existe=c.getDouble(c.getColumnIndex("Existencia"));
				// With VeApenasComExist set, the stock is tested before the rest of the row is
				// read, so a dropped row costs only one column read.
				if (MainMod.VeApenasComExist==1 && existe <= 0){
					continue;
				}
				referencia.Ref0 = c.getString(c.getColumnIndex("Ref0"));
				referencia.Ref1 = c.getString(c.getColumnIndex("Ref1"));
				referencia.RefDtValidade = c.getString(c.getColumnIndex("RefDtValidade"));
				referencia.Existe = existe;
				m_lista.add(referencia);
			}
			c.close();
				
			dbtransf.close();
			
			return null;
		}
    	
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		mrecs_ref = m_lista;

        	try{
            	if (m_ref_adapter==null){
            		m_ref_adapter=new ReferenciasAdapter();
            		m_lvwRef.setAdapter(m_ref_adapter);
            	}else
            		m_ref_adapter.notifyDataSetChanged();
        		MainMod.setListViewHeightBasedOnChildren(m_lvwRef);
    		}catch(Exception exc){
    			exc.printStackTrace();
    		}
            // Dismissed after the list update even if that update threw, because the catch above
            // takes any exception.
            pgdial.dismiss();
    	}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_pgdial = pgdial = ProgressDialog.show(mctx, "Aguarde por Favor!", "Carregando Referências ...", true);
		}
		
    }

    
    /**
     * Offline reference loader: reads the product's inventory rows at the location in params[0]
     * from the company database, in the same order as the online loader.
     */
    private class LoadReferencias_Offline extends AsyncTask<String, Void, Void> {
        private ProgressDialog pgdial;
        // Filled off the main thread while the list view still shows mrecs_ref, which takes it
        // in onPostExecute.
        private ArrayList<Referencias> m_lista = new ArrayList<Referencias>();

        @Override
        protected Void doInBackground(String... params) {
        	Cursor c; 
			
			DB_Empresa dbempresa=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
			dbempresa.open();
			
			c = dbempresa.Database().rawQuery("Select Ref0,Ref1,RefDtValidade,Existencia from ProdutosInventario Where Codigo=? and Localizacao=? order by Ref0,Ref1,RefDtValidade ", new String[] { m_produto.Codigo,params[0]});
			while (c.moveToNext()) {
				Referencias referencia=new Referencias();
				referencia.Ref0 = c.getString(c.getColumnIndex("Ref0"));
				referencia.Ref1 = c.getString(c.getColumnIndex("Ref1"));
				referencia.RefDtValidade = c.getString(c.getColumnIndex("RefDtValidade"));
				
				Inventario vinvent=new Inventario();
				vinvent.Produto=m_produto.Codigo;
				vinvent.Ref0 = referencia.Ref0;
				vinvent.Ref1 = referencia.Ref1;
				vinvent.RefDtValidade = referencia.RefDtValidade;
				
				// Each reference's stock adds what MainMod reports as launched for that product,
				// reference pair, validity date and location. The existence filter then uses this
				// adjusted figure, whereas the online loader filters on the stored figure.
				double qtttotallancadaref=MainMod.getQuantidadeTotalLancada(mctx, vinvent, params[0]);
				referencia.Existe = c.getDouble(c.getColumnIndex("Existencia")) + qtttotallancadaref;

				if (MainMod.VeApenasComExist==1 && referencia.Existe <= 0){
					continue;
				}
				m_lista.add(referencia);
			}
			c.close();
				
			dbempresa.close();
			
			return null;
		}
    	
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		mrecs_ref = m_lista;

        	try{
            	if (m_ref_adapter==null){
            		m_ref_adapter=new ReferenciasAdapter();
            		m_lvwRef.setAdapter(m_ref_adapter);
            	}else
            		m_ref_adapter.notifyDataSetChanged();
        		MainMod.setListViewHeightBasedOnChildren(m_lvwRef);
    		}catch(Exception exc){
    			exc.printStackTrace();
    		}
            pgdial.dismiss();
    	}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_pgdial = pgdial = ProgressDialog.show(mctx, "Aguarde por Favor!", "Carregando Referências ...", true);
		}
		
    }

	/**
	 * Row adapter over mrecs_localizacoes. It holds no list of its own, so replacing the field and
	 * calling notifyDataSetChanged is enough to show new data.
	 */
	private class LocalizacoesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mrecs_localizacoes.size();
		}

		@Override
		public Object getItem(int position) {
			return mrecs_localizacoes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are positions, so they change whenever the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			try {
				Localizacao localizacao = mrecs_localizacoes.get(position);
				// A recycled row is reused and only its texts are set. A new row is inflated
				// without a parent and given, as its id, the position it was first built for.
				if (row == null) {
					LayoutInflater inflater = (LayoutInflater) mctx
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					if (bigscr)
						row = inflater.inflate(R.layout.frmdadosprodutos_lvwlocalizacoes_row,null);
					else
						row = inflater.inflate(R.layout.frmdadosprodutos_lvwlocalizacoes_row,null);
					row.setId(position);
				}

				TextView tvCodigo=((TextView) row.findViewById(R.id.frmdadosprodutos_lvwloc_codigo));
				tvCodigo.setText(localizacao.Codigo);
				tvCodigo.setTag(position);

				TextView tvDescricao=((TextView) row.findViewById(R.id.frmdadosprodutos_lvwloc_descricao));
				tvDescricao.setText(localizacao.Descricao);
				tvDescricao.setTag(position);

				TextView tvExistencia=((TextView) row.findViewById(R.id.frmdadosprodutos_lvwloc_existencia));
				// Stock is formatted with Config_CasaDecQuant, the quantity decimals, not the
				// price decimals.
				tvExistencia.setText(Funcoes.FDNum(localizacao.Existencia, MainMod.Config_CasaDecQuant));
				tvDescricao.setTag(position);
				

			} catch (Exception exc) {
				exc.printStackTrace();
			}

			return row;
		}
	}

	/**
	 * Row adapter over mrecs_ref, built like LocalizacoesAdapter. It reads the field on each call,
	 * so the reference loaders only swap the list and notify.
	 */
	private class ReferenciasAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mrecs_ref.size();
		}

		@Override
		public Object getItem(int position) {
			return mrecs_ref.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			try {
				Referencias referencia = mrecs_ref.get(position);
				if (row == null) {
					LayoutInflater inflater = (LayoutInflater) mctx
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					if (bigscr)
						row = inflater.inflate(R.layout.frmdadosprodutos_lvwref_row,null);
					else
						row = inflater.inflate(R.layout.frmdadosprodutos_lvwref_row,null);
					row.setId(position);
				}

				
				TextView tvRef0=((TextView) row.findViewById(R.id.frmdadosproduto_lvwreferencias_ref0));
				tvRef0.setText(referencia.Ref0);
				tvRef0.setTag(position);
				
				TextView tvRef1=((TextView) row.findViewById(R.id.frmdadosproduto_lvwreferencias_ref1));
				tvRef1.setText(referencia.Ref1);
				tvRef1.setTag(position);
				
				TextView tvRefDtValidade=((TextView) row.findViewById(R.id.frmdadosproduto_lvwreferencias_refdtvalidade));
				tvRefDtValidade.setText(referencia.RefDtValidade);
				tvRefDtValidade.setTag(position);
				
				TextView tvExiste=((TextView) row.findViewById(R.id.frmdadosproduto_lvwreferencias_existe));
				// Reference stock uses the same quantity decimals as the location rows.
				tvExiste.setText(Funcoes.FDNum(referencia.Existe, MainMod.Config_CasaDecQuant));
				tvExiste.setTag(position);

				
			} catch (Exception exc) {
				exc.printStackTrace();
			}

			return row;
		}
	}
	


}
