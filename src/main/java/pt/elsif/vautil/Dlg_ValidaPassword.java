/*
 * Asks the user for a password and checks it against the stored, encrypted password of a given
 * user. A Validate click starts the validaPassword task. The task reads the typed text on the UI
 * thread, looks up and decrypts the stored value off it, and reports the outcome back on the UI
 * thread. A match notifies onValidouPasswordListener and closes the dialog. A mismatch shows an
 * alert and keeps the dialog open for another try.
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
import android.widget.EditText;
import android.widget.TextView;

public class Dlg_ValidaPassword extends Dialog {
	
	private onValidouPasswordListener mValidouListener = null;
	private Context mctx;
	private String mUtilSel;
	private EditText txtPassword;
	
	public Dlg_ValidaPassword(Context context, String utilsel, String mensagem) {
		super(context);
		mctx = context;
		mUtilSel = utilsel;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_password);
		Funcoes.void_SizeDialog_Perc(mctx, this, 0.8f, 1f);
		((TextView)findViewById(R.id.lblUtil)).setText("\n" + mensagem);
		
		txtPassword = (EditText)findViewById(R.id.txtPassword);
		
		
		setCancelable(false);

		Button butValidar = (Button)findViewById(R.id.butValidar);
		butValidar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new validaPassword().execute();
			}
		});
		
		Button butCancelar = (Button)findViewById(R.id.butCancelar);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});

	}
	
	// Result Listener
	public interface onValidouPasswordListener {
	    public void OnValidouPassword(boolean success);
	}
	
	public void setOnValidouPasswordListener(onValidouPasswordListener listener) {
		mValidouListener = listener;
	}
	
	
	
	private class validaPassword extends AsyncTask<Void, Void, Void> {

		ProgressDialog pgdialog;

		private String mPass = "";
		private boolean mResult = false;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The typed text is captured here on the UI thread because doInBackground must not
			// touch the view.
			mPass = txtPassword.getText().toString();
			pgdialog = new ProgressDialog(mctx);
			pgdialog.setTitle("Aguarde por favor");
			pgdialog.setMessage("Validando...");
			pgdialog.setIndeterminate(true);
			pgdialog.setCancelable(false);
			pgdialog.show();
		}

		

		@Override
		protected Void doInBackground(Void... arg0) {
			// Stays empty when the user has no row, and an empty decrypted value never validates.
			String pass = "";
			
			DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			try {
				String sql = "Select Password from UtilConfGeral Where Utilizador=?";
				db.open();
				Cursor cursor = db.Database().rawQuery(sql, 
						new String[] {mUtilSel});
				if (cursor.moveToNext()) {
					pass = cursor.getString(cursor.getColumnIndex("Password"));
				}
				cursor.close();
				
				CEncripta ce = new CEncripta(mctx);
				String despass = ce.Desencripta(pass);
				if (despass.trim().length()>0) {
					// The comparison is exact and case-sensitive, and the typed text is not
					// trimmed.
					if (despass.equals(mPass)) {
						mResult = true;
					}
				}
			}
			catch (Exception e) {
				// On any exception mResult stays false, so the user sees the invalid-password
				// alert.
				System.out.println(e.getMessage());
			}
			finally {
				if (db.Database().isOpen()) {
					db.close();
				}
			}
			return null;
		}

		

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgdialog.dismiss();
			
			if (!mResult) {
				Alert mAlert = new Alert(mctx);
				mAlert.ShowInfoAlert("Aten\u00e7\u00e3o", "Password Inv\u00e1lida!", "Ok");
				// Selecting the text lets the user type over the rejected password directly.
				txtPassword.selectAll();
			}
			else  {
				if (mValidouListener != null) {
					mValidouListener.OnValidouPassword(true);
					
					// The dialog closes on success only when a listener is registered.
					dismiss();
				}
			}

		}
	}

}
