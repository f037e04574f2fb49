/*
 * Shows a search dialog that lets the user filter records of a named table by code, and optionally
 * by description, and pick one. A Search click builds a parameterised SQL query and hands it to
 * the ListViewManager grid. The grid's onLoadFinished callback closes the progress dialog and
 * re-enables the Cancel and Select buttons that the search disabled. Select sends the chosen code
 * to the registered OnPesqTabelasResultListener. Tables named "ref0" or "ref1" take a separate
 * path, listing distinct codes for one product from ProdutosInventario and DocFor.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Dlg_PesqTabelas extends Dialog {
	
	
	private OnPesqTabelasResultListener mListener;
	private String mDialogTitle;
	private String mTableName;
	/**
	 * Product code bound to both halves of the ref0/ref1 query; it stays empty when the
	 * width-taking constructor is used.
	 */
	private String mProdutoParaLote = "";
	/**
	 * These default widths apply only to the product constructor, which does not set them.
	 */
	private int mColCodigoWidth = 120;
	private int mColDescWidth = 800;

	private boolean bigscr;
	private Context mctx;
	private TextView tvTitle, lblCodigo, lblDescricao;
	private ListViewManager lvwTabela;
	private EditText txtPesqCodigo, txtPesqDescricao;
	private Button butPesq, butCancelar, butSeleccionar;
	private ProgressDialog mPgDialog = null;
	
	
	/**
	 * Used for ordinary tables: the grid shows Codigo and Descricao columns at the given pixel
	 * widths.
	 */
	public Dlg_PesqTabelas(Context ctx, String dialogTitle, String tableName, int colCodigoWidth, int colDescWidth) {
		super(ctx);
		mctx = ctx;
		mDialogTitle = dialogTitle;
		mTableName = tableName;
		mColCodigoWidth = colCodigoWidth;
		mColDescWidth = colDescWidth;
		InitDialog();
	}
	
	
	/**
	 * Used for the ref0/ref1 lists, whose query is restricted to the given product code.
	 */
	public Dlg_PesqTabelas(Context ctx, String dialogTitle, String tableName, String produto) {
		super(ctx);
		mctx = ctx;
		mDialogTitle = dialogTitle;
		mTableName = tableName;
		mProdutoParaLote = produto;
		InitDialog();
	}
	
	
	
	public void setOnPesqTabelasResultListener(OnPesqTabelasResultListener listener) {
		mListener = listener;
	}
	
	
	
	private void InitDialog() {
		setTitle("Pesquisa de Registos");
		setCancelable(false);
		// The cast requires the dialog to be created with an Activity context, otherwise a
		// ClassCastException is thrown here.
		bigscr = Funcoes.IsBigDisplay((Activity) mctx);
		setContentView(R.layout.dlg_pesqtabelas_tab);
		
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(mDialogTitle);
		
		lvwTabela = (ListViewManager)findViewById(R.id.lvwTabela);
		lblCodigo = (TextView)findViewById(R.id.lblCodigo);
		lblDescricao = (TextView)findViewById(R.id.lblDescricao);
		txtPesqCodigo = (EditText)findViewById(R.id.txtPesqCodigo);
		txtPesqDescricao = (EditText)findViewById(R.id.txtPesqDescricao);
		
		
		// The ref query returns only the alias Cod, so the grid keys records on Cod and the
		// description filter is hidden.
		if (mTableName.toLowerCase().equals("ref0")) {
			lvwTabela._setFieldForRecordID("Cod");
			
			lblDescricao.setVisibility(View.GONE);
			txtPesqDescricao.setVisibility(View.GONE);
			ListViewColumn oCol = new ListViewColumn("Cod", MainMod.EMP_NomeRef0, 
					100, 2, 0, "", 0, 
					false, true);
			lvwTabela._addColumn(oCol);
			
		}
		else if (mTableName.toLowerCase().equals("ref1")) {
			lvwTabela._setFieldForRecordID("Cod");
			
			lblDescricao.setVisibility(View.GONE);
			txtPesqDescricao.setVisibility(View.GONE);
			ListViewColumn oCol = new ListViewColumn("Cod", MainMod.EMP_NomeRef1, 
					100, 2, 0, "", 0, 
					false, true);
			lvwTabela._addColumn(oCol);
			
		}
		else {
			// For ordinary tables the column fields match the Codigo and Descricao selected by the
			// search query.
			ListViewColumn oCol = new ListViewColumn("Codigo", "C\u00f3digo", mColCodigoWidth, 
					0, 0, "", 0);
			lvwTabela._addColumn(oCol);
			oCol = new ListViewColumn("Descricao", "Descricao", mColDescWidth, 0, 
					0, "", 0, false, true);
			lvwTabela._addColumn(oCol);
		}
		
		lvwTabela._setRowHeight(24);
		lvwTabela._setCabHeight(24);
		lvwTabela._setTextSize(16);
		lvwTabela._setPermanentSelector(true);
        
        
        // In case we want to change something once the LVM has been 
        // fully loaded we can setup a listener to catch the
        // 'onLoadFinished' event.
        lvwTabela.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {

			@Override
			public void onLoadFinished(int recordCount) {
				// mPgDialog is still null if a load finishes before any search has created it.
				if (mPgDialog != null) {
					mPgDialog.dismiss();
				}
				
				// Re-enables the buttons that the Search click disabled before starting the load.
				butCancelar.setEnabled(true);
				butSeleccionar.setEnabled(true);
			}
        });
        
        
        butPesq = (Button)findViewById(R.id.butPesq);
		butPesq.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)mctx.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				// The trailing % turns Like into a prefix match, so typing "AB" gives "AB%" and
				// matches "AB1" and "ABC".
				String pesqCodigo = txtPesqCodigo.getText().toString() + "%";
				String pesqDesc = txtPesqDescricao.getText().toString() + "%";
				List<String> lstPars = new ArrayList<String>();
				
				
				String pesqSql = "";
				if (mTableName.toLowerCase().equals("ref0") || mTableName.toLowerCase().equals("ref1")) {
					// For mTableName "Ref0" this reads the Ref0 column of ProdutosInventario, and
					// the second half reads Ref0C of DocFor, both for the same product.
					pesqSql = "Select distinct " + mTableName + " as Cod from ProdutosInventario Where length("+mTableName+")>0 and Codigo=? ";
					lstPars.add(mProdutoParaLote);
					
					if (txtPesqCodigo.getText().toString().trim().length()>0) {
						pesqSql += " and " + mTableName + " Like ? ";
						lstPars.add(pesqCodigo);
					}
					
					// The union merges codes from both sources and drops duplicates before
					// ordering by Cod.
					pesqSql += " union ";
					pesqSql += "Select distinct " + mTableName + "C as Cod from DocFor Where length("+mTableName+"C)>0 and Produto=? ";
					lstPars.add(mProdutoParaLote);
					
					if (txtPesqCodigo.getText().toString().trim().length()>0) {
						pesqSql += " and " + mTableName + "C Like ? ";
						lstPars.add(pesqCodigo);
					}
					
					pesqSql += " order by Cod";
				}
				else {
					pesqSql = "Select NumRegisto, Codigo, Descricao from  " + mTableName + " Where ";
					// This condition holds for every row whose Codigo is not null, so each
					// optional filter can simply be appended with "and".
					pesqSql += " Codigo = Codigo ";
					if (pesqCodigo.trim().length()>0) {
						pesqSql += " and Codigo Like ?";
						lstPars.add(pesqCodigo);
					}
					if (pesqDesc.trim().length()>0) {
						pesqSql += " and Descricao Like ?";
						lstPars.add(pesqDesc);
					}
				}
        		
				
				// The buttons stay disabled until onLoadFinished, so the user cannot select or
				// close while the grid is loading.
				butCancelar.setEnabled(false);
				butSeleccionar.setEnabled(false);
				
				lvwTabela._setSQLStatement(pesqSql);
				// The parameters must be in the same order as the ? placeholders were appended to
				// pesqSql.
				lvwTabela._setSQLWherePars(lstPars.toArray(new String[lstPars.size()]));
				lvwTabela._setDbName(MainMod.DB_EmpresaName);
				
				mPgDialog = new ProgressDialog(mctx);
				mPgDialog.setIndeterminate(true);
				mPgDialog.setCancelable(false);
				mPgDialog.setTitle("Aguarde por favor...");
				mPgDialog.setMessage("Carregando Registos");
				mPgDialog.show();
				lvwTabela._Load();
			}
		});
		
		
        butCancelar = (Button)findViewById(R.id.butCancelar);
		butCancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		
		butSeleccionar = (Button)findViewById(R.id.butSeleccionar);
		butSeleccionar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty grid is rejected before the selection index is checked.
				int recordCount = lvwTabela._getRecordCount();
				if (recordCount == 0) {
					Toast.makeText(mctx, "N\u00e3o existem itens na grelha", Toast.LENGTH_SHORT).show();
					return;
				}
				
				int index = lvwTabela._getSelectedRecordIndex();
				if (index < 0) {
					Toast.makeText(mctx, "N\u00e3o seleccionou nenhum item", Toast.LENGTH_SHORT).show();
					return;
				}
				
				String idSel = "";
				// Ref tables expose their code under the alias Cod, and all other tables under
				// Codigo.
				if (mTableName.toLowerCase().startsWith("ref"))
					idSel = lvwTabela._getStringColumnValue("Cod");
				else
					idSel = lvwTabela._getStringColumnValue("Codigo");
				
				// The dialog closes after a selection only when a listener is registered.
				if (mListener != null) {
					mListener.OnPesqTabelas(true, idSel);
					dismiss();
				}
			}
		});

	}
	
	
	// Result Listener
	public interface OnPesqTabelasResultListener {
	    public void OnPesqTabelas(Boolean success, String regID);
	}

	

}
