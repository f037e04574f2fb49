/*
 * Shows a label-printing options dialog: label model, client, starting label position, border,
 * empty-label and rotation options. The constructor builds the controls from stored settings and
 * starts LoadCtrls, which reads the client and label-model lists from a database off the UI thread
 * and then fills the two Esel pickers. Print saves the border, model and rotation choices as
 * settings, closes the dialog and passes every choice to the onSelPrintListener. Cancel only
 * closes the dialog.
 */
package pt.elsif.vautil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class Dlg_SelEtiqueta extends Dialog {

	/**
	 * Receives the print options. It stays null until setonSelPrintListenerListener is called, and
	 * then Print only closes the dialog.
	 */
	private onSelPrintListener mSelPrintListener = null;

	private Context mctx;
	private CheckBox chkImprimeContorno, chkImprimeVazio;
	private CheckBox chkRodaEtiqu;
	private LinearLayout loRodaEtiq;
	private Esel eselModeloEtiqueta;
	private Esel eselCliente;
	private Inteiro eintPrimEtiqV;
	private Inteiro eintPrimEtiqH;
	
	/**
	 * Selects the database that LoadCtrls reads: the transfer database when true, the company
	 * database otherwise.
	 */
	private boolean mOnLine;
	
	public Dlg_SelEtiqueta(Context ctx, boolean onLine, boolean incluiPrimEtiq,
			boolean incluiVazio, int modeloImp) {
		super(ctx);
		mctx = ctx;
		
		mOnLine = onLine;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_seletiqueta);
		Funcoes.void_SizeDialog_Perc(mctx, this, 0.8f, 1f);

		// The vertical and horizontal starting positions both range from 1 to 20 and start at 1.
		eintPrimEtiqV = (Inteiro) findViewById(R.id.eintPrimEtiqV);
		eintPrimEtiqV.setMinimo(1);
		eintPrimEtiqV.setMaximo(20);
		eintPrimEtiqV.setValor(1);

		eintPrimEtiqH = (Inteiro) findViewById(R.id.eintPrimEtiqH);
		eintPrimEtiqH.setMinimo(1);
		eintPrimEtiqH.setMaximo(20);
		eintPrimEtiqH.setValor(1);
		
		if (!incluiPrimEtiq)
			((LinearLayout)findViewById(R.id.loPrimEtiq)).setVisibility(View.GONE);

		chkImprimeContorno = (CheckBox) findViewById(R.id.chkImprimeContorno);
		chkImprimeVazio = (CheckBox) findViewById(R.id.chkImprimeVazio);
		if (!incluiVazio)
			chkImprimeVazio.setVisibility(View.GONE);
		
		// Only a stored value of 1 checks the border box; any other value leaves the layout's
		// default state.
		int contorno = Funcoes.GetSettings_Int(ctx, "ImprimeContorno");
		if (contorno == 1)
			chkImprimeContorno.setChecked(true);
		
		loRodaEtiq = (LinearLayout)findViewById(R.id.loRodaEtiq);
		chkRodaEtiqu = (CheckBox)findViewById(R.id.chkRodaEtiq);
		// Label rotation is only offered for printer type 4
		if (modeloImp == 4) {
			// The rotation checkbox is read and saved on Print even when this row is not made
			// visible.
			loRodaEtiq.setVisibility(View.VISIBLE);
			int rodetiq = Funcoes.GetSettings_Int(ctx, "RodaEtiq", 0);
			if (rodetiq==1)
				chkRodaEtiqu.setChecked(true);
			else
				chkRodaEtiqu.setChecked(false);
		}
		
		eselCliente = (Esel) findViewById(R.id.eselCliCalculos);
		eselModeloEtiqueta = (Esel) findViewById(R.id.eselModeloEtiqueta);

		setCancelable(false);

		Button butImprimir = (Button) findViewById(R.id.butImprimir);
		butImprimir.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checkbox states become 1 or 0 because the listener and the stored settings use
				// integers.
				int imprimeContorno = chkImprimeContorno.isChecked() ? 1 : 0;
				Funcoes.SaveSetting_Int(mctx, "ImprimeContorno", imprimeContorno);
				Funcoes.SaveSetting_String(mctx, "ModeloEtiq", eselModeloEtiqueta.GetChave());
				int imprimeVazio = chkImprimeVazio.isChecked() ? 1 : 0;
				// The empty-label choice is passed to the listener but, unlike the other options,
				// is not saved as a setting.
				int rodaEtiq = chkRodaEtiqu.isChecked() ? 1 : 0;
				Funcoes.SaveSetting_Int(mctx, "RodaEtiq", rodaEtiq);

				// The dialog is dismissed before the listener runs, so the listener sees it
				// already closed.
				dismiss();
				if (mSelPrintListener != null) {
					mSelPrintListener.onSelPrint(true,
							eselModeloEtiqueta.GetChave(),
							eselCliente.GetChave(), 
							eintPrimEtiqH.getValor(), 
							eintPrimEtiqV.getValor(), 
							imprimeContorno, imprimeVazio, rodaEtiq);
				}
			}
		});

		Button butCancelar = (Button) findViewById(R.id.butCancelar);
		butCancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		new LoadCtrls().execute();
	}

	// Result Listener
	public interface onSelPrintListener {
		public void onSelPrint(boolean success, String modeloetiq,
				String cliente, int primEtiqH, int primEtiqV, int imprimeContorno, 
				int imprimeVazio, int roda);
	}

	public void setonSelPrintListenerListener(onSelPrintListener listener) {
		mSelPrintListener = listener;
	}
	
	
	
	/**
	 * Runs both list queries in the background and hands the built strings to the pickers on the
	 * UI thread in onPostExecute.
	 */
	private class LoadCtrls extends AsyncTask<Void, Void, Void> {
		
		ProgressDialog pgdialog;
		private StringBuilder mListaCli;
		private StringBuilder mListaEtiq;
		private boolean mResult = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pgdialog = new ProgressDialog(mctx);
			pgdialog.setTitle("Aguarde por favor");
			pgdialog.setMessage("Carregando...");
			pgdialog.setIndeterminate(true);
			pgdialog.setCancelable(false);
			pgdialog.show();
		}



		@Override
		protected Void doInBackground(Void... params) {
			mListaCli = new StringBuilder();
			mListaEtiq = new StringBuilder();
			
			DB_Empresa db = null;
			// Offline mode reads the company database and online mode reads the transfer database.
			// Both must contain Clientes and Etiq tables.
			if (!mOnLine)
				db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			else
				db = new DB_Empresa(mctx, MainMod.DB_EtiquetasTransfName);
			
			try {
				db.open();
				
				String selCli = "Select Codigo, Descricao from Clientes Order By Codigo";
				Cursor c1 = db.Database().rawQuery(selCli, null);
				while (c1.moveToNext()) {
					// Each row becomes key, field separator, display text, record separator. For
					// example, code C1 with description Loja becomes "C1", SepField, "C1 - Loja",
					// SepReg.
					mListaCli.append(c1.getString(c1.getColumnIndex("Codigo")));
					mListaCli.append(MainMod.Esel_SepField);
					mListaCli.append(c1.getString(c1.getColumnIndex("Codigo")));
					mListaCli.append(" - ");
					mListaCli.append(c1.getString(c1.getColumnIndex("Descricao")));
					mListaCli.append(MainMod.Esel_SepReg);
				}
				c1.close();
				
				String selEtiq = "Select Codigo, Descricao from Etiq Order By Codigo";
				Cursor c2 = db.Database().rawQuery(selEtiq, null);
				while (c2.moveToNext()) {
					mListaEtiq.append(c2.getString(c2.getColumnIndex("Codigo")));
					mListaEtiq.append(MainMod.Esel_SepField);
					mListaEtiq.append(c2.getString(c2.getColumnIndex("Codigo")));
					mListaEtiq.append(" - ");
					mListaEtiq.append(c2.getString(c2.getColumnIndex("Descricao")));
					mListaEtiq.append(MainMod.Esel_SepReg);
				}
				c2.close();
				
				// Set only after both lists are read; any exception leaves it false, and the
				// pickers are then left unfilled.
				mResult = true;
				
			}
			catch(Exception e) {
				System.out.println(e.getMessage());
			}
			finally {
				if (db.Database().isOpen()) {
					db.close();
				}
			}
			
			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgdialog.dismiss();
			
			if (mResult) {
				eselCliente.SetLista(mListaCli.toString(), MainMod.Esel_SepField, 
						MainMod.Esel_SepReg);
				eselModeloEtiqueta.SetLista(mListaEtiq.toString(), MainMod.Esel_SepField, 
						MainMod.Esel_SepReg);
				// The saved model is applied after the list is set so that SetChave can find the
				// key among the loaded entries.
				eselModeloEtiqueta.SetChave(Funcoes.GetSettings_String(mctx, "ModeloEtiq"));
			}
		}
	}

}
