/*
 * Shows a grid of buttons for the distinct three-character uppercase prefixes of product
 * descriptions that start with the letters passed in, and returns the user's choice as an SQL
 * condition. onCreate reads the filters and the prefix from the intent extras built by
 * GetBaseIntent. It then builds a scrollable TableLayout and calls LoadAaZz. LoadAaZz runs one
 * parameterised SQLite query and adds one button per prefix, after a leading button holding the
 * received letters. A click returns RESULT_OK with a "where" extra and finishes; frmProdBaseAAZZ
 * starts this screen for a result and forwards that extra.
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

public class frmProdBaseAAAZZZ extends Activity {
	Context ctx;
	private boolean bigscr;
	
	/**
	 * Filters copied from the launching intent. Each is tested with trim() before use, so they are
	 * expected non-null, and a blank one drops its condition from both the query and the returned
	 * fragment.
	 */
	@SuppressWarnings("unused")
	private String mlocalizacao, mgrup,mfam,msubfam,mcodigo,mdescricao;
	
	/**
	 * Packs all seven values under the fixed keys that onCreate reads back; pass empty strings for
	 * filters that should not apply.
	 */
	public static Intent GetBaseIntent(Context aCtx, String aLocalizacao, String aGrup,String aFam,String aSubFam,String aCodigo,String aDescricao,String aLetra ) {
		Intent i = new Intent(aCtx,frmProdBaseAAAZZZ.class);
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Selecção de Produto");
		
		ctx = this;
		
		// Decided once here; every button built in LoadAaZz checks it to pick the larger text
		// size.
		bigscr = Funcoes.IsBigDisplay(this);
		
		Bundle b = getIntent().getExtras();
		if(b!=null) {
			// A key missing from the extras leaves the matching field null.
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
		// The scroll view holds the grid inside a HorizontalScrollView, so a grid larger than the
		// screen scrolls both vertically and horizontally.
		addContentView(sv,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		HorizontalScrollView hsv = new HorizontalScrollView(ctx);
		sv.addView(hsv,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		m_grelha = new TableLayout(ctx);
		m_grelha.setGravity(Gravity.CENTER);
		hsv.addView(m_grelha);
		
		// letra is the prefix chosen on the previous screen; it becomes both the LIKE prefix of
		// the query and the text of the first button.
		String vLetra = getIntent().getExtras().getString("letra");
		m_grelha.setPadding(0, 30, 0, 30);
		LoadAaZz(vLetra);
	}

	TableLayout m_grelha;

	
	/**
	 * Rebuilds the grid from one query whose rows are the distinct three-character prefixes
	 * matching aLetra and the filters, turning each row into a button that ends this screen with a
	 * condition.
	 */
	private void LoadAaZz(String aLetra) {
		m_grelha.removeAllViews();
		
		/*=====================================
		 Pesquisa:
		 ------------------------------------ 
		 select distinct upper(substr(Produtos.Descricao,1,3)) as letra1
		 from Produtos
		 where descricao like 'aa%'
		 and movimenta=1
		 and grupo='GP'
		 and Familia='FM'
		 and Subfamilia='SF'
		 and Codigo like '%CD%'
		 and (Descricao like '%DE%' or DescricaoAgeMar like '%DE%')
		 ------------------------------------

		 */
		DB_Empresa dbE =  new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		Cursor cr = null;
		try {
			dbE.open();
			ArrayList<String> vParams = new ArrayList<String>();
			
			// Example: with letra "AB" and no other filters the query uses like 'AB%' and yields
			// prefixes such as "ABA" and "ABR"; SQLite LIKE ignores ASCII case, so "ab" finds the
			// same rows.
			String sql  = "select distinct upper(substr(Produtos.descricao,1,3)) as letra1 from Produtos  ";
			sql = sql.concat("where Produtos.descricao like ? ");
			sql = sql.concat(" and Produtos.Movimenta=1 ");
			// Values are bound to the '?' marks in list order, so each condition below adds its
			// values right after its marks; the description test adds two, one for each column.
			vParams.add(aLetra + "%");
			
			if (mgrup.trim().length()!=0){sql = sql.concat("and Produtos.grupo=? "); vParams.add(mgrup);}
			if (mfam.trim().length()!=0) { sql = sql.concat("and Produtos.familia=? "); vParams.add(mfam);}
			if (msubfam.trim().length()!=0){sql = sql.concat("and Produtos.subfamilia=? "); vParams.add(msubfam);}
			if (mcodigo.trim().length()!=0){ sql = sql.concat("and Produtos.codigo like ? "); vParams.add("%" + mcodigo + "%");}
			if (mdescricao.trim().length()!=0) { sql = sql.concat("and (Produtos.Descricao like ? or Produtos.DescricaoAgeMar like ?) ");   vParams.add("%" + mdescricao + "%"); vParams.add("%" + mdescricao + "%");}
			
			//SITUACAO DOS PRODUTOS
			sql = sql.concat(MainMod.sqlSituacoesPesquisa(ctx,  MainMod.Utilizador, "Produtos.Situacao"));
			sql = sql.concat(" Order by Produtos.descricao");
			
			// Funcoes.ArrayList2Array turns the collected values into the array that rawQuery
			// binds.
			cr = dbE.Database().rawQuery(sql, Funcoes.ArrayList2Array(vParams));
			// Ler dados em SQLite
			if (cr!=null) {
				// With no matching rows nothing is added, not even the letter button.
				if (cr.getCount()>0) {
					cr.moveToFirst();
					// Buttons here are 15 wider than on the two-letter screen, and this width also
					// sets TBcol, the number of buttons placed per row.
					int _mBtnWidth = MainMod.BAZ_Width+15;
					int _mBtnHeight = MainMod.BAZ_Height;
					
					int TBcol = Funcoes.getTotBotoesPorCol((Activity) ctx, _mBtnWidth);
					
					//Adicionar o primeiro botão, que tem a letra seleccionada
						int _col=1;
						// _col starts at 1 because this first row already holds the letter button.
						TableRow linha = new TableRow(ctx);
						m_grelha.addView(linha);
						
						Button btn_letra = new Button(ctx);
						btn_letra.setText(aLetra);
						btn_letra.setHeight(_mBtnHeight);
						btn_letra.setWidth(_mBtnWidth);
						if(bigscr) {btn_letra.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);}
						// Returning false leaves the long press unconsumed, so on release the
						// click listener can still run after the hint is shown.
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
								// The letter button matches two characters of the received
								// letters, e.g. "AB" gives upper(substr(Produtos.descricao,1,2))
								// like 'AB%'.
								sBuild.append(" and upper(substr(Produtos.descricao,1,2)) like '" + lLetra.replace("'", "''") + "%'  " );
								// Filters are written as literals with single quotes doubled,
								// because the result travels as plain text with no bound values.
								if (mgrup.trim().length()!=0){sBuild.append(" and Produtos.grupo=" + "'" + mgrup.replace("'", "''") + "'");}
								if (mfam.trim().length()!=0) { sBuild.append(" and Produtos.familia=" + "'" + mfam.replace("'", "''") + "'");}
								if (msubfam.trim().length()!=0){sBuild.append(" and Produtos.subfamilia=" + "'" + msubfam.replace("'", "''") + "'"); }
								if (mcodigo.trim().length()!=0){ sBuild.append(" and Produtos.codigo like '%" + mcodigo.replace("'", "''") + "%'");}
								if (mdescricao.trim().length()!=0) { sBuild.append(" and (Produtos.descricao like '%" + mdescricao.replace("'", "''") + "%' or Produtos.DescricaoAgeMar like '%" + mdescricao.replace("'", "''") + "%') ");}
								// The fragment begins with " and ", so it only reads correctly
								// after other conditions of a WHERE clause.
								b.putString("where",sBuild.toString());
								i.putExtras(b);
								// frmProdBaseAAZZ.onActivityResult forwards this "where" extra to
								// its own caller.
								setResult(RESULT_OK, i);
								frmProdBaseAAAZZZ.this.finish();
							}
						});
						linha.addView(btn_letra);

					do {
						// _col resets to 0, so each later row also holds TBcol buttons; e.g. TBcol
						// 4 gives the letter plus three prefixes, then rows of four.
						if(_col >= TBcol) {
							linha = new TableRow(ctx);
							m_grelha.addView(linha); 
							_col=0;
						}
						// The column is found by the alias letra1 given in the select.
						String l_Letra = cr.getString(cr.getColumnIndex("letra1")); //Nome da coluna a obter o dado
	
						//Botões
						Button btn = new Button(ctx);
						btn.setText(l_Letra);
						btn.setHeight(_mBtnHeight);
						btn.setWidth(_mBtnWidth);
						if(bigscr) {btn.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);}
						btn.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								String lLetra = ((Button) v).getText().toString();
								StringBuilder sBuild = new StringBuilder();
								Intent i = new Intent();
								Bundle b = new Bundle();
								// Same filters as the letter button, but matching all three
								// characters of the chosen prefix, e.g. "ABR" gives
								// substr(...,1,3) like 'ABR%'.
								sBuild.append(" and upper(substr(Produtos.descricao,1,3)) like '" + lLetra.replace("'", "''") + "%'" );
								if (mgrup.trim().length()!=0){sBuild.append(" and Produtos.grupo=" + "'" + mgrup.replace("'", "''") + "'");}
								if (mfam.trim().length()!=0) { sBuild.append(" and Produtos.familia=" + "'" + mfam.replace("'", "''") + "'");}
								if (msubfam.trim().length()!=0){sBuild.append(" and Produtos.subfamilia=" + "'" + msubfam.replace("'", "''") + "'"); }
								if (mcodigo.trim().length()!=0){ sBuild.append(" and Produtos.codigo like '%" + mcodigo.replace("'", "''") + "%'");}
								if (mdescricao.trim().length()!=0) { 
									sBuild.append(" and  ( "); 
									sBuild.append(" Produtos.descricao like '%" + mdescricao.replace("'", "''") + "%'");
									sBuild.append(" or ");
									sBuild.append(" Produtos.DescricaoAgeMar like '%" + mdescricao.replace("'", "''") + "%'");
									sBuild.append(" ) ");
								}

								b.putString("where",sBuild.toString());
								i.putExtras(b);
								
								setResult(RESULT_OK, i);
								frmProdBaseAAAZZZ.this.finish();
							}
						});
						linha.addView(btn);
						_col+=1;
					} while(cr.moveToNext());
				}
			}
			// Both are closed on the normal path too, once all buttons are built from the cursor.
			if (cr!=null) {cr.close();}
			dbE.close();	
		}catch (Exception e){
			// On any failure the cursor and an open database are closed before the fail sound and
			// an alert showing the exception message.
			if (cr!=null) {cr.close();}
			if (dbE.Database()!=null && dbE.Database().isOpen()) {dbE.close();}
        	VibraSounds.Play_Fail(ctx);
    		Alert alerta = new Alert(ctx);
    		alerta.ShowInfoAlert("ERRO", e.getMessage(), "OK").show();
	    }
	}

}
