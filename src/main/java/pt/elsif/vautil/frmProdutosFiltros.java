/*
 * Lets the user narrow a product list by location, group, family, subfamily, code text and
 * description text, then hands the chosen filters back to the calling activity as a result. Four
 * AsyncTasks fill the Esel selectors from the company database. Locations load at startup, and
 * picking a location reloads groups, families and subfamilies limited to that location. Values in
 * the launching Intent preselect each filter, and saved instance state restores them after
 * recreation. The apply button first counts matching inventory rows and returns RESULT_OK only
 * when at least one exists. All four tasks share one ProgressDialog: the location task creates it
 * and the subfamily task dismisses it.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class frmProdutosFiltros extends Activity {
	
	/**
	 * Activity reference used inside listeners and tasks, where "this" would point to the inner
	 * object instead.
	 */
	private Context mctx;
	/**
	 * Set once in onCreate and used only to pick between the tablet and phone layouts.
	 */
	private boolean isBigDisplay;

	private Esel eselLocalizacao;
	private Esel eselGrupo;
	private Esel eselFamilia;
	private Esel eselSubFamilia;
	
	private EditText txtCodigo;
	private EditText txtDescricao;
	
	/**
	 * Apply button. The keyboard action of both text fields also triggers it through performClick.
	 */
	ImageButton butSeleccionar;
	
    /**
     * Progress dialog shared by all loader tasks. It is created only in
     * LoadEselLocalizacoes.onPreExecute, so the other tasks depend on that task having started
     * first.
     */
    ProgressDialog dialog ;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		this.mctx=this;
		
		isBigDisplay = Funcoes.IsBigDisplay(this);

		if (isBigDisplay) {
			setContentView(R.layout.frmprodutosfiltros_tab);
		} else {
			setContentView(R.layout.frmprodutosfiltros);
		}

		this.setTitle("Filtros para Produtos");
				
		eselLocalizacao=(Esel)findViewById(R.id.invsel_eselLocalizacao);
		eselGrupo=(Esel)findViewById(R.id.invsel_eselGrupo);
		eselFamilia=(Esel)findViewById(R.id.invsel_eselFamilia);
		eselSubFamilia=(Esel)findViewById(R.id.invsel_eselSubFamilia);
				
		txtCodigo=(EditText)findViewById(R.id.invsel_txtCodigo);
		txtDescricao=(EditText)findViewById(R.id.invsel_txtDescricao);
		
		butSeleccionar=(ImageButton)findViewById(R.id.invsel_butSeleccionar);

		// Started before any other loader so that its onPreExecute, which runs during execute(),
		// creates the shared dialog the later tasks reuse.
		LoadEselLocalizacoes LocTask = new LoadEselLocalizacoes();
		LocTask.execute();
		
		// The keyboard action key in the code field applies the filters as if the button was
		// tapped. Returning false leaves the editor event unconsumed.
		txtCodigo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            
            	butSeleccionar.performClick();
            	
            	return false;
            }
		});
		
		txtDescricao.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            
            	butSeleccionar.performClick();
            	
            	return false;
            }
		});
		
		// A new location choice reloads the three dependent lists with that key. An empty key
		// makes each loader list values from every location. In the code here, these lists are
		// loaded only from this listener.
		eselLocalizacao.setOnSelClickListener(new Esel.OnSelClickListener() {
			
			@Override
			public void onSelClick() {
				
				String localizacao=eselLocalizacao.GetChave();
				
				LoadEselGrupos GrpTask = new LoadEselGrupos();
				GrpTask.execute(localizacao);
				LoadEselFamilia FamTask = new LoadEselFamilia();
				FamTask.execute(localizacao);
				LoadEselSubFamilia SubTask = new LoadEselSubFamilia();
				SubTask.execute(localizacao);
				
			}
			
		});

		butSeleccionar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// verifica se existem registos para os filtros escolhidos
				// sendo que se não existirem da o erro sem permitir avancar
				if (!ExistemRegistos()) {
					
					Alert alert = new Alert(mctx);
					VibraSounds.Play_Fail(mctx);				
					alert.ShowInfoAlert("Atenção!", "Não existem produtos nestas condições!", "Ok").show();
					
				} else {
				
				
				// These bundle keys match the ones read from the incoming extras and saved state,
				// so a caller can pass this result back in to preset the screen.
				Intent returnIntent=new Intent();
				Bundle b=new Bundle();
				
				b.putString("localizacao", eselLocalizacao.GetChave());
				b.putString("grupo", eselGrupo.GetChave());
				b.putString("familia", eselFamilia.GetChave());
				b.putString("subfamilia", eselSubFamilia.GetChave());
				b.putString("codigo", Funcoes.LimpaStringsChrEsp(txtCodigo.getText().toString()));
				b.putString("descricao", Funcoes.LimpaStringsChrEsp(txtDescricao.getText().toString()));
								
				returnIntent.putExtras(b);
    			setResult(RESULT_OK,returnIntent);     
	            finish();
	            
				}

            
			}
		});
		
		// A long press only shows a hint about the button's purpose. Returning false leaves the
		// long press unconsumed.
		butSeleccionar.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				
				Toast.makeText(mctx, "Aplicar os filtros seleccionados", Toast.LENGTH_LONG).show();
				
				return false;
			}
		});
		
		// Filters preset by the caller. A preset location also disables its selector, so the user
		// cannot change it.
		Bundle bi=getIntent().getExtras();
		
		if (bi!=null) {
			
			if (bi.containsKey("localizacao")) {				
				eselLocalizacao.SetChave(bi.getString("localizacao"));
				eselLocalizacao.setEnabled(false);
			}

			if (bi.containsKey("grupo")) {				
				eselGrupo.SetChave(bi.getString("grupo"));
			}

			if (bi.containsKey("familia")) {				
				eselFamilia.SetChave(bi.getString("familia"));
			}

			if (bi.containsKey("subfamilia")) {				
				eselSubFamilia.SetChave(bi.getString("subfamilia"));
			}
			
			if (bi.containsKey("codigo")) {				
				txtCodigo.setText(bi.getString("codigo"));
			}
			
			if (bi.containsKey("descricao")) {				
				txtDescricao.setText(bi.getString("descricao"));
			}
		}
		
		// Saved state is applied after the extras, so at this point the user's last values replace
		// the caller's presets. The loaders later set the caller's keys again when their lists
		// arrive.
		if (savedInstanceState!=null) {
			if (savedInstanceState.containsKey("localizacao")) {				
				eselLocalizacao.SetChave(savedInstanceState.getString("localizacao"));
			}
			
			if (savedInstanceState.containsKey("grupo")) {				
				eselGrupo.SetChave(savedInstanceState.getString("grupo"));
			}

			if (savedInstanceState.containsKey("familia")) {				
				eselFamilia.SetChave(savedInstanceState.getString("familia"));
			}

			if (savedInstanceState.containsKey("subfamilia")) {				
				eselSubFamilia.SetChave(savedInstanceState.getString("subfamilia"));
			}
			
			if (savedInstanceState.containsKey("codigo")) {				
				txtCodigo.setText(savedInstanceState.getString("codigo"));
			}

			if (savedInstanceState.containsKey("descricao")) {				
				txtDescricao.setText(savedInstanceState.getString("descricao"));
			}
		}

		
		
	}
	
	
	/**
	 * Counts products matching the typed text and the location, group, family and subfamily
	 * selections, the location being the one chosen or fixed by the caller. Only
	 * ProdutosInventario rows with NumRegisto > 0 count. An empty key or blank text adds no
	 * condition.
	 */
	private boolean ExistemRegistos() {
		
		DB_Empresa dbInv=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
		dbInv.open();
		
		StringBuilder sb=new StringBuilder();
		ArrayList<String> parameters = new ArrayList<String>();

		// The fixed NumRegisto>0 condition lets every optional filter below be appended with " and
		// ...".
		sb.append("Select Count(*) as Conta from ProdutosInventario inner join Produtos on Produtos.Codigo=ProdutosInventario.Codigo Where ProdutosInventario.NumRegisto>0 ");
		
		if (!txtCodigo.getText().toString().trim().equals("")) {
			// Contains match on the trimmed text: typing " 12 " binds "%12%", which matches codes
			// such as "A120".
			sb.append(" and ProdutosInventario.Codigo like ?");
			parameters.add("%" + txtCodigo.getText().toString().trim() + "%");
		}

		if (!txtDescricao.getText().toString().trim().equals("")) {
			// One text value fills two placeholders, so it is added twice to keep the parameters
			// in placeholder order.
			sb.append(" and (ProdutosInventario.Descricao like ? or Produtos.DescricaoAgeMar like ?) ");
			parameters.add("%" + txtDescricao.getText().toString().trim() + "%");
			parameters.add("%" + txtDescricao.getText().toString().trim() + "%");
		}
		
		if (!eselLocalizacao.GetChave().equals("")) {
			sb.append(" and ProdutosInventario.Localizacao=?");
			parameters.add(eselLocalizacao.GetChave());
		}

		if (!eselGrupo.GetChave().equals("")) {
			sb.append(" and ProdutosInventario.Grupo=?");
			parameters.add(eselGrupo.GetChave());			
		}

		if (!eselFamilia.GetChave().equals("")) {
			sb.append(" and ProdutosInventario.Familia=?");
			parameters.add(eselFamilia.GetChave());			
		}

		if (!eselSubFamilia.GetChave().equals("")) {
			sb.append(" and ProdutosInventario.SubFamilia=?");
			parameters.add(eselSubFamilia.GetChave());			
		}
		// Parameters bind in the order they were appended, which is the order of the ? marks in
		// sb. This runs on the UI thread, because it is called from onClick.
		Cursor c = dbInv.Database().rawQuery(sb.toString(), Funcoes.ArrayList2Array(parameters));
		
		int existem = 0;
		
		// Count(*) returns a single row, so one moveToNext reads it. If the cursor is null,
		// existem stays 0 and the method reports no records.
		if (c != null) {
			 if (c.moveToNext()) { 
				 
				 existem = c.getInt(c.getColumnIndex("Conta"));

	            }     		
			 c.close();
		}
                
		dbInv.close();
		
		return (existem > 0);
		
		
	}
	
	
	/**
	 * Stores the raw text, without LimpaStringsChrEsp, under the same keys onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("localizacao", eselLocalizacao.GetChave());
		outState.putString("grupo", eselGrupo.GetChave());
		outState.putString("familia", eselFamilia.GetChave());
		outState.putString("subfamilia", eselSubFamilia.GetChave());
		outState.putString("codigo", txtCodigo.getText().toString());
		outState.putString("descricao", txtDescricao.getText().toString());
	}
	
	
	/**
	 * Loads every location that has a description row in ProdutosInventarioTabelas. Its params are
	 * ignored. It creates the shared dialog but never dismisses it.
	 */
	private class LoadEselLocalizacoes extends AsyncTask<String, Void, String> {

        public LoadEselLocalizacoes() {
            super();

        }

        @Override
        protected void onPostExecute(String result) {
        	
        	eselLocalizacao.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);

   			// Selects the caller's location again now that the list is in place, since the
   			// SetChave call in onCreate ran before this list was loaded.
   			Bundle b=getIntent().getExtras();
   			if (b!=null) {
   				  if (b.containsKey("localizacao")){
   					
   					eselLocalizacao.SetChave(b.getString("localizacao"));
   				 }
   			} 	   
     
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
       
            // Created here rather than in onCreate. Every later task calls setMessage and show on
            // this same instance.
            dialog =  new ProgressDialog(frmProdutosFiltros.this);
            dialog.setMessage("Carregando Localizações");
            dialog.show();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
  			// Builds the list string. The first record has an empty code and the description
  			// "Todas", followed by one code/description record per row. For a single row (L1,
  			// Armazem) the result is Esel_SepField + "Todas" + Esel_SepReg + "L1" + Esel_SepField
  			// + "Armazem" + Esel_SepReg.
  			boolean continua=true;
  			String newlista=MainMod.Esel_SepField+"Todas"+MainMod.Esel_SepReg;
  			
  			DB_Empresa dbInv=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
  			dbInv.open();
  			
  			
  			// Distinct keeps each location once even when many products share it. The inner join
  			// with Tabela='Localizacao' drops locations that have no description.
  			Cursor cTemp=dbInv.Database().rawQuery("select distinct ProdutosInventario.Localizacao as Codigo, ProdutosInventarioTabelas.Descricao as Descricao from produtosinventario inner join ProdutosInventarioTabelas on ProdutosInventarioTabelas.Codigo=ProdutosInventario.Localizacao and ProdutosInventarioTabelas.Tabela='Localizacao' Order by ProdutosInventarioTabelas.Descricao ",null);
  			
  			while (continua) {
  				if (cTemp.moveToNext()) {
  					newlista+=cTemp.getString(cTemp.getColumnIndex("Codigo"));
  					newlista+=MainMod.Esel_SepField;
  					newlista+=cTemp.getString(cTemp.getColumnIndex("Descricao"));
  					newlista+=MainMod.Esel_SepReg;
  				} else {
  					continua=false;
  				}
  			}
  			cTemp.close();
  			dbInv.close();


		return newlista;
        }
	
	}
	
	

	/**
	 * Loads the groups for the location key in params[0]. That argument must be present and
	 * non-null, because length() is called on it.
	 */
	private class LoadEselGrupos extends AsyncTask<String, Void, String> {


        public LoadEselGrupos() {
            super();

        }

        @Override
        protected void onPostExecute(String result) {
        	
        	eselGrupo.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
        	
   			// Selects the caller's group again once the group list is set.
   			Bundle b=getIntent().getExtras();
   			if (b!=null) {
   				  if (b.containsKey("grupo")){
   					
   					eselGrupo.SetChave(b.getString("grupo"));
   				 }
   			} 	   
        	
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
               
            // Reuses the dialog created by LoadEselLocalizacoes and only changes its message.
            dialog.setMessage("Carregando Grupos");
            dialog.show();

            super.onPreExecute();
        }

        @Override
	protected String doInBackground(String... params) {
    
        	String chavecombo=params[0];

 			boolean continua=true;
 			String newlista=MainMod.Esel_SepField+"Todos"+MainMod.Esel_SepReg;
 			
 			DB_Empresa dbInv=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
 			dbInv.open();
            StringBuilder sb = new StringBuilder();
            String[] args = null;
            
     		
            // "Where 1=1" lets the optional location condition be appended with " and". With key
            // "L1", the query gains "and ProdutosInventario.Localizacao=?" bound to "L1". With an
            // empty key, args stays null and groups from every location are listed.
            sb.append("select distinct ProdutosInventario.Grupo as Codigo, ProdutosInventarioTabelas.Descricao as Descricao from produtosinventario inner join ProdutosInventarioTabelas on ProdutosInventarioTabelas.Codigo=ProdutosInventario.Grupo and ProdutosInventarioTabelas.Tabela='GrupoPro' Where 1=1 ");
 			if (chavecombo.length() > 0) {
 				sb.append(" and ProdutosInventario.Localizacao=?");
 				args = new String[]{chavecombo};
 			}
 			sb.append(" Order by ProdutosInventarioTabelas.Descricao ");

  			
  			
  			Cursor cTemp=dbInv.Database().rawQuery(sb.toString(),args);
  			
  			while (continua) {
  				if (cTemp.moveToNext()) {
  					newlista+=cTemp.getString(cTemp.getColumnIndex("Codigo"));
  					newlista+=MainMod.Esel_SepField;
  					newlista+=cTemp.getString(cTemp.getColumnIndex("Descricao"));
  					newlista+=MainMod.Esel_SepReg;
  				} else {
  					continua=false;
  				}
  			}
  			cTemp.close();
  			dbInv.close();

			return newlista;
        }
	}
	
	
	
	/**
	 * Loads the families for the location key in params[0]. It follows the same flow as
	 * LoadEselGrupos and reapplies the caller's "familia" extra after the list is set.
	 */
	private class LoadEselFamilia extends AsyncTask<String, Void, String> {

        public LoadEselFamilia() {
            super();

        }

        @Override
        protected void onPostExecute(String result) {
        	
        	eselFamilia.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
        	
   			Bundle b=getIntent().getExtras();
   			if (b!=null) {
   				  if (b.containsKey("familia")){
   					
   					eselFamilia.SetChave(b.getString("familia"));
   				 }
   			} 	   
        	
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
                
            // Reuses the shared dialog and only changes its message.
            dialog.setMessage("Carregando Famílias");
            dialog.show();

            super.onPreExecute();
        }

        @Override
	protected String doInBackground(String... params) {
    
        	String chavecombo=params[0];

 			boolean continua=true;
 			String newlista=MainMod.Esel_SepField+"Todas"+MainMod.Esel_SepReg;
 			
 			DB_Empresa dbInv=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
 			dbInv.open();
            StringBuilder sb = new StringBuilder();
            String[] args = null;

            // Same shape as the group query, joined on Tabela='FamPro'. The location condition is
            // added only for a non-empty key.
            sb.append("select distinct ProdutosInventario.Familia as Codigo, ProdutosInventarioTabelas.Descricao as Descricao from produtosinventario inner join ProdutosInventarioTabelas on ProdutosInventarioTabelas.Codigo=ProdutosInventario.Familia and ProdutosInventarioTabelas.Tabela='FamPro' Where 1=1 ");
 			if (chavecombo.length() > 0) {
 				sb.append(" and ProdutosInventario.Localizacao=?");
 				args = new String[]{chavecombo};
 			}
 			sb.append(" Order by ProdutosInventarioTabelas.Descricao ");

 			  			
  			Cursor cTemp=dbInv.Database().rawQuery(sb.toString(),args);
  			
  			while (continua) {
  				if (cTemp.moveToNext()) {
  					newlista+=cTemp.getString(cTemp.getColumnIndex("Codigo"));
  					newlista+=MainMod.Esel_SepField;
  					newlista+=cTemp.getString(cTemp.getColumnIndex("Descricao"));
  					newlista+=MainMod.Esel_SepReg;
  				} else {
  					continua=false;
  				}
  			}
  			cTemp.close();
  			dbInv.close();


		return newlista;
        }
	}

	
	/**
	 * Loads the subfamilies for the location key in params[0]. It is the only task that dismisses
	 * the shared dialog.
	 */
	private class LoadEselSubFamilia extends AsyncTask<String, Void, String> {

        public LoadEselSubFamilia() {
            super();

        }

        @Override
        protected void onPostExecute(String result) {
        	
        	// Fills the selector, then selects the caller's "subfamilia" extra, if any, in the new
        	// list.
        	eselSubFamilia.SetLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
        	
   			Bundle b=getIntent().getExtras();
   			if (b!=null) {
   				  if (b.containsKey("subfamilia")){
   					
   					eselSubFamilia.SetChave(b.getString("subfamilia"));
   				 }
   			} 	   
        	
   			// The dialog is dismissed only here, so it stays visible until the subfamily list has
   			// been loaded.
   			dialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
       
            // Changes the shared dialog's message; the dialog itself was created by the location
            // task.
            dialog.setMessage("Carregando Subfamílias");
            dialog.show();

            super.onPreExecute();
        }

        @Override
	protected String doInBackground(String... params) {
    
        	String chavecombo=params[0];

 			boolean continua=true;
 			String newlista=MainMod.Esel_SepField+"Todas"+MainMod.Esel_SepReg;
 			
 			DB_Empresa dbInv=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
 			dbInv.open();
            StringBuilder sb = new StringBuilder();
            String[] args = null;

            // Same shape as the family query, joined on Tabela='SubFamPro'. An empty key lists
            // subfamilies from every location.
            sb.append("select distinct ProdutosInventario.Subfamilia as Codigo, ProdutosInventarioTabelas.Descricao as Descricao from produtosinventario inner join ProdutosInventarioTabelas on ProdutosInventarioTabelas.Codigo=ProdutosInventario.SubFamilia and ProdutosInventarioTabelas.Tabela='SubFamPro' Where 1=1 ");
 			if (chavecombo.length() > 0) {
 				sb.append(" and ProdutosInventario.Localizacao=?");
 				args = new String[]{chavecombo};
 			}
 			sb.append(" Order by ProdutosInventarioTabelas.Descricao ");

  			
  			
  			Cursor cTemp=dbInv.Database().rawQuery(sb.toString(),args);
  			
  			// Builds the records in the same code/description format, after the leading "Todas"
  			// entry.
  			while (continua) {
  				if (cTemp.moveToNext()) {
  					newlista+=cTemp.getString(cTemp.getColumnIndex("Codigo"));
  					newlista+=MainMod.Esel_SepField;
  					newlista+=cTemp.getString(cTemp.getColumnIndex("Descricao"));
  					newlista+=MainMod.Esel_SepReg;
  				} else {
  					continua=false;
  				}
  			}
  			cTemp.close();
  			dbInv.close();


		return newlista;
        }
	}
		
}
