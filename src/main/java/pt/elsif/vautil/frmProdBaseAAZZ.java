/*
 * Shows a grid of buttons for the distinct two-character uppercase prefixes of product
 * descriptions that start with the letter passed in, and returns the choice as an SQL condition.
 * onCreate reads the filters and the letter from the extras built by GetBaseIntent, then LoadAaZz
 * queries SQLite and fills a scrollable TableLayout. A leading button returns a one-character
 * condition. Other buttons share Exp_ClickEventListener, which either returns a two-character
 * condition or, when TresNiveis() is true, starts frmProdBaseAAAZZZ for a result. onActivityResult
 * passes that screen's answer straight back. The protected members m_tab, m_from, SqlCondicoes and
 * TresNiveis let a subclass change the tables, the extra conditions and the drill-down rule.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.ArrayList;

public class frmProdBaseAAZZ extends Activity {
	Context ctx;
	private boolean bigscr;
	
	/**
	 * Filters from the intent extras, each tested with trim(), so they are expected non-null; a
	 * blank one drops its condition. All six are passed on unchanged when the three-letter screen
	 * is opened.
	 */
	private String mlocalizacao, mgrup,mfam,msubfam,mcodigo,mdescricao;

	// Tabela das descrições e dos filtros, e a origem da pesquisa (frmProdutosAAZZ: ProdutosInventario)
	protected String m_tab = "Produtos";
	/**
	 * m_tab names the table used for descricao and the filter columns, and m_from is the FROM
	 * text. Movimenta and DescricaoAgeMar still name Produtos, so m_from must make Produtos
	 * available.
	 */
	protected String m_from = "Produtos";

	// Condições depois dos filtros, com os seus parâmetros
	protected String SqlCondicoes(ArrayList<String> vParams) {
		// Receives vParams so that an override can add values for its own '?' marks, which come
		// after all filter values; this version adds none and returns the situation conditions
		// from MainMod.
		return MainMod.sqlSituacoesPesquisa(ctx,  MainMod.Utilizador, "Produtos.Situacao");
	}

	// As duas letras abrem a seleção por três letras?
	protected boolean TresNiveis() {
		// Read on every click, so a change to MainMod.PesqProTresNiveis affects buttons already on
		// screen.
		return MainMod.PesqProTresNiveis!=0;
	}
	
	/**
	 * Packs all seven values under the fixed keys that onCreate reads back; pass empty strings for
	 * filters that should not apply.
	 */
	public static Intent GetBaseIntent(Context aCtx, String aLocalizacao, String aGrup,String aFam,String aSubFam,String aCodigo,String aDescricao,String aLetra ) {
		Intent i = new Intent(aCtx,frmProdBaseAAZZ.class);
		Bundle b = new Bundle();
		b.putString("localizacao", aLocalizacao);
		b.putString("grupo", aGrup);
		b.putString("familia", aFam);
		b.putString("subfamilia", aSubFam);
		b.putString("codigo", aCodigo);
		b.putString("descricao", aDescricao);
		b.putString("letra", aLetra);
		i.putExtras(b);	
		return i;
	}
	
	@Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
		super.onActivityResult(requestCode, resultCode, data);
	  	// Only answers from the three-letter screen are handled; any other result code, such as a
	  	// cancel, leaves this grid open.
	  	if (requestCode==MainMod.FRMPRODBASEAAAZZZ){
	  		if (resultCode==RESULT_OK){
	  			Bundle b = data.getExtras();
	  			Bundle vBundle = new Bundle();
	  			// Only "where" is copied; if it is missing, RESULT_OK is still returned with empty
	  			// extras.
	  			if (b.containsKey("where")) { vBundle.putString("where",b.getString("where"));}
	  			Intent i = new Intent();
	  			i.putExtras(vBundle);
	  			setResult(RESULT_OK, i);
	  			// Finishing here closes both levels, so the caller receives the three-letter
	  			// condition directly.
	  			frmProdBaseAAZZ.this.finish();
	  		}
	  	}
	  }
		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Selecção de Produto");
		
		ctx = this;
		
		bigscr = Funcoes.IsBigDisplay(this);
		
		Bundle b = getIntent().getExtras();
		if(b!=null) {
			if(b.containsKey("localizacao")) {mlocalizacao = b.getString("localizacao");}
			if(b.containsKey("grupo")) {mgrup = b.getString("grupo");}
			if(b.containsKey("familia")) {mfam = b.getString("familia");}
			if(b.containsKey("subfamilia")) {msubfam = b.getString("subfamilia");}
			if(b.containsKey("codigo")) {mcodigo = b.getString("codigo");}
			if(b.containsKey("descricao")) {mdescricao = b.getString("descricao");}
		}
		
		LinearLayout vistaLinear = new LinearLayout(this);
		vistaLinear.setOrientation(LinearLayout.VERTICAL);
		addContentView(vistaLinear,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		ScrollView sv = new ScrollView(ctx);
		sv.setVerticalScrollBarEnabled(true);
		sv.setHorizontalScrollBarEnabled(true);
		addContentView(sv,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		HorizontalScrollView hsv = new HorizontalScrollView(ctx);
		sv.addView(hsv,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		m_grelha = new TableLayout(ctx);
		m_grelha.setGravity(Gravity.CENTER);
		hsv.addView(m_grelha);
		
		// letra is the prefix from the previous screen, used as the LIKE prefix and as the text of
		// the first button.
		String vLetra = getIntent().getExtras().getString("letra");
		m_grelha.setPadding(0, 30, 0, 30);
		LoadAaZz(vLetra);
	}

	TableLayout m_grelha;

	
	/**
	 * Rebuilds the grid from one query whose rows are the distinct two-character prefixes matching
	 * aLetra and the filters, one button each, after a button holding aLetra itself.
	 */
	private void LoadAaZz(String aLetra) {
		m_grelha.removeAllViews();
		
		/*=====================================
		 Pesquisa:
		 ------------------------------------ 
		 select distinct upper(substr(Produtos.Descricao,1,2)) as letra1
		 from Produtos
		 where descricao like 'aa%'
		 and Produtos.Movimenta=1
		 and grupo='GP'
		 and Familia='FM'
		 and Subfamilia='SF'
		 and Codigo like '%CD%'
		 and (Produtos.Descricao like '%DE%' or Produtos.DescricaoAgeMar like '%DE%')
		 ------------------------------------
		 */
		try {
			DB_Empresa dbE =  new DB_Empresa(ctx, MainMod.DB_EmpresaName); dbE.open();
			ArrayList<String> vParams = new ArrayList<String>();
			
			// Example: letra "a" gives like 'a%' and, since SQLite LIKE ignores ASCII case,
			// prefixes such as "AB" and "AC".
			String sql  = "select distinct upper(substr(" + m_tab + ".descricao,1,2)) as letra1 from " + m_from + "  ";
			sql = sql.concat("where " + m_tab + ".descricao like ? ");
			sql = sql.concat(" and Produtos.Movimenta=1 ");
			// Values are bound to the '?' marks in list order, so each condition adds its values
			// right after its marks; the description test adds two.
			vParams.add(aLetra + "%");
			
			if (mgrup.trim().length()!=0){sql = sql.concat("and " + m_tab + ".grupo=? "); vParams.add(mgrup);}
			if (mfam.trim().length()!=0) { sql = sql.concat("and " + m_tab + ".familia=? "); vParams.add(mfam);}
			if (msubfam.trim().length()!=0){sql = sql.concat("and " + m_tab + ".subfamilia=? "); vParams.add(msubfam);}
			if (mcodigo.trim().length()!=0){ sql = sql.concat("and " + m_tab + ".codigo like ? "); vParams.add("%" + mcodigo + "%");}
			if (mdescricao.trim().length()!=0) { sql = sql.concat("and (" + m_tab + ".Descricao like ? or Produtos.DescricaoAgeMar like ?) ");   vParams.add("%" + mdescricao + "%"); vParams.add("%" + mdescricao + "%");}
			
			//SITUACAO DOS PRODUTOS
			sql = sql.concat(SqlCondicoes(vParams));
			
			// The ordering is added after SqlCondicoes, so an override must return only
			// conditions.
			sql = sql.concat(" Order by " + m_tab + ".descricao");
			Cursor cr = dbE.Database().rawQuery(sql, Funcoes.ArrayList2Array(vParams));
			// Ler dados em SQLite
			if (cr!=null) {
				if (cr.getCount()>0) {
					cr.moveToFirst();
					// This width also sets TBcol, the number of buttons per row, through
					// Funcoes.getTotBotoesPorCol.
					int _mBtnWidth = MainMod.BAZ_Width;
					int _mBtnHeight = MainMod.BAZ_Height;
					
					int TBcol = Funcoes.getTotBotoesPorCol((Activity) ctx, _mBtnWidth);
					
					//Adicionar o primeiro botão, que tem a letra seleccionada
						int _col=1;
						// _col starts at 1 because this row already holds the letter button.
						TableRow linha = new TableRow(ctx);
						m_grelha.addView(linha);
						
						Button btn_letra = new Button(ctx);
						btn_letra.setText(aLetra);
						btn_letra.setHeight(_mBtnHeight);
						btn_letra.setWidth(_mBtnWidth);
						if(bigscr) {btn_letra.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);}
						// Returning false leaves the long press unconsumed, so on release the
						// click listener can still run.
						btn_letra.setOnLongClickListener(new OnLongClickListener() {
							public boolean onLongClick(View v) {
								Toast.makeText(ctx, "Listar os produtos cujo a descrição comece pelas letras correspondentes", Toast.LENGTH_LONG).show();
								return false;
							}
						});
						btn_letra.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								String lLetra = ((Button) v).getText().toString();
								StringBuilder sBuild = new StringBuilder();
								Intent i = new Intent();
								Bundle b = new Bundle();
								// The letter button matches only the first character, e.g. "A"
								// gives upper(substr(descricao,1,1)) like 'A%'. Quotes are doubled
								// because values are written as literals.
								sBuild.append(" and upper(substr(" + m_tab + ".descricao,1,1)) like '" + lLetra.replace("'", "''") + "%'  " );
								if (mgrup.trim().length()!=0){sBuild.append(" and " + m_tab + ".grupo=" + "'" + mgrup.replace("'", "''") + "'");}
								if (mfam.trim().length()!=0) { sBuild.append(" and " + m_tab + ".familia=" + "'" + mfam.replace("'", "''") + "'");}
								if (msubfam.trim().length()!=0){sBuild.append(" and " + m_tab + ".subfamilia=" + "'" + msubfam.replace("'", "''") + "'"); }
								if (mcodigo.trim().length()!=0){ sBuild.append(" and " + m_tab + ".codigo like '%" + mcodigo.replace("'", "''") + "%'");}
								if (mdescricao.trim().length()!=0) { sBuild.append(" and (" + m_tab + ".descricao like '%" + mdescricao.replace("'", "''") + "%' or Produtos.DescricaoAgeMar like '%" + mdescricao.replace("'", "''") + "%') ");}
								// The fragment begins with " and ", so it only reads correctly
								// after other conditions of a WHERE clause.
								b.putString("where",sBuild.toString());
								i.putExtras(b);
								setResult(RESULT_OK, i);
								frmProdBaseAAZZ.this.finish();
							}
						});
						linha.addView(btn_letra);

					do {
						if(_col >= TBcol) {
							linha = new TableRow(ctx);
							m_grelha.addView(linha); 
							// _col resets to 1, so later rows hold TBcol-1 buttons; e.g. TBcol 4
							// gives the letter plus three prefixes, then rows of three.
							_col=1;
						}
						String l_Letra = cr.getString(cr.getColumnIndex("letra1")); //Nome da coluna a obter o dado
	
						//Botões
						Button btn = new Button(ctx);
						btn.setText(l_Letra);
						btn.setHeight(_mBtnHeight);
						btn.setWidth(_mBtnWidth);
						if(bigscr) {btn.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);}
						// One shared listener. Whether it returns a filter or opens the next level
						// is decided by TresNiveis() at click time.
						btn.setOnClickListener(this.Exp_ClickEventListener);
						linha.addView(btn);
						_col+=1;
					} while(cr.moveToNext());
				}
			}
			// Closed only after every row has been turned into a button.
			if (cr!=null) {cr.close();}
			dbE.close();	
		}catch (Exception e){
        	// Any failure, including a null filter reaching trim(), ends here with the fail sound
        	// and an alert showing the exception message.
        	VibraSounds.Play_Fail(ctx);
    		Alert alerta = new Alert(ctx);
    		alerta.ShowInfoAlert("ERRO", e.getMessage(), "OK").show();
	    }
	}

	// Com pesquisa a três níveis abre a seleção por três letras; caso contrário devolve o filtro por duas letras
	private final OnClickListener Exp_ClickEventListener = new OnClickListener() {
		public void onClick(View v) {
			// The button text is the two-character prefix from the query.
			String lLetra = ((Button) v).getText().toString();
			// Without the three-letter step it returns the two-character condition, e.g. "AB" becomes
			// like 'AB%'. Otherwise it drills down to three letters.
			if(!TresNiveis()){
				StringBuilder sBuild = new StringBuilder();
				Intent i = new Intent();
				Bundle b = new Bundle();
				// Quotes in each value are doubled so it stays inside its SQL literal; the
				// fragment begins with " and " like the letter button's.
				sBuild.append(" and upper(substr(" + m_tab + ".descricao,1,2)) like '" + lLetra.replace("'", "''") + "%'" );
				if (mgrup.trim().length()!=0){sBuild.append(" and " + m_tab + ".grupo=" + "'" + mgrup.replace("'", "''") + "'");}
				if (mfam.trim().length()!=0) { sBuild.append(" and " + m_tab + ".familia=" + "'" + mfam.replace("'", "''") + "'");}
				if (msubfam.trim().length()!=0){sBuild.append(" and " + m_tab + ".subfamilia=" + "'" + msubfam.replace("'", "''") + "'"); }
				if (mcodigo.trim().length()!=0){ sBuild.append(" and " + m_tab + ".codigo like '%" + mcodigo.replace("'", "''") + "%'");}
				if (mdescricao.trim().length()!=0) { sBuild.append(" and (" + m_tab + ".descricao like '%" + mdescricao.replace("'", "''") + "%' or Produtos.DescricaoAgeMar like '%" + mdescricao.replace("'", "''") + "%') ");}
				
				b.putString("where",sBuild.toString());
				i.putExtras(b);
				setResult(RESULT_OK, i);
				finish();
			}
			else{
				// The prefix becomes letra for the next screen, with the same filters; its answer
				// returns through onActivityResult under MainMod.FRMPRODBASEAAAZZZ.
				Intent newIntent = frmProdBaseAAAZZZ.GetBaseIntent(ctx, mlocalizacao, mgrup, mfam, msubfam, mcodigo, mdescricao, lLetra);
				startActivityForResult(newIntent, MainMod.FRMPRODBASEAAAZZZ);		
			}
		}
	};
}
