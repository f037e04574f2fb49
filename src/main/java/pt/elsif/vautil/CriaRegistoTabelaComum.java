/*
 * Shows a dialog that adds a code and description to a table holding several lists, with the
 * Tabela column telling the lists apart. Saving cleans the typed code and may pass it through
 * Funcoes.Zerar. The code is refused when it already exists under the same Tabela value; otherwise
 * it is inserted and onCriou is called before the dialog closes. Closing without a save calls
 * onFechou instead, and m_criou decides which of the two listeners fires.
 */
package pt.elsif.vautil;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class CriaRegistoTabelaComum {

	Context m_ctx;
	String m_TabelaDB;
	String m_TabelaField;
	String m_Titulo;
	int m_maxlen_codigo;
	int m_maxlen_descricao;
	/**
	 * When true, the cleaned code goes through Funcoes.Zerar with m_maxlen_codigo before the
	 * duplicate check and the insert.
	 */
	boolean m_zerar;

	EditText m_txtCodigo;
	EditText m_txtDescricao;
	Dialog m_dialog;
	boolean m_criou = false;

	private onCriouListener onCriou = null;
	private onFechouListener onFechou = null;
	CriaRegistoTabelaComum thisInstance = this;
	
	// CONSTRUTOR
	public CriaRegistoTabelaComum(Context context, String TabelaDB, String TabelaField, String Titulo, int maxlen_codigo, int maxlen_descricao, boolean zerar){

		m_ctx = context;
		m_TabelaDB = TabelaDB;
		m_TabelaField = TabelaField;
		m_Titulo = Titulo;
		m_zerar = zerar;
		m_maxlen_codigo = maxlen_codigo;
		m_maxlen_descricao = maxlen_descricao;
		m_dialog = new Dialog(m_ctx);

	}

	public interface onCriouListener {
		public abstract void onCriou(String codigo, String descricao);
	}
	public void setOnCriouListener(onCriouListener l) { onCriou = l; }
	
	public interface onFechouListener {
		public abstract void onFechou();
	}
	public void setOnFechouListener(onFechouListener l) { onFechou = l; }

	public void ShowCria() {

		m_dialog.setContentView(R.layout.criaregistotabelacomum);
		
		m_txtCodigo = (EditText) m_dialog.findViewById(R.id.criaregistotabelacomum_txtCodigo);
		m_txtCodigo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(m_maxlen_codigo)});
		m_txtDescricao = (EditText) m_dialog.findViewById(R.id.criaregistotabelacomum_txtDescricao);
		m_txtDescricao.setFilters(new InputFilter[]{new InputFilter.LengthFilter(m_maxlen_descricao)});
        Button butGravar = (Button) m_dialog.findViewById(R.id.criaregistotabelacomum_butGravar);
        Button butCancelar = (Button) m_dialog.findViewById(R.id.criaregistotabelacomum_butCancelar);
        
        // BUTGRAVAR CLICK
		butGravar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String xCodigo = Funcoes.ReplacePelicula(Funcoes.LimpaStringsChrEsp(m_txtCodigo.getText().toString().trim()));
				String xDescricao = m_txtDescricao.getText().toString().trim();

				//  CODIGO NAO PODE ESTAR EM BRANCO
				if (xCodigo.trim().length()==0) {
					Alert alerta = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alerta.ShowInfoAlert("Aten\u00e7\u00e3o", "Tem que preencher o c\u00f3digo!", "OK").show();
					return;
				}

				// ZERA ?
				if (m_zerar==true) {
					xCodigo = Funcoes.Zerar(xCodigo, m_maxlen_codigo);
				}

				//  DESCRICAO PODE FICAR EM BRANCO
				if (xDescricao.trim().length()==0) xDescricao = xCodigo;

				DB_Empresa db_empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				db_empresa.open();

				// VERIFICA SE NAO EXISTE
				int aExiste = 0;
				// The table name is placed in the SQL text because placeholders can only bind
				// values; the code and the Tabela value are bound as arguments.
				String sSQLu = "Select count(*) as conta from "+m_TabelaDB+" where codigo=? and Tabela=?";
				String aArgsu[] = new String[] {xCodigo, m_TabelaField};
				Cursor cursor = db_empresa.Database().rawQuery(sSQLu, aArgsu);
				if(cursor!=null){
					if (cursor.moveToFirst()) {
						aExiste = cursor.getInt(cursor.getColumnIndex("conta"));
					}
					cursor.close();	
				}

				if (aExiste==0) {

					ContentValues data = new ContentValues();
					data.put("Codigo", xCodigo);
					data.put("Descricao", xDescricao);
					data.put("Tabela", m_TabelaField);
					db_empresa.Insert(m_TabelaDB, data);

					// The listener runs before the dialog closes and receives the code exactly as
					// stored.
					if (thisInstance.onCriou!=null) thisInstance.onCriou.onCriou(xCodigo, xDescricao);

					// This is set before dismiss so that the dismiss listener, which reads it,
					// skips onFechou after a save.
					m_criou = true;
					m_dialog.dismiss();

				} else {

					// On a duplicate the dialog stays open so another code can be typed.
					Alert alerta = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alerta.ShowInfoAlert("Aten\u00e7\u00e3o", "Este c\u00f3digo j\u00e1 existe!", "OK").show();

				}

				// Reached on both the insert path and the duplicate path, so the database opened
				// above is closed either way.
				db_empresa.close();

			}
		});
		
		m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (m_criou==false) {
					if (thisInstance.onFechou!=null) thisInstance.onFechou.onFechou();
				}					
			}
			
		});

		m_dialog.setTitle(m_Titulo);
		m_dialog.show();

        // BUTCANCELAR CLICK
		butCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_dialog.dismiss();
			}
		});

	}

}
